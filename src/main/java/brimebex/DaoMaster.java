/*
 * Owns the schema of one SQLite database. createAllTables and dropAllTables call each DAO's static
 * table methods, and the OpenHelper classes tie these to the SQLiteOpenHelper create and upgrade
 * callbacks. The constructor registers every DAO class, so newSession can build a DaoSession from
 * the shared config map. The expected order is to open a database through a helper, wrap it in a
 * DaoMaster, then obtain sessions from it.
 */
package brimebex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Creates the schema and the sessions of one database.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to the base class; raising it makes the helper call
     * onUpgrade on databases created with a lower number.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AboutDao.createTable(db, ifNotExists);
        AreaDao.createTable(db, ifNotExists);
        BadgeDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        FeatureDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        HistoryEntryDao.createTable(db, ifNotExists);
        HotspotDao.createTable(db, ifNotExists);
        HotspotFoundDao.createTable(db, ifNotExists);
        MediaDao.createTable(db, ifNotExists);
        ProtocolEntryDao.createTable(db, ifNotExists);
        QuestionDao.createTable(db, ifNotExists);
        QuizQuestionDao.createTable(db, ifNotExists);
        RouteDao.createTable(db, ifNotExists);
        RouteDoneDao.createTable(db, ifNotExists);
        RouteToFeatureDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserToBadgeDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AboutDao.dropTable(db, ifExists);
        AreaDao.dropTable(db, ifExists);
        BadgeDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        FeatureDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        HistoryEntryDao.dropTable(db, ifExists);
        HotspotDao.dropTable(db, ifExists);
        HotspotFoundDao.dropTable(db, ifExists);
        MediaDao.dropTable(db, ifExists);
        ProtocolEntryDao.dropTable(db, ifExists);
        QuestionDao.dropTable(db, ifExists);
        QuizQuestionDao.dropTable(db, ifExists);
        RouteDao.dropTable(db, ifExists);
        RouteDoneDao.dropTable(db, ifExists);
        RouteToFeatureDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserToBadgeDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it supplies onCreate but not onUpgrade, which SQLiteOpenHelper
     * requires.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // false, because onCreate runs only for a database that has no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables and creates them again when the schema version changes. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // ifExists true lets the drop succeed even when a table is missing. All stored rows
            // are lost, and onCreate then rebuilds the empty schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration lets the base class put a DaoConfig for that DAO into daoConfigMap.
        // DaoSession looks up every one of these, so a DAO left out here makes session creation
        // fail.
        registerDaoClass(AboutDao.class);
        registerDaoClass(AreaDao.class);
        registerDaoClass(BadgeDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(FeatureDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(HistoryEntryDao.class);
        registerDaoClass(HotspotDao.class);
        registerDaoClass(HotspotFoundDao.class);
        registerDaoClass(MediaDao.class);
        registerDaoClass(ProtocolEntryDao.class);
        registerDaoClass(QuestionDao.class);
        registerDaoClass(QuizQuestionDao.class);
        registerDaoClass(RouteDao.class);
        registerDaoClass(RouteDoneDao.class);
        registerDaoClass(RouteToFeatureDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserToBadgeDao.class);
    }
    
    public DaoSession newSession() {
        // Default sessions use a Session identity scope, so loading the same key twice within one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick another identity scope, such as None, which keeps no cache of
        // loaded entities.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
