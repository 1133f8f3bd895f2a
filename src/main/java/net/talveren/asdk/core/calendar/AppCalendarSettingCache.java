/*
 * Keeps each app's calendar registration and notification flags in the app_calendar_setting SQLite
 * table. It fetches them from the server as one JSON-RPC batch of two calls, one listing
 * registered apps and one listing apps with notifications on. get and getAll answer from the table
 * and fall back to download or downloadAll when it has no rows; download merges concurrent
 * requests for one app id and picks that app out of a full downloadAll. downloadAll parses the
 * batch reply, posts the write of the rows to the platform thread and passes the parsed list to
 * its listener. updateRegister and updateNotify send one change and, on success, write the new
 * row; init must run first since it creates the table.
 */
package net.talveren.asdk.core.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.calendar.AppCalendarManager.OnLoadListener;
import net.talveren.asdk.core.calendar.data.CalendarSettingData;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCalendarSettingCache extends AppCalendarCacheBase<CalendarSettingData> {
    private static final String TAG = AppCalendarSettingCache.class.getSimpleName();

    /**
     * Bound to the app id passed as a string argument, matching the primary key column.
     */
    private static final String SELECTION = "app_id = ?";
    
    /**
     * Values of the registered and notifiable integer columns; apps dropped from the server's
     * lists keep their rows with both columns set to SETTING_FALSE rather than being deleted.
     */
    public static final int SETTING_FALSE = 0;
    public static final int SETTING_TRUE = 1;
    
    private AppCalendarSettingSQLiteOpenHelper mHelper;

    /**
     * Constructor.
     * @param context
     */
    public AppCalendarSettingCache(Context context) {
    	super(context);

        mHelper = new AppCalendarSettingSQLiteOpenHelper(context);
    }
    
    /**
     * Initialize SqlLite.
     */
    @Override
    public void init() {
    	// Dropping before creating means every init starts from an empty cache, so the next get or
    	// getAll goes to the network; the transaction makes the drop and the create land together
    	// or not at all.
    	SQLiteDatabase db = mHelper.getWritableDatabase();

        db.beginTransaction();
        try {
	        db.execSQL("DROP TABLE IF EXISTS app_calendar_setting;");
	        // Create table.
	        db.execSQL("CREATE TABLE IF NOT EXISTS app_calendar_setting(app_id INTEGER PRIMARY KEY, registered INTEGER, notifiable INTEGER);");
	        db.setTransactionSuccessful();
        }
        finally {
        	db.endTransaction();
        }
    }

    /**
     * Get AppCalendarSetting from cache
     * if empty then download AppCalendarSetting from network.
     * @param appId ID.
     * @param listener Listener.
     */
    @Override
	public void get(final Integer appId, final OnLoadListener<CalendarSettingData> listener) {
        // The query runs on an AsyncTask background thread, and onPostExecute runs on the main
        // thread, where the listener is called or download is started.
        new AsyncTask<Integer, Integer, List<CalendarSettingData>>() {
            @Override
            protected List<CalendarSettingData> doInBackground(Integer... ids) {
                SQLiteDatabase db = mHelper.getReadableDatabase();
                String[] whereargs = {
                		appId.toString()
                };
                // Distinct query limited to one row ("1"); app_id is the primary key, so at most
                // one row matches anyway. Any stored row counts as found, even one with both flags
                // 0.
                Cursor cur = db.query(true, "app_calendar_setting", 
                		AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING, 
                		SELECTION, whereargs, null, null, null, "1");

                if (cur.moveToFirst()) {
	                List<CalendarSettingData> list = new ArrayList<CalendarSettingData>(cur.getCount());
	                do {
	                	CalendarSettingData data = new CalendarSettingData();
	                	data.appId = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_APP_ID);
	                	data.registered = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED);
	                	data.notifiable = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE);
	                    
	                    list.add(data);
	                } while(cur.moveToNext());
	                cur.close();
	                return list;
                }
                cur.close();
                
                // null, not an empty list, is what tells onPostExecute to download instead.
                return null;
            }
            @Override
            protected void onPostExecute(List<CalendarSettingData> calendarSettings) {
                if (calendarSettings != null) {
                    listener.onSuccess(calendarSettings);
                } else {
                	download(appId, listener);
                }
            }
        }.execute(new Integer[] {appId});
    }
    
	
	/**
	 * Get all settings from cache.
	 * @param listener
	 */
	public void getAll(final OnLoadListener<CalendarSettingData> listener) {
		// Same pattern as get but over every row; an empty table makes it call downloadAll, whose
		// listener then gets only the server's registered apps rather than table rows that include
		// apps reset to 0.
		new AsyncTask<Void, Void, List<CalendarSettingData>>() {
            @Override
            protected List<CalendarSettingData> doInBackground(Void... values) {
                SQLiteDatabase db = mHelper.getReadableDatabase();
                Cursor cur = db.query(true, "app_calendar_setting", 
                		AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING, 
                	null, null, null, null, null, null);
                
                if (cur.moveToFirst()) {
	                List<CalendarSettingData> list = new ArrayList<CalendarSettingData>(cur.getCount());
	                do {
	                	CalendarSettingData data = new CalendarSettingData();
	                	data.appId = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_APP_ID);
	                	data.registered = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED);
	                	data.notifiable = cur.getInt(AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE);
	                    
	                    list.add(data);
	                } while(cur.moveToNext());
	                cur.close();
	                return list;
                }
                cur.close();
                
                return null;
            }
            @Override
            protected void onPostExecute(List<CalendarSettingData> calendarSettings) {
            	if (calendarSettings != null) {
                    listener.onSuccess(calendarSettings);
                } else {
                	downloadAll(listener);
                }
            }
        }.execute(new Void[] {});
	}
	
	/**
     * Download AppCalendarSetting from server.
     * @param appId ID.
     * @param listener Listener.
     */
    @Override
    public void download(final Integer appId, final OnLoadListener<CalendarSettingData> listener) {
        // mDownloadListMap holds, per app id, the listeners waiting on a request in flight. A
        // non-empty list means a request for this id is already out, so the new listener just
        // joins it. Example: download(5, A) then download(5, B) before the reply sends one
        // request, and both A and B get the same result.
        List<OnLoadListener<CalendarSettingData>> callbacks = mDownloadListMap.get(appId);
        if (callbacks == null) {
            callbacks = new ArrayList<OnLoadListener<CalendarSettingData>>();
            mDownloadListMap.put(appId, callbacks);
        }
        if (!callbacks.isEmpty()) {
            callbacks.add(listener);
            return;
        }
        callbacks.add(listener);
        final List<OnLoadListener<CalendarSettingData>> dlList = callbacks;
        
        // The one app's setting is taken out of the full list from downloadAll; no call here asks
        // for a single app.
        downloadAll(new OnLoadListener<CalendarSettingData>() {
			@Override
			public void onSuccess(List<CalendarSettingData> result) {
				List<CalendarSettingData> setting = new ArrayList<CalendarSettingData>();
				
				// Stops at the first entry with this app id.
				for (int i = 0; i < result.size(); i++) {
					CalendarSettingData data = result.get(i);
					if (data.appId == appId.intValue()) {
						setting.add(data);
						break;
					}
				}
				
				// An app missing from the server's registered list is reported as a setting with
				// both flags SETTING_FALSE, so callers get a success for it rather than a failure.
				if (setting.isEmpty()) {
                	CalendarSettingData data = new CalendarSettingData();
                	data.appId = appId;
                	data.registered = AppCalendarSettingCache.SETTING_FALSE;
                	data.notifiable = AppCalendarSettingCache.SETTING_FALSE;
                	setting.add(data);
                }
                
                // The list is emptied before the listeners are called, so a download() from a
                // callback sends a new request.
                if (!dlList.isEmpty()) {
	                synchronized (dlList) {
	                    List<OnLoadListener<CalendarSettingData>> listeners = new ArrayList<OnLoadListener<CalendarSettingData>>(dlList);
	                    dlList.clear();
	                    for (OnLoadListener<CalendarSettingData> dlListener : listeners) {
	                        dlListener.onSuccess(setting);
	                    }
	                }
                }
			}

			@Override
			public void onFailure(String error) {
				// A failure reaches every waiting listener with the reply body, and the list is
				// cleared the same way as on success, so the next download for this id sends
				// again.
				if (!dlList.isEmpty()) {
	                synchronized (dlList) {
	                    List<OnLoadListener<CalendarSettingData>> listeners = new ArrayList<OnLoadListener<CalendarSettingData>>(dlList);
	                    dlList.clear();
	                    for (OnLoadListener<CalendarSettingData> dlListener : listeners) {
	                        dlListener.onFailure(error);
	                    }
	                }
                }
			}
		});
    }
    
	/**
     * Download AppCalendarSetting from server.
     * Set false to registered if not registered.
     * @param listener Listener.
     */
    public void downloadAll(final OnLoadListener<CalendarSettingData> listener) {
    	JSONArray jsonArray = new JSONArray();
		try {
            // The two calls carry ids 1 and 2, but the reply is read by position, not by id.
            jsonArray.put(new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Calendar.User.getRegisterAppList\"}"));
            jsonArray.put(new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":2, \"method\":\"Calendar.User.Notification.getRegisterAppList\"}"));
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		} catch (NullPointerException e) {
			GLog.printStackTrace(TAG, e);
		} catch (IllegalFormatException e) {
			GLog.printStackTrace(TAG, e);
		}
		
		requestSnsApi(jsonArray.toString(), new OnResponseCallbackInternal<String>() {
			

			@Override
            public void onSuccess(int statusCode, Map<String, List<String>> header, final String body) {
                GLog.v(TAG, "[Success] downloadAllSetting:" + body);
            	final List<CalendarSettingData> result = new ArrayList<CalendarSettingData>();
            	
            	try {
            		JSONArray jsonArray = new JSONArray(body);
            		// Element 0 must be the registered list and element 1 the notification list; a
            		// missing element, result or app_ids throws JSONException.
            		JSONObject responseJson = jsonArray.getJSONObject(0);
            		JSONObject responseNotiJson = jsonArray.getJSONObject(1);
            		
            		JSONArray appIdArray = responseJson.getJSONObject("result").getJSONArray("app_ids");
            		JSONArray notiAppIdArray = responseNotiJson.getJSONObject("result").getJSONArray("app_ids");
            		
            		// Only apps in the registered list become entries, and notifiable depends on
            		// whether the id also appears in the notification list. Example: app_ids [10,
            		// 20] and notification app_ids [20, 30] give 10 registered and not notifiable,
            		// 20 registered and notifiable, and no entry for 30.
            		for (int i = 0; i < appIdArray.length(); i++) {
            			int appId = appIdArray.getInt(i);
            			CalendarSettingData data = new CalendarSettingData();
            			data.appId = appId;
            			data.registered = AppCalendarSettingCache.SETTING_TRUE;
            			
            			if (DashboardUtil.inArrayInt(notiAppIdArray, appId)) {
            				data.notifiable = AppCalendarSettingCache.SETTING_TRUE;
            			} else {
            				data.notifiable = AppCalendarSettingCache.SETTING_FALSE;
            			}
            			
            			result.add(data);
            		}
            		
            		// Save to sqlite.
            		Core.runOnGreePlatformThread(new Runnable() {
						@Override
						public void run() {
							StringBuilder appIds = new StringBuilder();
	                		SQLiteDatabase db = mHelper.getWritableDatabase();

	                        db.beginTransaction();
	                        try {
		                        for (CalendarSettingData data : result) {
		                        	ContentValues values = new ContentValues();
		                            values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_APP_ID], data.appId);
		                            values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED], data.registered);
		                            values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE], data.notifiable);
		                            
		                            // CONFLICT_REPLACE makes this an insert-or-replace keyed on
		                            // app_id.
		                            db.insertWithOnConflict("app_calendar_setting",
		                                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
		                            
		                            // Builds the id list for the NOT IN clause below, e.g.
		                            // "10,20," for apps 10 and 20.
		                            appIds.append(data.appId).append(",");
		                        }
		                        // Every stored app absent from this reply is reset to both flags
		                        // 0, and with an empty reply that means every row. The substring
		                        // drops the trailing comma, so "10,20," becomes "10,20".
		                        if (result.isEmpty()) {
		                        	db.execSQL("UPDATE app_calendar_setting SET registered = 0, notifiable = 0;");
		                        } else {
		                            db.execSQL("UPDATE app_calendar_setting SET registered = 0, notifiable = 0 WHERE app_id NOT IN ("
		                                    + appIds.substring(0, appIds.length() - 1)
		                                    + ");");
		                        }
								db.setTransactionSuccessful();
	                        } finally {
	                        	db.endTransaction();
	                        }
						}
					});
            		
            	} catch (JSONException ex) {
            		GLog.printStackTrace(TAG, ex);
            		// A reply without the two app id lists fails instead of listing no app.
            		onFailure(statusCode, header, body);
            		return;
            	}
                
                // With a null listener the reply is only parsed and stored.
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> header, String body) {
                GLog.w(TAG, "[Failure] downloadAllSetting:" + body);
                if (listener != null) {
                    listener.onFailure(body);
                }
            }
        });
    }

    /**
     * Update register application status.
     * @param appId
     * @param registered
     * @param listener
     */
	public void updateRegister(final Integer appId, final boolean registered, boolean unsetNotify, final OnLoadListener<CalendarSettingData> listener) {
		// Builds a batch of one or two calls sharing one params object: register or unregister
		// with id 1, plus a notification unregister with id 2 only when unregistering with
		// unsetNotify set. The reply body is not parsed, so any success callback counts as
		// success.
		JSONArray jsonArray = new JSONArray();
		
		JSONObject params = new JSONObject();
		try {
			params.put("app_id", appId);
			
			JSONObject rpcCall = new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1}");
            if (registered) {
                rpcCall.put("method", "Calendar.User.registerApp");
            } else {
                rpcCall.put("method", "Calendar.User.unregisterApp");
            }
            rpcCall.put("params", params);
            
            jsonArray.put(rpcCall);
            
            // unregist, application’ notification setting is also deleted together. 
		    if (registered == false && unsetNotify == true) {
            rpcCall = new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":2, \"method\":\"Calendar.User.Notification.unregisterApp\"}");
    		    rpcCall.put("params", params);
    		    jsonArray.put(rpcCall);
            }
            
		} catch (JSONException e) {
			// A failure while building the calls is only logged, and the batch is sent with
			// whatever calls it holds by then.
			GLog.printStackTrace(TAG, e);
		} catch (NullPointerException e) {
			GLog.printStackTrace(TAG, e);
		} catch (IllegalFormatException e) {
			GLog.printStackTrace(TAG, e);
		}
		
		requestSnsApi(jsonArray.toString(), new OnResponseCallbackInternal<String>() {
			
			@Override
            public void onSuccess(int statusCode, Map<String, List<String>> header, final String body) {
                GLog.v(TAG, "[Success] updateRegister:" + body);
                
                // The local row is written whole from the arguments, not merged: registering
                // stores notifiable 0, and unregistering stores both flags 0, without reading
                // anything from the reply.
                Core.runOnGreePlatformThread(new Runnable() {
					@Override
					public void run() {
						SQLiteDatabase db = mHelper.getWritableDatabase();
	                    
	                    db.beginTransaction();
	                    try {
	                    	ContentValues values = new ContentValues();
	                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_APP_ID], appId);
	                        if (registered) {
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED], AppCalendarSettingCache.SETTING_TRUE);
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE], AppCalendarSettingCache.SETTING_FALSE);
	                        } else {
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED], AppCalendarSettingCache.SETTING_FALSE);
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE], AppCalendarSettingCache.SETTING_FALSE);
	                        }
	                        
	                        db.insertWithOnConflict("app_calendar_setting",
	                                null, values, SQLiteDatabase.CONFLICT_REPLACE);
	                        
	                        db.setTransactionSuccessful();
	                    } catch (Exception e) {
                    		// setTransactionSuccessful was not reached, so endTransaction rolls
                    		// the insert back and the failure is only logged.
                    		GLog.printStackTrace(TAG, e);
	                    } finally {
	                    	db.endTransaction();
	                    }
					}
				});
                
                // An update has no list to return, so success is reported with null once the write
                // has been posted.
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> header, String body) {
                GLog.w(TAG, "[Failure] updateRegister:" + body);
                if (listener != null) {
                    listener.onFailure(body);
                }
            }
        });
	}

	/**
	 * Update notification state.
	 * @param appId
	 * @param notifiable
	 * @param listener
	 */
	public void updateNotify(final Integer appId, final boolean notifiable, final OnLoadListener<CalendarSettingData> listener) {
		JSONArray jsonArray = new JSONArray();
		
		JSONObject params = new JSONObject();
		try {
			params.put("app_id", appId);
			
			// Sends one notification call with id 2, register or unregister depending on
			// notifiable; as with updateRegister, the reply body is not read.
			JSONObject rpcCall = new JSONObject("{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":2}");
            if (notifiable) {
                rpcCall.put("method", "Calendar.User.Notification.registerApp");
            } else {
                rpcCall.put("method", "Calendar.User.Notification.unregisterApp");
            }
            rpcCall.put("params", params);
            
            jsonArray.put(rpcCall);
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		} catch (NullPointerException e) {
			GLog.printStackTrace(TAG, e);
		} catch (IllegalFormatException e) {
			GLog.printStackTrace(TAG, e);
		}
		
		requestSnsApi(jsonArray.toString(), new OnResponseCallbackInternal<String>() {
			
			@Override
            public void onSuccess(int statusCode, Map<String, List<String>> header, final String body) {
                GLog.v(TAG, "[Success] updateNotify:" + body);
                
                Core.runOnGreePlatformThread(new Runnable() {
					@Override
					public void run() {
						SQLiteDatabase db = mHelper.getWritableDatabase();
	                    
	                    db.beginTransaction();
	                    try {
	                    	ContentValues values = new ContentValues();
	                        // The row always gets registered 1 here, with notifiable taken from
	                        // the argument, and it replaces any earlier row for this app.
	                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_APP_ID], appId);
	                        if (notifiable) {
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED], AppCalendarSettingCache.SETTING_TRUE);
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE], AppCalendarSettingCache.SETTING_TRUE);
	                        } else {
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_REGISTERED], AppCalendarSettingCache.SETTING_TRUE);
		                        values.put(AppCalendarSettingSQLiteOpenHelper.COLUMNS_SETTING[AppCalendarSettingSQLiteOpenHelper.COL_SETTING_NOTIFIABLE], AppCalendarSettingCache.SETTING_FALSE);
	                        }
	                        
	                        db.insertWithOnConflict("app_calendar_setting",
	                                null, values, SQLiteDatabase.CONFLICT_REPLACE);
	                        
	                        db.setTransactionSuccessful();
	                    } catch (Exception e) {
                    		// As in updateRegister, a failed write is rolled back and only logged,
                    		// and the listener below is still told of success.
                    		GLog.printStackTrace(TAG, e);
	                    } finally {
	                    	db.endTransaction();
	                    }
					}
				});
                
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> header, String body) {
                GLog.w(TAG, "[Filure] updateNotify:" + body);
                if (listener != null) {
                    listener.onFailure(body);
                }
            }
        });
	}
}
