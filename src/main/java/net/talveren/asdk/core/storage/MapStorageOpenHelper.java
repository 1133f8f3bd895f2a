package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import net.talveren.asdk.core.GLog;

/**
 * Open Helper for Map Storage.
 * @see MapStorage
 *
 */
public class MapStorageOpenHelper extends SQLiteOpenHelper {
	/** tag name of logcat */
	private static final String TAG = MapStorageOpenHelper.class.getSimpleName();
	
	/** database version */
	private static int DB_VERSION = 1;
	
	/** database name */
	private static final String DB_NAME = "map_storage";
	
	/** table name */
	public static final String TABLE_NAME = "map_storage";
	
	/** create table statement */
	public static final String TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
			"key TEXT PRIMARY KEY NOT NULL, value NONE" +
			");";
	
	/** column index definition */
	public static final int COL_KEY = 0;
	/**
	 * Indexes into COLUMNS and into cursors queried with COLUMNS, so the order must stay key,
	 * value. The value column has affinity NONE, so it keeps values as given.
	 */
	public static final int COL_VALUE = 1;
	
	/** column name definition */
	public static final String[] COLUMNS = {
		"key",
		"value"
	};
	
	public MapStorageOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * create the table
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// SQLite errors are logged and thrown on, so the open fails and onCreate runs again on the
		// next open instead of the database keeping version 1 without the table.
		try {
			sqLiteDatabase.execSQL(TABLE_CREATE_QUERY);
		} catch (SQLiteException e) {
			GLog.printStackTrace(TAG, e);
			throw e;
		}
	}
	
	/**
	 * With DB_VERSION fixed at 1 this never runs. Raising the version without code here leaves the
	 * existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// db_version is always 1, nothing to upgrade
	}
}
