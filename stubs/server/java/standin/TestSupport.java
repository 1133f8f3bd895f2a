// Stand-in for the platform's servers: helpers for tests that run the app against the stand-in.
package standin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LogoutListener;
import net.talveren.asdk.core.auth.OnOAuthResponseListener;
import net.talveren.asdk.core.auth.UpgradeListener;

import oauth.signpost.exception.OAuthException;

import org.robolectric.shadows.ShadowLooper;

public final class TestSupport {
    private static StandInServer sServer;

    private TestSupport() {
    }

    public static StandInServer startServer() throws Exception {
        sServer = new StandInServer();
        sServer.start();
        return sServer;
    }

    public static GreePlatform initPlatform(Context context, StandInServer server) {
        return GreePlatform.initialize(context, StandInServer.APP_ID, StandInServer.CONSUMER_KEY,
                StandInServer.CONSUMER_SECRET, server.settings(), false);
    }

    /** Idles the main looper until cond holds; AssertionError after timeoutMs. */
    public static void await(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void shutdown() {
        GreePlatform.shutdown();
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Binds a plain IAuthorizer signed in with the given token (null: signed out). */
    public static void signIn(Store.Token t) {
        Injector.bind(IAuthorizer.class, fakeAuthorizer(t));
    }

    /** A plain IAuthorizer signed in with the given token (null: signed out). */
    public static IAuthorizer fakeAuthorizer(final Store.Token t) {
        // Only isAuthorized and the token getters answer from t; getUserKey gives null, and the
        // request, authorize, upgrade and logout methods do nothing, so their listeners are never
        // called.
        return new IAuthorizer() {
            public boolean isAuthorized() {
                return t != null;
            }

            public boolean hasOAuthAccessToken() {
                return t != null;
            }

            public String getOAuthAccessToken() {
                return t == null ? null : t.token;
            }

            public String getOAuthAccessTokenSecret() {
                return t == null ? null : t.secret;
            }

            public String getOAuthUserId() {
                return t == null ? null : t.userId;
            }

            public String getUserKey() {
                return null;
            }

            public void setIsLiteUser(boolean isLiteUser) {
            }

            public void retrieveRequestToken(Context c, OnOAuthResponseListener<String, OAuthException> l) {
            }

            public void retrieveAccessToken(Context c, String url, OnOAuthResponseListener<Void, OAuthException> l) {
            }

            public void clearRequestTokenParams() {
            }

            public void authorize(Activity a, String url, AuthorizeListener l, String serviceCode) {
            }

            public void upgrade(Activity a, int grade, String serviceCode, UpgradeListener l, Bundle options) {
            }

            public void logout() {
            }

            public void logout(Activity a, LogoutListener l, AuthorizeListener re, String serviceCode) {
            }
        };
    }
}
