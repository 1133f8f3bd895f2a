/*
 * Runs an account-migration confirmation inside a web-view popup and reports an outcome of
 * success, cancel or error to a MigrateListener. The page in ConfirmPopupDialog signals each step
 * by navigating to custom-scheme URLs, and its web-view client routes these to migrateAccount,
 * retrieveMigratedAccessToken, handleReopen or handleLogout. Those methods start a chain of
 * unsigned GET requests whose redirects lead to OAuth request-token and access-token exchanges
 * through the injected IAuthorizer, followed by a user-info update that may ask for an agreement
 * dialog. Results are delivered through mResultListener, which closes the progress and popup
 * dialogs before calling the listener, while popup events are forwarded to an optional Handler
 * given to setHandler.
 */
package net.talveren.asdk.api.auth.migration;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AgreementDialog;
import net.talveren.asdk.core.auth.AppStart;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.OnOAuthResponseListener;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.json.JSONObject;

/**
 * Holds at most one popup in mDialog; show must run before any scheme handler, because those
 * handlers call mDialog without a null check.
 */
public class MigrationConfirmDialog {
    private static final String TAG = "MigrationConfirmDialog";

    private static final String SC_GET = "GET";
    private static final String SC_SELF = "self";
    private static final String SC_RESULT = "result";
    private static final String SC_SUCCEEDED = "succeeded";
    private static final String SC_TARGET = "target";

    /**
     * Joined by plain string concatenation in migrateAccount; each begins with '&', so the values
     * become extra query parameters on the enter-as-lite-user URL.
     */
    private static final String SC_PARAM_CONTEXT = "&context=";
    private static final String SC_PARAM_USERID = "&user_id=";
    private static final String SC_PARAM_TZ_OFFSET = "&tz_offset=";

    /**
     * Event codes sent to the Handler from setHandler; they have the same values as
     * ConfirmPopupDialog.OPENED and CLOSED, so forwarded messages can be compared against either
     * pair.
     */
    public static final int OPENED = 1;
    public static final int CLOSED = 2;

    // Internal Use Only
    private static interface OnResultListener {
        /**
         * Outcome of a migration attempt, mapped one to one onto the three MigrateListener
         * callbacks.
         */
        static enum RESULT {SUCCEEDED, CANCELED, ERROR};
        void onResult(RESULT result);
    }

    /**
     * Set by show and cleared by mResultListener after dismissal, so the next show builds a new
     * popup.
     */
    private ConfirmPopupDialog mDialog;

    private Handler mHandler;
    private Context mContext;
    private IAuthorizer mAuthorizer;
    private MigrateListener mListener;
    private OnResultListener mResultListener;
    private ProgressDialog mProgressDialog;

    /**
     * Device key read from AuthorizeContext once a UUID exists; it is added to the form, login and
     * migration URLs, and while it is null the popup fetches a UUID before loading.
     */
    private String mUserKey;
    /**
     * Written by the agreement dialog callback and read when that dialog is dismissed; show resets
     * it so an earlier agreement does not carry into a new attempt.
     */
    private boolean mIsAgreed = false;

