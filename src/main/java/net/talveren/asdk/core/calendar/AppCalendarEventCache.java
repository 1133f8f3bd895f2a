/*
 * Caches calendar events per app id in a local SQLite table and fills that table from a JSON-RPC
 * call on a cache miss. get() reads the rows on an AsyncTask worker; when none match, it hands
 * over to download(), which posts Calendar.User.getEventList for that id. Callers asking for the
 * same id while a request is open share that request: their listeners wait in the per-id list in
 * mDownloadListMap and are all answered once. A good reply is parsed into CalendarEventData,
 * written in one transaction that first deletes that app's rows, and passed to every waiting
 * listener. A failed or unreadable reply sends the raw body to them instead.
 */
package net.talveren.asdk.core.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.calendar.data.CalendarEventData;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event-specific cache on AppCalendarCacheBase; mDownloadListMap and requestSnsApi are inherited,
 * not declared here.
 */
public class AppCalendarEventCache extends AppCalendarCacheBase<CalendarEventData>{
	private static final String TAG = AppCalendarEventCache.class.getSimpleName(); 

	/**
	 * Milliseconds in one day, 24 × 60 × 60 × 1000; the end-time fallback in download() uses it
	 * minus one second, 86 399 000, the same value that parsing 23:59:59 in GMT yields.
	 */
	public static final long MILLISEC_OF_DAY = 86400000; 
	
    /**
     * One bit per weekday, from Sunday at 1 to Saturday at 64, so a set of days is their OR, e.g.
     * MON | WED | FRI = 2 + 8 + 32 = 42.
     */
    public static final int REPEAT_FLAG_SUN = 1;
    public static final int REPEAT_FLAG_MON = 2;
    public static final int REPEAT_FLAG_TUES = 4;
    public static final int REPEAT_FLAG_WED = 8;
    public static final int REPEAT_FLAG_THURS = 16;
    public static final int REPEAT_FLAG_FRI = 32;
    public static final int REPEAT_FLAG_SAT = 64; 
    
    public static final int EVENT_ENABLE = 1; 
    public static final int EVENT_DISABLE = 0; 
    
    /**
     * Fallbacks passed to optString when a reply omits a field. The time defaults parse in GMT to
     * 0 and 86 399 000 ms. The date defaults parse leniently to instants before the epoch, and
     * either way they end up as 0 through the clamps or catches in download().
     */
    private static final String DEFAULT_UNKNOWN_STARTTIME = "00:00:00"; 
    private static final String DEFAULT_UNKNOWN_ENDTIME = "23:59:59";
    private static final String DEFAULT_UNKNOWN_DATE = "0000-00-00"; 
    private static final String DEFAULT_UNKNOWN_DATETIME = "0000-00-00 00:00:00";

