package net.talveren.asdk.core.storage;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.talveren.asdk.core.GLog;

/**
 * This class is map storage that stores string to string.
 * It uses SQLite and the table's scheme is;
 * <pre>
 * CREATE TABLE IF NOT EXISTS map_storage(
 *   key TEXT PRIMARY KEY NOT NULL,
 *   value NONE
 * );
 * </pre>
 *
 */
@TargetApi(8)
public class MapStorage {
	private static final String TAG = MapStorage.class.getSimpleName();
	private SQLiteOpenHelper mHelper;
	private Context mContext;
	
	public MapStorage(Context context) {
		mContext = context;
		mHelper = new MapStorageOpenHelper(mContext);
	}
	
	/**
	 * set the value to specified key
	 * @param	key {String}	the key that wants to store
	 * @param	value {String}	the value that wants to store
	 */
	public void set(String key, String value) {
		// CONFLICT_REPLACE overwrites the row of an existing key. The write commits only if
		// setTransactionSuccessful is reached, so an exception rolls it back. key must be non-null
		// because of the NOT NULL column.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(MapStorageOpenHelper.COLUMNS[MapStorageOpenHelper.COL_KEY], key);
			values.put(MapStorageOpenHelper.COLUMNS[MapStorageOpenHelper.COL_VALUE], value);
			db.insertWithOnConflict(
					MapStorageOpenHelper.TABLE_NAME,
					null,
					values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			GLog.d(TAG, "stored key=" + key + " value=" + value);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * get the value for specified key
	 * @param	key {String}	the key
	 * @return		{String}	the value or null
	 */
	public String get(String key) {
		String ret = null;
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String selection = MapStorageOpenHelper.COLUMNS[MapStorageOpenHelper.COL_KEY] + " = ?";
		String[] selectionArgs = {
				key
		};
		// key is the primary key, so at most one row matches; an absent key leaves ret null. The
		// cursor is closed only when no exception occurs.
		Cursor cursor = db.query(true, MapStorageOpenHelper.TABLE_NAME, MapStorageOpenHelper.COLUMNS, selection, selectionArgs, null, null, null, "1");
		if (cursor.moveToFirst()) {
			ret = cursor.getString(MapStorageOpenHelper.COL_VALUE);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * drop existing map table and make fresh empty table.
	 */
	public void init() {
		// Drop and create run in one transaction, so a failure leaves the old table intact. On
		// success every stored pair is lost.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + MapStorageOpenHelper.TABLE_NAME + ";");
			db.execSQL(MapStorageOpenHelper.TABLE_CREATE_QUERY);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
