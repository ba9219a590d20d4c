/*
 * Maps Hotspot objects to and from rows of the hotspots table for greenDAO, and adds two cached
 * queries that list the hotspots belonging to one route id or one author id. Thirty columns share
 * a single order across the Properties ordinals, the CREATE TABLE statement, the cursor offsets in
 * both readEntity methods and, one higher, the bind indexes in bindValues. Primitive fields
 * (flags, upload status, coordinates, favorite count) are NOT NULL columns that are always bound
 * and read without a null check. Object fields are null-checked in both directions, booleans are
 * stored as 1 or 0 and dates as epoch milliseconds.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "hotspots".
*/
public class HotspotDao extends AbstractDao<Hotspot, Long> {

    public static final String TABLENAME = "hotspots";

    /**
     * Properties of entity Hotspot.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal equals the column's position and cursor offset, true marks _id as the
         * primary key, and the last argument is the SQL column name, such as IMG_SLOCAL for
         * imgSLocal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RouteId = new Property(1, Long.class, "routeId", false, "ROUTE_ID");
        public final static Property RouteServerId = new Property(2, Long.class, "routeServerId", false, "ROUTE_SERVER_ID");
        public final static Property AuthorId = new Property(3, Long.class, "authorId", false, "AUTHOR_ID");
        public final static Property AuthorName = new Property(4, String.class, "authorName", false, "AUTHOR_NAME");
        /**
         * boolean.class and int.class properties match INTEGER NOT NULL columns; booleans hold 1
         * or 0.
         */
        public final static Property AuthorShowName = new Property(5, boolean.class, "authorShowName", false, "AUTHOR_SHOW_NAME");
        public final static Property AuthorShowProfile = new Property(6, boolean.class, "authorShowProfile", false, "AUTHOR_SHOW_PROFILE");
        public final static Property UploadStatus = new Property(7, int.class, "uploadStatus", false, "UPLOAD_STATUS");
        public final static Property Queue = new Property(8, boolean.class, "queue", false, "QUEUE");
        public final static Property Publish = new Property(9, boolean.class, "publish", false, "PUBLISH");
        public final static Property Published = new Property(10, boolean.class, "published", false, "PUBLISHED");
        public final static Property Title = new Property(11, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(12, String.class, "description", false, "DESCRIPTION");
        public final static Property CategoryId = new Property(13, Long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property CategoryName = new Property(14, String.class, "categoryName", false, "CATEGORY_NAME");
        public final static Property Lat = new Property(15, double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(16, double.class, "lon", false, "LON");
        public final static Property Altitude = new Property(17, Double.class, "altitude", false, "ALTITUDE");
        public final static Property Zip = new Property(18, String.class, "zip", false, "ZIP");
        public final static Property Location = new Property(19, String.class, "location", false, "LOCATION");
        public final static Property Province = new Property(20, String.class, "province", false, "PROVINCE");
        public final static Property ImgS = new Property(21, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(22, String.class, "imgL", false, "IMG_L");
        public final static Property ImgSLocal = new Property(23, String.class, "imgSLocal", false, "IMG_SLOCAL");
        public final static Property ImgLLocal = new Property(24, String.class, "imgLLocal", false, "IMG_LLOCAL");
        public final static Property FavoriteCount = new Property(25, int.class, "favoriteCount", false, "FAVORITE_COUNT");
        public final static Property FavoriteCreated = new Property(26, Date.class, "favoriteCreated", false, "FAVORITE_CREATED");
        public final static Property Created = new Property(27, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(28, String.class, "db", false, "DB");
        public final static Property Downloaded = new Property(29, Date.class, "downloaded", false, "DOWNLOADED");
    }

    /**
     * Passed to each entity in attachEntity; it stays null when the single-argument constructor is
     * used.
     */
    private DaoSession daoSession;

    /**
     * Each query is built on its first use and then reused; the query methods build them inside
     * synchronized(this).
     */
    private Query<Hotspot> route_HotspotsQuery;
    private Query<Hotspot> user_HotspotsQuery;

    public HotspotDao(DaoConfig config) {
        super(config);
    }
    
    public HotspotDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing schema does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"hotspots\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROUTE_ID\" INTEGER," + // 1: routeId
                "\"ROUTE_SERVER_ID\" INTEGER," + // 2: routeServerId
                "\"AUTHOR_ID\" INTEGER," + // 3: authorId
                "\"AUTHOR_NAME\" TEXT," + // 4: authorName
                "\"AUTHOR_SHOW_NAME\" INTEGER NOT NULL ," + // 5: authorShowName
                "\"AUTHOR_SHOW_PROFILE\" INTEGER NOT NULL ," + // 6: authorShowProfile
                "\"UPLOAD_STATUS\" INTEGER NOT NULL ," + // 7: uploadStatus
                "\"QUEUE\" INTEGER NOT NULL ," + // 8: queue
                "\"PUBLISH\" INTEGER NOT NULL ," + // 9: publish
                "\"PUBLISHED\" INTEGER NOT NULL ," + // 10: published
                "\"TITLE\" TEXT," + // 11: title
                "\"DESCRIPTION\" TEXT," + // 12: description
                "\"CATEGORY_ID\" INTEGER," + // 13: categoryId
                "\"CATEGORY_NAME\" TEXT," + // 14: categoryName
                "\"LAT\" REAL NOT NULL ," + // 15: lat
                "\"LON\" REAL NOT NULL ," + // 16: lon
                "\"ALTITUDE\" REAL," + // 17: altitude
                "\"ZIP\" TEXT," + // 18: zip
                "\"LOCATION\" TEXT," + // 19: location
                "\"PROVINCE\" TEXT," + // 20: province
                "\"IMG_S\" TEXT," + // 21: imgS
                "\"IMG_L\" TEXT," + // 22: imgL
                "\"IMG_SLOCAL\" TEXT," + // 23: imgSLocal
                "\"IMG_LLOCAL\" TEXT," + // 24: imgLLocal
                "\"FAVORITE_COUNT\" INTEGER NOT NULL ," + // 25: favoriteCount
                "\"FAVORITE_CREATED\" INTEGER," + // 26: favoriteCreated
                "\"CREATED\" INTEGER," + // 27: created
                "\"DB\" TEXT," + // 28: db
                "\"DOWNLOADED\" INTEGER);"); // 29: downloaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"hotspots\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Hotspot entity) {
        // Clearing first means each nullable field skipped below is bound as SQL NULL, not left
        // with a value from an earlier bind of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based, one above the Properties ordinal; a null id leaves _id
            // unbound, so AUTOINCREMENT assigns the key.
            stmt.bindLong(1, id);
        }
 
        Long routeId = entity.getRouteId();
        if (routeId != null) {
            stmt.bindLong(2, routeId);
        }
 
        Long routeServerId = entity.getRouteServerId();
        if (routeServerId != null) {
            stmt.bindLong(3, routeServerId);
        }
 
        Long authorId = entity.getAuthorId();
        if (authorId != null) {
            stmt.bindLong(4, authorId);
        }
 
        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(5, authorName);
        }
        // Primitive fields are bound unconditionally; booleans become 1 or 0, so published true is
        // bound as 1 at index 11.
        stmt.bindLong(6, entity.getAuthorShowName() ? 1L: 0L);
        stmt.bindLong(7, entity.getAuthorShowProfile() ? 1L: 0L);
        // The int is widened to long for binding; readEntity reads it back with getInt.
        stmt.bindLong(8, entity.getUploadStatus());
        stmt.bindLong(9, entity.getQueue() ? 1L: 0L);
        stmt.bindLong(10, entity.getPublish() ? 1L: 0L);
        stmt.bindLong(11, entity.getPublished() ? 1L: 0L);
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(12, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(13, description);
        }
 
        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(14, categoryId);
        }
 
