/*
 * The access token, secret and user id live in volatile fields mirrored to the gree_oauth
 * preferences, and the user id is also copied into CoreData. initialize reloads these values,
 * storeToken writes them and logout clears them. A sign-in takes two background steps:
 * retrieveRequestToken obtains a request token and authorize URL and parks the provider and
 * consumer, then retrieveAccessToken exchanges that parked pair using the verifier from the
 * callback URL. authorize and upgrade drive the user-facing flow through SetupActivity or an
 * authorize sequence, and notifyAuthorized marks the session as signed in.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.sequence.AuthorizeSequenceFactory;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;

/**
 * The sign-in state: the access token kept across restarts, the OAuth 1.0a token exchange
 * (signpost against Url's OAuth endpoints), and the sign-in, sign-out and upgrade flows. Every
 * listener callback arrives on the main looper.
 */
public class AuthorizerCore implements IAuthorizer {
    private static final String TAG = "AuthorizerCore";

    private static final String PREFS = "gree_oauth";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_SECRET = "access_token_secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String USER_ID = "userId";

    /**
     * Binds the main looper explicitly, so results can be posted to the main thread from any
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile String mAccessToken;
    private volatile String mAccessTokenSecret;
    private volatile String mUserId;
    /**
     * Set only by notifyAuthorized. A token stored by an earlier run makes hasOAuthAccessToken
     * true but isAuthorized false until then.
     */
    private volatile boolean mAuthorized = false;
    private volatile boolean mIsLiteUser = false;

    // the request token of the run in progress
    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;

