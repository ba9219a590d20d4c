/*
 * Maps Badge entities to rows of the "badges" table for the greenDAO base class. createTable and
 * dropTable manage the table, and bindValues copies an entity's seven fields into a prepared
 * statement for insert or update. readKey and the readEntity methods rebuild objects from cursor
 * columns. Property ordinals, CREATE column order and cursor offsets follow one order, so a new or
 * moved column has to change in all three. Loaded badges are attached to this DAO's session, so
 * that Badge.delete, update and refresh can find it.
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
 * DAO for table "badges".
*/
public class BadgeDao extends AbstractDao<Badge, Long> {

    public static final String TABLENAME = "badges";

    /**
     * Properties of entity Badge.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property ImgS = new Property(3, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(4, String.class, "imgL", false, "IMG_L");
        public final static Property Created = new Property(5, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(6, String.class, "db", false, "DB");
    }

    /**
     * Remains null with the single-argument constructor; badges attached then get no DAO, and
     * their delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    public BadgeDao(DaoConfig config) {
        super(config);
    }
    
    public BadgeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Unlike the abouts table, no column besides the key has a NOT NULL constraint, so every
        // field is bound and read with a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"badges\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"IMG_S\" TEXT," + // 3: imgS
                "\"IMG_L\" TEXT," + // 4: imgL
                "\"CREATED\" INTEGER," + // 5: created
                "\"DB\" TEXT);"); // 6: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"badges\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Badge entity) {
        // The statement is reused between entities; clearing first means a null field stays
        // unbound and is stored as SQL NULL instead of the previous badge's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameter indexes are 1-based, one above each property ordinal: id (0) binds at 1,
            // imgS (3) at 4, and db (6) at 7.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(4, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(5, imgL);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Stored as epoch milliseconds; readEntity turns the number back into a Date.
            stmt.bindLong(6, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(7, db);
        }
    }

    @Override
    protected void attachEntity(Badge entity) {
        super.attachEntity(entity);
        // Runs after the base class's own attaching and gives the badge this session, whose
        // getBadgeDao supplies the DAO its delete, update and refresh use.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor; with offset 2 the key comes
        // from column 2 and db from column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Badge readEntity(Cursor cursor, int offset) {
        Badge entity = new Badge(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgS
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgL
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // created
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // db
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Badge entity, int offset) {
        // Overwrites every field of an existing badge in place, including the key, as when
        // refreshing it from its row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImgS(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImgL(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreated(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setDb(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Badge entity, long rowId) {
        // Writes the row id SQLite chose for the new row into the badge, so later calls address
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Badge entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True because Badge has setters for every field, which the in-place readEntity relies on.
        return true;
    }
    
}