    /**
     * WHERE clause on app_id with one bound argument, so the id goes in as a parameter, not into
     * the SQL text.
     */
    private static final String SELECTION = AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_APP_ID]+" = ?"; 
    
    
    /**
     * Shared by the read in get() and by the writes in init() and download().
     */
    private AppCalendarEventSQLiteOpenHelper mHelper; 
    
    
    public AppCalendarEventCache(Context context) {
    	super(context); 
    	mHelper = new AppCalendarEventSQLiteOpenHelper(context);
	}
    
    /**
     * Rebuilds the event table from scratch, discarding cached events for all apps. Dropping the
     * table also drops its index, so the CREATE INDEX without IF NOT EXISTS cannot collide. The
     * transaction makes the three statements take effect together or not at all.
     */
    @Override
    public void init() {
    	// Create/Open database, need to use Transaction
        SQLiteDatabase sqlite = mHelper.getWritableDatabase();
        sqlite.beginTransaction();
        try {
        	// Drop tables if it already exists
        	sqlite.execSQL(AppCalendarEventSQLiteOpenHelper.DROP_TABLE_EVENT_QUERY);
            sqlite.execSQL(AppCalendarEventSQLiteOpenHelper.CREATE_TABLE_EVENT_QUERY);
            // Create index for improving sqlite performance
            sqlite.execSQL(AppCalendarEventSQLiteOpenHelper.CREATE_INDEX_APPID_QUERY);
            // Transaction success
            sqlite.setTransactionSuccessful();
        } finally {
        	// Finish Transaction
        	sqlite.endTransaction();
        }
    }

    /**
     * Looks up cached events for appId off the main thread and answers from onPostExecute on the
     * main thread. A hit calls listener.onSuccess with the rows. No rows means a miss and starts
     * download() with the same listener, so an app whose reply held no events is fetched again on
     * every call, because download() then stores nothing for it.
     */
    @Override
    public void get(final Integer appId, final AppCalendarManager.OnLoadListener<CalendarEventData> listener){
    	new AsyncTask<Integer, Integer, List<CalendarEventData>>() {
        @Override
        protected List<CalendarEventData> doInBackground(Integer... params) {
        	// Open database
        	SQLiteDatabase sqlite = mHelper.getReadableDatabase();
        	// Define query condition
            String[] selectionArgs = {appId.toString()};
            
            // Passing COLUMNS_EVENT as the projection puts each column at the cursor position
            // equal to its COL_EVENT_* index, which the getInt and getString calls below rely on.
            Cursor cursor = sqlite.query(true, // distinct
            		AppCalendarEventSQLiteOpenHelper.TABLE_NAME_EVENT,
            		AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT,
            		SELECTION,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);
            
            // An empty result maps to null rather than to an empty list, so that onPostExecute can
            // tell a miss apart and download.
            if (cursor.moveToFirst()) {
                List<CalendarEventData> calendarList = new ArrayList<CalendarEventData>();
                do {
                    CalendarEventData calendarData = new CalendarEventData();
                    calendarData.eventId = cursor.getInt(AppCalendarEventSQLiteOpenHelper.COL_EVENT_ID);
                    calendarData.appId = cursor.getInt(AppCalendarEventSQLiteOpenHelper.COL_EVENT_APP_ID);
                    calendarData.eventKey = cursor.getString(AppCalendarEventSQLiteOpenHelper.COL_EVENT_KEY);
                    calendarData.repeatType = cursor.getInt(AppCalendarEventSQLiteOpenHelper.COL_EVENT_REPEAT_TYPE);
                    calendarData.scope = cursor.getInt(AppCalendarEventSQLiteOpenHelper.COL_EVENT_SCOPE);
                    calendarData.eventName = cursor.getString(AppCalendarEventSQLiteOpenHelper.COL_EVENT_NAME);
                    calendarData.url = cursor.getString(AppCalendarEventSQLiteOpenHelper.COL_EVENT_URL);
                    calendarData.description = cursor.getString(AppCalendarEventSQLiteOpenHelper.COL_EVENT_DESCRIPTION);
                    // Time columns hold epoch milliseconds as written by download(); a start time
                    // of 09:30 was stored as 34 200 000 and comes back as that offset from the
                    // epoch, not as a time on the event's day.
                    calendarData.startDate = new Date(cursor.getLong(AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_DATE));
                    calendarData.startTime = new Date(cursor.getLong(AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_TIME));
                    calendarData.endDate = new Date(cursor.getLong(AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_DATE));
                    calendarData.endTime = new Date(cursor.getLong(AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_TIME));
                    calendarData.activeDate = new Date(cursor.getLong(AppCalendarEventSQLiteOpenHelper.COL_EVENT_ACTIVE_DATETIME));
                    calendarData.available = cursor.getInt(AppCalendarEventSQLiteOpenHelper.COL_EVENT_AVAILABLE);
                    calendarList.add(calendarData);
                } while (cursor.moveToNext());
                cursor.close();
                return calendarList;
            } else {
            	cursor.close();
            	return null;
            }
        }

        @Override
        protected void onPostExecute(List<CalendarEventData> calendarList) {
        	// Load calendar data from local cache
        	if (calendarList != null)
        		listener.onSuccess(calendarList);
        	// Can't load calendard data from cache, Start download
        	else
        		download(appId, listener);
        }
    	}.execute(appId);
    }


    /**
     * The per-id listener list doubles as the in-flight marker: a non-empty list means a request
     * is open, so a new listener only joins it and the method returns. A null listener is never
     * added, so a call with null leaves the list empty and the next call sends a second request.
     */
    @Override
	public void download(final Integer appId, final AppCalendarManager.OnLoadListener<CalendarEventData> listener) {
    	// One list per app id, created on first use and kept in the map afterwards; the callbacks
    	// empty it again when a reply arrives.
    	List<AppCalendarManager.OnLoadListener<CalendarEventData>> dlList = mDownloadListMap.get(appId);
    	
    	if (dlList == null) {
    		// Create downloadListener
    		dlList = new ArrayList<AppCalendarManager.OnLoadListener<CalendarEventData>>();
    		mDownloadListMap.put(appId, dlList);
    	}
    	
    	if (!dlList.isEmpty()) {
	    	if (listener != null){
	    		// In downloading, add callbacklistener to list.
	    		dlList.add(listener);
		    }        		
			return;
		}
		if (listener != null){
			dlList.add(listener);
		}
        // A JSON-RPC 2.0 batch holding one call with params {"app_ids": [appId]}; because it is a
        // batch, onSuccess reads element 0 of the reply array. Build errors are only logged.
        JSONArray request = new JSONArray();
        try {
            request.put(new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Calendar.User.getEventList\"}")
                    .put("params", new JSONObject()
                            .put("app_ids", new JSONArray().put(appId))));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        // Final alias so the anonymous callback can reach this app id's listener list after
        // download() returns.
        final List<AppCalendarManager.OnLoadListener<CalendarEventData>> dlListTmp = dlList;
        
        // Call API
        requestSnsApi(request.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, String response) {
                GLog.v(TAG, "[Success] DownloadEvents:" + response);
                final List<CalendarEventData> calendarList = new ArrayList<CalendarEventData>();
                // optInt and optString give 0 and "" for missing fields. If the JSON cannot be
                // read, the catch below logs it, nothing is written to the cache, and the
                // listeners get onFailure with the response.
                try {
                	// Get event list
                    JSONArray eventArray = new JSONArray(response)
                            .getJSONObject(0)
                            .getJSONObject("result")
                            .getJSONArray("events");
                    // Each field is read by its table column name, so a reply field is picked up
                    // only if it is named exactly like its column.
                    for (int i = 0; i < eventArray.length(); i++) {
                        JSONObject eventObject = eventArray.getJSONObject(i);
                        CalendarEventData calendarData = new CalendarEventData();
                        calendarData.eventId = eventObject.optInt(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_ID]);
                        calendarData.appId = eventObject.optInt(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_APP_ID]);
                        calendarData.eventKey = eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_KEY]);
                        calendarData.repeatType = eventObject.optInt(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_REPEAT_TYPE]);
                        calendarData.scope = eventObject.optInt(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_SCOPE]);
                        calendarData.eventName = eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_NAME]);
                        calendarData.url = eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_URL]);
                        calendarData.description = eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_DESCRIPTION]);
                        
                        // Dates are read as midnight in Asia/Tokyo (UTC+9), so a date is stored as
                        // 15:00 UTC on the day before. Times of day are read in GMT, so each
                        // becomes a plain offset, e.g. 09:30:00 → 34 200 000 ms. Full datetimes
                        // are read in Asia/Tokyo. All three formats parse leniently.
                        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        SimpleDateFormat durationSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                        SimpleDateFormat datetimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        
                        dateSdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                        durationSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        datetimeSdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                        
                        try {
                            calendarData.startDate = dateSdf.parse(eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_DATE], DEFAULT_UNKNOWN_DATE));
                            // Negative instants, such as the lenient parse of the all-zero default
                            // date, are clamped to the epoch, so this field is never stored below
                            // 0.
                            if (calendarData.startDate.getTime() < 0) {
                            	calendarData.startDate.setTime(0);
                            	}
                        } catch(ParseException pe) {
                            GLog.printStackTrace(TAG, pe);
                            calendarData.startDate = new Date(0);
                        }

                        try {
                            calendarData.startTime = durationSdf.parse(eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_TIME], DEFAULT_UNKNOWN_STARTTIME));
                            if (calendarData.startTime.getTime() < 0) {
                            	calendarData.startTime.setTime(0); 
                            }
                        } catch(ParseException pe) {
                            GLog.printStackTrace(TAG, pe);
                            calendarData.startTime = new Date(0);
                        }

                        try {
                            calendarData.endDate = dateSdf.parse(eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_DATE], DEFAULT_UNKNOWN_DATE));
                            if (calendarData.endDate.getTime() < 0) {
                            	calendarData.endDate.setTime(0);
                            }
                        } catch(ParseException pe) {
                            GLog.printStackTrace(TAG, pe);
                            calendarData.endDate = new Date(0);
                        }

                        try {
                            calendarData.endTime = durationSdf.parse(eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_TIME], DEFAULT_UNKNOWN_ENDTIME));
                            // Unlike the other fields, a negative end time falls back to the end
                            // of the day, 23:59:59 = 86 399 000 ms, not to 0. The catch yields the
                            // same value, computed as MILLISEC_OF_DAY minus 1000.
                            if (calendarData.endTime.getTime() < 0) {
                            	calendarData.endTime = durationSdf.parse(DEFAULT_UNKNOWN_ENDTIME);
                            	}
                        } catch(ParseException pe) {
                            GLog.printStackTrace(TAG, pe);
                            calendarData.endTime = new Date(MILLISEC_OF_DAY - 1*1000);
                        }

                        try {
                            // Read in Tokyo time, so a 12:00 value is stored as 03:00 UTC of that
                            // day; an unparsable or pre-epoch value becomes 0.
                            calendarData.activeDate = datetimeSdf.parse(eventObject.optString(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_ACTIVE_DATETIME], DEFAULT_UNKNOWN_DATETIME));
                            if (calendarData.activeDate.getTime() < 0) {
                               	calendarData.activeDate.setTime(0);
                            }
                        } catch(ParseException pe) {
                            GLog.printStackTrace(TAG, pe);
                            calendarData.activeDate = new Date(0);
                        }
                        
                        calendarData.available = eventObject.optInt(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_AVAILABLE]);
                        calendarList.add(calendarData);
                    }
                    // Put data into database on the GREE platform thread
                    Core.runOnGreePlatformThread(new Runnable() {
						@Override
						public void run() {
		                	SQLiteDatabase sqlite = mHelper.getWritableDatabase();
		                    sqlite.beginTransaction();
		                    
		                    // Clear the cached events of this app before storing the new ones
		                    sqlite.execSQL(AppCalendarEventSQLiteOpenHelper.CLEAR_TABLE_EVENT_QUERY+appId+";");
							try {
								for (CalendarEventData calendarData : calendarList) {
									ContentValues values = new ContentValues();
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_ID], calendarData.eventId);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_APP_ID], calendarData.appId);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_KEY], calendarData.eventKey);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_REPEAT_TYPE], calendarData.repeatType);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_SCOPE], calendarData.scope);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_NAME], calendarData.eventName);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_URL], calendarData.url);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_DESCRIPTION], calendarData.description);
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_DATE], calendarData.startDate.getTime());
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_START_TIME], calendarData.startTime.getTime());
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_DATE], calendarData.endDate.getTime());
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_END_TIME], calendarData.endTime.getTime());
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_ACTIVE_DATETIME], calendarData.activeDate.getTime());
								    values.put(AppCalendarEventSQLiteOpenHelper.COLUMNS_EVENT[AppCalendarEventSQLiteOpenHelper.COL_EVENT_AVAILABLE], calendarData.available);
								    // event_id is the table's primary key, so CONFLICT_REPLACE
								    // makes a repeated id overwrite the earlier row instead of
								    // failing the insert, even when that row belongs to another
								    // app id.
								    sqlite.insertWithOnConflict(AppCalendarEventSQLiteOpenHelper.TABLE_NAME_EVENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
								}
		                    // If anything in the loop throws, this line is skipped and
		                    // endTransaction rolls back the delete as well, leaving the previous
		                    // rows in place.
		                    sqlite.setTransactionSuccessful();
							} 
						 finally {
							 sqlite.endTransaction();
						    }
					}
                    });
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    // An unreadable reply is handled exactly like a failed request; the return
                    // skips the success dispatch below.
                    onFailure(code, headers, response);
                    return;
                }
                // All listeners receive the same list instance. The list is emptied under its lock
                // before they are called, so a download() for this app id, also one from a
                // callback, sends a new request.
                if(!dlListTmp.isEmpty()){
                	synchronized(dlListTmp){
	                	List<AppCalendarManager.OnLoadListener<CalendarEventData>> listeners = new ArrayList<AppCalendarManager.OnLoadListener<CalendarEventData>>(dlListTmp);
	                	dlListTmp.clear();
	                	for(final AppCalendarManager.OnLoadListener<CalendarEventData> listener:listeners){
	                		listener.onSuccess(calendarList);
	                	}
                	}
                }
            }
            @Override
            public void onFailure(int code, Map<String, List<String>> headers, String response) {
                GLog.w(TAG, "[Failure] downloadEvents:" + response);
                // Every waiting listener gets the raw response body. Clearing the list before they
                // are called lets the next download() call, also one from a callback, send a fresh
                // request.
                if(!dlListTmp.isEmpty()){
                	synchronized(dlListTmp){
	                	List<AppCalendarManager.OnLoadListener<CalendarEventData>> listeners = new ArrayList<AppCalendarManager.OnLoadListener<CalendarEventData>>(dlListTmp);
	                	dlListTmp.clear();
	                	for(AppCalendarManager.OnLoadListener<CalendarEventData> listener: listeners){
	                		listener.onFailure(response);
	                	}
                	}
                }
            }
        });
    } 
}
