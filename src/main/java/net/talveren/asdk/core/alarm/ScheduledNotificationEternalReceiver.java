/*
 * Builds and posts a notification when a broadcast whose action contains the shared action prefix
 * arrives. Title, text, ticker and id come from the intent extras. Tapping the notification
 * reopens this app's existing task if one is found, otherwise the package launch intent. After
 * posting, it reports the id to LocalNotificationRegister.
 */
package net.talveren.asdk.core.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;
import net.talveren.asdk.core.util.Util;

/**
 * The special Broadcast receiver, allowes to deliver notifications even if the app's process is killed.
 */
public class ScheduledNotificationEternalReceiver extends BroadcastReceiver {

    private static final String TAG = ScheduledNotificationEternalReceiver.class.getName();

    /**
     * The check below uses contains, not equals, so any action that includes this prefix is
     * handled. This lets each scheduled alarm carry its own distinct action.
     */
    public static final String LOCAL_NOTIFICATION_ACTION_BASE = "net.talveren.asdk.api.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().contains(LOCAL_NOTIFICATION_ACTION_BASE)) {
            // A missing "notifyId" extra falls back to 0. Notifications without an id therefore
            // replace each other.
            Integer notifyId = intent.getIntExtra("notifyId", 0);

            GLog.d(TAG, "-----------Receiving Broadcast for Notification------- with id:" + notifyId);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("message");
            String barMessage = intent.getStringExtra("barMessage");

            Intent launchIntent = null;
            PackageManager pm = context.getPackageManager();

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Reuse the base intent of the app's existing task, if any.
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                // The first task whose base component belongs to this package wins.
                if (task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                    launchIntent = task.getTaskInfo().baseIntent;
                    break;
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification with a matching
            // intent updates the earlier PendingIntent's extras instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent == null ? pm
                    .getLaunchIntentForPackage(context.getPackageName()) : launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel is set up before building, because the builder names
            // GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL.
            GreeFCMUtil.setupNotificationChannel(context, notificationManager);
            Notification localNotifyItem = new NotificationCompat.Builder(context, GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL)
                    .setSmallIcon(R.drawable.gree_notification_logo).setContentTitle(title).setContentText(text)
                    .setTicker(barMessage).setContentIntent(contentIntent).build();

            long[] pattern = Util.getVibrateConfiguration(context);
            // A custom vibration pattern is applied only when one is configured and non-empty;
            // otherwise the notification keeps its default.
            if (pattern != null && pattern.length > 0) {
                localNotifyItem.vibrate = pattern;
            }

            // This is plain assignment, so the flags field ends up holding only FLAG_AUTO_CANCEL
            // and the notification clears when tapped.
            localNotifyItem.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(notifyId, localNotifyItem);
            // Let the register know this notification was shown.
            LocalNotificationRegister.notified(notifyId);
        }
    }
}
