/*
 * Handles the broadcasts that fire as local pushes for app calendar events and shows a status bar
 * notification for them. Nothing is shown when there is no OAuth token, or when the intent lacks
 * the content_type or ntype extras. Otherwise it loads the calendar setting for the intent's app
 * id asynchronously. It notifies only when that setting has both registered and notifiable set to
 * nonzero. It then records a notification log, reloads that app's events and passes them to
 * settingCalendarNotification. Load failures in either callback are ignored.
 */
package net.talveren.asdk.core.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.calendar.data.CalendarEventData;
import net.talveren.asdk.core.calendar.data.CalendarSettingData;
import net.talveren.asdk.core.notifications.NotificationUtil;
import net.talveren.asdk.core.notifications.ui.NotificationStatusView;

/**
 * ローカルPush発行時実行されるBroadCastReceiver
 * イベント登録・通知設定が有効であればステータスバーに通知を行う
 *
 */
public class AppCalendarBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AppCalendarBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Check AccessToken.
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        // Without an injected authorizer or an access token the broadcast is dropped and only
        // logged.
        if (authorizer == null || !authorizer.hasOAuthAccessToken()) {
            GLog.i(TAG, "Not authorized.");
            return;
        }

        // Calender通知としてLocalPushを発行しているかどうかをチェック
        // "ntype" と"content_type"があれば有効なデータ
        if (!intent.hasExtra("content_type")
            || !intent.hasExtra("ntype")) {
            GLog.w(TAG, "Invalid intent received.");
            return;
        }

        // The defaults for content_type and ntype are never used, because both extras were checked
        // above; app_id and event_id fall back to 0.
        final int contentType =
            intent.getIntExtra("content_type", NotificationUtil.CONTENT_TYPE_DEFAULT);
        final int nType = intent.getIntExtra("ntype", NotificationUtil.NTYPE_PLATFORM_CALENDAR);
        final int appId = intent.getIntExtra("app_id", 0);
        final int eventId = intent.getIntExtra("event_id", 0);
        // Title, description and url become the notification text, message and permalink, and may
        // be null if the extras are absent.
        final String contentText = intent.getStringExtra("title");
        final String message = intent.getStringExtra("description");
        final String permalink = intent.getStringExtra("url");

        GLog.d(TAG, "onReceive calendar event. appId:" + appId + "  eventId:" + eventId);

        final AppCalendarManager calendarManager = Injector.getInstance(AppCalendarManager.class);
        // The setting arrives later on a callback, so the final locals and the context are
        // captured for use inside it.
        calendarManager.getSetting(appId, new AppCalendarManager.OnLoadListener<CalendarSettingData>() {

            @Override
            public void onSuccess(final List<CalendarSettingData> result) {
                // The first setting whose appId matches decides the outcome; the break below stops
                // the loop after it, whether or not a notification was shown.
                for (CalendarSettingData s : result) {
                    if (s.appId == appId) {
                        if (s.registered != 0 && s.notifiable != 0) {

                            // ステータスバーに通知
                            NotificationStatusView.notifyByStatusbar(context,
                                R.mipmap.gree_notification_icon, contentText, contentType, nType,
                                String.valueOf(appId), message, permalink, true, null, false);

                            // 通知ログ送信
                            NotificationUtil.recordNotificationLog("evt",
                                "apphome_event_localpush_send", String.valueOf(appId),
                                nType);

                            // イベント取得
                            calendarManager.getEvents(appId, new AppCalendarManager.OnLoadListener<CalendarEventData>() {

                                // The reloaded event list for the same app is passed on whole to
                                // settingCalendarNotification.
                                @Override
                                public void onSuccess(List<CalendarEventData> result) {
                                    // イベント更新
                                    calendarManager.settingCalendarNotification(result);
                                }

                                // By this point the notification has already been shown, so a
                                // failed event load only skips the update.
                                @Override
                                public void onFailure(String message) {
                                }
                            });

                        }
                        break;
                    }
                }
            }

            // If the setting cannot be loaded, no notification is shown and nothing is logged.
            @Override
            public void onFailure(final String message) {
            }
        });

    }

}
