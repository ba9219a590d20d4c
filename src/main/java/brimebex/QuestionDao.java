/*
 * Maps Question objects to rows of the questions table for greenDAO. The Properties ordinals fix
 * each field's column position, createTable and dropTable manage the schema, bindValues writes an
 * entity into an insert or update statement, and the two readEntity methods build or refill one
 * from a cursor. All of these must keep the same 23-column order, with each bind index one higher
 * than its cursor offset. Entities attached by the base class receive the session given to the
 * second constructor, and _queryRoute_Questions lists one route's questions through a query built
 * once and shared by all threads.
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
 * DAO for table "questions".
*/
public class QuestionDao extends AbstractDao<Question, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable; renaming the table means
     * changing all three.
     */
    public static final String TABLENAME = "questions";

    /**
     * Properties of entity Question.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its column ordinal, Java type, field name, primary-key flag and
         * column name. The ordinal is the cursor offset readEntity uses and is one less than the
         * bind index in bindValues, so Lat at 11 is read from offset + 11 and bound at index 12.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RouteId = new Property(1, Long.class, "routeId", false, "ROUTE_ID");
        public final static Property RouteServerId = new Property(2, Long.class, "routeServerId", false, "ROUTE_SERVER_ID");
        public final static Property AuthorId = new Property(3, Long.class, "authorId", false, "AUTHOR_ID");
        /**
         * uploadStatus, queue, publish, lat and lon are primitive types stored in NOT NULL columns
         * and are bound without null checks; every other property may be null.
         */
        public final static Property UploadStatus = new Property(4, int.class, "uploadStatus", false, "UPLOAD_STATUS");
        /**
         * Booleans are kept in INTEGER columns as 1 or 0.
         */
        public final static Property Queue = new Property(5, boolean.class, "queue", false, "QUEUE");
        public final static Property Publish = new Property(6, boolean.class, "publish", false, "PUBLISH");
        public final static Property Text = new Property(7, String.class, "text", false, "TEXT");
        public final static Property AnswerCorrect = new Property(8, String.class, "answerCorrect", false, "ANSWER_CORRECT");
        public final static Property AnswerWrong = new Property(9, String.class, "answerWrong", false, "ANSWER_WRONG");
        public final static Property InfoId = new Property(10, Long.class, "infoId", false, "INFO_ID");
        public final static Property Lat = new Property(11, double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(12, double.class, "lon", false, "LON");
        public final static Property Zip = new Property(13, String.class, "zip", false, "ZIP");
        public final static Property Location = new Property(14, String.class, "location", false, "LOCATION");
        public final static Property Province = new Property(15, String.class, "province", false, "PROVINCE");
        public final static Property ImgS = new Property(16, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(17, String.class, "imgL", false, "IMG_L");
        public final static Property ImgSLocal = new Property(18, String.class, "imgSLocal", false, "IMG_SLOCAL");
        public final static Property ImgLLocal = new Property(19, String.class, "imgLLocal", false, "IMG_LLOCAL");
        /**
         * Dates are kept in INTEGER columns as milliseconds since the epoch.
         */
        public final static Property Created = new Property(20, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(21, String.class, "db", false, "DB");
        public final static Property Downloaded = new Property(22, Date.class, "downloaded", false, "DOWNLOADED");
    }

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by _queryRoute_Questions and reused after that; it is only assigned while
     * holding this DAO's monitor.
     */
    private Query<Question> route_QuestionsQuery;

    public QuestionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed to AbstractDao and also kept here for attachEntity.
     */
    public QuestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false, SQLite fails if it exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an INTEGER PRIMARY KEY, so it is SQLite's rowid, and AUTOINCREMENT keeps ids of
        // deleted rows from being handed out again. The column order here must match the Property
        // ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"questions\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROUTE_ID\" INTEGER," + // 1: routeId
                "\"ROUTE_SERVER_ID\" INTEGER," + // 2: routeServerId
                "\"AUTHOR_ID\" INTEGER," + // 3: authorId
                "\"UPLOAD_STATUS\" INTEGER NOT NULL ," + // 4: uploadStatus
                "\"QUEUE\" INTEGER NOT NULL ," + // 5: queue
                "\"PUBLISH\" INTEGER NOT NULL ," + // 6: publish
                "\"TEXT\" TEXT," + // 7: text
                "\"ANSWER_CORRECT\" TEXT," + // 8: answerCorrect
                "\"ANSWER_WRONG\" TEXT," + // 9: answerWrong
                "\"INFO_ID\" INTEGER," + // 10: infoId
                "\"LAT\" REAL NOT NULL ," + // 11: lat
                "\"LON\" REAL NOT NULL ," + // 12: lon
                "\"ZIP\" TEXT," + // 13: zip
                "\"LOCATION\" TEXT," + // 14: location
                "\"PROVINCE\" TEXT," + // 15: province
                "\"IMG_S\" TEXT," + // 16: imgS
                "\"IMG_L\" TEXT," + // 17: imgL
                "\"IMG_SLOCAL\" TEXT," + // 18: imgSLocal
                "\"IMG_LLOCAL\" TEXT," + // 19: imgLLocal
                "\"CREATED\" INTEGER," + // 20: created
                "\"DB\" TEXT," + // 21: db
                "\"DOWNLOADED\" INTEGER);"); // 22: downloaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, SQLite fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"questions\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Question entity) {
        // Clearing first makes every parameter left unbound below reach SQLite as NULL, so a null
        // field never keeps the value bound for the previous entity on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the _id parameter NULL, which lets SQLite assign the next rowid on
        // insert.
        if (id != null) {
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
        // No null check is needed: the property is an int and the column is NOT NULL.
        stmt.bindLong(5, entity.getUploadStatus());
        // true binds 1 and false binds 0; readEntity turns any non-zero stored value back into
        // true.
        stmt.bindLong(6, entity.getQueue() ? 1L: 0L);
        stmt.bindLong(7, entity.getPublish() ? 1L: 0L);
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(8, text);
        }
 
        String answerCorrect = entity.getAnswerCorrect();
        if (answerCorrect != null) {
            stmt.bindString(9, answerCorrect);
        }
 
        String answerWrong = entity.getAnswerWrong();
        if (answerWrong != null) {
            stmt.bindString(10, answerWrong);
        }
 
        Long infoId = entity.getInfoId();
        if (infoId != null) {
            stmt.bindLong(11, infoId);
        }
        // lat and lon are bound at 12 and 13 without null checks because their columns are REAL
        // NOT NULL.
        stmt.bindDouble(12, entity.getLat());
        stmt.bindDouble(13, entity.getLon());
 
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(14, zip);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(15, location);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(16, province);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(17, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(18, imgL);
        }
 
        String imgSLocal = entity.getImgSLocal();
        if (imgSLocal != null) {
            stmt.bindString(19, imgSLocal);
        }
 
        String imgLLocal = entity.getImgLLocal();
        if (imgLLocal != null) {
            stmt.bindString(20, imgLLocal);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Stored as epoch milliseconds, so a Date 1,500 ms after the epoch is bound as 1500
            // and read back by new Date(1500).
            stmt.bindLong(21, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(22, db);
        }
 
        Date downloaded = entity.getDownloaded();
        if (downloaded != null) {
            stmt.bindLong(23, downloaded.getTime());
        }
    }

    @Override
    protected void attachEntity(Question entity) {
        super.attachEntity(entity);
        // Hands the session to the entity after the base class has attached it; a DAO made with
        // the one-argument constructor hands over null.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id from this entity's first column in the row; a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Question readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row. Each nullable
        // column is tested with isNull so that NULL becomes null, and the arguments must follow
        // the constructor's parameter order, which is the same as the column order.
        Question entity = new Question(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // routeId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // routeServerId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // authorId
            cursor.getInt(offset + 4), // uploadStatus
            cursor.getShort(offset + 5) != 0, // queue
            cursor.getShort(offset + 6) != 0, // publish
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // text
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // answerCorrect
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // answerWrong
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // infoId
            cursor.getDouble(offset + 11), // lat
            cursor.getDouble(offset + 12), // lon
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // zip
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // location
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // province
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // imgS
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // imgL
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // imgSLocal
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // imgLLocal
            cursor.isNull(offset + 20) ? null : new Date(cursor.getLong(offset + 20)), // created
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // db
            cursor.isNull(offset + 22) ? null : new Date(cursor.getLong(offset + 22)) // downloaded
        );
        return entity;
    }
     
    /**
     * Refills an existing entity using the same offsets as the constructor form; a NULL column
     * sets the field to null rather than leaving its old value.
     */
    @Override
    public void readEntity(Cursor cursor, Question entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRouteId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRouteServerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAuthorId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setUploadStatus(cursor.getInt(offset + 4));
        // getShort(...) != 0 turns the stored 1 or 0 back into a boolean.
        entity.setQueue(cursor.getShort(offset + 5) != 0);
        entity.setPublish(cursor.getShort(offset + 6) != 0);
        entity.setText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAnswerCorrect(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAnswerWrong(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setInfoId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setLat(cursor.getDouble(offset + 11));
        entity.setLon(cursor.getDouble(offset + 12));
        entity.setZip(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLocation(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setProvince(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setImgS(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setImgL(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setImgSLocal(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setImgLLocal(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setCreated(cursor.isNull(offset + 20) ? null : new Date(cursor.getLong(offset + 20)));
        entity.setDb(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setDownloaded(cursor.isNull(offset + 22) ? null : new Date(cursor.getLong(offset + 22)));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Question entity, long rowId) {
        // Because _id aliases the rowid, the rowid SQLite returns from the insert is the new id.
        // It is written back so the entity keeps it.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Question entity) {
        // A null entity gives a null key instead of throwing, and an entity that has not been
        // inserted also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true, telling AbstractDao that Question entities may be changed in place.
        return true;
    }
    
    /** Internal query to resolve the "questions" to-many relationship of Route. */
    public List<Question> _queryRoute_Questions(Long routeId) {
        // Synchronizing on the DAO lets only one thread build and store the shared query.
        synchronized (this) {
            if (route_QuestionsQuery == null) {
                QueryBuilder<Question> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 as the placeholder for ROUTE_ID; the real
                // route id is set on each call.
                queryBuilder.where(Properties.RouteId.eq(null));
                route_QuestionsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance of the shared query, so setting the
        // parameter does not change a query that another thread is running.
        Query<Question> query = route_QuestionsQuery.forCurrentThread();
        // Parameter 0 is the ROUTE_ID placeholder set up when the query was built.
        query.setParameter(0, routeId);
        // Loads all matching rows at once into a list.
        return query.list();
    }

}
