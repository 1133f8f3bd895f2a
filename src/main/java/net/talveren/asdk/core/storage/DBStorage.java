package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.talveren.asdk.core.inject.Inject;

/**
 * Key/value pairs in a SQLite table.
 */
public class DBStorage {

    private static final String TABLE = "db_storage";
    private final DbHelper mHelper;

    @Inject
    public DBStorage(Context context) {
        mHelper = new DbHelper(context, "db_storage.db", 1, TABLE,
                "CREATE TABLE IF NOT EXISTS " + TABLE + "(key TEXT PRIMARY KEY, value TEXT)");
    }

    public String get(String key) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[] { "value" }, "key = ?",
                new String[] { key }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        mHelper.getWritableDatabase().delete(TABLE, "key = ?", new String[] { key });
    }
}
