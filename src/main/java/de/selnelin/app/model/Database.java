/*
 * Holds one process-wide object with three DAO sessions, each backed by its own SQLite database
 * named CACHE, OFFLINE or QUEUE. When a database is first created, triggers stamp each inserted or
 * updated route, hotspot and question row with that database's name in the db column. This lets an
 * entity's getDb tell which store it came from. Callers pick a store through the getters, and
 * clearCaches calls clear on all three sessions.
 */
package de.selnelin.app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import brimebex.DaoMaster;
import brimebex.DaoSession;

public class Database {
	public static final String CACHE = "CACHE";
	public static final String QUEUE = "QUEUE";
	public static final String OFFLINE = "OFFLINE";
	private static Database instance;
	private DaoSession dbCache;
	private DaoSession dbOffline;
	private DaoSession dbQueue;

	private Database(Context context) {
		dbCache = setup(context, CACHE);
		dbOffline = setup(context, OFFLINE);
		dbQueue = setup(context, QUEUE);
	}

	/**
	 * Created on the first call; later calls ignore the context they pass.
	 */
	public static Database getInstance(Context context) {
		if (instance == null) {
			instance = new Database(context);
		}
		return instance;
	}

	/**
	 * Builds a session on the named database and opens it writable immediately, so the constructor
	 * opens all three stores at once.
	 */
	public DaoSession setup(Context context, final String name) {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), name, null) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				super.onCreate(db);

				// For example, a route inserted into the CACHE database gets db='CACHE' right
				// after the insert.
				db.execSQL("CREATE TRIGGER wich_db_route_in AFTER INSERT ON routes BEGIN " +
						" update routes set db='" + name + "' where _id=New._id; " +
						" END;");
				db.execSQL("CREATE TRIGGER wich_db_route_up AFTER UPDATE ON routes BEGIN " +
						" update routes set db='" + name + "' where _id=Old._id; " +
						" END;");
				db.execSQL("CREATE TRIGGER wich_db_hotspots_in AFTER INSERT ON hotspots BEGIN " +
						" update hotspots " +
						" set db='" + name + "' where _id=New._id; " +
						" END;");
				db.execSQL("CREATE TRIGGER wich_db_hotspots_up AFTER UPDATE ON hotspots BEGIN " +
						" update hotspots " +
						" set db='" + name + "' where _id=Old._id; " +
						" END;");
				db.execSQL("CREATE TRIGGER wich_db_questions_in AFTER INSERT ON questions BEGIN " +
						" update questions set db='" + name + "' where _id=New._id; " +
						" END;");
				db.execSQL("CREATE TRIGGER wich_db_questions_up AFTER UPDATE ON questions BEGIN " +
						" update questions set db='" + name + "' where _id=Old._id; " +
						" END;");
			}
		};

		SQLiteDatabase db = helper.getWritableDatabase();
		return new DaoMaster(db).newSession();
	}

	public DaoSession getCache() {
		return dbCache;
	}

	public DaoSession getQueue() {
		return dbQueue;
	}

	public DaoSession getOffline() {
		return dbOffline;
	}

	public void clearCaches() {
		dbQueue.clear();
		dbCache.clear();
		dbOffline.clear();
	}
}
