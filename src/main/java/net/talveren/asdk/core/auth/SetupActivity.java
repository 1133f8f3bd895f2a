/*
 * Runs the sign-in pages in an in-app web view and turns the page's navigation into a single
 * result for the caller's listener. setup() puts the listener in a static slot and starts the
 * activity. onCreate copies it, handleUrl routes each navigation, and finishWith reports once and
 * clears the slot. exchangeToken and checkAgreement are shared with OAuthResponseRedirectActivity:
 * they fetch the access token, report an app start, then re-read the user and let any pending
 * agreement dialog choose between success and cancel.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

import oauth.signpost.exception.OAuthException;

/**
 * Shows one of the id server's sign-in pages and finishes the flow when the page navigates to one
 * of the app's schemes. One run at a time: a new setup() cancels the pending one.
 */
public class SetupActivity extends Activity {
    private static final String TAG = "SetupActivity";
    private static final String EXTRA_URL = "url";
    private static final int SUCCESS = 0;
    private static final int CANCEL = 1;
    private static final int ERROR = 2;

    /**
     * Listener of the run in progress, guarded by the class lock. setup() replaces it, and
     * finishWith clears it only if it still belongs to the finishing activity.
     */
    private static SetupListener sListener;

    public interface SetupListener {
        void onSuccess();

        void onCancel();

        void onError();
    }

    /**
     * This activity's copy of the listener. finishWith nulls it, so a second finishWith call
     * reports nothing.
     */
    private SetupListener mListener;
    private GreeWebView mWebView;
    private ProgressBar mProgress;

