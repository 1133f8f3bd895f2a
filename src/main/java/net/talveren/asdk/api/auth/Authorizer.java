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

    private static IAuthorizer get() {
        return Injector.getInstance(IAuthorizer.class);
    }

    public static boolean isAuthorized() {
        IAuthorizer a = get();
        return a != null && a.isAuthorized();
    }

    public static boolean hasOAuthAccessToken() {
        IAuthorizer a = get();
        return a != null && a.hasOAuthAccessToken();
    }

    public static String getOAuthAccessToken() {
        IAuthorizer a = get();
        return a != null ? a.getOAuthAccessToken() : null;
    }

    public static String getOAuthAccessTokenSecret() {
        IAuthorizer a = get();
        return a != null ? a.getOAuthAccessTokenSecret() : null;
    }

    public static void authorize(Activity activity, AuthorizeListener listener) {
        authorizeWithUrl(activity, null, listener, null);
    }

    public static void authorizeWithUrl(Activity activity, String url,
            final AuthorizeListener listener, String serviceCode) {
        IAuthorizer a = get();
        if (a != null) {
            a.authorize(activity, url, listener, serviceCode);
        } else if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    public static void upgrade(Activity activity, int targetGrade, final UpgradeListener listener) {
        IAuthorizer a = get();
        if (a != null) {
            a.upgrade(activity, targetGrade, null, listener, null);
        } else if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }
}
