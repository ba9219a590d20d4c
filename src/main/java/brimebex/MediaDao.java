/*
 * Maps Media objects to rows of the media table through greenDAO's AbstractDao, which calls
 * bindValues when writing and readKey/readEntity when loading. Eleven columns sit in one fixed
 * order, id first and db last. createTable, the Properties indices, the 1-based bind slots and the
 * 0-based cursor reads all share that order, so changing one means changing all. Three fields are
 * converted: hiddenInPool becomes 0 or 1, type is stored by name through Media.TypeConverter, and
 * created is stored as epoch milliseconds. The DaoSession passed in is handed to each attached
 * entity so that Media.delete, update and refresh can reach this DAO.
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
 * DAO for table "media".
*/
public class MediaDao extends AbstractDao<Media, Long> {

    public static final String TABLENAME = "media";

    /**
     * Properties of entity Media.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Category = new Property(3, String.class, "category", false, "CATEGORY");
        public final static Property HiddenInPool = new Property(4, boolean.class, "hiddenInPool", false, "HIDDEN_IN_POOL");
        public final static Property Sorting = new Property(5, int.class, "sorting", false, "SORTING");
        public final static Property ContentKey = new Property(6, String.class, "contentKey", false, "CONTENT_KEY");
        public final static Property ContentLink = new Property(7, String.class, "contentLink", false, "CONTENT_LINK");
        /**
         * Declared as String because it describes the TEXT column, which holds the enum's name
         * rather than the Media.Type value itself.
         */
        public final static Property Type = new Property(8, String.class, "type", false, "TYPE");
        public final static Property Created = new Property(9, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(10, String.class, "db", false, "DB");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity then gives entities a
     * null session, and their active delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * One converter per DAO, with no state of its own, used in both directions for the type
     * column.
     */
    private final Media.TypeConverter typeConverter = new Media.TypeConverter();

    public MediaDao(DaoConfig config) {
        super(config);
    }
    
    public MediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"media\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"CATEGORY\" TEXT," + // 3: category
                "\"HIDDEN_IN_POOL\" INTEGER NOT NULL ," + // 4: hiddenInPool
                "\"SORTING\" INTEGER NOT NULL ," + // 5: sorting
                "\"CONTENT_KEY\" TEXT," + // 6: contentKey
                "\"CONTENT_LINK\" TEXT," + // 7: contentLink
                "\"TYPE\" TEXT," + // 8: type
                "\"CREATED\" INTEGER," + // 9: created
                "\"DB\" TEXT);"); // 10: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"media\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Media entity) {
        // Cleared so that each null field below leaves its slot as SQL NULL rather than a value
        // bound for an earlier entity on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(4, category);
        }
        // HIDDEN_IN_POOL is NOT NULL, so the boolean is always bound, true as 1 and false as 0.
        stmt.bindLong(5, entity.getHiddenInPool() ? 1L: 0L);
        // sorting is a primitive int and is always bound; an unset value goes in as 0.
        stmt.bindLong(6, entity.getSorting());
 
        String contentKey = entity.getContentKey();
        if (contentKey != null) {
            stmt.bindString(7, contentKey);
        }
 
        String contentLink = entity.getContentLink();
        if (contentLink != null) {
            stmt.bindString(8, contentLink);
        }
 
        Media.Type type = entity.getType();
        if (type != null) {
            // Stored as the enum's name, so VIDEO is written as the text VIDEO.
            stmt.bindString(9, typeConverter.convertToDatabaseValue(type));
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // The Date is stored as its millisecond value from getTime and read back with new
            // Date(long), so the round trip keeps millisecond precision.
            stmt.bindLong(10, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(11, db);
        }
    }

    @Override
    protected void attachEntity(Media entity) {
        // Runs the base behaviour before giving the entity the session, from which Media looks up
        // its DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Media readEntity(Cursor cursor, int offset) {
        // Any nonzero short counts as true for hiddenInPool. A type name other than NONE, IMAGE or
        // VIDEO makes Type.valueOf throw IllegalArgumentException, while a NULL column yields a
        // null type without calling the converter.
        Media entity = new Media(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // category
            cursor.getShort(offset + 4) != 0, // hiddenInPool
            cursor.getInt(offset + 5), // sorting
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // contentKey
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contentLink
            cursor.isNull(offset + 8) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 8)), // type
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // created
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // db
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Media entity, int offset) {
        // Uses the same conversions as the constructing readEntity but writes into an existing
        // entity, as in a refresh that overwrites every field including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHiddenInPool(cursor.getShort(offset + 4) != 0);
        entity.setSorting(cursor.getInt(offset + 5));
        entity.setContentKey(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentLink(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setCreated(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setDb(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Media entity, long rowId) {
        // Writes the row id chosen by SQLite back into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Media entity) {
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
