/*
 * Process-wide entry that builds the platform once. It sets up auth, adds the complement module,
 * initialises notifications and the dashboard, and queues an event and a ready marker on the
 * GreePlatform thread. instance() is null before initialize and again after shutdown. Task-event
 * listeners are kept in a local list and also registered with the shared dispatcher.
 * awaitInitialized lets a caller block until the tasks queued during initialise have run.
 */
package net.talveren.asdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.api.auth.GreePlatformAuth;
import net.talveren.asdk.api.dashboard.GreePlatformDashboard;
import net.talveren.asdk.api.notifications.GreePlatformNotifications;
import net.talveren.asdk.core.ComplementModule;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GreePlatformRunnable;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.util.CoreData;

/**
 * The public entry of the platform: initialises the core and its modules and lets the app
 * listen to task events.
 */
public final class GreePlatform {

    /**
     * Read and written only under the class lock, through instance, initialize and shutdown.
     */
    private static GreePlatform sInstance;

    private final Context mContext;
    private GreePlatformAuth mAuth;
    private GreePlatformNotifications mNotifications;
    private GreePlatformDashboard mDashboard;
    /**
     * awaitInitialized waits on this count of one; initialize hands it to the runnable queued last
     * on the platform thread.
     */
    private final CountDownLatch mReady = new CountDownLatch(1);
    /**
     * Local record of the listeners registered through this class, guarded by its own monitor and
     * emptied by shutdown.
     */
    private final List<GreePlatformListener.TaskEventListener> mListeners = new ArrayList<GreePlatformListener.TaskEventListener>();

    private GreePlatform(Context context) {
        mContext = context;
    }

    public static synchronized GreePlatform instance() {
        return sInstance;
    }

    public static synchronized GreePlatform initialize(Context context, String appId, String consumerKey,
            String consumerSecret, TreeMap<String, Object> settings, boolean isCoppa) {
        // A repeated call returns the first instance and ignores its new arguments.
        if (sInstance != null) {
            return sInstance;
        }
        // Prefers the application context, so the singleton does not keep an activity alive.
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance = new GreePlatform(ctx);
        sInstance.mAuth = new GreePlatformAuth();
        sInstance.mAuth.initializeWithUnencryptedConsumerKeyAndSecret(ctx, appId, consumerKey, consumerSecret, settings, isCoppa, null);
        // The complement module is added only after auth has taken the credentials and settings.
        Injector.addModules(new ComplementModule(ctx));
        // Posted rather than dispatched inline, so listeners get the event on the platform thread
        // after any tasks queued before it.
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(GreePlatformListener.CLASS_UNDEFINED,
                        GreePlatformListener.EVENT_WALLET_MODULE_INITIALIZED, null, null);
            }
        });
        sInstance.mNotifications = new GreePlatformNotifications();
        sInstance.mNotifications.initialize(ctx, null);
        sInstance.mDashboard = new GreePlatformDashboard();
        sInstance.mDashboard.initialize(ctx, null);
        // The GreePlatform thread is FIFO: this runs after every module task queued above.
        Core.runOnGreePlatformThread(new GreePlatformRunnable(sInstance.mReady));
        return sInstance;
    }

    /**
     * Returns false when the timeout passes first; for example, awaitInitialized(5, SECONDS) gives
     * up after five seconds.
     */
    public boolean awaitInitialized(long timeout, TimeUnit unit) throws InterruptedException {
        return mReady.await(timeout, unit);
    }

    /**
     * Before initialize the listener still goes to the dispatcher but is not kept in the local
     * list.
     */
    public static void registerListener(GreePlatformListener.TaskEventListener listener) {
        GreePlatform platform = instance();
        if (platform != null) {
            synchronized (platform.mListeners) {
                platform.mListeners.add(listener);
            }
        }
        // The dispatcher is looked up through Injector on every call rather than held in a field.
        Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(listener, true);
    }

    public static void unregisterListener(GreePlatformListener.TaskEventListener listener) {
        GreePlatform platform = instance();
        if (platform != null) {
            synchronized (platform.mListeners) {
                platform.mListeners.remove(listener);
            }
        }
        Injector.getInstance(TaskEventDispatcher.class).unRegisterTaskEventListener(listener);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stops the core first, then clears the Injector bindings, the settings and the local listener
     * list; the next initialize builds a fresh instance.
     */
    public static synchronized void shutdown() {
        Core.shutdown();
        Injector.reset();
        CoreData.clear();
        if (sInstance != null) {
            synchronized (sInstance.mListeners) {
                sInstance.mListeners.clear();
            }
        }
        sInstance = null;
    }
}