    public MigrationConfirmDialog(Context context) {
        mContext = context;
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        // Common exit for the flows: it closes the progress and popup dialogs before it notifies
        // mListener, and when no listener is set it still closes them.
        mResultListener = new OnResultListener() {
            @SuppressWarnings("incomplete-switch")
            @Override
            public void onResult(RESULT result) {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mListener != null) {
                    switch (result) {
                    case SUCCEEDED:
                        mListener.onSuccess();
                        break;
                    case CANCELED:
                        mListener.onCancel();
                        break;
                    case ERROR:
                        mListener.onError();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Replaces the listener and clears the agreement flag on every call, but creates the popup and
     * its event handler only when none exists; a second call while the popup is open shows the
     * existing popup with the new listener.
     */
    public void show(MigrateListener listener) {
        mListener = listener;
        mIsAgreed = false;
        if (mDialog == null) {
            mDialog = new ConfirmPopupDialog(mContext);
            // Relays popup events to mHandler. A cancel event (3) first delivers CANCELED, which
            // dismisses the popup, and is then forwarded as CLOSED (2) by falling through to
            // default; OPENED and CLOSED pass through unchanged.
            mDialog.setHandler(new Handler() {
                public void handleMessage(Message m) {
                    int event = m.what;
                    switch (event) {
                    case ConfirmPopupDialog.CANCELED:
                        mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                        event = ConfirmPopupDialog.CLOSED;
                    default:// do nothing
                    }
                    if (mHandler != null) {
                        mHandler.sendMessage(Message.obtain(mHandler, event));
                    }
                }
            });
        }
        mDialog.show();
    }

    /**
     * Replaces only the listener; the popup and mIsAgreed stay as they are.
     */
    void setMigrateListener(MigrateListener listener) {
        mListener = listener;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Issues one GET with no OAuth signing and routes each redirect by scheme: a
     * start-authorization URL goes to startAuthorization, an access-token URL goes to
     * retrieveAccessToken, and any other URL is requested again the same way. A response that
     * arrives without one of those redirects ends the flow with ERROR, whether it is reported as
     * success or as failure.
     */
    private void request(String url) {
        OnResponseCallbackInternal<String> callback = new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> header, String response) {
                GLog.e(TAG, "Response success, code: " + statusCode + " with response: " + response);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> header, String response) {
                GLog.e(TAG, "Response failure, code: " + statusCode + " with response: " + response);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }
        };
        RedirectHandler.OnRedirectListener listener = new RedirectHandler.OnRedirectListener() {
            @Override
            public void onRedirect(String url) {
                GLog.d(TAG, "redirect to : " + url);
                if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
                    startAuthorization(url);
                } else if (url.startsWith(Scheme.getAccessTokenScheme())) {
                    retrieveAccessToken(url);
                } else {
                    request(url);
                }
            }
        };
        RedirectHandler redirect = new RedirectHandler<>(callback, listener);
        StringConverter converter = new StringConverter();
        GreeRequest req = new GreeRequest(url, MethodHelper.parseString(SC_GET));
        req.oauth(Constants.OAUTH_TYPE._NONE).sync(false).request(converter, redirect);
    }

    /**
     * Gets an OAuth request token for a lite user and then loads the authorization URL, but only
     * when the triggering URL asks for target=self or uses the reopen scheme; any other URL ends
     * with ERROR. A null URL fails at once.
     */
    void startAuthorization(final String url) {
        if (url == null) {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }
        // The lite-user flag is switched on only around the retrieveRequestToken call and switched
        // off as soon as that call returns, without waiting for its callback.
        mAuthorizer.setIsLiteUser(true);
        mAuthorizer.retrieveRequestToken(null, new OnOAuthResponseListener<String, OAuthException>() {
            @Override
            public void onSuccess(String requestUrl) {
                // Example: a URL carrying ?target=self, or any URL passed on from handleReopen,
                // proceeds; target=other on a non-reopen scheme gives ERROR.
                String target = Uri.parse(url).getQueryParameter(SC_TARGET);
                if (SC_SELF.equals(target) || url.startsWith(Scheme.getReopenScheme())) {
                    if (Url.isSandbox()) {
                        // on Sandbox, load the page directly instead of requesting it
                        dismissProgress();
                        if (mDialog != null) {
                            mDialog.loadUrl(requestUrl);
                        }
                    } else {
                        // Outside the sandbox the authorization URL goes through request, so its
                        // redirects are routed by scheme as described there.
                        request(requestUrl);
                    }
                } else {
                    mResultListener.onResult(OnResultListener.RESULT.ERROR);
                }
            }
            @Override
            public void onFailure(OAuthException e) {
                OAuthUtil.handleException(e, mContext, null, null, null);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

        });
        mAuthorizer.setIsLiteUser(false);
    }

    /**
     * Exchanges the access-token callback URL for a token, then refreshes user info to learn
     * whether an agreement is needed. A non-empty denied parameter, for example ?denied=1, ends
     * the flow with ERROR before any token call is made.
     */
    void retrieveAccessToken(final String url) {
        if (url == null) {
            GLog.w(TAG, "Illegal scheme for get-accesstoken.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }
        if (!TextUtils.isEmpty(Uri.parse(url).getQueryParameter("denied"))) {
            GLog.d(TAG, "SSO is denied");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }
        mAuthorizer.retrieveAccessToken(null, url, new OnOAuthResponseListener<Void, OAuthException>() {
            @Override
            public void onSuccess(Void res) {
                // Once a token is obtained, the app-start request is sent and UserInfoUpdater runs
                // with sync(true) on a new thread, so its request blocks only that thread.
                new AppStart().request();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfoUpdater.AgreementListener listener = new UserInfoUpdater.AgreementListener() {
                            @Override
                            public void onNeedAgreement(String agreementUrl) {
                                // onAgreed records the user's choice, and the dismiss listener
                                // turns it into the result: an agreement gives SUCCEEDED after
                                // notifying the authorizer, and a dismissal without agreement
                                // gives CANCELED.
                                AgreementDialog dialog = new AgreementDialog(mContext, agreementUrl, new AgreementDialog.OnAgreedListener() {
                                    @Override
                                    public void onAgreed(boolean agreed) {
                                        mIsAgreed = agreed;
                                    }
                                });
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        OnResultListener.RESULT result = OnResultListener.RESULT.ERROR;
                                        if (mIsAgreed) {
                                            GLog.e(TAG, "Succeed to get access token after agreement");
                                            // notifyAuthorized exists only on AuthorizerCore, so
                                            // other IAuthorizer implementations receive no
                                            // notification here.
                                            if (mAuthorizer instanceof AuthorizerCore) {
                                                ((AuthorizerCore) mAuthorizer).notifyAuthorized();
                                            }
                                            result = OnResultListener.RESULT.SUCCEEDED;
                                        } else {
                                            result = OnResultListener.RESULT.CANCELED;
                                        }
                                        mResultListener.onResult(result);
                                    }
                                });
                                dialog.show();
                            }
                        };
                        UserInfoUpdater updater = new UserInfoUpdater(mContext).sync(true).listener(listener);
                        updater.request();
                        // When the updater reports no agreement URL, success is posted straight to
                        // the UI thread; otherwise the result is left to the agreement dialog's
                        // dismissal.
                        if (updater.getAgreementUrl() == null) {
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GLog.e(TAG, "Succeed to get access token");
                                    mIsAgreed = true;
                                    if (mAuthorizer instanceof AuthorizerCore) {
                                        ((AuthorizerCore) mAuthorizer).notifyAuthorized();
                                    }
                                    mResultListener.onResult(OnResultListener.RESULT.SUCCEEDED);
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(OAuthException e) {
                GLog.e(TAG, "Failed to get access token");
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }
        });
    }

    /**
     * Clearing FLAG_NOT_TOUCH_MODAL makes the progress window take touches outside its bounds as
     * well, and setCancelable(false) stops back from closing it, so only dismissProgress removes
     * it.
     */
    private void showProgress() {
        mProgressDialog = new ProgressDialog(mContext);
        if (mProgressDialog != null) {
            mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            mProgressDialog.init(null, null, true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Triggered by the migrate-account scheme: hides the dismiss button, shows progress, logs out
     * the current session, then requests the enter-as-lite-user URL. Example: key k, user id 42
     * and offset 540 give the base URL followed by &context=k&user_id=42&tz_offset=540, and
     * request then handles the redirects.
     */
    private void migrateAccount(String userId) {
        mDialog.switchDismissButton(false);
        showProgress();
        mAuthorizer.logout();
        request(Url.getEnterAsLiteUserWithoutUI() + SC_PARAM_CONTEXT + mUserKey
                + SC_PARAM_USERID + userId
                + SC_PARAM_TZ_OFFSET + Util.timezoneOffsetMinutes());
    }

    /**
     * Hides the dismiss button and shows progress as migrateAccount does, then passes the
     * access-token URL from the page directly to retrieveAccessToken.
     */
    private void retrieveMigratedAccessToken(String url) {
        mDialog.switchDismissButton(false);
        showProgress();
        retrieveAccessToken(url);
    }

    /**
     * Example: ?result=succeeded restarts authorization with this reopen URL, which
     * startAuthorization accepts because of its scheme; any other result, or none, ends with
     * ERROR.
     */
    private void handleReopen(String url) {
        mDialog.switchDismissButton(false);
        showProgress();
        // handle again if it was SUCCEEDED, otherwise finish with ERROR
        String result = Uri.parse(url).getQueryParameter(SC_RESULT);
        if (SC_SUCCEEDED.equals(result)) {
            startAuthorization(url);
        } else {
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
        }
    }

    /**
     * Logs out and moves the popup to the ID login page with the user key; the popup stays open
     * and no result is delivered.
     */
    private void handleLogout() {
        mAuthorizer.logout();
        mDialog.loadUrl(AuthorizeContext.appendQueryParameter(Url.getIdLoginUrl(), mUserKey));
    }

    /**
     * Web-view popup for the migration form; it reads and writes the outer mUserKey and reports
     * outcomes through the outer mResultListener.
     */
    protected class ConfirmPopupDialog extends WebViewPopupDialog {
        private static final String SC_USER_ID = "user_id";

        public static final int OPENED = 1;
        public static final int CLOSED = 2;
        public static final int CANCELED = 3;

        private String mUrl;

        private GreeWebView mWebView;
        private PopupDialogWebViewClient mPopupDialogWebViewClient;

        /**
         * Adds the user key to the form URL only when a device UUID already exists; otherwise
         * mUserKey keeps its current value and reloadWebView fetches a UUID first when that value
         * is null.
         */
        public ConfirmPopupDialog(Context context) {
            super(context);
            mClassType = GreePlatformListener.CLASS_MIGRATION_CONFIRM_DIALOG;
            mWebView = getWebView();
            mUrl = Url.getMigrationEnterFormUrl();
            if (DeviceInfo.getUuid() != null) {
                mUserKey = AuthorizeContext.getUserKey();
                mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
            }
        }

        /**
         * Back moves through web history first and cancels the migration only when there is no
         * page to go back to; the key is consumed in both cases.
         */
        @Override
        public boolean onKeyDown (int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        public void loadUrl(String url) {
            mWebView.loadUrl(url);
        }

        /**
         * The page's logout command only moves the popup to the logout URL; the session is ended
         * in handleLogout when a logout-scheme URL is loaded.
         */
        @Override
        protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
            return new OnPopupCommandListener() {
                @Override
                public void onLogout(CommandInterface command, JSONObject parameter) {
                    ConfirmPopupDialog.this.loadUrl(Url.getLogoutUrl());
                }
            };
        }

        @Override
        protected void createWebViewClient() {
            mPopupDialogWebViewClient = new PopupDialogWebViewClient(MigrationConfirmDialog.this.mContext) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith(Scheme.getMigrateAccount())) {
                        String userId = Uri.parse(url).getQueryParameter(SC_USER_ID);
                        migrateAccount(userId);
                        return true;
                    }
                    if (url.startsWith(Scheme.getAccessTokenScheme())) {
                        retrieveMigratedAccessToken(url);
                        return true;
                    }
                    if (url.startsWith(Scheme.getReopenScheme())) {
                        handleReopen(url);
                        return true;
                    }
                    if (url.startsWith(Scheme.getLogoutScheme())) {
                        handleLogout();
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                @Override
                protected boolean autoLogin(WebView view, String url, AuthorizeListener authorizeListener) {
                    return false;
                }
                @Override
                protected void onDialogClose(String url) {
                }
            };
        }

        @Override
        protected PopupDialogWebViewClient getWebViewClient() {
            return mPopupDialogWebViewClient;
        }

        @Override
        protected String getEndPoint() {
            return mUrl;
        }

        /**
         * With no user key yet, fetches a device UUID behind a progress dialog, then adds the key
         * to the form URL and calls itself again, which now takes the base reload path. On failure
         * the client is given an error with code 0 and the history is cleared, so back cancels
         * instead of returning to an earlier page.
         */
        @Override
        protected void reloadWebView() {
            if (mUserKey == null) {
                MigrationConfirmDialog.this.showProgress();
                DeviceInfo.updateUuid(new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> header, String response) {
                        MigrationConfirmDialog.this.dismissProgress();
                        mUserKey = AuthorizeContext.getUserKey();
                        mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
                        reloadWebView();
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> header, String response) {
                        MigrationConfirmDialog.this.dismissProgress();
                        mPopupDialogWebViewClient.onReceivedError(mWebView, 0, null, null);
                        mWebView.clearHistory();
                    }
                });
            } else {
                super.reloadWebView();
            }
        }

        /**
         * These codes reach the show handler as Message.what.
         */
        @Override
        protected int getOpenedEvent() {
            return OPENED;
        }

        @Override
        protected int getClosedEvent() {
            return CLOSED;
        }

        @Override
        protected int getCancelEvent() {
            return CANCELED;
        }
    }

    /**
     * Called by mResultListener after the progress and popup dialogs have been dismissed.
     */
    public static interface MigrateListener {
        void onSuccess();
        void onCancel();
        void onError();
    }
}
