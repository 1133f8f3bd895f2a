/*
 * Schedules local calendar alarms for apps and passes requests through to two caches, one of
 * per-app registration and notification settings and one of calendar events. While the user has an
 * OAuth access token, a timer downloads all settings every twelve hours and then downloads events
 * for each app that is both registered and notifiable. Each event's next start within the coming
 * eight days becomes an RTC_WAKEUP alarm that broadcasts to AppCalendarBroadcastReceiver. The
 * login listener starts this polling on login events and stops it on logout events. init prepares
 * both caches' storage; for the setting cache that means dropping and recreating its table.
 */
package net.talveren.asdk.core.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.TaskEventListener;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.calendar.data.CalendarEventData;
import net.talveren.asdk.core.calendar.data.CalendarSettingData;
import net.talveren.asdk.core.notifications.NotificationUtil;

public class AppCalendarManager {
    private static final String TAG = AppCalendarManager.class.getSimpleName();

	/**
	 * Keys under which settingCalendarNotification stores each event's values as extras on the
	 * alarm intent.
	 */
	public static final String KEY_CALENDAR_EVENT_CONTENT_TYPE = "content_type";
	public static final String KEY_CALENDAR_EVENT_NTYPE = "ntype";
	public static final String KEY_CALENDAR_EVENT_APPID = "app_id";
	public static final String KEY_CALENDAR_EVENT_EVENTID = "event_id";
	public static final String KEY_CALENDAR_EVENT_URL = "url";
	public static final String KEY_CALENDAR_EVENT_TITLE = "title";
	public static final String KEY_CALENDAR_EVENT_DESCRIPTION = "description";
    
    private Context mContext;
    private AppCalendarSettingCache mSettingCache;
    private AppCalendarEventCache mEventCache;
    // Held here because the dispatcher keeps its listeners weakly: login starts, logout stops the polling.
    private final TaskEventListener mLoginListener = new TaskEventListener() {
        public void onEvent(Map<String, Object> params) {
            int type = TaskEventDispatcher.getEventType(params);
            if (type == GreePlatformListener.EVENT_LOGIN) startUpdateSettingPolling(); else if (type == GreePlatformListener.EVENT_LOGOUT) stopUpdateSettingPolling();
        }
    };
    
	/**
	 * Static, so one polling timer is shared by every instance; stop cancels it and sets it to
	 * null, and the next start builds a fresh Timer because a cancelled Timer cannot take new
	 * tasks.
	 */
	private static Timer mTimer;
    
    /**
     * Number of days checked for a repeating event, counting today: today plus the next seven.
     */
    private static final int NUM_OF_CHECK_DAYS = 8;

    /**
     * Constructor.
     * @param context
     */
    public AppCalendarManager(Context context) {
        // Registering the listener here means polling follows login state from construction on;
        // call init before using the caches.
        this.mContext = context;
        this.mSettingCache = new AppCalendarSettingCache(context);
        this.mEventCache = new AppCalendarEventCache(context);
        Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(mLoginListener, false);
    }
    
	/**
	 * Initialize manager.
	 */
	public void init() {
		// The setting table is dropped and recreated, so settings stored before this call are gone
		// and the next lookup goes to the network.
		mSettingCache.init();
		mEventCache.init();
	}
	
	/**
	 * get AppCalendarSetting from cache.
	 * @param appId AppId of application that you want to get setting.
	 * @param listener Listener.
	 */
	public void getSetting(Integer appId, final OnLoadListener<CalendarSettingData> listener) {
		// Answers from the local table when it has a row for appId and otherwise downloads; either
		// way the listener gets a one-element list.
		mSettingCache.get(appId, listener);
	}
	
	/**
	 * Download AppCalendarSetting.
	 * @param appId AppId of application that you want to get setting.
	 * @param listener Listener.
	 */
	public void downloadSetting(Integer appId, final OnLoadListener<CalendarSettingData> listener) {
		mSettingCache.download(appId, listener);
	}
	
	/**
	 * Update register application status
	 * @param appId
	 * @param registered
	 * @param listener
	 */
	public void updateSettingRegister(Integer appId, boolean registered, boolean unsetNotify, final OnLoadListener<CalendarSettingData> listener) {
		// unsetNotify only matters when registered is false, where it adds a call that also turns
		// off the app's notifications on the server; on success the listener gets null rather than
		// a list.
		mSettingCache.updateRegister(appId, registered, unsetNotify, listener);
	}
	
