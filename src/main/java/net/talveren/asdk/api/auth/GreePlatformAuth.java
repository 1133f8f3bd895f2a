/*
 * Boots the platform's auth layer. Each public overload prepares Core from different credentials,
 * and then all of them share one private path: initialize Core, register the auth and track
 * modules with Injector, and queue setup on the platform thread. That queued work initializes the
 * authorizer, starts tasks, runs the latch-carrying base runnable and finally dispatches
 * EVENT_AUTH_MODULE_INITIALIZED.
 */
package net.talveren.asdk.api.auth;

import android.content.Context;

import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.GreePlatformRunnable;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.AuthModule;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.track.TrackModule;

public class GreePlatformAuth {
    private static final String TAG = GreePlatformAuth.class.getSimpleName();

    public void initialize(final Context context, final String appId, final String key, final String secret, final TreeMap<String, Object> params,
            final boolean isCoppa, final CountDownLatch countDownLatch) {
        Core.prepare(context, appId, key, secret, params, isCoppa);
        initialize(context, params, countDownLatch);
    }

    public void initializeWithUnencryptedConsumerKeyAndSecret(final Context context, final String appId, final String key, final String secret,
            final TreeMap<String, Object> params, final boolean isCoppa, final CountDownLatch countDownLatch) {
        Core.prepareWithUnencryptedConsumerKeyAndSecret(context, appId, key, secret, params, isCoppa);
        initialize(context, params, countDownLatch);
    }

    public void initialize(final Context context, final int clientId, final String secret, final CountDownLatch countDownLatch) {
        // This overload takes no params from the caller, so it builds an empty map and passes that
        // same object to both Core.prepare and Core.initialize.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        Core.prepare(context, clientId, secret, params);
        initialize(context, params, countDownLatch);
    }

    private void initialize(final Context context, final TreeMap<String, Object> params, final CountDownLatch countDownLatch) {
        Core.initialize(context, params);

        // The modules are added before the runnable is queued, and that runnable resolves
        // IAuthorizer and TaskEventDispatcher through Injector.
        Injector.addModules(new AuthModule(), new TrackModule());

        // The cast needs the bound IAuthorizer to be an AuthorizerCore; any other implementation
        // throws ClassCastException on the platform thread.
        Core.runOnGreePlatformThread(new GreePlatformRunnable(countDownLatch) {
            @Override
            public void run() {
                ((AuthorizerCore) Injector.getInstance(IAuthorizer.class)).initialize();
                Core.startTasks(context);
                GLog.d(TAG, "Auth module is initialized.");
                // The base run comes after authorizer setup and task start but before the event,
                // so the event is dispatched last.
                super.run();
                Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(
                        GreePlatformListener.CLASS_UNDEFINED, GreePlatformListener.EVENT_AUTH_MODULE_INITIALIZED, null, null);
            };
        });
    }
}
