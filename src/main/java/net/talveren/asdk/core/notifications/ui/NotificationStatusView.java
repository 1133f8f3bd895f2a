/*
 * Posts and clears status bar notifications built from push data. notifyByStatusbar derives an id
 * from the notification key and increments a per-key count in the "NOTIFICATION_SETTINGS"
 * preferences. It then builds an intent that opens the dashboard, or views the URL directly for
 * platform calendar notifications, and posts the notification after cancelling any with the same
 * id. Chat messages carry extra state: a running message count in MapStorage, and a broadcast
 * PendingIntent under ALARM_REQUEST_CODE. When that PendingIntent exists, the chat text becomes a
 * message-count summary that links to the chat list.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.NotificationUtil;
import net.talveren.asdk.core.storage.MapStorage;
import net.talveren.asdk.core.util.LifecycleHandler;
import net.talveren.asdk.core.util.Url;

public class NotificationStatusView {

    /**
     * Added to the id for chat messages so a chat notification does not replace the ordinary one
     * derived from the same key.
     */
    public static final int CHAT_NOTIFICATION_ID_OFFSET = 1;
    /**
     * notifyByStatusbar creates the chat broadcast PendingIntent with this code and
     * isChatNotificationShown looks it up, so both must use it with an equal empty Intent.
     */
    public static final int ALARM_REQUEST_CODE = 1;

    private static final String TAG = NotificationStatusView.class.getSimpleName();

    private static final String ON_CLICK_INTENT = "onClickIntent";
    private static final int CONTENT_TYPE_CHAT_MSG_RECEIVED = 16;
    private static final String CHAT_MSG_COUNT_KEY = "chat_msg_count_key";

    /**
     * When largeIcon is null, iconResId is decoded for it; sound chooses between all defaults and
     * vibrate plus lights only; openPopupWindow reaches only the dashboard intent.
     */
    public static void notifyByStatusbar(Context context, int iconResId, String ticker, int contentType, int type, String aid, String contentText, String url, boolean sound, Bitmap largeIcon, boolean openPopupWindow) {

        Resources resources = context.getResources();

        String key = NotificationUtil.calcNotificationKey(aid, contentType, type);
        int defaultNotificationId = resources.getInteger(context.getResources().getIdentifier("notification_id_c2dm", "integer", context.getPackageName()));
        int notificationId = defaultNotificationId;
        // Other keys must hold digits from index 16 onward: a key of 16 characters or fewer, or
        // with non-digits there, makes this line throw.
        if (!key.equals("numNotifications")) {
            notificationId = Integer.parseInt(key.substring(16));
        }
        // For example, a key giving id 500 posts a chat notification under id 501.
        if (contentType == CONTENT_TYPE_CHAT_MSG_RECEIVED) {
            notificationId += CHAT_NOTIFICATION_ID_OFFSET;
        }

        Bitmap icon = null;
        if (largeIcon == null) {
            icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        } else {
            icon = largeIcon;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        GreeFCMUtil.setupNotificationChannel(context, manager);

        SharedPreferences settings = context.getSharedPreferences("NOTIFICATION_SETTINGS", Context.MODE_PRIVATE);
        // Per-key counter used as the notification number: the first post for a key gives 1, the
        // next 2, and so on.
        int num = settings.getInt(key, 0) + 1;
        GLog.d(TAG, "Show Notification. notificationKey:" + key + "  notificationId:" + notificationId + "  num:" + num);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(key, num);
        // commit writes synchronously; the same editor is reused below for lastContentTextKey.
        edit.commit();

        String title = resources.getString(R.string.greeapp_app_name);
        String text = (contentText == null) ? ticker : contentText;

        Notification notification = null;
        NotificationCompat.Builder builder = null;
        final Intent intent;
        if (type != NotificationUtil.NTYPE_PLATFORM_CALENDAR) {
            intent = new Intent(context, DashboardActivity.class);
            intent.putExtra(ON_CLICK_INTENT, (Parcelable) null);
            intent.putExtra("launch_from_notification", true);
            intent.putExtra("is_custom_animation_enabled", false);
            intent.putExtra("dashboard_url", url);
            intent.putExtra("notification_aid", aid);
            intent.putExtra("notification_type", type);
            intent.putExtra("notification_key", key);
            intent.putExtra("is_open_popupwindow", openPopupWindow);
            // Together these flags bring an existing dashboard to the front and deliver the extras
            // to it instead of stacking another instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


            if (contentType == CONTENT_TYPE_CHAT_MSG_RECEIVED) {
                intent.putExtra("is_chat_notification", true);
            }

        } else {
            // Calendar notifications skip all dashboard extras and open the URL with any app that
            // handles ACTION_VIEW.
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        builder = new NotificationCompat.Builder(context, "general");
        builder.setTicker(ticker);
        builder.setContentTitle(title);

        if (contentType == CONTENT_TYPE_CHAT_MSG_RECEIVED) {
            // The count is raised and stored before anything is shown, so three chat messages give
            // a count of 3 even if some are never displayed.
            int currentCount = loadChatMessagesCount(context) + 1;
            storeChatMessagesCount(context, currentCount);

            if (isChatNotificationShown(context)) {
                String message = String.format(context.getResources().getString(R.string.greeapp_chat_new_messages), currentCount);
                builder.setContentText(message);

                // This overwrite takes effect because the PendingIntent is only built further
                // down, from this same intent.
                intent.putExtra("dashboard_url", Url.getChatListUrl());

            } else {
                builder.setContentText(text);
            }
        } else {
            builder.setContentText(text);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setNumber(num);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        builder.setSmallIcon(iconResId);

        // Changing text here only affects the value saved under lastContentTextKey, as the
        // builder's content text was already set above.
        if (notificationId == defaultNotificationId && contentType == 8) {
            String preText = settings.getString("lastContentTextKey", "");
            if (preText.length() > 0) {
                text = preText;
            }
        }

        edit.putString("lastContentTextKey", text);
        edit.commit();

        // Each notification's id is its request code, so each keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Pattern of no delay, then 100 ms of vibration.
        long[] vibrate = new long[] {0L, 100L};
        builder.setDefaults((sound) ? NotificationCompat.DEFAULT_ALL : (NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS));
        builder.setVibrate(vibrate);
        builder.setAutoCancel(true);
        notification = builder.build();

        notification.number = num;

        // if the host app is running, do not show chat notification
        if (LifecycleHandler.getLaunchedActivitiesCount() > 0 && contentType == CONTENT_TYPE_CHAT_MSG_RECEIVED) {
            // Returning here still leaves the per-key count and the chat count raised.
            return;
        }

        if (contentType == CONTENT_TYPE_CHAT_MSG_RECEIVED) {
            Intent alarmIntent = new Intent();
            // This broadcast PendingIntent is the one isChatNotificationShown finds on later chat
            // messages; the alarm fires at once.
            PendingIntent displayIntent = PendingIntent.getBroadcast(context, NotificationStatusView.ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), displayIntent);
        }

        // remove before and re draw for sort
        manager.cancel(notificationId);
        manager.notify(notificationId, notification);
    }

    public static void clearByStatusbarDefault(Context context) {
        // Same default id as in notifyByStatusbar, looked up by resource name in the app package.
        int notificationId = context.getResources().getInteger(context.getResources().getIdentifier("notification_id_c2dm", "integer", context.getPackageName()));
        clearByStatusbar(context, notificationId);
    }

    public static void clearByStatusbar(Context context, int notificationId) {
        GLog.d(TAG, "Clear Notification. notificationId:" + notificationId);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    private static boolean isChatNotificationShown(Context context) {
        // FLAG_NO_CREATE returns null instead of creating one, so the result only tells whether
        // the chat alarm's PendingIntent already exists.
        PendingIntent currentPendingIntent = PendingIntent.getBroadcast(context, NotificationStatusView.ALARM_REQUEST_CODE, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        return currentPendingIntent != null;
    }

    private static int loadChatMessagesCount(Context context) {
        // A missing or unparsable stored value reads as 0.
        String count = Injector.getInstance(MapStorage.class).get(CHAT_MSG_COUNT_KEY);
        if (count == null) {
            return 0;
        }
        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void storeChatMessagesCount(Context context, Integer count) {
        // The count is stored as decimal text for loadChatMessagesCount to parse; a null count
        // throws NullPointerException.
        Injector.getInstance(MapStorage.class).set(CHAT_MSG_COUNT_KEY, count.toString());
    }
}
