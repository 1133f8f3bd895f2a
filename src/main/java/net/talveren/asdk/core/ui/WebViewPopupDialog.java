/*
 * A popup dialog built in code: a full-size web view, a hidden centred spinner and a close button
 * at the top right. The first show installs the web view client and the command listener, then
 * loads the endpoint; later shows only display the dialog again. Open, close and cancel events
 * each go to the optional Handler as an empty message and to the TaskEventDispatcher. Subclasses
 * customise the dialog through getEndPoint, the event-code getters, the listener and client
 * factories, and the client hooks autoLogin and onDialogClose.
 */
package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.talveren.android.app.R;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

/**
 * A full-width popup showing a web page, with a close button and a spinner while a page loads.
 * Open, close and cancel are sent to the handler and as task events of class mClassType.
 */
public abstract class WebViewPopupDialog extends Dialog {
    private static final String TAG = WebViewPopupDialog.class.getSimpleName();

    /**
     * Sent as the event class on every dispatch; subclasses set their own value.
     */
    protected int mClassType = GreePlatformListener.CLASS_DIALOG_BASE;

    private final GreeWebView mWebView;
    private final Button mDismissButton;
    private final ProgressBar mProgress;
    /**
     * Bound to the web view in the constructor; its listener is added only on the first show.
     */
    private final CommandInterface mCommandInterface = new CommandInterface();
    private PopupDialogWebViewClient mWebViewClient;
    private Handler mHandler;
    /**
     * Makes the setup in show run once, so showing again neither adds a second command listener
     * nor reloads the page.
     */
    private boolean mPrepared;

    public WebViewPopupDialog(Context context) {
        super(context);
        // Must come before setContentView below, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        mWebView = new GreeWebView(context);
        root.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mDismissButton = new Button(context);
        mDismissButton.setText(R.string.gree_popup_close);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });
        root.addView(mDismissButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
        // Set after the content so the dialog window spans the screen instead of wrapping its
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCommandInterface.setWebView(mWebView);
    }

    public GreeWebView getWebView() {
        return mWebView;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void switchDismissButton(boolean visible) {
        mDismissButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Factory called once, from the first show; subclasses override it to handle more page
     * commands.
     */
    protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
        return new OnPopupCommandListener();
    }

    /**
     * Runs before getWebViewClient in show; before the first show getWebViewClient returns null.
     */
    protected void createWebViewClient() {
        mWebViewClient = new PopupDialogWebViewClient(getContext());
    }

    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    /**
     * The default of null makes reloadWebView do nothing, so subclasses must supply a URL for any
     * page to load.
     */
    protected String getEndPoint() {
        return null;
    }

    protected void reloadWebView() {
        String endPoint = getEndPoint();
        if (endPoint != null) {
            getWebView().loadUrl(endPoint);
        }
    }

    protected int getOpenedEvent() {
        return GreePlatformListener.EVENT_OPEN;
    }

    protected int getClosedEvent() {
        return GreePlatformListener.EVENT_CLOSE;
    }

    protected int getCancelEvent() {
        return GreePlatformListener.EVENT_CANCEL;
    }

    @Override
    public void show() {
        // The client is installed before reloadWebView, so the first load already drives the
        // spinner and notifies the command interface.
        if (!mPrepared) {
            mPrepared = true;
            createWebViewClient();
            mWebView.setWebViewClient(getWebViewClient());
            mCommandInterface.addOnCommandListener(getOnCommandListener());
            reloadWebView();
        }
        super.show();
        // The open event is sent on every show, not just the first.
        notifyEvent(getOpenedEvent(), GreePlatformListener.EVENT_OPEN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialog calls onStop when it is dismissed, so each dismiss, including the close-URL path,
        // reports the close event.
        notifyEvent(getClosedEvent(), GreePlatformListener.EVENT_CLOSE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed and only reports cancel; this method does not dismiss the
            // dialog.
            notifyCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void notifyCancel() {
        notifyEvent(getCancelEvent(), GreePlatformListener.EVENT_CANCEL);
    }

    /**
     * The handler receives the subclass-chosen code while the dispatcher always receives the base
     * constant; a subclass whose getCancelEvent returns 7 sends message 7 to the handler but
     * EVENT_CANCEL to the dispatcher. Either receiver may be absent and is then skipped.
     */
    private void notifyEvent(int handlerEvent, int taskEvent) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(handlerEvent);
        }
        TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
        if (dispatcher != null) {
            dispatcher.dispatchEvent(mClassType, taskEvent, this, null);
        }
    }

    public class PopupDialogWebViewClient extends WebViewClient {
        private final Context mContext;

        public PopupDialogWebViewClient(Context context) {
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs under the login prefix are offered to autoLogin first; if it takes them, the
            // load is cancelled and a successful authorisation reloads the endpoint. The default
            // autoLogin returns false, so these URLs fall through.
            String loginUrl = Url.getIdLoginUrl();
            if (loginUrl != null && url.startsWith(loginUrl)) {
                if (autoLogin(view, url, new AuthorizeListener() {
                    public void onAuthorized() {
                        reloadWebView();
                    }

                    public void onError() {
                    }

                    public void onCancel() {
                    }
                })) {
                    return true;
                }
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // The http and https schemes load inside the popup, whatever the host.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return false;
            }
            if ("close".equals(uri.getHost())) {
                onDialogClose(url);
                dismiss();
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise Android throws.
                if (!(mContext instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                GLog.w(TAG, "no activity for " + url);
            }
            // Returns true even when no app was found, so the web view never tries to load a
            // non-web scheme itself.
            return true;
        }

        protected boolean autoLogin(WebView view, String url, AuthorizeListener listener) {
            return false;
        }

        protected void onDialogClose(String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner shows from page start until finish or error.
            mProgress.setVisibility(View.VISIBLE);
            mCommandInterface.notifyPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mProgress.setVisibility(View.GONE);
            String text = mContext.getString(R.string.gree_webview_error_page);
            // Replaces the failed page with one line of text from a string resource; the null base
            // URL means the page has no origin of its own.
            view.loadDataWithBaseURL(null, "<html><body><p>" + text + "</p></body></html>", "text/html", "UTF-8", null);
        }
    }

    public class OnPopupCommandListener extends CommandInterface.OnCommandListenerAdapter {
        public OnPopupCommandListener() {
        }

        @Override
        public void onClose(CommandInterface ci, JSONObject params) {
            // A close command from the page is handled like the close button: it reports cancel.
            notifyCancel();
        }
    }
}
