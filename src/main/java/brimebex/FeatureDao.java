/*
 * Maps Feature objects to rows of the SQLite table "features" and back for the greenDAO base class
 * AbstractDao. Properties, createTable, bindValues and both readEntity methods share one column
 * order (id, name, created, db): a Property ordinal is the cursor column offset, and the statement
 * bind index is that ordinal plus one. attachEntity hands each attached Feature this DAO's
 * session, which its own delete, update and refresh depend on.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "features".
*/
public class FeatureDao extends AbstractDao<Feature, Long> {

    public static final String TABLENAME = "features";

    /**
     * Properties of entity Feature.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; Id is
         * the one property flagged as key, matching the "_id" INTEGER PRIMARY KEY AUTOINCREMENT
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Created = new Property(2, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(3, String.class, "db", false, "DB");
    }

    /**
     * Stays null when the one-argument constructor is used, so entities attached through such a
     * DAO get a null session and their delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    public FeatureDao(DaoConfig config) {
        super(config);
    }
    
    public FeatureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"features\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"CREATED\" INTEGER," + // 2: created
                "\"DB\" TEXT);"); // 3: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"features\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Feature entity) {
        // The compiled statement may be reused, so earlier values are cleared first; a field
        // skipped below because it is null then goes in as SQL NULL instead of a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Stored as milliseconds since the epoch; readEntity turns the number back into a
            // Date.
            stmt.bindLong(3, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(4, db);
        }
    }

    @Override
    protected void attachEntity(Feature entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so a row whose Feature
        // columns start later in the cursor reads the same way.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Feature readEntity(Cursor cursor, int offset) {
        Feature entity = new Feature(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // created
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // db
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Feature entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreated(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setDb(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Feature entity, long rowId) {
        // Because "_id" is INTEGER PRIMARY KEY it holds the SQLite row id, so the id returned by
        // the insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Feature entity) {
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
