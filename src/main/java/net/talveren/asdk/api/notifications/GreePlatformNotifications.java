/*
 * Sets up push notification support. initialize stores the context, adds the notification module
 * and queues a runnable through Core. That runnable refreshes notification counts, starts the FCM
 * token fetch when push is enabled, creates the notification channel and subscribes to login and
 * logout events. On login the stored token is sent to the server through the FCM utility's
 * register; on logout the counts are cleared. The module-initialized event is dispatched last,
 * after the superclass run.
 */
package net.talveren.asdk.api.notifications;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.GreePlatformRunnable;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.TaskEventListener;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.notifications.NotificationModule;

public class GreePlatformNotifications {

    private static final String TAG = GreePlatformNotifications.class.getSimpleName();

    /**
     * Assigned in initialize before the runnable is queued, so the runnable's getSystemService and
     * FCM calls have a context to use.
     */
    private Context mContext;

    /**
     * Handles only the login and logout events; others are ignored. It reads mContext, so it
     * relies on initialize having run.
     */
    private final TaskEventListener mTaskEventListener = new TaskEventListener() {
        @Override
        public void onEvent(final Map<String, Object> args) {
            switch (TaskEventDispatcher.getEventType(args)) {
                case GreePlatformListener.EVENT_LOGIN:
                    // Sends the stored FCM token to the server now that the user is logged in;
                    // register returns without sending if push is disabled or no token is stored.
                    GreeFCMUtil.register(mContext);
                    break;

                case GreePlatformListener.EVENT_LOGOUT:
                    Injector.getInstance(NotificationCounts.class).clearCounts();
                    break;
            }
        }
    };

    public void initialize(Context context, CountDownLatch taskLatch) {
        mContext = context;
        Injector.addModules(new NotificationModule());

        Core.runOnGreePlatformThread(new GreePlatformRunnable(taskLatch) {
            public void run() {

                final NotificationCounts notificationcounts = Injector
                        .getInstance(NotificationCounts.class);

                notificationcounts.updateCounts();

                NotificationManager notificationManager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                GreeFCMUtil.initialize(mContext);

                // Setup the notification channel for Android Oreo (API 26).
                GreeFCMUtil.setupNotificationChannel(mContext, notificationManager);

                TaskEventDispatcher taskEventDispatcher = Injector
                        .getInstance(TaskEventDispatcher.class);
                // The token fetch started above is asynchronous, so a login event handled soon
                // after may find no stored token yet, in which case register returns without
                // sending.
                taskEventDispatcher.registerTaskEventListener(mTaskEventListener, false);

                GLog.d(TAG, "Notification module is initialized.");
                super.run();

                taskEventDispatcher.dispatchEvent(GreePlatformListener.CLASS_UNDEFINED,
                        GreePlatformListener.EVENT_NOTIFICATION_MODULE_INITIALIZED, null, null);
            }
        });
    }
}
