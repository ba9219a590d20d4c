/*
 * Maps HistoryEntry objects to and from rows of the history_entries table for greenDAO, which
 * calls these overrides when it inserts, loads, refreshes and updates entities. One column order
 * is shared by the Properties ordinals, the CREATE TABLE statement, the cursor offsets in
 * readEntity and, shifted up by one, the bind indexes in bindValues, so a new column must go in at
 * the same position in all four. Dates are stored as epoch milliseconds in INTEGER columns, and
 * null fields become SQL NULL.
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
 * DAO for table "history_entries".
*/
public class HistoryEntryDao extends AbstractDao<HistoryEntry, Long> {

    public static final String TABLENAME = "history_entries";

    /**
     * Properties of entity HistoryEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal equals the column's position in the table and its offset when reading a
         * cursor; true marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property ImgS = new Property(2, String.class, "imgS", false, "IMG_S");
        public final static Property EventType = new Property(3, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property Created = new Property(4, Date.class, "created", false, "CREATED");
        public final static Property Downloaded = new Property(5, Date.class, "downloaded", false, "DOWNLOADED");
        public final static Property Db = new Property(6, String.class, "db", false, "DB");
    }

    /**
     * Passed to each entity in attachEntity; it stays null when the single-argument constructor is
     * used.
     */
    private DaoSession daoSession;

    public HistoryEntryDao(DaoConfig config) {
        super(config);
    }
    
    public HistoryEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing schema does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"history_entries\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"IMG_S\" TEXT," + // 2: imgS
                "\"EVENT_TYPE\" TEXT," + // 3: eventType
                "\"CREATED\" INTEGER," + // 4: created
                "\"DOWNLOADED\" INTEGER," + // 5: downloaded
                "\"DB\" TEXT);"); // 6: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"history_entries\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HistoryEntry entity) {
        // Clearing first means any field skipped below because it is null is bound as SQL NULL,
        // not left with a value from an earlier bind of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based, one above the Properties ordinal; a null id leaves _id
            // unbound, so AUTOINCREMENT assigns the key on insert.
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(3, imgS);
        }
 
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(4, eventType);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // A Date of 1000 ms is bound as 1000, and readEntity turns it back into new
            // Date(1000).
            stmt.bindLong(5, created.getTime());
        }
 
        Date downloaded = entity.getDownloaded();
        if (downloaded != null) {
            stmt.bindLong(6, downloaded.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(7, db);
        }
    }

    @Override
    protected void attachEntity(HistoryEntry entity) {
        super.attachEntity(entity);
        // Hands this DAO's session to every entity the framework attaches.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, 0 for a plain select of
        // this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public HistoryEntry readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull so that SQL NULL becomes a Java null; the values are
        // passed in constructor order.
        HistoryEntry entity = new HistoryEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // imgS
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventType
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // created
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // downloaded
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // db
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HistoryEntry entity, int offset) {
        // Overwrites every field of an existing instance in place, so references held elsewhere
        // see the row's values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImgS(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEventType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreated(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setDownloaded(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setDb(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(HistoryEntry entity, long rowId) {
        // Writes the generated row id back, so an entity inserted with a null id ends up carrying
        // its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HistoryEntry entity) {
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
