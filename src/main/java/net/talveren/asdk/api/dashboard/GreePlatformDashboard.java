/*
 * Registers the dashboard dependencies, then queues a runnable through Core that starts calendar
 * setting polling and dispatches the dashboard-initialized event. The AppCalendarManager instance
 * is bound before the runnable is queued, so the lookup inside run returns that same instance.
 */
package net.talveren.asdk.api.dashboard;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.GreePlatformRunnable;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.calendar.AppCalendarManager;
import net.talveren.asdk.core.dashboard.DashboardModule;

public class GreePlatformDashboard {

    private static final String TAG = GreePlatformDashboard.class.getSimpleName();

    public void initialize(Context context, CountDownLatch taskLatch) {
        Injector.addModules(new DashboardModule());
        Injector.bind(AppCalendarManager.class, new AppCalendarManager(context));

        Core.runOnGreePlatformThread(new GreePlatformRunnable(taskLatch) {
            public void run() {
                GLog.d(TAG, "Dashboard module is initialized.");
                // Polling and the initialized event come after the superclass run, which was built
                // with taskLatch.
                super.run();
                Injector.getInstance(AppCalendarManager.class).startUpdateSettingPolling();

                Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(
                        GreePlatformListener.CLASS_UNDEFINED, GreePlatformListener.EVENT_DASHBOARD_MODULE_INITIALIZED,
                        null, null);
            }
        });

    }
}
