/*
 * Maps Route objects to rows of the SQLite table routes and back, on top of AbstractDao. The
 * Properties list, the CREATE TABLE column list, the bind indexes in bindValues and the cursor
 * positions in both readEntity methods all follow one column order: property n is bind index n+1
 * and cursor column offset + n. createTable and dropTable are static and act on a given database,
 * while AbstractDao calls the instance methods as it inserts, loads and refreshes rows. Loaded
 * entities receive the DaoSession through attachEntity. _queryUser_Routes filters the table by
 * author id with a query built once and then reused.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "routes".
*/
public class RouteDao extends AbstractDao<Route, Long> {

    /**
     * Table name; the SQL in createTable and dropTable spells the same name out itself, so a
     * rename has to touch all three places.
     */
    public static final String TABLENAME = "routes";

    /**
     * Properties of entity Route.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, the Java type, the field name, whether it is the
         * primary key and the column name; Id is the only one flagged as key and maps to the _id
         * column.
         */
        public final static de.greenrobot.dao.Property Id = new de.greenrobot.dao.Property(0, Long.class, "id", true, "_id");
        public final static de.greenrobot.dao.Property AuthorId = new de.greenrobot.dao.Property(1, Long.class, "authorId", false, "AUTHOR_ID");
        public final static de.greenrobot.dao.Property ServerId = new de.greenrobot.dao.Property(2, Long.class, "serverId", false, "SERVER_ID");
        public final static de.greenrobot.dao.Property CopyId = new de.greenrobot.dao.Property(3, Long.class, "copyId", false, "COPY_ID");
        /**
         * Primitive-typed properties such as this int match NOT NULL columns in createTable and
         * are always bound in bindValues, while the boxed and object-typed ones may hold NULL.
         */
        public final static de.greenrobot.dao.Property Status = new de.greenrobot.dao.Property(4, int.class, "status", false, "STATUS");
        public final static de.greenrobot.dao.Property Title = new de.greenrobot.dao.Property(5, String.class, "title", false, "TITLE");
        public final static de.greenrobot.dao.Property Description = new de.greenrobot.dao.Property(6, String.class, "description", false, "DESCRIPTION");
        public final static de.greenrobot.dao.Property ImgS = new de.greenrobot.dao.Property(7, String.class, "imgS", false, "IMG_S");
        public final static de.greenrobot.dao.Property ImgL = new de.greenrobot.dao.Property(8, String.class, "imgL", false, "IMG_L");
        public final static de.greenrobot.dao.Property ImgSLocal = new de.greenrobot.dao.Property(9, String.class, "imgSLocal", false, "IMG_SLOCAL");
        public final static de.greenrobot.dao.Property ImgLLocal = new de.greenrobot.dao.Property(10, String.class, "imgLLocal", false, "IMG_LLOCAL");
        public final static de.greenrobot.dao.Property AreaId = new de.greenrobot.dao.Property(11, Long.class, "areaId", false, "AREA_ID");
        public final static de.greenrobot.dao.Property AreaTitle = new de.greenrobot.dao.Property(12, String.class, "areaTitle", false, "AREA_TITLE");
        public final static de.greenrobot.dao.Property Duration = new de.greenrobot.dao.Property(13, int.class, "duration", false, "DURATION");
        public final static de.greenrobot.dao.Property Length = new de.greenrobot.dao.Property(14, int.class, "length", false, "LENGTH");
        public final static de.greenrobot.dao.Property Rise = new de.greenrobot.dao.Property(15, int.class, "rise", false, "RISE");
        public final static de.greenrobot.dao.Property StartLat = new de.greenrobot.dao.Property(16, double.class, "startLat", false, "START_LAT");
        public final static de.greenrobot.dao.Property EndLat = new de.greenrobot.dao.Property(17, double.class, "endLat", false, "END_LAT");
        public final static de.greenrobot.dao.Property StartLon = new de.greenrobot.dao.Property(18, double.class, "startLon", false, "START_LON");
        public final static de.greenrobot.dao.Property EndLon = new de.greenrobot.dao.Property(19, double.class, "endLon", false, "END_LON");
        public final static de.greenrobot.dao.Property Zip = new de.greenrobot.dao.Property(20, String.class, "zip", false, "ZIP");
        public final static de.greenrobot.dao.Property Location = new de.greenrobot.dao.Property(21, String.class, "location", false, "LOCATION");
        public final static de.greenrobot.dao.Property Province = new de.greenrobot.dao.Property(22, String.class, "province", false, "PROVINCE");
        public final static de.greenrobot.dao.Property AuthorName = new de.greenrobot.dao.Property(23, String.class, "authorName", false, "AUTHOR_NAME");
        public final static de.greenrobot.dao.Property RouteData = new de.greenrobot.dao.Property(24, String.class, "routeData", false, "ROUTE_DATA");
        public final static de.greenrobot.dao.Property TilesFile = new de.greenrobot.dao.Property(25, String.class, "tilesFile", false, "TILES_FILE");
        public final static de.greenrobot.dao.Property DoneLength = new de.greenrobot.dao.Property(26, int.class, "doneLength", false, "DONE_LENGTH");
        public final static de.greenrobot.dao.Property DoneDuration = new de.greenrobot.dao.Property(27, int.class, "doneDuration", false, "DONE_DURATION");
        public final static de.greenrobot.dao.Property FavoriteCount = new de.greenrobot.dao.Property(28, int.class, "favoriteCount", false, "FAVORITE_COUNT");
        public final static de.greenrobot.dao.Property HotspotCount = new de.greenrobot.dao.Property(29, int.class, "hotspotCount", false, "HOTSPOT_COUNT");
        public final static de.greenrobot.dao.Property Points = new de.greenrobot.dao.Property(30, int.class, "points", false, "POINTS");
        /**
         * Booleans are stored as INTEGER 1 or 0 and read back as true for any nonzero value.
         */
        public final static de.greenrobot.dao.Property Published = new de.greenrobot.dao.Property(31, boolean.class, "published", false, "PUBLISHED");
        public final static de.greenrobot.dao.Property Offline = new de.greenrobot.dao.Property(32, boolean.class, "offline", false, "OFFLINE");
        public final static de.greenrobot.dao.Property LastOfflineUpdate = new de.greenrobot.dao.Property(33, long.class, "lastOfflineUpdate", false, "LAST_OFFLINE_UPDATE");
        /**
         * Date properties live in INTEGER columns as milliseconds from Date.getTime, and a NULL
         * column stands for a null Date.
         */
        public final static de.greenrobot.dao.Property DoneDate = new de.greenrobot.dao.Property(34, Date.class, "doneDate", false, "DONE_DATE");
        public final static de.greenrobot.dao.Property TilesFileCreated = new de.greenrobot.dao.Property(35, Date.class, "tilesFileCreated", false, "TILES_FILE_CREATED");
        public final static de.greenrobot.dao.Property FavoriteCreated = new de.greenrobot.dao.Property(36, Date.class, "favoriteCreated", false, "FAVORITE_CREATED");
        public final static de.greenrobot.dao.Property Created = new de.greenrobot.dao.Property(37, Date.class, "created", false, "CREATED");
        public final static de.greenrobot.dao.Property Db = new de.greenrobot.dao.Property(38, String.class, "db", false, "DB");
        public final static de.greenrobot.dao.Property Downloaded = new de.greenrobot.dao.Property(39, Date.class, "downloaded", false, "DOWNLOADED");
    }

    /**
     * Session handed to each entity in attachEntity; it stays null when the one-argument
     * constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Query for _queryUser_Routes, created lazily under this DAO's lock and then shared, with each
     * thread working on its own forCurrentThread copy.
     */
    private Query<Route> user_RoutesQuery;

    /**
     * Builds the DAO without a session, so attachEntity hands entities a null session.
     */
    public RouteDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that attachEntity can give it to each Route this DAO attaches.
     */
    public RouteDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "routes" (...) and
        // does nothing when the table is already there; with false it fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The _id column is INTEGER PRIMARY KEY AUTOINCREMENT, so inserting a Route with a null id
        // lets SQLite pick the row id, which updateKeyAfterInsert then writes back into the
        // entity.
        db.execSQL("CREATE TABLE " + constraint + "\"routes\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"AUTHOR_ID\" INTEGER," + // 1: authorId
                "\"SERVER_ID\" INTEGER," + // 2: serverId
                "\"COPY_ID\" INTEGER," + // 3: copyId
                "\"STATUS\" INTEGER NOT NULL ," + // 4: status
                "\"TITLE\" TEXT," + // 5: title
                "\"DESCRIPTION\" TEXT," + // 6: description
                "\"IMG_S\" TEXT," + // 7: imgS
                "\"IMG_L\" TEXT," + // 8: imgL
                "\"IMG_SLOCAL\" TEXT," + // 9: imgSLocal
                "\"IMG_LLOCAL\" TEXT," + // 10: imgLLocal
                "\"AREA_ID\" INTEGER," + // 11: areaId
                "\"AREA_TITLE\" TEXT," + // 12: areaTitle
                "\"DURATION\" INTEGER NOT NULL ," + // 13: duration
                "\"LENGTH\" INTEGER NOT NULL ," + // 14: length
                "\"RISE\" INTEGER NOT NULL ," + // 15: rise
                "\"START_LAT\" REAL NOT NULL ," + // 16: startLat
                "\"END_LAT\" REAL NOT NULL ," + // 17: endLat
                "\"START_LON\" REAL NOT NULL ," + // 18: startLon
                "\"END_LON\" REAL NOT NULL ," + // 19: endLon
                "\"ZIP\" TEXT," + // 20: zip
                "\"LOCATION\" TEXT," + // 21: location
                "\"PROVINCE\" TEXT," + // 22: province
                "\"AUTHOR_NAME\" TEXT," + // 23: authorName
                "\"ROUTE_DATA\" TEXT," + // 24: routeData
                "\"TILES_FILE\" TEXT," + // 25: tilesFile
                "\"DONE_LENGTH\" INTEGER NOT NULL ," + // 26: doneLength
                "\"DONE_DURATION\" INTEGER NOT NULL ," + // 27: doneDuration
                "\"FAVORITE_COUNT\" INTEGER NOT NULL ," + // 28: favoriteCount
                "\"HOTSPOT_COUNT\" INTEGER NOT NULL ," + // 29: hotspotCount
                "\"POINTS\" INTEGER NOT NULL ," + // 30: points
                "\"PUBLISHED\" INTEGER NOT NULL ," + // 31: published
                "\"OFFLINE\" INTEGER NOT NULL ," + // 32: offline
                "\"LAST_OFFLINE_UPDATE\" INTEGER NOT NULL ," + // 33: lastOfflineUpdate
                "\"DONE_DATE\" INTEGER," + // 34: doneDate
                "\"TILES_FILE_CREATED\" INTEGER," + // 35: tilesFileCreated
                "\"FAVORITE_CREATED\" INTEGER," + // 36: favoriteCreated
                "\"CREATED\" INTEGER," + // 37: created
                "\"DB\" TEXT," + // 38: db
                "\"DOWNLOADED\" INTEGER);"); // 39: downloaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS "routes", which does nothing when the table is
        // absent; false makes the statement fail in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"routes\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Route entity) {
        // Clearing first means any nullable field skipped below reaches SQLite as NULL rather than
        // as a value left from an earlier bind on the same statement.
        stmt.clearBindings();
 
        // Bind indexes are one-based, so ordinal 0 goes to index 1; a null id is left unbound,
        // which inserts NULL into _id and lets SQLite assign the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long authorId = entity.getAuthorId();
        if (authorId != null) {
            stmt.bindLong(2, authorId);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(3, serverId);
        }
 
        Long copyId = entity.getCopyId();
        if (copyId != null) {
            stmt.bindLong(4, copyId);
        }
        // Status is an int and goes to the NOT NULL STATUS column without a null check.
        stmt.bindLong(5, entity.getStatus());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(8, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(9, imgL);
        }
 
        String imgSLocal = entity.getImgSLocal();
        if (imgSLocal != null) {
            stmt.bindString(10, imgSLocal);
        }
 
        String imgLLocal = entity.getImgLLocal();
        if (imgLLocal != null) {
            stmt.bindString(11, imgLLocal);
        }
 
        Long areaId = entity.getAreaId();
        if (areaId != null) {
            stmt.bindLong(12, areaId);
        }
 
        String areaTitle = entity.getAreaTitle();
        if (areaTitle != null) {
            stmt.bindString(13, areaTitle);
        }
        // Duration, length, rise and the four coordinates are primitives bound straight to indexes
        // 14 to 20; the doubles use bindDouble to fill the REAL columns.
        stmt.bindLong(14, entity.getDuration());
        stmt.bindLong(15, entity.getLength());
        stmt.bindLong(16, entity.getRise());
        stmt.bindDouble(17, entity.getStartLat());
        stmt.bindDouble(18, entity.getEndLat());
        stmt.bindDouble(19, entity.getStartLon());
        stmt.bindDouble(20, entity.getEndLon());
 
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(21, zip);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(22, location);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(23, province);
        }
 
        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(24, authorName);
        }
 
        String routeData = entity.getRouteData();
        if (routeData != null) {
            stmt.bindString(25, routeData);
        }
 
        String tilesFile = entity.getTilesFile();
        if (tilesFile != null) {
            stmt.bindString(26, tilesFile);
        }
        // Counters and points fill indexes 27 to 31 with no null checks, matching their NOT NULL
        // columns.
        stmt.bindLong(27, entity.getDoneLength());
        stmt.bindLong(28, entity.getDoneDuration());
        stmt.bindLong(29, entity.getFavoriteCount());
        stmt.bindLong(30, entity.getHotspotCount());
        stmt.bindLong(31, entity.getPoints());
        // true is bound as 1 and false as 0; readEntity turns them back with getShort != 0.
        stmt.bindLong(32, entity.getPublished() ? 1L: 0L);
        stmt.bindLong(33, entity.getOffline() ? 1L: 0L);
        stmt.bindLong(34, entity.getLastOfflineUpdate());
 
        // Dates are stored as their millisecond value; a Date of 1000 ms after the epoch is bound
        // as 1000 at index 35 and read back as new Date(1000).
        Date doneDate = entity.getDoneDate();
        if (doneDate != null) {
            stmt.bindLong(35, doneDate.getTime());
        }
 
        Date tilesFileCreated = entity.getTilesFileCreated();
        if (tilesFileCreated != null) {
            stmt.bindLong(36, tilesFileCreated.getTime());
        }
 
        Date favoriteCreated = entity.getFavoriteCreated();
        if (favoriteCreated != null) {
            stmt.bindLong(37, favoriteCreated.getTime());
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(38, created.getTime());
        }
 
        // db is a String and is bound with bindString at index 39, between the CREATED and
        // DOWNLOADED date columns.
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(39, db);
        }
 
        Date downloaded = entity.getDownloaded();
        if (downloaded != null) {
            stmt.bindLong(40, downloaded.getTime());
        }
    }

    @Override
    protected void attachEntity(Route entity) {
        // The base class attaches the entity first, then the entity receives this DAO's session
        // through __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; offset is where this entity's columns begin in the cursor, so
        // with offset 0 the id is column 0, and a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Route readEntity(Cursor cursor, int offset) {
        // Builds a new Route from one cursor row in constructor argument order, which follows the
        // column order; property n sits at column offset + n, so with offset 40 the title is read
        // from column 45. Nullable columns are tested with isNull first so that a NULL becomes
        // null.
        Route entity = new Route(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // authorId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // serverId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // copyId
            cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // title
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // imgS
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgL
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // imgSLocal
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // imgLLocal
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // areaId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // areaTitle
            cursor.getInt(offset + 13), // duration
            cursor.getInt(offset + 14), // length
            cursor.getInt(offset + 15), // rise
            cursor.getDouble(offset + 16), // startLat
            cursor.getDouble(offset + 17), // endLat
            cursor.getDouble(offset + 18), // startLon
            cursor.getDouble(offset + 19), // endLon
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // zip
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // location
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // province
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // authorName
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // routeData
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // tilesFile
            cursor.getInt(offset + 26), // doneLength
            cursor.getInt(offset + 27), // doneDuration
            cursor.getInt(offset + 28), // favoriteCount
            cursor.getInt(offset + 29), // hotspotCount
            cursor.getInt(offset + 30), // points
            cursor.getShort(offset + 31) != 0, // published
            cursor.getShort(offset + 32) != 0, // offline
            cursor.getLong(offset + 33), // lastOfflineUpdate
            cursor.isNull(offset + 34) ? null : new Date(cursor.getLong(offset + 34)), // doneDate
            cursor.isNull(offset + 35) ? null : new Date(cursor.getLong(offset + 35)), // tilesFileCreated
            cursor.isNull(offset + 36) ? null : new Date(cursor.getLong(offset + 36)), // favoriteCreated
            cursor.isNull(offset + 37) ? null : new Date(cursor.getLong(offset + 37)), // created
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // db
            cursor.isNull(offset + 39) ? null : new Date(cursor.getLong(offset + 39)) // downloaded
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Route entity, int offset) {
        // Refills an existing Route in place from the same columns and with the same null rules as
        // the constructor path, so both readEntity methods have to change together when a column
        // changes.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAuthorId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCopyId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStatus(cursor.getInt(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImgS(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImgL(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setImgSLocal(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setImgLLocal(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAreaId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setAreaTitle(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDuration(cursor.getInt(offset + 13));
        entity.setLength(cursor.getInt(offset + 14));
        entity.setRise(cursor.getInt(offset + 15));
        entity.setStartLat(cursor.getDouble(offset + 16));
        entity.setEndLat(cursor.getDouble(offset + 17));
        entity.setStartLon(cursor.getDouble(offset + 18));
        entity.setEndLon(cursor.getDouble(offset + 19));
        entity.setZip(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLocation(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setProvince(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setAuthorName(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setRouteData(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setTilesFile(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setDoneLength(cursor.getInt(offset + 26));
        entity.setDoneDuration(cursor.getInt(offset + 27));
        entity.setFavoriteCount(cursor.getInt(offset + 28));
        entity.setHotspotCount(cursor.getInt(offset + 29));
        entity.setPoints(cursor.getInt(offset + 30));
        // Any nonzero stored value sets published to true, not only 1.
        entity.setPublished(cursor.getShort(offset + 31) != 0);
        entity.setOffline(cursor.getShort(offset + 32) != 0);
        entity.setLastOfflineUpdate(cursor.getLong(offset + 33));
        entity.setDoneDate(cursor.isNull(offset + 34) ? null : new Date(cursor.getLong(offset + 34)));
        entity.setTilesFileCreated(cursor.isNull(offset + 35) ? null : new Date(cursor.getLong(offset + 35)));
        entity.setFavoriteCreated(cursor.isNull(offset + 36) ? null : new Date(cursor.getLong(offset + 36)));
        entity.setCreated(cursor.isNull(offset + 37) ? null : new Date(cursor.getLong(offset + 37)));
        entity.setDb(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        // downloaded is the last column at offset + 39; a column appended after it would be offset
        // + 40 here, bind index 41 in bindValues and ordinal 40 in Properties.
        entity.setDownloaded(cursor.isNull(offset + 39) ? null : new Date(cursor.getLong(offset + 39)));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Route entity, long rowId) {
        // Writes the row id SQLite assigned on insert into the entity and returns it as the key,
        // so the Route carries its id right after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Route entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that Route objects are updateable, which the in-place readEntity
        // supports.
        return true;
    }
    
    /** Loads the routes whose author id matches the given one. */
    public List<Route> _queryUser_Routes(Long authorId) {
        // The lock makes sure the shared query is built only once even when several threads call
        // at the same time; the per-call work below runs outside the lock.
        synchronized (this) {
            if (user_RoutesQuery == null) {
                QueryBuilder<Route> queryBuilder = queryBuilder();
                // The AUTHOR_ID condition becomes parameter 0 of the built query, which
                // setParameter fills on each call.
                queryBuilder.where(Properties.AuthorId.eq(null));
                user_RoutesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query object for the calling thread, so setting the parameter
        // here does not disturb other threads using the same cached query.
        Query<Route> query = user_RoutesQuery.forCurrentThread();
        query.setParameter(0, authorId);
        // Runs the query and loads every matching Route into a list; with no match the list is
        // empty.
        return query.list();
    }

}
