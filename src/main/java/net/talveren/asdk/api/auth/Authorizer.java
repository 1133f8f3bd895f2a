/*
 * Each call looks up the bound IAuthorizer again, so calls made before the module is bound, or
 * after shutdown, take the fallback path. The nested listener interfaces extend the core ones, so
 * app code can use them without the core package.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Static sign-in façade over the bound IAuthorizer. Without one, getters give false/null and
 * actions report onError on the main looper.
 */
public class Authorizer {

    public interface AuthorizeListener extends net.talveren.asdk.core.auth.AuthorizeListener {
    }

    public interface UpgradeListener extends net.talveren.asdk.core.auth.UpgradeListener {
    }

    /**
     * No caching, so a binding replaced or dropped by shutdown takes effect on the next call.
     */
    private static IAuthorizer get() {
        return Injector.getInstance(IAuthorizer.class);
    }

    public static boolean isAuthorized() {
        IAuthorizer authorizer = get();
        // The null check comes first, so a missing binding yields false instead of a
        // NullPointerException.
        return authorizer != null && authorizer.isAuthorized();
    }

    public static boolean hasOAuthAccessToken() {
        IAuthorizer authorizer = get();
        return authorizer != null && authorizer.hasOAuthAccessToken();
    }

    public static String getOAuthAccessToken() {
        IAuthorizer authorizer = get();
        return authorizer != null ? authorizer.getOAuthAccessToken() : null;
    }

    public static String getOAuthAccessTokenSecret() {
        IAuthorizer authorizer = get();
        return authorizer != null ? authorizer.getOAuthAccessTokenSecret() : null;
    }

    public static void authorize(Activity activity, AuthorizeListener listener) {
        // Plain sign-in passes no URL and no service code.
        authorizeWithUrl(activity, null, listener, null);
    }

    public static void authorizeWithUrl(Activity activity, String url,
            final AuthorizeListener listener, String serviceCode) {
        IAuthorizer authorizer = get();
        if (authorizer != null) {
            authorizer.authorize(activity, url, listener, serviceCode);
        } else if (listener != null) {
            // The error is posted, not called inline, so the listener runs later on the main
            // thread and never inside the caller's frame. A null listener gets no report.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    public static void upgrade(Activity activity, int targetGrade, final UpgradeListener listener) {
        IAuthorizer authorizer = get();
        if (authorizer != null) {
            authorizer.upgrade(activity, targetGrade, null, listener, null);
        } else if (listener != null) {
            // The same posted-error fallback as sign-in, for grade upgrades.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }
}