        String categoryName = entity.getCategoryName();
        if (categoryName != null) {
            stmt.bindString(15, categoryName);
        }
        // Always bound as REAL, so a hotspot without set coordinates is stored at 0.0, 0.0.
        stmt.bindDouble(16, entity.getLat());
        stmt.bindDouble(17, entity.getLon());
 
        Double altitude = entity.getAltitude();
        if (altitude != null) {
            // Unlike lat and lon, altitude is nullable and left as NULL when absent.
            stmt.bindDouble(18, altitude);
        }
 
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(19, zip);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(20, location);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(21, province);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(22, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(23, imgL);
        }
 
        String imgSLocal = entity.getImgSLocal();
        if (imgSLocal != null) {
            stmt.bindString(24, imgSLocal);
        }
 
        String imgLLocal = entity.getImgLLocal();
        if (imgLLocal != null) {
            stmt.bindString(25, imgLLocal);
        }
        // Always bound, even when favoriteCreated is null.
        stmt.bindLong(26, entity.getFavoriteCount());
 
        Date favoriteCreated = entity.getFavoriteCreated();
        if (favoriteCreated != null) {
            // Stored as epoch milliseconds; a Date of 1000 ms is bound as 1000 and read back as
            // new Date(1000).
            stmt.bindLong(27, favoriteCreated.getTime());
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(28, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(29, db);
        }
 
        Date downloaded = entity.getDownloaded();
        if (downloaded != null) {
            // Index 30 is the last parameter and matches ordinal 29, the final column in
            // createTable.
            stmt.bindLong(30, downloaded.getTime());
        }
    }

