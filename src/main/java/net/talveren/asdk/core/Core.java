/*
 * Holds process-wide platform state: the application context, the CoreData settings, a lazily
 * started "GreePlatform" HandlerThread that runs posted tasks in order, and a lazily created
 * main-looper handler. prepare stores the credentials and settings and sets the log level.
 * initialize then binds the Injector context, creates the resources once, registers lifecycle
 * tracking, restores the stored local-notification setting and starts the thread. The static
 * handler fields share the Core.class lock. shutdown quits the thread and drops these statics, so
 * the next use creates them again.
 */
package net.talveren.asdk.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.LifecycleHandler;

/**
 * The platform core: settings, the application Context, the GreePlatform thread and the UI thread.
 */
public final class Core {

    private static final String TAG = "Core";
    private static final String KEY_DISABLE_LOCAL_NOTIFICATION = "disableLocalNotification";

    /**
     * Created on first getInstance and set back to null by shutdown.
     */
    private static Core sInstance;
    /**
     * The thread, both handlers and the resources are guarded by the Core.class lock.
     */
    private static HandlerThread sThread;
    private static Handler sHandler;
    private static Handler sUiHandler;
    private static InternalGreeResourcesImpl sResources;

    /**
     * Volatile because it is set on the caller's thread and read from the platform thread.
     */
    private volatile Context mContext;

    private Core() {
    }

    public static synchronized Core getInstance() {
        if (sInstance == null) {
            sInstance = new Core();
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean debugging() {
        // Only "true", in any case, turns logging on; an absent or other value gives false.
        return "true".equalsIgnoreCase(CoreData.get("enableLogging"));
    }

    /**
     * The key and secret are kept as given; no decoding is done.
     */
    public static void prepare(Context context, String appId, String key, String secret, TreeMap<String, Object> params, boolean isCoppa) {
        prepareWithUnencryptedConsumerKeyAndSecret(context, appId, key, secret, params, isCoppa);
    }

    public static void prepare(Context context, int clientId, String secret, TreeMap<String, Object> params) {
        // Client id 42 becomes "42" for both the app id and the consumer key.
        String id = String.valueOf(clientId);
        prepareWithUnencryptedConsumerKeyAndSecret(context, id, id, secret, params, false);
    }

    public static void prepareWithUnencryptedConsumerKeyAndSecret(Context context, String appId, String key, String secret, TreeMap<String, Object> params, boolean isCoppa) {
        Core core = getInstance();
        // A null context keeps whatever context was set before.
        if (context != null) {
            Context app = context.getApplicationContext();
            core.mContext = app != null ? app : context;
        }
        CoreData.put("appId", appId);
        CoreData.put("consumerKey", key);
        CoreData.put("consumerSecret", secret);
        // Stored as the string "true" or "false", like every CoreData value.
        CoreData.put("isCoppa", String.valueOf(isCoppa));
        putParams(params);
        // Set after putParams, so an "enableLogging" entry in params already counts.
        GLog.setLevel(core.debugging() ? Log.VERBOSE : Log.INFO);
    }

    private static void putParams(TreeMap<String, Object> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Values are stored as strings and a null value stays null.
            CoreData.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    public static void initialize(Context context, TreeMap<String, Object> params) {
        Core core = getInstance();
        // Sets the context only when prepare did not, so the first non-null context is kept.
        if (core.mContext == null && context != null) {
            Context app = context.getApplicationContext();
            core.mContext = app != null ? app : context;
        }
        // Entries here overwrite any with the same key stored by prepare.
        putParams(params);
        Context ctx = core.mContext;
        Injector.setContext(ctx);
        // The one dispatcher every lookup shares (a just-in-time self-binding).
        Injector.getInstance(TaskEventDispatcher.class);
        synchronized (Core.class) {
            // Created once; later initialize calls keep the first resources.
            if (sResources == null && ctx != null) {
                sResources = new GreeResources(ctx);
            }
        }
        if (ctx instanceof Application) {
            LifecycleHandler.register((Application) ctx);
        }
        // The stored value is restored only when the caller did not pass the key, so an explicit
        // setting wins.
        if ((params == null || !params.containsKey(KEY_DISABLE_LOCAL_NOTIFICATION)) && ctx != null) {
            String stored = Injector.getInstance(LocalStorage.class).getString(KEY_DISABLE_LOCAL_NOTIFICATION);
            if (stored != null) {
                CoreData.put(KEY_DISABLE_LOCAL_NOTIFICATION, stored);
            }
        }
        // Starts the thread now instead of at the first post.
        greePlatformHandler();
    }

    /**
     * Runs after the auth module's start-up on the GreePlatform thread: makes sure the device UUID exists.
     */
    public static void startTasks(Context context) {
        DeviceInfo.ensureUuid();
    }

    /**
     * Static synchronized uses the Core.class lock, the same one shutdown holds while it drops the
     * thread and handler.
     */
    private static synchronized Handler greePlatformHandler() {
        if (sHandler == null) {
            sThread = new HandlerThread("GreePlatform");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
        return sHandler;
    }

    public static void runOnGreePlatformThread(final Runnable runnable) {
        greePlatformHandler().post(new Runnable() {
            public void run() {
                try {
                    // Catching every Throwable keeps an exception in one task from leaving the
                    // looper, so tasks queued after it still run.
                    runnable.run();
                } catch (Throwable t) {
                    GLog.printStackTrace(TAG, t);
                }
            }
        });
    }

    /**
     * Always posts to the main looper, also when called on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        Handler handler;
        synchronized (Core.class) {
            if (sUiHandler == null) {
                sUiHandler = new Handler(Looper.getMainLooper());
            }
            handler = sUiHandler;
        }
        // Posting happens outside the lock; the handler is created only once.
        handler.post(runnable);
    }

    public static String getAppId() {
        return CoreData.get("appId");
    }

    public static String getAppVersion() {
        Context ctx = getInstance().mContext;
        if (ctx == null) {
            return null;
        }
        try {
            // Null when the context is unset or the package is not found.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getLocalUserId() {
        return CoreData.get("userId");
    }

    public static GreeUser getLocalUser() {
        return UserInfoUpdater.getLocalUser();
    }

    /** Re-reads the signed-in user from the server; the result comes on the main looper. */
    public static void updateLocalUser(final GreeUser.GreeUserListener listener) {
        // The listener is called without a null check. Success wraps the single user in an array
        // with start index 0 and total 1.
        new UserInfoUpdater(getInstance().mContext).sync(false).callback(new OnResponseCallbackInternal<GreeUser>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, GreeUser user) {
                listener.onSuccess(0, 1, new GreeUser[] {user});
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                listener.onFailure(statusCode, headers, body);
            }
        }).request();
    }

    public static String getRString(int resId) {
        // Null before the first prepare or after shutdown. The RuntimeException catch covers an
        // unknown resource id.
        Context ctx = sInstance == null ? null : sInstance.mContext;
        if (ctx == null) {
            return null;
        }
        try {
            return ctx.getString(resId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static synchronized InternalGreeResourcesImpl getResourcesImpl() {
        return sResources;
    }

    public static void shutdown() {
        synchronized (Core.class) {
            if (sThread != null) {
                // Looper quit drops tasks not yet run; the next post starts a new thread with a
                // new handler.
                sThread.quit();
            }
            sThread = null;
            sHandler = null;
            sResources = null;
            sUiHandler = null;
            sInstance = null;
        }
    }
}
