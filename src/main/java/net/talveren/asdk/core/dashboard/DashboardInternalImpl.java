/*
 * Opens the dashboard screen from an Activity, or shows an error dialog instead when one is
 * pending. One show variant also registers a task-event listener that tells the caller once when
 * the dashboard activity is destroyed, then unregisters itself.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.TaskEventListener;

public class DashboardInternalImpl implements IDashboardInternal {
    private static final String TAG = DashboardInternalImpl.class.getSimpleName();
    /**
     * Holds the listener from the latest show call. A new call replaces this reference, while an
     * earlier listener stays registered until its own destroyed event.
     */
    private TaskEventListener mShowDashboardListener;

    @Override
    public boolean show(Context context, String fallbackUrl,
            final DashboardTaskEventListener listener) {

        if (AsyncErrorDialog.shouldShowErrorDialog(context)) {
            new AsyncErrorDialog(context).show();
            return false;
        }

        if (context instanceof Activity) {
            DashboardActivity.show((Activity) context, fallbackUrl);
            // Guards against a repeated destroyed event notifying the caller twice or
            // unregistering twice, even when events arrive on different threads.
            final AtomicBoolean fired = new AtomicBoolean();
            mShowDashboardListener = new TaskEventListener() {
                @Override
                public void onEvent(Map<String, Object> eventData) {
                    if (DashboardTaskEventConstants.CLASS_DASHBOARD_ACTIVITY == TaskEventDispatcher
                            .getClassType(eventData)
                            && DashboardTaskEventConstants.EVENT_DESTROYED == TaskEventDispatcher
                                    .getEventType(eventData) && fired.compareAndSet(false, true)) {
                        if (null != listener) {
                            listener.onEvent(DashboardTaskEventConstants.EVENT_DESTROYED);
                        }
                        final TaskEventListener self = this;
                        // Unregistration runs on a separate thread, off the thread that is
                        // delivering this event.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Injector.getInstance(TaskEventDispatcher.class)
                                        .unRegisterTaskEventListener(self);
                            }
                        }).start();
                    }
                }
            };
            Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(
                    mShowDashboardListener, false);
            return true;
        } else {
            // Any non-Activity context, including an application context, returns false without
            // opening anything or registering a listener.
            GLog.w(TAG, "Unexpected condition: context is NOT an Activity");
            return false;
        }
    }

    @Override
    public boolean show(Context context, String fallbackUrl) {

        // Makes the same checks as the listener variant, but the caller is not told when the
        // dashboard closes.
        if (AsyncErrorDialog.shouldShowErrorDialog(context)) {
            new AsyncErrorDialog(context).show();
            return false;
        }

        if (context instanceof Activity) {
            DashboardActivity.show((Activity) context, fallbackUrl);
            return true;
        } else {
            GLog.w(TAG, "Unexpected condition: context is NOT an Activity");
            return false;
        }
    }
}
