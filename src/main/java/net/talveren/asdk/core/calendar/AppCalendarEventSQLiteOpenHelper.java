/*
 * Defines the SQLite database and the app_calendar_event table that AppCalendarEventCache uses:
 * the column names, their positions and the SQL statements built from them. Each COL_EVENT_* value
 * is a position in COLUMNS_EVENT. Because the cache uses COLUMNS_EVENT as its query projection,
 * these values are also cursor positions, so the two must stay in the same order. Date and time
 * columns are INTEGER and hold epoch milliseconds. The helper creates the table and its app_id
 * index on first open, and the cache's init() drops and rebuilds both.
 */
package net.talveren.asdk.core.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import net.talveren.asdk.core.GLog;

public class AppCalendarEventSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = AppCalendarEventSQLiteOpenHelper.class.getCanonicalName();

    // Database's name
    private static final String DB_NAME = "appCalendarEventCache";
    // Database's version
    private static int DB_VERSION = 1;

    // Table column indexes
    public static final int COL_EVENT_ID = 0;
    public static final int COL_EVENT_APP_ID = 1;
    public static final int COL_EVENT_KEY = 2;
    public static final int COL_EVENT_REPEAT_TYPE = 3;
    public static final int COL_EVENT_SCOPE = 4;
    public static final int COL_EVENT_NAME = 5;
    public static final int COL_EVENT_URL = 6;
    public static final int COL_EVENT_DESCRIPTION = 7;
    public static final int COL_EVENT_START_DATE = 8;
    public static final int COL_EVENT_START_TIME = 9;
    public static final int COL_EVENT_END_DATE = 10;
    public static final int COL_EVENT_END_TIME = 11;
    public static final int COL_EVENT_ACTIVE_DATETIME = 12;
    public static final int COL_EVENT_AVAILABLE = 13;

    
    public static final String TABLE_NAME_EVENT = "app_calendar_event";

    /**
     * Order matches the COL_EVENT_* indexes above, e.g. COLUMNS_EVENT[COL_EVENT_START_DATE] is
     * start_date at position 8.
     */
    public static final String[] COLUMNS_EVENT = {
    	"event_id",
    	"app_id",
    	"event_key",
    	"repeat_type",
    	"scope",
    	"event_name",
    	"url",
    	"description",
    	"start_date",
    	"start_time",
    	"end_date",
    	"end_time",
    	"active_datetime",    	
    	"available"
    };

    /* Query List for create table */
    public static final String DROP_TABLE_EVENT_QUERY = "DROP TABLE IF EXISTS " + TABLE_NAME_EVENT + ";";
    /**
     * event_id alone is the primary key, so the table holds at most one row per event id across
     * all apps.
     */
    public static final String CREATE_TABLE_EVENT_QUERY =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EVENT + "("
            + COLUMNS_EVENT[COL_EVENT_ID] + " INTEGER PRIMARY KEY, "
            + COLUMNS_EVENT[COL_EVENT_APP_ID] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_KEY] + " TEXT, "
            + COLUMNS_EVENT[COL_EVENT_REPEAT_TYPE] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_SCOPE] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_NAME] + " TEXT, "
            + COLUMNS_EVENT[COL_EVENT_URL] + " TEXT, "
            + COLUMNS_EVENT[COL_EVENT_DESCRIPTION] + " TEXT, "
            + COLUMNS_EVENT[COL_EVENT_START_DATE] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_START_TIME] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_END_DATE] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_END_TIME] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_ACTIVE_DATETIME] + " INTEGER, "
            + COLUMNS_EVENT[COL_EVENT_AVAILABLE] + " INTEGER);";
    /**
     * No IF NOT EXISTS: it runs only right after the table is created, when no index of this name
     * can exist yet.
     */
    public static final String CREATE_INDEX_APPID_QUERY = "CREATE INDEX app_id_index ON " + TABLE_NAME_EVENT + "(" + COLUMNS_EVENT[COL_EVENT_APP_ID] + ");";

    /* Query List for clear table */
    public static final String CLEAR_TABLE_EVENT_QUERY = "DELETE " + " FROM " + TABLE_NAME_EVENT + " WHERE " + COLUMNS_EVENT[COL_EVENT_APP_ID] + " = ";
    public AppCalendarEventSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    /**
     * Runs when the database file is first created. If a statement fails, the error is logged,
     * setTransactionSuccessful is skipped and the work is rolled back, leaving no table until
     * init() rebuilds it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlite) {
        sqlite.beginTransaction();
        try {
            sqlite.execSQL(CREATE_TABLE_EVENT_QUERY);
            sqlite.execSQL(CREATE_INDEX_APPID_QUERY);
            sqlite.setTransactionSuccessful();
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            sqlite.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlite, int oldVersion, int newVersion) {
        // Do nothing
    }

}
