/*
 * Keeps a local SQLite database holding one table of per-app calendar flags, where each app_id row
 * has registered and notifiable integers. The static SQL strings and column index constants are
 * public so that other code can build statements and read cursors against the same schema. The
 * table is created inside a transaction when the database is first opened.
 */
package net.talveren.asdk.core.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import net.talveren.asdk.core.GLog;

public class AppCalendarSettingSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = AppCalendarSettingSQLiteOpenHelper.class.getName();

    private static final String DB_NAME = "appCalendarSettingCache";
    /**
     * Passed to the SQLiteOpenHelper constructor, so raising it makes the framework call onUpgrade
     * on the next open of an existing database.
     */
    private static int DB_VERSION = 1;

    public static final String TABLE_NAME_SETTING = "app_calendar_setting";
    public static final String CREATE_TABLE_SETTING_QUERY =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE_NAME_SETTING
                    + "(app_id INTEGER PRIMARY KEY, registered INTEGER, notifiable INTEGER);";

    public static final String DROP_TABLE_SETTING_QUERY = "DROP TABLE IF EXISTS "
            + TABLE_NAME_SETTING + ";";

    /**
     * Ends right after NOT IN, so callers must append a parenthesized list of app ids; every row
     * whose id is not listed gets both flags reset to 0.
     */
    public static final String UPDATE_ZERO_NOT_IN_APPID_TABLE_SETTING_QUERY =
            "UPDATE "+ TABLE_NAME_SETTING+" SET registered = 0, notifiable = 0 WHERE app_id NOT IN ";

    public static final String UPDATE_ZERO_ALL_TABLE_SETTING_QUERY =
            "UPDATE "+ TABLE_NAME_SETTING+" SET registered = 0, notifiable = 0;";

    /* table columns */
    public static final String COLUMNS_SETTING[] = {
            "app_id",
            "registered",
            "notifiable"
    };

    /* table column index */
    public static final int COL_SETTING_APP_ID = 0;
    /**
     * These indices follow the order of COLUMNS_SETTING, so a cursor queried with that projection
     * can be read with them.
     */
    public static final int COL_SETTING_REGISTERED = 1;
    public static final int COL_SETTING_NOTIFIABLE = 2;


    public AppCalendarSettingSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(CREATE_TABLE_SETTING_QUERY);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
