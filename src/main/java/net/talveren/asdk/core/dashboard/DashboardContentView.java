/*
 * Hosts one dashboard page: a command web view filling the frame with a centered progress bar
 * above it, and a DashboardCommandInterface bound to that web view that does the actual URL
 * loading. initialize must run before loading, because it enables scripts and storage, sets the
 * base URL and installs the client that reports page start and finish to the callback. Each load
 * records the URL, locale and local user, so reload and the refresh checks can repeat the last
 * load when the locale or user changes. A 30-second timeout hides the progress bar if nothing
 * stops it first.
 */
package net.talveren.asdk.core.dashboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Iterator;
import java.util.Locale;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.interfaces.DashboardCommandInterface;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's page view: a command web view with its command interface and a loading
 * indicator. Pages are loaded through the command interface's routing.
 */
public class DashboardContentView extends FrameLayout {
    private static final String TAG = DashboardContentView.class.getSimpleName();
    private static final long LOADING_TIMEOUT_MS = 30000;

    /**
     * reload returns true when the host handled the reload itself, so the view does nothing more;
     * reloadLocal's result is not used here.
     */
    public interface DashboardContentCallback {
        boolean reloadLocal();

        boolean reload();

        void onStartLoading();

        void onStopLoading();
    }

    private final CommandInterfaceWebView mWebView;
    private final ProgressBar mProgress;
    private final DashboardCommandInterface mCommandInterface;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DashboardContentCallback mCallback;
    /**
     * Null until the first load; the refresh checks return false while it is null.
     */
    private String mLoadedUrl;
    private Locale mLoadedLocale;
    private String mLoadedUserId;

    /**
     * Only hides the indicator; the page load itself continues.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            GLog.w(TAG, "loading timed out");
            hideLoadingIndicator();
        }
    };

    public DashboardContentView(Context context) {
        this(context, null);
    }

    public DashboardContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new CommandInterfaceWebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mCommandInterface = new DashboardCommandInterface();
        mCommandInterface.setWebView(mWebView);
    }

    public CommandInterface getCommandInterface() {
        return mCommandInterface;
    }

    public CommandInterfaceWebView getWebView() {
        return mWebView;
    }

    public void setDashboardContentCallback(DashboardContentCallback callback) {
        mCallback = callback;
    }

    public void initialize(String baseUrl) {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mCommandInterface.setBaseUrl(baseUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https stay in the web view; any other scheme goes to the system and is
                // blocked here even when no app can open it.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    GLog.printStackTrace(TAG, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The command interface hears of the new page before the host starts its loading
                // display.
                mCommandInterface.notifyPageStarted(url);
                if (mCallback != null) {
                    mCallback.onStartLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mCallback != null) {
                    mCallback.onStopLoading();
                }
            }
        });
    }

    public void loadUrl(String url) {
        // For SNS URLs with the interface ready, the host's local reload runs first, and the URL
        // is then loaded anyway.
        if (Url.isSnsUrl(url) && mCommandInterface.isSnsInterfaceAvailable() && mCallback != null) {
            mCallback.reloadLocal();
        }
        // Recorded before loading so reload repeats this URL.
        remember(url);
        mCommandInterface.loadUrl(url);
    }

    public void forceLoadUrl(String url) {
        remember(url);
        mCommandInterface.forceLoadUrl(url);
    }

    private void remember(String url) {
        mLoadedUrl = url;
        mLoadedLocale = Locale.getDefault();
        mLoadedUserId = Core.getLocalUserId();
    }

    public void loadView(JSONObject viewParams) {
        loadUrl(CommandInterface.makeViewUrl(mCommandInterface.getBaseUrl(), viewParams));
    }

    public void loadView(String view, JSONObject params) {
        // A shallow copy, so adding view does not change the caller's object; view overrides any
        // view key in params.
        JSONObject copy = new JSONObject();
        try {
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    copy.put(key, params.get(key));
                }
            }
            copy.put("view", view);
        } catch (JSONException e) {
            // After a JSON error the partial copy is still loaded.
            GLog.printStackTrace(TAG, e);
        }
        loadView(copy);
    }

    public void reload() {
        // The host gets the first chance. Otherwise the last URL is force-loaded, or the web view
        // reloads when nothing was loaded through this view.
        if (mCallback != null && mCallback.reload()) {
            return;
        }
        if (mLoadedUrl != null) {
            forceLoadUrl(mLoadedUrl);
        } else {
            mWebView.reload();
        }
    }

    public boolean refreshIfLocaleChanged() {
        if (mLoadedUrl == null || Locale.getDefault().equals(mLoadedLocale)) {
            return false;
        }
        reload();
        return true;
    }

    public boolean refreshIfUserChanged() {
        String userId = Core.getLocalUserId();
        // A null-safe comparison: two null ids count as the same user, and a null and a non-null
        // id count as a change.
        if (mLoadedUrl == null || (userId == null ? mLoadedUserId == null : userId.equals(mLoadedUserId))) {
            return false;
        }
        reload();
        return true;
    }

    public void showLoadingIndicator() {
        mProgress.setVisibility(View.VISIBLE);
        // Removing first keeps a single pending timeout and restarts the 30 seconds.
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, LOADING_TIMEOUT_MS);
    }

    public void hideLoadingIndicator() {
        // Hiding does not cancel the pending timeout; interruptTimeout does.
        mProgress.setVisibility(View.GONE);
    }

    public void interruptTimeout() {
        mHandler.removeCallbacks(mTimeout);
    }

    public void executeCallback(String callbackId, JSONObject params) {
        mCommandInterface.executeCallback(callbackId, params);
    }

    public void executeCallback(String callbackId, JSONObject params, String name,
            CommandInterface.OnExecuteResultListener listener) {
        mCommandInterface.executeCallback(callbackId, params, name, listener);
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void destroy() {
        // Cancelled first so the timeout cannot touch a destroyed view.
        mHandler.removeCallbacks(mTimeout);
        mWebView.destroy();
    }
}
