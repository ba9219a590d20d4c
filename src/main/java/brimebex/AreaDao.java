/*
 * Maps Area objects to rows of the "areas" table. createTable and dropTable manage the table, and
 * bindValues fills insert and update statements. readKey and the readEntity methods rebuild
 * objects from cursor columns starting at a given offset. Property ordinals, CREATE column order
 * and cursor offsets share one order. Unlike the About and Badge DAOs, it does not override
 * attachEntity, so loaded areas get no link back to the session.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "areas".
*/
public class AreaDao extends AbstractDao<Area, Long> {

    public static final String TABLENAME = "areas";

    /**
     * Properties of entity Area.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property InfoId = new Property(2, Long.class, "infoId", false, "INFO_ID");
        public final static Property ParentAreaId = new Property(3, Long.class, "parentAreaId", false, "PARENT_AREA_ID");
    }

    public AreaDao(DaoConfig config) {
        super(config);
    }
    
    public AreaDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; this DAO keeps no field of its own for it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but the key accepts NULL, which is why each field is bound and read with a
        // null check.
        db.execSQL("CREATE TABLE " + constraint + "\"areas\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"INFO_ID\" INTEGER," + // 2: infoId
                "\"PARENT_AREA_ID\" INTEGER);"); // 3: parentAreaId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"areas\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Area entity) {
        // Clears the reused statement's old bindings, so a null field is written as SQL NULL and
        // not as the value of the entity bound before it.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Long infoId = entity.getInfoId();
        if (infoId != null) {
            stmt.bindLong(3, infoId);
        }
 
        Long parentAreaId = entity.getParentAreaId();
        if (parentAreaId != null) {
            // Parameter index 4 is one above parentAreaId's ordinal 3, because SQL parameter
            // indexes start at 1.
            stmt.bindLong(4, parentAreaId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor: with offset 0 the key is
        // column 0, and with offset 4 it is column 4. A NULL key yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Area readEntity(Cursor cursor, int offset) {
        Area entity = new Area(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // infoId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // parentAreaId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Area entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setInfoId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setParentAreaId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Area entity, long rowId) {
        // Stores the row id SQLite assigned on insert in the entity, so later updates and deletes
        // find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Area entity) {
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