    /**
     * Does nothing while Core has no Context. Otherwise missing keys leave the fields null, so
     * hasOAuthAccessToken stays false.
     */
    public void initialize() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        mAccessToken = prefs.getString(KEY_TOKEN, null);
        mAccessTokenSecret = prefs.getString(KEY_SECRET, null);
        mUserId = prefs.getString(KEY_USER_ID, null);
        if (mUserId != null) {
            CoreData.put(USER_ID, mUserId);
        }
    }

    public void notifyAuthorized() {
        mAuthorized = true;
        dispatch(GreePlatformListener.EVENT_LOGIN);
    }

    @Override
    public boolean hasOAuthAccessToken() {
        return mAccessToken != null && mAccessTokenSecret != null;
    }

    @Override
    public boolean isAuthorized() {
        return hasOAuthAccessToken() && mAuthorized;
    }

    @Override
    public String getOAuthAccessToken() {
        return mAccessToken;
    }

    @Override
    public String getOAuthAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    @Override
    public String getOAuthUserId() {
        return mUserId;
    }

    @Override
    public String getUserKey() {
        return AuthorizeContext.getUserKey();
    }

    @Override
    public void setIsLiteUser(boolean isLiteUser) {
        mIsLiteUser = isLiteUser;
    }

    @Override
    public void retrieveRequestToken(Context context, final OnOAuthResponseListener<String, OAuthException> listener) {
        // read now: callers reset the flag as soon as this call returns
        final boolean lite = mIsLiteUser;
        // Signpost's token retrieval does network I/O, so it runs on a new thread and its result
        // is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OAuthProvider provider = new DefaultOAuthProvider(Url.getOAuthRequestTokenUrl(), Url.getOAuthAccessTokenUrl(),
                            Url.getOAuthAuthorizeUrl());
                    OAuthConsumer consumer = new DefaultOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
                    // Returns the authorize URL; the consumer now holds the request token and its
                    // secret.
                    String authorizeUrl = provider.retrieveRequestToken(consumer, Scheme.getAccessTokenScheme());
                    if (lite) {
                        // Example: with lite set, an authorize URL ending in ?oauth_token=X
                        // becomes ?oauth_token=X&lite=1.
                        authorizeUrl += "&lite=1";
                    }
                    // Published under the object lock because retrieveAccessToken reads the pair
                    // from another thread; a later request replaces an earlier one.
                    synchronized (AuthorizerCore.this) {
                        mProvider = provider;
                        mConsumer = consumer;
                    }
                    final String result = authorizeUrl;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final OAuthException e) {
                    postFailure(listener, e);
                }
            }
        }).start();
    }

    @Override
    public void retrieveAccessToken(Context context, String callbackUrl, final OnOAuthResponseListener<Void, OAuthException> listener) {
        final String verifier = callbackUrl != null ? Uri.parse(callbackUrl).getQueryParameter("oauth_verifier") : null;
        final OAuthConsumer consumer;
        final OAuthProvider provider;
        // The parked pair is copied under the lock before the thread starts, so this exchange uses
        // the request token present at call time.
        synchronized (this) {
            consumer = mConsumer;
            provider = mProvider;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing request token or verifier is reported as
                    // OAuthExpectationFailedException, through the same failure path as network
                    // errors.
                    if (consumer == null || provider == null || consumer.getToken() == null) {
                        throw new OAuthExpectationFailedException("No request token to exchange.");
                    }
                    if (TextUtils.isEmpty(verifier)) {
                        throw new OAuthExpectationFailedException("No oauth_verifier in the callback.");
                    }
                    // On success signpost puts the access token pair into the consumer and keeps
                    // the server's extra response parameters, from which user_id is read below.
                    provider.retrieveAccessToken(consumer, verifier);
                    synchronized (AuthorizerCore.this) {
                        // Clears the parked pair only if no newer request token has replaced it
                        // meanwhile, so a concurrent run keeps its own pair.
                        if (mConsumer == consumer) {
                            mConsumer = null;
                            mProvider = null;
                        }
                    }
                    // The token is stored and the stored-token event dispatched on this thread
                    // before the listener is told, so the listener already sees
                    // hasOAuthAccessToken true.
                    storeToken(consumer.getToken(), consumer.getTokenSecret(), provider.getResponseParameters().getFirst("user_id"));
                    dispatch(GreePlatformListener.EVENT_STORED_ACCESS_TOKEN);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(null);
                        }
                    });
                } catch (final OAuthException e) {
                    postFailure(listener, e);
                }
            }
        }).start();
    }

    /**
     * Clears the parameters of the next request-token request (the lite-user flag). The issued
     * request token stays: the redirect started with it is still to be exchanged.
     */
    @Override
    public void clearRequestTokenParams() {
        mIsLiteUser = false;
    }

    @Override
    public void authorize(final Activity activity, final String url, final AuthorizeListener listener, final String serviceCode) {
        // Calls from other threads re-post themselves to the main looper, so everything after this
        // check runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    authorize(activity, url, listener, serviceCode);
                }
            });
            return;
        }
        // The wrapper posts each outcome, even when it is already on the main thread. Only success
        // marks the session authorized, and it does so before the caller's listener runs.
        SetupActivity.SetupListener wrapper = new SetupActivity.SetupListener() {
            @Override
            public void onSuccess() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyAuthorized();
                        if (listener != null) {
                            listener.onAuthorized();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                });
            }
        };
        // A given URL goes straight to SetupActivity. Otherwise the sequence is chosen by the
        // service code (the argument first, then CoreData) and by the authType setting, which
        // defaults to 1.
        if (url != null) {
            SetupActivity.setup(activity, url, wrapper);
            return;
        }
        String code = serviceCode != null ? serviceCode : CoreData.get("serviceCode");
        // Integer.parseInt throws NumberFormatException if the authType setting holds non-numeric
        // text.
        AuthorizeSequenceFactory.getExecuter(activity, code, Integer.parseInt(CoreData.get("authType", "1"))).execute(wrapper);
    }

    @Override
    public void logout() {
        // apply writes the removal asynchronously; the in-memory fields below are cleared either
        // way.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_TOKEN).remove(KEY_SECRET).remove(KEY_USER_ID).apply();
        }
        mAccessToken = null;
        mAccessTokenSecret = null;
        mUserId = null;
        mAuthorized = false;
        CoreData.put(USER_ID, null);
        // Local user data and every WebView cookie are removed before the logout event fires.
        UserInfoUpdater.clearLocalUser();
        CookieManager.getInstance().removeAllCookies(null);
        dispatch(GreePlatformListener.EVENT_LOGOUT);
    }

    @Override
    public void logout(final Activity activity, final LogoutListener logoutListener, final AuthorizeListener reauthorize, final String serviceCode) {
        // the id server's session is ended first, while its cookie is still there
        OnResponseCallbackInternal<String> done = new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                finish();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                GLog.d(TAG, "logout page: " + statusCode);
                finish();
            }

            // Runs on success and on failure alike, so a failed logout request still clears local
            // sign-in state. With reauthorize given, a fresh sign-in starts through the default
            // flow, with url null.
            private void finish() {
                logout();
                if (logoutListener != null) {
                    logoutListener.onLogout();
                }
                if (reauthorize != null) {
                    authorize(activity, null, reauthorize, serviceCode);
                }
            }
        };
        // The logout page is requested without OAuth signing.
        new GreeRequest(Url.getLogoutUrl(), Constants.HTTP_METHOD.GET).oauth(Constants.OAUTH_TYPE._NONE).sync(false)
                .request(new StringConverter(), new ResponseHandler<String>(done));
    }

    @Override
    public void upgrade(Activity activity, int targetGrade, String serviceCode, final UpgradeListener listener, Bundle options) {
        // Example: targetGrade 2 opens the id URL followed by ?action=upgrade&target_grade=2. The
        // listener is called without a null check, so it must not be null.
        SetupActivity.setup(activity, Url.getIdUrl() + "?action=upgrade&target_grade=" + targetGrade, new SetupActivity.SetupListener() {
            @Override
            public void onSuccess() {
                // SetupActivity has already re-read the user with the new grade
                listener.onUpgrade();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError() {
                listener.onError();
            }
        });
    }

    /**
     * commit writes synchronously on the calling background thread, so the values are on disk
     * before the stored-token event fires.
     */
    private void storeToken(String token, String secret, String userId) {
        mAccessToken = token;
        mAccessTokenSecret = secret;
        mUserId = userId;
        CoreData.put(USER_ID, userId);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_TOKEN, token).putString(KEY_SECRET, secret).putString(KEY_USER_ID, userId).commit();
        }
    }

    private <T> void postFailure(final OnOAuthResponseListener<T, OAuthException> listener, final OAuthException e) {
        GLog.printStackTrace(TAG, e);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }

    private void dispatch(int event) {
        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(GreePlatformListener.CLASS_UNDEFINED, event, this, null);
    }

    private SharedPreferences getPrefs() {
        // Returns null before Core has a Context, and each caller then skips persistence.
        Context context = Core.getInstance().getContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