	/**
	 * Update notification status
	 * @param appId
	 * @param notifiable
	 * @param listener
	 */
	public void updateSettingNotify(Integer appId, boolean notifiable, final OnLoadListener<CalendarSettingData> listener) {
		// On success the listener gets null, and the local row then shows the app as registered
		// whatever notifiable is.
		mSettingCache.updateNotify(appId, notifiable, listener);
	}
	
	/**
	 * Start update setting polling.
	 * Download setting all game. Update event game only register and notification state.
	 */
	public synchronized void startUpdateSettingPolling() {
		GLog.i(TAG, "startUpdateSettingPolling.");
		// Stopping first means a repeated login leaves one timer running, not two; without a token
		// the method returns after this stop, so no polling runs until a later call finds one.
		stopUpdateSettingPolling();
		IAuthorizer auth = Injector.getInstance(IAuthorizer.class);
		if (!auth.hasOAuthAccessToken()) {
			return;
		}
		
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// The task runs at once (delay 0) and then every 1000 * 60 * 60 * 12 = 43,200,000 ms,
		// which is twelve hours.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mSettingCache.downloadAll(new OnLoadListener<CalendarSettingData>() {

					@Override
					public void onSuccess(List<CalendarSettingData> result) {
						for (int i = 0; i < result.size(); i++) {
							CalendarSettingData data = result.get(i);
							// Apps with either flag at SETTING_FALSE get no event download, so
							// only apps that are both registered and notifiable get alarms.
							if (data.registered == AppCalendarSettingCache.SETTING_FALSE
									|| data.notifiable == AppCalendarSettingCache.SETTING_FALSE) {
								continue;
							}
							
							// Each app's events are fetched separately and their alarms are set as
							// each reply arrives; a failure is dropped and leaves that app's
							// earlier alarms as they were.
							mEventCache.download(data.appId, new OnLoadListener<CalendarEventData>() {

								@Override
								public void onSuccess(List<CalendarEventData> result) {
									settingCalendarNotification(result);
								}

								@Override
								public void onFailure(String error) {
								}
								
							});
						}
					}

					@Override
					public void onFailure(String error) {
					}
					
				});
			}
		}, 0, 1000 * 60 * 60 * 12);
	}
	
	/**
	 * Stop update setting polling.
	 */
	public synchronized void stopUpdateSettingPolling() {
		// Does nothing when no timer exists, which is the case the first start sees.
		if (mTimer == null) {
			return;
		}
		mTimer.cancel();
		mTimer = null;
	}
	
	/**
	 * Get calendar events from cache.
	 * @param appId
	 * @param listener
	 */
	public void getEvents(Integer appId, final OnLoadListener<CalendarEventData> listener) {
		mEventCache.get(appId, listener);
	}
	
	/**
	 * Download event information from Calendar API.
	 * @param appId
	 * @param listener
	 */
	public void downloadEvents(Integer appId, final OnLoadListener<CalendarEventData> listener) {
		mEventCache.download(appId, listener);
	}
    
    /**
	 * Set Calendar Notification, effective now and 8 days from today.
     * @param list
	 */
	public void settingCalendarNotification(List<CalendarEventData> list) {
		
		// Events are skipped while their activeDate is still ahead (an activeDate of 0 means no
		// wait), when marked EVENT_DISABLE, or when getLatestDateTime finds no time to notify.
		Date now = new Date();
		
		for (CalendarEventData data : list) {
			// check activate date
			if (data.activeDate.getTime() > 0 && now.before(data.activeDate)) {
				continue;
			}
			
			// check available;
			if (data.available == AppCalendarEventCache.EVENT_DISABLE) {
				continue;
			}
			
			long notifyMsec = getLatestDateTime(data);
			if (notifyMsec <= 0) {
				continue;
			}
			
			Intent notifyIntent = new Intent(mContext, AppCalendarBroadcastReceiver.class);
			
			notifyIntent.putExtra(KEY_CALENDAR_EVENT_CONTENT_TYPE, NotificationUtil.CONTENT_TYPE_DEFAULT);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_NTYPE, NotificationUtil.NTYPE_PLATFORM_CALENDAR);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_APPID, data.appId);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_EVENTID, data.eventId);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_URL, data.url);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_TITLE, data.eventName);
            notifyIntent.putExtra(KEY_CALENDAR_EVENT_DESCRIPTION, data.description);
			
			// The request code is the eventId, and FLAG_CANCEL_CURRENT cancels the earlier
			// PendingIntent for that event, so each polling pass leaves only the newest alarm for
			// an event able to fire instead of adding another.
			PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(
					mContext,
					data.eventId,
					notifyIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set() may be
			// delivered inexactly on newer Android versions.
			alarmManager.set(AlarmManager.RTC_WAKEUP, notifyMsec, notifyPendingIntent);
			
			GLog.d(TAG, "Set Calendar event. eventId:" + data.eventId + "  appId:" + data.appId + "  notifyMsec:" + notifyMsec);
		}
	}

	/**
	 * Returns the epoch milliseconds of the event's next start, or 0 when there is none. Each time
	 * is built as a date's milliseconds plus startTime's milliseconds, so startTime acts as an
	 * offset within the day.
	 */
	private long getLatestDateTime(CalendarEventData event) {
		Calendar today = Calendar.getInstance();
		Date now = today.getTime();
		
		// one time event.
		if (event.repeatType == 0) {
			// One-time event: only its own start counts, and a start already past gives 0, so the
			// caller skips it.
			long startDateTime = event.startDate.getTime() + event.startTime.getTime();
			if (startDateTime > now.getTime()) {
				return startDateTime;
			}
			
			return 0;
		}
		
		// repeat event.
		long nowTime = now.getTime();
		// For a repeat these mark the whole range: first start and last end.
		long startTime = event.startDate.getTime() + event.startTime.getTime();
		long endTime = event.endDate.getTime() + event.endTime.getTime();
		int repeatFlag = 0;
		
		// aggregate event during scope.
		for (int i = 0; i < NUM_OF_CHECK_DAYS; i++) {
			Calendar repeatDay = Calendar.getInstance();
			// The date fields come from today in the device's zone; because the time is not
			// computed until getTimeInMillis, the zone set below makes this that date's midnight
			// in Asia/Tokyo.
			repeatDay.clear();
			repeatDay.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			
			// Set Time Zone (+9:00)
			repeatDay.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			
			// repeatDateTime is this date's occurrence and repeatDateMsec is the end of this date.
			// Example: a midnight of 1,000,000,000,000 and a startTime of 36,000,000 give an
			// occurrence at 1,000,036,000,000.
			long repeatDateTime = repeatDay.getTimeInMillis() + event.startTime.getTime();
			long repeatDateMsec = repeatDay.getTimeInMillis() + AppCalendarEventCache.MILLISEC_OF_DAY;
			
			// current date is a days before beginning of date.
			if (repeatDateMsec < startTime) {
				today.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
			// current time is after event.
			if (nowTime > repeatDateTime) {
				today.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
			// current date is over end-date of date.
			if (event.endDate.getTime() > 0 && repeatDateTime > endTime) {
				today.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
			
			// check repeat mode. 
			int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
			
			// Each weekday maps to one bit of repeatType, and the first day in range whose bit is
			// set wins, so the result is the earliest matching occurrence.
			switch (dayOfWeek) {
			// SUNDAY
			case Calendar.SUNDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_SUN;
				break;
			// MONDAY
			case Calendar.MONDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_MON;
				break;
			// TUESDAY
			case Calendar.TUESDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_TUES;
				break;
			// WEDNESDAY
			case Calendar.WEDNESDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_WED;
				break;
			// THURSDAY
			case Calendar.THURSDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_THURS;
				break;
			// FRIDAY
			case Calendar.FRIDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_FRI;
				break;
			// SATURDAY
			case Calendar.SATURDAY:
				repeatFlag = AppCalendarEventCache.REPEAT_FLAG_SAT;
				break;
			default:
				repeatFlag = 0;
				break;
			}

			if ((repeatFlag & event.repeatType) != 0) {
				return repeatDateTime;
			} else {
				today.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
		}
		// Reached when none of the eight days passed every check; the 0 makes the caller skip the
		// event.
		GLog.w(TAG, "Not found available event time.");
		
		return 0;
	}
	
	/**
     * Interface for listener.
     *
     */
    public interface OnLoadListener<T> {
        /**
         * The setting cache's update calls pass null here, so result may be null; onFailure gets
         * the reply body.
         */
        public void onSuccess(List<T> result);
        public void onFailure(String error);
    }
}