    public static void setup(Context context, String url, SetupListener listener) {
        SetupListener pending;
        // The swap happens under the lock, but the replaced listener is cancelled outside it, so
        // listener code never runs while the class lock is held.
        synchronized (SetupActivity.class) {
            pending = sListener;
            sListener = listener;
        }
        if (pending != null) {
            pending.onCancel();
        }
        Intent intent = new Intent(context, SetupActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; Android rejects the start without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.gree_setup_title);
        // Takes whichever listener is current at creation. This is the one from the setup() that
        // started this activity, unless another setup() ran in between.
        synchronized (SetupActivity.class) {
            mListener = sListener;
        }
        FrameLayout root = new FrameLayout(this);
        mWebView = new GreeWebView(this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                GLog.w(TAG, "load error " + errorCode + " " + failingUrl);
                finishWith(ERROR);
            }
        });
        root.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The progress bar is created before load() below, so the page callbacks that show and
        // hide it always find it set.
        mProgress = new ProgressBar(this);
        mProgress.setIndeterminate(true);
        root.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show, so the run ends with an error.
        if (url == null) {
            finishWith(ERROR);
            return;
        }
        load(url);
    }

    /**
     * Where the page navigates: http(s) stays in the view, the app's schemes move the flow on.
     */
    public boolean handleUrl(String url) {
        // Always returns true, so the WebView never navigates by itself. http and https pages go
        // through load() to gain the context parameter, the choose-account scheme loads the
        // lite-user entry page, and a URL matching no prefix is dropped.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            load(url);
        } else if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
            startAuthorization();
        } else if (url.startsWith(Scheme.getAccessTokenScheme())) {
            handleAccessToken(url);
        } else if (url.startsWith(Scheme.getChooseAccount())) {
            load(Url.getEnterAsLiteUser());
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and cancels the run only when no history is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finishWith(CANCEL);
        }
    }

    private void load(String url) {
        // Adds the user key context only when the URL has no context parameter, so a page URL such
        // as one ending in ?context=x is loaded unchanged.
        if (!url.contains("context=")) {
            url = AuthorizeContext.appendQueryParameter(url, AuthorizeContext.getUserKey());
        }
        mWebView.loadUrl(url);
    }

    private void startAuthorization() {
        // Fetches a request token and loads the authorize URL it returns in this same view. A
        // failure is logged through OAuthUtil with no listeners and ends the run with an error.
        Injector.getInstance(IAuthorizer.class).retrieveRequestToken(null, new OnOAuthResponseListener<String, OAuthException>() {
            @Override
            public void onSuccess(String authorizeUrl) {
                load(authorizeUrl);
            }

            @Override
            public void onFailure(OAuthException e) {
                OAuthUtil.handleException(e, SetupActivity.this, null, null, null);
                finishWith(ERROR);
            }
        });
    }

    private void handleAccessToken(String url) {
        Uri uri = Uri.parse(url);
        // Here a denied callback counts as a cancel, while OAuthResponseRedirectActivity reports
        // the same case as an error.
        if (!TextUtils.isEmpty(uri.getQueryParameter("denied"))) {
            finishWith(CANCEL);
            return;
        }
        // Routes the shared helpers' results into finishWith, so they go through this activity's
        // listener bookkeeping.
        SetupListener done = new SetupListener() {
            @Override
            public void onSuccess() {
                finishWith(SUCCESS);
            }

            @Override
            public void onCancel() {
                finishWith(CANCEL);
            }

            @Override
            public void onError() {
                finishWith(ERROR);
            }
        };
        // Example: a callback with result=succeeded and no oauth_verifier skips the exchange,
        // while any callback carrying oauth_verifier goes to exchangeToken whatever its result.
        if (uri.getQueryParameter("oauth_verifier") == null && "succeeded".equals(uri.getQueryParameter("result"))) {
            // a page that changed the account itself (upgrade, registration): re-read the user
            checkAgreement(this, done);
            return;
        }
        exchangeToken(this, url, done);
    }

    /**
     * Exchanges the request token of the callback, reports the app start, then checks the
     * terms-of-service agreement.
     */
    static void exchangeToken(final Activity activity, String callbackUrl, final SetupListener done) {
        Injector.getInstance(IAuthorizer.class).retrieveAccessToken(null, callbackUrl, new OnOAuthResponseListener<Void, OAuthException>() {
            @Override
            public void onSuccess(Void result) {
                // The app start is reported only after a successful exchange, before the agreement
                // check.
                new AppStart().request();
                checkAgreement(activity, done);
            }

            @Override
            public void onFailure(OAuthException e) {
                GLog.e(TAG, "Failed to get access token");
                done.onError();
            }
        });
    }

    /**
     * Re-reads the user on a worker thread; a pending agreement is shown, agreeing succeeds and
     * declining cancels. Results come on the main thread.
     */
    static void checkAgreement(final Activity activity, final SetupListener done) {
        // The one-element array lets the agreement callback store the choice for the dismiss
        // listener to read later. Closing the dialog without agreeing therefore counts as a
        // cancel.
        final boolean[] agreed = new boolean[1];
        final UserInfoUpdater.AgreementListener agreementListener = new UserInfoUpdater.AgreementListener() {
            @Override
            public void onNeedAgreement(String agreementUrl) {
                AgreementDialog dialog = new AgreementDialog(activity, agreementUrl, new AgreementDialog.OnAgreedListener() {
                    @Override
                    public void onAgreed(boolean isAgreed) {
                        agreed[0] = isAgreed;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (agreed[0]) {
                            done.onSuccess();
                        } else {
                            done.onCancel();
                        }
                    }
                });
                dialog.show();
            }
        };
        // The user is read with sync(true) on this new thread, and getAgreementUrl is read as soon
        // as request() returns. When an agreement is pending, the dialog's dismissal supplies the
        // result instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfoUpdater updater = new UserInfoUpdater(activity).sync(true).listener(agreementListener);
                updater.request();
                if (updater.getAgreementUrl() == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            done.onSuccess();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reports the result at most once and always finishes the activity. Example: setup A starts
     * this activity, then setup B replaces sListener and cancels A. When this activity later
     * finishes with SUCCESS, sListener is B, so A hears nothing more and B's slot stays in place.
     */
    private void finishWith(int result) {
        SetupListener listener = mListener;
        mListener = null;
        synchronized (SetupActivity.class) {
            if (sListener != listener) {
                // replaced by a newer setup(), which has already cancelled this one
                listener = null;
            } else {
                sListener = null;
            }
        }
        if (listener != null) {
            if (result == SUCCESS) {
                listener.onSuccess();
            } else if (result == CANCEL) {
                listener.onCancel();
            } else {
                listener.onError();
            }
        }
        finish();
    }
}
