/*
 * Manages one shared SQLite database file, which lives on internal storage or the SD card
 * according to the "storage.method" preference. getDbPath resolves the file and createFirstTime
 * builds it when it is absent. getDatabase opens the file and uses the "db.schema_version"
 * preference to choose between creating the notification table and upgrading. getWritableDb hands
 * out one cached handle under a reference count; closeDb lowers the count and closes the handle at
 * zero. migrateStorage copies the file to a new path and deletes the old one.
 */
package com.taldetra.mob.android.scheduler.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MigrableSQLiteHelper {
	
	/**
	 * A fresh install reads -1 from the preference. Any positive stored value therefore goes to
	 * onUpgrade, and anything else goes to table creation.
	 */
	private static final int SCHEMA_VERSION = 0;

	
	/**
	 * Cached handle; it is null until the first open and again after closeDb closes it.
	 */
	static SQLiteDatabase instance;
	
	static int dbCount = 0;

	
	private static String getInternalDBName(Context context) {
		return "/data/data/" + context.getPackageName() + "/databases/sdk_migrable.db";
	}
	
	private static String getSDCardDir(Context context) {

		return "/sdcard/data/" + context.getPackageName() + "/db/";
	}

	private static String getSDCardDBName(Context context) {
		return getSDCardDir(context)+ "sdk_migrable.db";
	}
	
	private static String getDefaultDBName(Context context) {
		return getInternalDBName(context);
	}
	
	/**
	 * Copies the source file into targetStorage, then deletes the source. An existing target is
	 * deleted first, and a failed delete throws. Otherwise the parent directory is made:
	 * everything up to and including the last slash.
	 */
	public static void migrateStorage(String targetStorage, String fromStorage) throws Exception {
		Log.w("taldetra-scheduler", "Migrating database from '" +fromStorage+"' to '" +targetStorage+"'");

		File fromFile = new File(fromStorage);
		File targetFile = new File(targetStorage);

		boolean isCleanup = true;

		if (!targetFile.exists()) {
			String dirp = targetStorage.substring(0,targetStorage.lastIndexOf("/") + 1);
			File directory = new File(dirp);
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} else {
			isCleanup = targetFile.delete();
		}
		if (isCleanup) {
			targetFile.createNewFile();
			FileInputStream fis = new FileInputStream(fromFile);
			FileOutputStream fos = new FileOutputStream(targetFile);
			try {
				byte[] buf = new byte[2048];
				int len = 0;
				while ((len = fis.read(buf))> 0) {
					fos.write(buf, 0, len);
				}
				fos.flush();
			} finally {
				fis.close();
				fos.close();
			}
			// Reached only after a full copy, because a failed read or write throws past this
			// line. The finally block closes both streams either way.
			fromFile.delete();
		} else {
			throw new Exception("Impossible to clean existing database file on " + targetStorage );
		}
	}

		
	/**
	 * Runs only when no file exists at the current storage path. The schema version is saved once
	 * the database is created, so that getDatabase later skips creation, and runs it again after a
	 * failure. Errors are logged, not thrown.
	 */
	public static synchronized void createFirstTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String databaseName = getDbPath(context);
		File f = new File(databaseName);			

		if (!f.exists()) {

			if (f.exists()) {
				f.delete();
			} else {
				String dirp = databaseName.substring(0,databaseName.lastIndexOf("/"));
				File directory = new File(dirp);
				if (!directory.exists()) {
					directory.mkdirs();
				}
			}
			SQLiteDatabase db = null;
			try { 
				db =  SQLiteDatabase.openOrCreateDatabase(databaseName, null);
				onCreateFirstTime(db);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("db.schema_version", SCHEMA_VERSION);
				edit.commit();
			} catch (Exception e) {
				Log.e("taldetra-scheduler", "error creating db",e);
			} finally {
				if (db != null) {
					db.close();
					db = null;
				}
			}
		}
	}

	
	/**
	 * Any value but "sdcard", including a missing preference, gives the internal path.
	 */
	public static String getDbPath(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String storageMethod = prefs.getString("storage.method", "internal");
    	String databaseName = getDefaultDBName(context);
		if ("sdcard".equals(storageMethod)) {
			databaseName = getSDCardDBName(context); 
		} else if ("internal".equals(storageMethod)) {
			databaseName = getInternalDBName(context);
		}
    	return databaseName;
    }

    /**
     * perms are SQLiteDatabase open flags, and the 0 passed by getWritableDb is OPEN_READWRITE.
     * Without the create flag the file must already exist, as createFirstTime ensures.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context, int perms) {        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getDbPath(context), null, perms);

        int ver = prefs.getInt("db.schema_version", -1);
        // Example: with no saved version, ver is -1, so the notification table is created and 0 is
        // saved. The next open reads 0 and does nothing.
        if (ver != SCHEMA_VERSION) {
        	if (ver > 0) {
        		onUpgrade(db, ver, SCHEMA_VERSION);
        	} else {
        		onCreateFirstTime(db);
        	}
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.putInt("db.schema_version", SCHEMA_VERSION);
        	edit.commit();
        }
                
        return db;
    }
    
	/**
	 * Delegates to getWritableDb, so readers share the same counted handle and must also call
	 * closeDb.
	 */
	public static SQLiteDatabase getReadableDb(Context context) {
		return getWritableDb(context);
	}
	
	
	/**
	 * Each call increments dbCount and must be matched by one closeDb. Both take the class lock, so
	 * the count stays right across threads.
	 */
	public static synchronized SQLiteDatabase getWritableDb(Context context) {
		if (instance != null) {
			dbCount ++;
			return instance;
		}
		
		synchronized(MigrableSQLiteHelper.class){
			if (instance == null) {
				instance = getDatabase(context, 0);
			}
		}
		dbCount ++;
		Log.i("taldetra-db", "Got database count: " + dbCount);
		return instance;
	}
		
	/**
	 * Example: two getWritableDb calls raise the count to 2. The first closeDb leaves it at 1 and
	 * returns; the second reaches 0, clears instance and closes the handle.
	 */
	public static synchronized void closeDb(SQLiteDatabase db) {
		dbCount--;
		if (dbCount > 0) {
			return;
		}
		if ((db != null) && db.isOpen()) {
			try {
				Log.d("taldetra-scheduler", "Closing database");
				synchronized (MigrableSQLiteHelper.class) {
					instance = null;
					dbCount = 0;
					db.close();
				}
			} catch (Exception e) {
				Log.e("taldetra-scheduler", "error closing db instance", e);
			} 
		} 
	}

    public static void onCreateFirstTime(SQLiteDatabase db) {
    	onCreate(db, "notification");
	}

	/**
	 * Looks the table up in sqlite_master and creates it only when it is absent and named
	 * "notification". Other names do nothing, so repeated calls are harmless. Errors are logged,
	 * and the cursor is closed in every case.
	 */
	public static void onCreate(SQLiteDatabase db, String table) {
    	Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
    	try {
    		if ((c.getCount() == 0) && ("notification".equals(table))) {
    			Log.i("taldetra-scheduler", "Creating notification table");
    			db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY, group_id INTEGER, title TEXT, text TEXT, intent BLOB, notification_type TEXT, bg_color TEXT, main_icon_path TEXT, small_icon_path TEXT, created INTEGER);");
    		}
    	} catch (Throwable t) {
    		Log.e("taldetra-scheduler", "error creating taldetra database",t);
    	} finally {
    		c.close();
    	}
	}
    
	/**
	 * Only logs; no schema change is made, and getDatabase still saves the new version afterwards.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("taldetra-scheduler", "Upgrading database from " + oldVersion + " to " + newVersion);		
						
	}
}
