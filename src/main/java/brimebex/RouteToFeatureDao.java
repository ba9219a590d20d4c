/*
 * Maps RouteToFeature link rows to the three-column routes_to_features table. The table has no
 * primary key, so the DAO uses Void keys and each key method yields null. Writing binds the route
 * id, feature id and created text at indexes 1 to 3, and reading takes them from the cursor at
 * offset plus 0 to 2. No session is stored, and entities are not given one.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "routes_to_features".
*/
public class RouteToFeatureDao extends AbstractDao<RouteToFeature, Void> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "routes_to_features";

    /**
     * Properties of entity RouteToFeature.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * No property is flagged as primary key; ordinals 0 to 2 set bind indexes 1 to 3 and the
         * cursor offsets.
         */
        public final static Property RouteId = new Property(0, Long.class, "routeId", false, "ROUTE_ID");
        public final static Property FeatureId = new Property(1, Long.class, "featureId", false, "FEATURE_ID");
        public final static Property Created = new Property(2, String.class, "created", false, "CREATED");
    }

    public RouteToFeatureDao(DaoConfig config) {
        super(config);
    }
    
    public RouteToFeatureDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to AbstractDao; RouteToFeature has no active-entity methods to
        // receive it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With no INTEGER PRIMARY KEY column, rows keep only SQLite's hidden rowid, and nothing
        // stops duplicate route and feature pairs from being stored.
        db.execSQL("CREATE TABLE " + constraint + "\"routes_to_features\" (" +
                "\"ROUTE_ID\" INTEGER," + // 0: routeId
                "\"FEATURE_ID\" INTEGER," + // 1: featureId
                "\"CREATED\" TEXT);"); // 2: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"routes_to_features\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RouteToFeature entity) {
        // Unbound parameters become NULL, so a null id or created value is stored as NULL.
        stmt.clearBindings();
 
        Long routeId = entity.getRouteId();
        if (routeId != null) {
            stmt.bindLong(1, routeId);
        }
 
        Long featureId = entity.getFeatureId();
        if (featureId != null) {
            stmt.bindLong(2, featureId);
        }
 
        String created = entity.getCreated();
        if (created != null) {
            stmt.bindString(3, created);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so every row reports a null key.
        return null;
    }    

    @Override
    public RouteToFeature readEntity(Cursor cursor, int offset) {
        // created stays the raw string read from the TEXT column; no Date conversion happens here.
        RouteToFeature entity = new RouteToFeature(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // routeId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // featureId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // created
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RouteToFeature entity, int offset) {
        entity.setRouteId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFeatureId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCreated(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected Void updateKeyAfterInsert(RouteToFeature entity, long rowId) {
        // The table has no key column.
        return null;
    }
    
    @Override
    public Void getKey(RouteToFeature entity) {
        // Always null, even for an entity that has been inserted, because the link has no key.
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
