/*
 * Maps User to the users table for greenDAO. Properties fixes each field's ordinal and column
 * name, createTable builds the columns in that same order, bindValues writes a User into a
 * statement by position, and the two readEntity methods read a row back by the same positions.
 * Column order, bind index and cursor offset all derive from one ordinal, so a column that is
 * added or moved must be changed in all four places together. Each loaded or inserted User gets
 * the DaoSession through attachEntity, which its lazy relation getters and its update, delete and
 * refresh need.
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
 * DAO for table "users".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name for code that builds queries by hand; it must match the quoted name in
     * createTable and dropTable.
     */
    public static final String TABLENAME = "users";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property is ordinal, Java type, field name, primary-key flag and column name. The
         * ordinal plus offset is the cursor column in readEntity, and the ordinal plus one is the
         * bind index in bindValues. Id is the only key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Provider = new Property(4, String.class, "provider", false, "PROVIDER");
        public final static Property AccessToken = new Property(5, String.class, "accessToken", false, "ACCESS_TOKEN");
        /**
         * Primitive fields (boolean and int) have NOT NULL columns and are read without an isNull
         * check. Booleans are stored as 1 or 0.
         */
        public final static Property Temporary = new Property(6, boolean.class, "temporary", false, "TEMPORARY");
        public final static Property ImgS = new Property(7, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(8, String.class, "imgL", false, "IMG_L");
        public final static Property ImgSLocal = new Property(9, String.class, "imgSLocal", false, "IMG_SLOCAL");
        public final static Property ImgLLocal = new Property(10, String.class, "imgLLocal", false, "IMG_LLOCAL");
        public final static Property Province = new Property(11, String.class, "province", false, "PROVINCE");
        public final static Property RankName = new Property(12, String.class, "rankName", false, "RANK_NAME");
        public final static Property Organization = new Property(13, String.class, "organization", false, "ORGANIZATION");
        public final static Property OrgEmail = new Property(14, String.class, "orgEmail", false, "ORG_EMAIL");
        public final static Property OrgUrl = new Property(15, String.class, "orgUrl", false, "ORG_URL");
        public final static Property Points = new Property(16, int.class, "points", false, "POINTS");
        public final static Property CountRoutes = new Property(17, int.class, "countRoutes", false, "COUNT_ROUTES");
        public final static Property CountHotspots = new Property(18, int.class, "countHotspots", false, "COUNT_HOTSPOTS");
        public final static Property ShowImg = new Property(19, boolean.class, "showImg", false, "SHOW_IMG");
        public final static Property ShowName = new Property(20, boolean.class, "showName", false, "SHOW_NAME");
        public final static Property ShowProvince = new Property(21, boolean.class, "showProvince", false, "SHOW_PROVINCE");
        /**
         * Stored as milliseconds since the epoch in an INTEGER column, through Date.getTime on
         * write and new Date(long) on read.
         */
        public final static Property Created = new Property(22, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(23, String.class, "db", false, "DB");
    }

    /**
     * Stays null when the one-argument constructor is used. attachEntity then passes null to the
     * User, whose entity methods and relation getters throw DaoException.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals. AUTOINCREMENT on _id means a row
        // inserted without an id gets a new key that is never reused, and updateKeyAfterInsert
        // copies that key back into the User.
        db.execSQL("CREATE TABLE " + constraint + "\"users\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EMAIL\" TEXT," + // 1: email
                "\"PASSWORD\" TEXT," + // 2: password
                "\"NAME\" TEXT," + // 3: name
                "\"PROVIDER\" TEXT," + // 4: provider
                "\"ACCESS_TOKEN\" TEXT," + // 5: accessToken
                "\"TEMPORARY\" INTEGER NOT NULL ," + // 6: temporary
                "\"IMG_S\" TEXT," + // 7: imgS
                "\"IMG_L\" TEXT," + // 8: imgL
                "\"IMG_SLOCAL\" TEXT," + // 9: imgSLocal
                "\"IMG_LLOCAL\" TEXT," + // 10: imgLLocal
                "\"PROVINCE\" TEXT," + // 11: province
                "\"RANK_NAME\" TEXT," + // 12: rankName
                "\"ORGANIZATION\" TEXT," + // 13: organization
                "\"ORG_EMAIL\" TEXT," + // 14: orgEmail
                "\"ORG_URL\" TEXT," + // 15: orgUrl
                "\"POINTS\" INTEGER NOT NULL ," + // 16: points
                "\"COUNT_ROUTES\" INTEGER NOT NULL ," + // 17: countRoutes
                "\"COUNT_HOTSPOTS\" INTEGER NOT NULL ," + // 18: countHotspots
                "\"SHOW_IMG\" INTEGER NOT NULL ," + // 19: showImg
                "\"SHOW_NAME\" INTEGER NOT NULL ," + // 20: showName
                "\"SHOW_PROVINCE\" INTEGER NOT NULL ," + // 21: showProvince
                "\"CREATED\" INTEGER," + // 22: created
                "\"DB\" TEXT);"); // 23: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"users\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused, so clearing comes first. A null field below is simply not
        // bound, and without the clear it would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 unbound, so the insert stores NULL and SQLite assigns the
            // key.
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(5, provider);
        }
 
        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(6, accessToken);
        }
        // Index 7 is ordinal 6 plus one. True is bound as 1 and false as 0, which matches the
        // getShort != 0 test used when reading.
        stmt.bindLong(7, entity.getTemporary() ? 1L: 0L);
 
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
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(12, province);
        }
 
        String rankName = entity.getRankName();
        if (rankName != null) {
            stmt.bindString(13, rankName);
        }
 
        String organization = entity.getOrganization();
        if (organization != null) {
            stmt.bindString(14, organization);
        }
 
        String orgEmail = entity.getOrgEmail();
        if (orgEmail != null) {
            stmt.bindString(15, orgEmail);
        }
 
        String orgUrl = entity.getOrgUrl();
        if (orgUrl != null) {
            stmt.bindString(16, orgUrl);
        }
        // The int fields can never be null, so they are bound directly, matching their NOT NULL
        // columns.
        stmt.bindLong(17, entity.getPoints());
        stmt.bindLong(18, entity.getCountRoutes());
        stmt.bindLong(19, entity.getCountHotspots());
        stmt.bindLong(20, entity.getShowImg() ? 1L: 0L);
        stmt.bindLong(21, entity.getShowName() ? 1L: 0L);
        stmt.bindLong(22, entity.getShowProvince() ? 1L: 0L);
 
        Date created = entity.getCreated();
        if (created != null) {
            // Example: a Date 1000 ms after the epoch is stored as 1000 and read back as new
            // Date(1000).
            stmt.bindLong(23, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(24, db);
        }
    }

    /**
     * Hook called for a loaded or inserted User. Handing over the session here is what lets the
     * User resolve routes, hotspots and badges lazily and run update, delete and refresh on
     * itself.
     */
    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block. A NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset is where this entity's columns start in the cursor. The same reader therefore serves
     * plain queries at offset 0 and joined queries whose User columns start later; with offset 5,
     * for example, email is read from column 6.
     */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first, because a primitive getter such as
        // getLong cannot report NULL. NOT NULL columns are read directly.
        User entity = new User(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // email
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // provider
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // accessToken
            cursor.getShort(offset + 6) != 0, // temporary
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // imgS
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgL
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // imgSLocal
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // imgLLocal
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // province
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // rankName
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // organization
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // orgEmail
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // orgUrl
            cursor.getInt(offset + 16), // points
            cursor.getInt(offset + 17), // countRoutes
            cursor.getInt(offset + 18), // countHotspots
            cursor.getShort(offset + 19) != 0, // showImg
            cursor.getShort(offset + 20) != 0, // showName
            cursor.getShort(offset + 21) != 0, // showProvince
            cursor.isNull(offset + 22) ? null : new Date(cursor.getLong(offset + 22)), // created
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23) // db
        );
        return entity;
    }
     
    /**
     * Fills an existing User in place. It uses the same offsets as the constructor path above, so
     * the two must be changed together.
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProvider(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAccessToken(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTemporary(cursor.getShort(offset + 6) != 0);
        entity.setImgS(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImgL(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setImgSLocal(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setImgLLocal(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setProvince(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRankName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setOrganization(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOrgEmail(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setOrgUrl(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPoints(cursor.getInt(offset + 16));
        entity.setCountRoutes(cursor.getInt(offset + 17));
        entity.setCountHotspots(cursor.getInt(offset + 18));
        entity.setShowImg(cursor.getShort(offset + 19) != 0);
        entity.setShowName(cursor.getShort(offset + 20) != 0);
        entity.setShowProvince(cursor.getShort(offset + 21) != 0);
        entity.setCreated(cursor.isNull(offset + 22) ? null : new Date(cursor.getLong(offset + 22)));
        entity.setDb(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
     }
    
    /**
     * Called after an insert with the new row id. Writing it back into the User lets later update,
     * delete and refresh find the row.
     */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity gives a null key rather than an exception.
     */
    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns true; User has a setter for every column, including the setId used by
     * updateKeyAfterInsert.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
