/*
 * Maps About entities to rows of the "abouts" table for the greenDAO base class. createTable and
 * dropTable manage the table, and bindValues copies an entity's fields into a prepared statement.
 * readKey and the readEntity methods rebuild objects from cursor columns. Property ordinals,
 * CREATE column order and cursor offsets all follow one order, so adding or moving a column means
 * changing all three together. Loaded entities are attached to this DAO's session, which is what
 * lets About.delete, update and refresh reach this DAO.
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
 * DAO for table "abouts".
*/
public class AboutDao extends AbstractDao<About, Long> {

    public static final String TABLENAME = "abouts";

    /**
     * Properties of entity About.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorting = new Property(3, int.class, "sorting", false, "SORTING");
        public final static Property Created = new Property(4, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(5, String.class, "db", false, "DB");
    }

    /**
     * Remains null when the single-argument constructor is used; entities attached then get no
     * DAO, and their delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    public AboutDao(DaoConfig config) {
        super(config);
    }
    
    public AboutDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table makes
        // execSQL throw instead of doing nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"abouts\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"SORTING\" INTEGER NOT NULL ," + // 3: sorting
                "\"CREATED\" INTEGER," + // 4: created
                "\"DB\" TEXT);"); // 5: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"abouts\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, About entity) {
        // The statement is reused between entities, so old bindings are cleared first; a null
        // field is then left unbound and stored as SQL NULL rather than the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQL parameter indexes start at 1, one above the property ordinal: id (ordinal 0)
            // binds at 1, db (ordinal 5) at 6.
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
        stmt.bindLong(4, entity.getSorting());
 
        Date created = entity.getCreated();
        if (created != null) {
            // Dates are stored as epoch milliseconds from getTime and rebuilt with new Date(long)
            // when read.
            stmt.bindLong(5, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(6, db);
        }
    }

    @Override
    protected void attachEntity(About entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor; with offset 3 the id is read
        // from column 3 and db from column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public About readEntity(Cursor cursor, int offset) {
        About entity = new About(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.getInt(offset + 3), // sorting
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // created
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // db
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, About entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSorting(cursor.getInt(offset + 3));
        entity.setCreated(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setDb(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(About entity, long rowId) {
        // Copies the row id SQLite assigned to the new row into the entity, so later update or
        // delete calls address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(About entity) {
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
