/*
 * Maps HotspotFound objects to rows of the hotspots_found table through greenDAO's AbstractDao,
 * which calls these hooks when it inserts, loads or updates entities. The column order is fixed:
 * row id, hotspot id, user id, timestamp. createTable, the Properties indices, bindValues (1-based
 * slots) and both readEntity methods (0-based plus offset) must all agree on that order. This DAO
 * keeps no DaoSession reference and attaches nothing to the entities it reads.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "hotspots_found".
*/
public class HotspotFoundDao extends AbstractDao<HotspotFound, Long> {

    public static final String TABLENAME = "hotspots_found";

    /**
     * Properties of entity HotspotFound.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HotspotId = new Property(1, Long.class, "hotspotId", false, "HOTSPOT_ID");
        public final static Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        /**
         * Declared with primitive long.class to match the NOT NULL column, so a timestamp is never
         * read back as null.
         */
        public final static Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
    }

    public HotspotFoundDao(DaoConfig config) {
        super(config);
    }
    
    public HotspotFoundDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"hotspots_found\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HOTSPOT_ID\" INTEGER," + // 1: hotspotId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"TIMESTAMP\" INTEGER NOT NULL );"); // 3: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"hotspots_found\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HotspotFound entity) {
        // Clearing first matters if the statement is reused: a null field skips its bind below,
        // and without this a value bound for an earlier entity would stay in that slot instead of
        // SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so it is NULL, which lets the AUTOINCREMENT primary
            // key assign the next row id.
            stmt.bindLong(1, id);
        }
 
        Long hotspotId = entity.getHotspotId();
        if (hotspotId != null) {
            stmt.bindLong(2, hotspotId);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }
        // Always bound because the column is NOT NULL; a timestamp that was never set is stored as
        // 0.
        stmt.bindLong(4, entity.getTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public HotspotFound readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so with offset 4 the timestamp
        // is read from column 7.
        HotspotFound entity = new HotspotFound(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // hotspotId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
            cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HotspotFound entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHotspotId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTimestamp(cursor.getLong(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(HotspotFound entity, long rowId) {
        // Copies the row id that SQLite assigned back into the entity after an insert, so a new
        // HotspotFound gets its id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HotspotFound entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
