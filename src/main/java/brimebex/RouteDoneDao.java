/*
 * Maps RouteDone records to the SQLite table routes_done, which has five columns and no primary
 * key column. bindValues writes the columns at indexes 1 to 5 in Properties order, and both
 * readEntity methods read them from offset + 0 to offset + 4. createTable and dropTable manage the
 * table itself. Because the key type is Void, readKey, getKey and updateKeyAfterInsert all return
 * null, so these records carry no key of their own.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.util.Date;

/** 
 * DAO for table "routes_done".
*/
public class RouteDoneDao extends AbstractDao<RouteDone, Void> {

    /**
     * Table name; createTable and dropTable spell it out again in their SQL.
     */
    public static final String TABLENAME = "routes_done";

    /**
     * Properties of entity RouteDone.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Duration = new Property(0, int.class, "duration", false, "DURATION");
        public final static Property Length = new Property(1, int.class, "length", false, "LENGTH");
        public final static Property Created = new Property(2, Date.class, "created", false, "CREATED");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
        public final static Property RouteId = new Property(4, Long.class, "routeId", false, "ROUTE_ID");
    }

    /**
     * Session passed to each RouteDone in attachEntity; null when built with the one-argument
     * constructor.
     */
    private DaoSession daoSession;

    public RouteDoneDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public RouteDoneDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is declared as primary key, so SQLite's internal rowid is the only row
        // identity and no field holds it.
        db.execSQL("CREATE TABLE " + constraint + "\"routes_done\" (" +
                "\"DURATION\" INTEGER NOT NULL ," + // 0: duration
                "\"LENGTH\" INTEGER NOT NULL ," + // 1: length
                "\"CREATED\" INTEGER," + // 2: created
                "\"USER_ID\" INTEGER," + // 3: userId
                "\"ROUTE_ID\" INTEGER);"); // 4: routeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"routes_done\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RouteDone entity) {
        // Clearing first lets a null created, userId or routeId reach SQLite as NULL rather than
        // as an earlier bound value; duration and length are primitives and always bound.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getDuration());
        stmt.bindLong(2, entity.getLength());
 
        Date created = entity.getCreated();
        // created is stored as milliseconds from getTime, matching the INTEGER column.
        if (created != null) {
            stmt.bindLong(3, created.getTime());
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
 
        Long routeId = entity.getRouteId();
        if (routeId != null) {
            stmt.bindLong(5, routeId);
        }
    }

    @Override
    protected void attachEntity(RouteDone entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so every row reports a null key.
        return null;
    }    

    @Override
    public RouteDone readEntity(Cursor cursor, int offset) {
        // Reads duration and length directly since their columns are NOT NULL, and maps NULL in
        // the other three columns to null.
        RouteDone entity = new RouteDone(
            cursor.getInt(offset + 0), // duration
            cursor.getInt(offset + 1), // length
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // created
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // userId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // routeId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RouteDone entity, int offset) {
        entity.setDuration(cursor.getInt(offset + 0));
        entity.setLength(cursor.getInt(offset + 1));
        entity.setCreated(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRouteId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected Void updateKeyAfterInsert(RouteDone entity, long rowId) {
        // The new row id is dropped because RouteDone has no field to hold it.
        return null;
    }
    
    @Override
    public Void getKey(RouteDone entity) {
        // Returns null for every entity, a null one included.
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