    @Override
    protected void attachEntity(Hotspot entity) {
        super.attachEntity(entity);
        // Hands this DAO's session to every entity the framework attaches, which is what lets
        // Hotspot.delete, update and refresh work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, 0 for a plain select of
        // this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Hotspot readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull; booleans are read as getShort != 0, so any
        // nonzero value such as 2 in QUEUE yields true, and the NOT NULL numeric columns are read
        // directly.
        Hotspot entity = new Hotspot(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // routeId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // routeServerId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // authorId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // authorName
            cursor.getShort(offset + 5) != 0, // authorShowName
            cursor.getShort(offset + 6) != 0, // authorShowProfile
            cursor.getInt(offset + 7), // uploadStatus
            cursor.getShort(offset + 8) != 0, // queue
            cursor.getShort(offset + 9) != 0, // publish
            cursor.getShort(offset + 10) != 0, // published
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // title
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // description
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // categoryId
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // categoryName
            cursor.getDouble(offset + 15), // lat
            cursor.getDouble(offset + 16), // lon
            cursor.isNull(offset + 17) ? null : cursor.getDouble(offset + 17), // altitude
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // zip
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // location
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // province
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // imgS
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // imgL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // imgSLocal
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // imgLLocal
            cursor.getInt(offset + 25), // favoriteCount
            cursor.isNull(offset + 26) ? null : new Date(cursor.getLong(offset + 26)), // favoriteCreated
            cursor.isNull(offset + 27) ? null : new Date(cursor.getLong(offset + 27)), // created
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // db
            cursor.isNull(offset + 29) ? null : new Date(cursor.getLong(offset + 29)) // downloaded
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Hotspot entity, int offset) {
        // Overwrites every field of an existing instance in place, so references held elsewhere
        // see the row's values; the conversions match the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRouteId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRouteServerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAuthorId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setAuthorName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAuthorShowName(cursor.getShort(offset + 5) != 0);
        entity.setAuthorShowProfile(cursor.getShort(offset + 6) != 0);
        entity.setUploadStatus(cursor.getInt(offset + 7));
        entity.setQueue(cursor.getShort(offset + 8) != 0);
        entity.setPublish(cursor.getShort(offset + 9) != 0);
        entity.setPublished(cursor.getShort(offset + 10) != 0);
        entity.setTitle(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDescription(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCategoryId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setCategoryName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setLat(cursor.getDouble(offset + 15));
        entity.setLon(cursor.getDouble(offset + 16));
        entity.setAltitude(cursor.isNull(offset + 17) ? null : cursor.getDouble(offset + 17));
        entity.setZip(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLocation(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setProvince(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setImgS(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setImgL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setImgSLocal(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setImgLLocal(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setFavoriteCount(cursor.getInt(offset + 25));
        entity.setFavoriteCreated(cursor.isNull(offset + 26) ? null : new Date(cursor.getLong(offset + 26)));
        entity.setCreated(cursor.isNull(offset + 27) ? null : new Date(cursor.getLong(offset + 27)));
        entity.setDb(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setDownloaded(cursor.isNull(offset + 29) ? null : new Date(cursor.getLong(offset + 29)));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Hotspot entity, long rowId) {
        // Writes the generated row id back, so a hotspot inserted with a null id ends up carrying
        // its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Hotspot entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets entities of this DAO be updated.
        return true;
    }
    
    /** Internal query to resolve the "hotspots" to-many relationship of Route. */
    public List<Hotspot> _queryRoute_Hotspots(Long routeId) {
        // The lock only covers building the query, so two threads cannot both create it; running
        // it happens outside the lock.
        synchronized (this) {
            if (route_HotspotsQuery == null) {
                QueryBuilder<Hotspot> queryBuilder = queryBuilder();
                // eq(null) is a placeholder; the real route id is supplied on each call through
                // setParameter(0, ...).
                queryBuilder.where(Properties.RouteId.eq(null));
                route_HotspotsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own instance of the cached query, so
        // setting its parameter does not clash with another thread using the same query.
        Query<Hotspot> query = route_HotspotsQuery.forCurrentThread();
        // Parameter 0 is the only placeholder; a routeId of 5 lists every hotspot whose ROUTE_ID
        // is 5.
        query.setParameter(0, routeId);
        // list runs the query and loads all matching rows at once.
        return query.list();
    }

    /** Internal query to resolve the "hotspots" to-many relationship of User. */
    public List<Hotspot> _queryUser_Hotspots(Long authorId) {
        // Same lazy build under the lock as the route query, here filtering on AUTHOR_ID.
        synchronized (this) {
            if (user_HotspotsQuery == null) {
                QueryBuilder<Hotspot> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.AuthorId.eq(null));
                user_HotspotsQuery = queryBuilder.build();
            }
        }
        Query<Hotspot> query = user_HotspotsQuery.forCurrentThread();
        // An authorId of 5 lists every hotspot whose AUTHOR_ID is 5, through a per-thread instance
        // of the cached query.
        query.setParameter(0, authorId);
        return query.list();
    }

}
