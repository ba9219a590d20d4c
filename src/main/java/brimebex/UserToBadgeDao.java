/*
 * Maps UserToBadge to the users_to_badges link table for greenDAO; User.getBadges reads this table
 * with a subquery on USER_ID and BADGE_ID. Column order, Property ordinals, bind indexes and
 * cursor offsets line up as id 0, user 1, badge 2 and created 3, so a change to one needs the same
 * change in the others.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "users_to_badges".
*/
public class UserToBadgeDao extends AbstractDao<UserToBadge, Long> {

    public static final String TABLENAME = "users_to_badges";

    /**
     * Properties of entity UserToBadge.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal plus one is the bind index in bindValues, and the ordinal plus offset is the
         * cursor column in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property BadgeId = new Property(2, Long.class, "badgeId", false, "BADGE_ID");
        public final static Property Created = new Property(3, String.class, "created", false, "CREATED");
    }

    public UserToBadgeDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * No session is kept, since UserToBadge has no relations or entity methods that would use one.
     */
    public UserToBadgeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No uniqueness is declared on USER_ID and BADGE_ID, so inserting the same pair twice
        // stores two rows. The subquery in User.getBadges uses IN, so such a badge still comes
        // back once.
        db.execSQL("CREATE TABLE " + constraint + "\"users_to_badges\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"BADGE_ID\" INTEGER," + // 2: badgeId
                "\"CREATED\" TEXT);"); // 3: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"users_to_badges\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserToBadge entity) {
        // Clearing first makes an unset id, user, badge or created value bind as NULL rather than
        // keep the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        Long badgeId = entity.getBadgeId();
        if (badgeId != null) {
            stmt.bindLong(3, badgeId);
        }
 
        String created = entity.getCreated();
        if (created != null) {
            stmt.bindString(4, created);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UserToBadge readEntity(Cursor cursor, int offset) {
        // Each column is nullable and is tested with isNull before reading. For example, a row
        // whose BADGE_ID is NULL gives a badgeId of null.
        UserToBadge entity = new UserToBadge(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // badgeId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // created
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UserToBadge entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setBadgeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCreated(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(UserToBadge entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UserToBadge entity) {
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
