/*
 * Maps Group objects to rows of the SQLite table "groups" and back for the greenDAO base class
 * AbstractDao. Properties, createTable, bindValues and both readEntity methods share one order of
 * 19 columns, where a Property ordinal is the cursor column offset and the bind index is that
 * ordinal plus one. The primitive fields memberCount, mode, uploadStatus and offline go to NOT
 * NULL columns and are written and read without null checks; every other column is declared
 * without NOT NULL. attachEntity passes this DAO's session to each entity it attaches, which Group
 * needs for its route lookup and for delete, update and refresh.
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
 * DAO for table "groups".
*/
public class GroupDao extends AbstractDao<Group, Long> {

    public static final String TABLENAME = "groups";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name. An
         * ordinal must match the column's place in createTable and its bind index minus one, so
         * moving a property means changing all three.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AuthorId = new Property(1, Long.class, "authorId", false, "AUTHOR_ID");
        public final static Property AuthorName = new Property(2, String.class, "authorName", false, "AUTHOR_NAME");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Code = new Property(4, String.class, "code", false, "CODE");
        public final static Property MemberCount = new Property(5, int.class, "memberCount", false, "MEMBER_COUNT");
        public final static Property Mode = new Property(6, int.class, "mode", false, "MODE");
        public final static Property RouteId = new Property(7, Long.class, "routeId", false, "ROUTE_ID");
        public final static Property CopyRouteId = new Property(8, Long.class, "copyRouteId", false, "COPY_ROUTE_ID");
        public final static Property RouteServerId = new Property(9, Long.class, "routeServerId", false, "ROUTE_SERVER_ID");
        public final static Property UploadStatus = new Property(10, int.class, "uploadStatus", false, "UPLOAD_STATUS");
        /**
         * Declared boolean but held in an INTEGER column as 1 or 0.
         */
        public final static Property Offline = new Property(11, boolean.class, "offline", false, "OFFLINE");
        public final static Property ImgS = new Property(12, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(13, String.class, "imgL", false, "IMG_L");
        public final static Property ImgSLocal = new Property(14, String.class, "imgSLocal", false, "IMG_SLOCAL");
        public final static Property ImgLLocal = new Property(15, String.class, "imgLLocal", false, "IMG_LLOCAL");
        public final static Property Created = new Property(16, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(17, String.class, "db", false, "DB");
        public final static Property Downloaded = new Property(18, Date.class, "downloaded", false, "DOWNLOADED");
    }

    /**
     * Null when the one-argument constructor is used; entities attached then get a null session,
     * so their delete, update and refresh throw DaoException, as does getRoute whenever it needs a
     * load.
     */
    private DaoSession daoSession;

    public GroupDao(DaoConfig config) {
        super(config);
    }
    
    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS", so running it
        // against an existing table leaves that table unchanged instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"groups\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"AUTHOR_ID\" INTEGER," + // 1: authorId
                "\"AUTHOR_NAME\" TEXT," + // 2: authorName
                "\"TITLE\" TEXT," + // 3: title
                "\"CODE\" TEXT," + // 4: code
                "\"MEMBER_COUNT\" INTEGER NOT NULL ," + // 5: memberCount
                "\"MODE\" INTEGER NOT NULL ," + // 6: mode
                "\"ROUTE_ID\" INTEGER," + // 7: routeId
                "\"COPY_ROUTE_ID\" INTEGER," + // 8: copyRouteId
                "\"ROUTE_SERVER_ID\" INTEGER," + // 9: routeServerId
                "\"UPLOAD_STATUS\" INTEGER NOT NULL ," + // 10: uploadStatus
                "\"OFFLINE\" INTEGER NOT NULL ," + // 11: offline
                "\"IMG_S\" TEXT," + // 12: imgS
                "\"IMG_L\" TEXT," + // 13: imgL
                "\"IMG_SLOCAL\" TEXT," + // 14: imgSLocal
                "\"IMG_LLOCAL\" TEXT," + // 15: imgLLocal
                "\"CREATED\" INTEGER," + // 16: created
                "\"DB\" TEXT," + // 17: db
                "\"DOWNLOADED\" INTEGER);"); // 18: downloaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"groups\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Group entity) {
        // The compiled statement may be reused for many entities, so old values are cleared first;
        // each nullable field skipped below then goes in as SQL NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A new Group with null id leaves "_id" NULL, so SQLite assigns the next AUTOINCREMENT
        // value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long authorId = entity.getAuthorId();
        if (authorId != null) {
            stmt.bindLong(2, authorId);
        }
 
        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(3, authorName);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(5, code);
        }
        // Primitive fields are bound with no null check, matching their NOT NULL columns.
        stmt.bindLong(6, entity.getMemberCount());
        stmt.bindLong(7, entity.getMode());
 
        Long routeId = entity.getRouteId();
        if (routeId != null) {
            stmt.bindLong(8, routeId);
        }
 
        Long copyRouteId = entity.getCopyRouteId();
        if (copyRouteId != null) {
            stmt.bindLong(9, copyRouteId);
        }
 
        Long routeServerId = entity.getRouteServerId();
        if (routeServerId != null) {
            stmt.bindLong(10, routeServerId);
        }
        stmt.bindLong(11, entity.getUploadStatus());
        // Written as 1 for true and 0 for false; readEntity reads it back with getShort and treats
        // any nonzero value as true.
        stmt.bindLong(12, entity.getOffline() ? 1L: 0L);
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(13, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(14, imgL);
        }
 
        String imgSLocal = entity.getImgSLocal();
        if (imgSLocal != null) {
            stmt.bindString(15, imgSLocal);
        }
 
        String imgLLocal = entity.getImgLLocal();
        if (imgLLocal != null) {
            stmt.bindString(16, imgLLocal);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Dates go in as milliseconds since the epoch via getTime, and readEntity rebuilds
            // them with new Date(long); a NULL column stays null.
            stmt.bindLong(17, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(18, db);
        }
 
        Date downloaded = entity.getDownloaded();
        if (downloaded != null) {
            // Bind index 19 is the last of the 19 columns, ordinal 18 plus one.
            stmt.bindLong(19, downloaded.getTime());
        }
    }

    @Override
    protected void attachEntity(Group entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session after the base class step, so getRoute can reach
        // RouteDao and the entity's own delete, update and refresh work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so the same code reads a
        // Group whose columns come after another entity's in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // Arguments follow the Group constructor order, which is the column order; nullable
        // columns are checked with isNull so NULL becomes a Java null, while the NOT NULL columns
        // are read directly with getInt or getShort.
        Group entity = new Group(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // authorId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // authorName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // code
            cursor.getInt(offset + 5), // memberCount
            cursor.getInt(offset + 6), // mode
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // routeId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // copyRouteId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // routeServerId
            cursor.getInt(offset + 10), // uploadStatus
            cursor.getShort(offset + 11) != 0, // offline
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // imgS
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // imgL
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // imgSLocal
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // imgLLocal
            cursor.isNull(offset + 16) ? null : new Date(cursor.getLong(offset + 16)), // created
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // db
            cursor.isNull(offset + 18) ? null : new Date(cursor.getLong(offset + 18)) // downloaded
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        // Fills an existing Group in place, overwriting every stored field including id; route and
        // placeholder are not columns and stay as they were. Because getRoute compares routeId
        // with its cached key, a changed routeId here makes the next getRoute reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAuthorId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAuthorName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMemberCount(cursor.getInt(offset + 5));
        entity.setMode(cursor.getInt(offset + 6));
        entity.setRouteId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setCopyRouteId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setRouteServerId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setUploadStatus(cursor.getInt(offset + 10));
        entity.setOffline(cursor.getShort(offset + 11) != 0);
        entity.setImgS(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setImgL(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setImgSLocal(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setImgLLocal(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setCreated(cursor.isNull(offset + 16) ? null : new Date(cursor.getLong(offset + 16)));
        entity.setDb(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDownloaded(cursor.isNull(offset + 18) ? null : new Date(cursor.getLong(offset + 18)));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Group entity, long rowId) {
        // "_id" is INTEGER PRIMARY KEY, so the SQLite row id from the insert is the new primary
        // key; it is written into the entity and returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Group entity) {
        if(entity != null) {
            // Null for a null entity and for one that has no id yet, such as a Group not yet
            // inserted.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true; Group has setters for every column, which the in-place readEntity and
        // updateKeyAfterInsert use to change an existing entity.
        return true;
    }
    
}
