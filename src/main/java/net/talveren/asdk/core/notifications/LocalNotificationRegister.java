/*
 * Each id gets one alarm. regist builds a broadcast intent for
 * ScheduledNotificationEternalReceiver whose action ends in the id, wraps it in a PendingIntent
 * with the id as request code, and sets an RTC_WAKEUP alarm. cancel rebuilds the same intent to
 * find the alarm and cancel it. The stored id list is a comma-joined string that only the
 * synchronized updateIds changes.
 */
package net.talveren.asdk.core.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.alarm.ScheduledNotificationEternalReceiver;
import net.talveren.asdk.core.storage.LocalStorage;

/**
 * Schedules local notifications as alarms that ScheduledNotificationEternalReceiver turns into
 * status-bar notifications. Options: "notifyId" (Integer, required), "interval" (seconds from now,
 * required, > 0), "title", "message", "barMessage". The ids of the scheduled notifications are
 * kept in LocalStorage under "localNotificationIds" until they are shown or cancelled.
 */
public class LocalNotificationRegister {
    private static final String TAG = "LocalNotificationRegister";
    private static final String KEY_IDS = "localNotificationIds";

    public static boolean regist(Map<String, Object> options) {
        // When local notifications are disabled, nothing is scheduled and no id is stored.
        if (!NotificationSettings.getLocalNotificationEnabled()) {
            GLog.d(TAG, "Local notifications are disabled.");
            return false;
        }
        // instanceof also rejects missing or null values; interval may be any Number type.
        if (options == null || !(options.get("notifyId") instanceof Integer)
                || !(options.get("interval") instanceof Number)) {
            GLog.w(TAG, "notifyId and interval are required.");
            return false;
        }
        int notifyId = (Integer) options.get("notifyId");
        // longValue truncates, so 0.5 becomes 0 and is rejected below.
        long interval = ((Number) options.get("interval")).longValue();
        if (interval <= 0) {
            GLog.w(TAG, "interval must be positive.");
            return false;
        }
        Context context = Core.getInstance().getContext();
        // Putting the id in the action keeps the intents of different ids distinct, since
        // PendingIntent matching compares the action but ignores extras.
        Intent intent = makeIntent(context, notifyId);
        intent.putExtra("notifyId", notifyId);
        putStringExtra(intent, options, "title");
        putStringExtra(intent, options, "message");
        putStringExtra(intent, options, "barMessage");
        // With FLAG_UPDATE_CURRENT, registering an id again updates the extras of its existing
        // PendingIntent. Setting an alarm with an equal PendingIntent then replaces the earlier
        // alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds to milliseconds: an interval of 60 fires 60000 ms after now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000, pendingIntent);

        updateIds(notifyId, true);
        return true;
    }

    public static void notified(Integer id) {
        // A null id becomes the text "null", which regist never stores, so nothing changes.
        updateIds(id, false);
    }

    public static boolean cancel(Integer id) {
        if (id == null) {
            return false;
        }
        Context context = Core.getInstance().getContext();
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists; then only the stored
        // id is removed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, makeIntent(context, id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        // The result says whether the id was in the stored list, not whether an alarm was found.
        return updateIds(id, false);
    }

    private static Intent makeIntent(Context context, int notifyId) {
        return new Intent(context, ScheduledNotificationEternalReceiver.class)
                .setAction(ScheduledNotificationEternalReceiver.LOCAL_NOTIFICATION_ACTION_BASE + "." + notifyId);
    }

    private static void putStringExtra(Intent intent, Map<String, Object> options, String key) {
        Object value = options.get(key);
        if (value != null) {
            intent.putExtra(key, value.toString());
        }
    }

    /** Adds or removes one stored id in a single locked read-modify-write; true when the ids changed. */
    private static synchronized boolean updateIds(Integer id, boolean add) {
        Set<String> ids = loadIds();
        boolean changed = add ? ids.add(String.valueOf(id)) : ids.remove(String.valueOf(id));
        if (changed) {
            saveIds(ids);
        }
        return changed;
    }

    private static Set<String> loadIds() {
        Set<String> ids = new LinkedHashSet<String>();
        String stored = Injector.getInstance(LocalStorage.class).getString(KEY_IDS);
        if (stored != null) {
            // Empty pieces are skipped and duplicates collapse in the ordered set: "3,,7,3" loads
            // as 3 and 7.
            for (String id : stored.split(",")) {
                if (id.length() > 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void saveIds(Set<String> ids) {
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        // An empty set is saved as an empty string, which loadIds reads back as no ids.
        Injector.getInstance(LocalStorage.class).putString(KEY_IDS, builder.toString());
    }
}
