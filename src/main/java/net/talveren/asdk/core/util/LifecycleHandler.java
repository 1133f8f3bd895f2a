/*
 * Registers one shared callback object with the Application. It keeps a count of started minus
 * stopped activities and a weak reference to the last resumed activity. All shared state is static
 * and guarded by the class lock.
 */
package net.talveren.asdk.core.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Counts this app's started activities and remembers the resumed one.
 */
public final class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static LifecycleHandler sInstance;
    private static Application sApplication;
    private static int sStarted;
    /**
     * A weak reference, so a finished activity can still be garbage-collected.
     */
    private static WeakReference<Activity> sCurrent = new WeakReference<Activity>(null);

    private LifecycleHandler() {
    }

    /**
     * Registering the same application twice does nothing; a different application resets the
     * count and is registered as well.
     */
    public static synchronized void register(Application application) {
        if (sInstance == null) {
            sInstance = new LifecycleHandler();
        }
        if (sApplication != application) {
            sApplication = application;
            sStarted = 0;
            application.registerActivityLifecycleCallbacks(sInstance);
        }
    }

    public static synchronized int getLaunchedActivitiesCount() {
        return sStarted;
    }

    public static synchronized Activity getCurrentActivity() {
        return sCurrent.get();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
        synchronized (LifecycleHandler.class) {
            // Incremented in onActivityStarted and decremented in onActivityStopped, so the count
            // is the number of activities currently started.
            sStarted++;
        }
    }

    public void onActivityResumed(Activity activity) {
        synchronized (LifecycleHandler.class) {
            sCurrent = new WeakReference<Activity>(activity);
        }
    }

    public void onActivityPaused(Activity activity) {
        synchronized (LifecycleHandler.class) {
            // The pause clears the reference only if the paused activity is still the current one,
            // so it never drops a newer activity that has already resumed.
            if (sCurrent.get() == activity) {
                sCurrent = new WeakReference<Activity>(null);
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        synchronized (LifecycleHandler.class) {
            // Floored at zero: if an activity was already started before register, its stop would
            // otherwise take the count from 0 to -1.
            if (sStarted > 0) {
                sStarted--;
            }
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
