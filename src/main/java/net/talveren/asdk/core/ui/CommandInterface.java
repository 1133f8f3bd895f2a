/*
 * Connects JavaScript in a WebView to native listeners in both directions. setWebView turns on
 * JavaScript and exposes a Bridge as window.platform. A page's call arrives in receiveCommand on a
 * WebView background thread, which parses the JSON params and posts dispatchCommand to the main
 * looper. There, each registered OnCommandListenerAdapter routes the command name to a hook. For
 * the reverse path, executeCallback builds a script that calls the page function named by an id
 * with JSON arguments, and evaluateJavascript runs it on the main looper. mCurrentUrl, kept by
 * loadUrl and notifyPageStarted, is checked when contents_ready arrives to set
 * isSnsInterfaceAvailable.
 */
package net.talveren.asdk.core.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge between a page and native code. A page sends a command with
 * {@code platform.command(name, jsonParams)}; the command is delivered to the listeners on the
 * main looper. Native code calls back into the page with {@link #evaluateJavascript(String)}.
 */
public class CommandInterface {
    private static final String TAG = CommandInterface.class.getSimpleName();
    /**
     * Pages reach the bridge under this name, so changing it breaks every page that calls
     * platform.command.
     */
    public static final String JS_OBJECT_NAME = "platform";
    /**
     * When this command arrives, mSnsInterfaceAvailable is recomputed from mCurrentUrl.
     */
    private static final String CONTENTS_READY = "contents_ready";

    /**
     * The last URL loaded or reported as started; it is protected so subclasses can read it.
     */
    protected String mCurrentUrl;
    private WebView mWebView;
    private String mBaseUrl;
    /**
     * Volatile because dispatchCommand and notifyPageStarted write it while
     * isSnsInterfaceAvailable may read it from another thread.
     */
    private volatile boolean mSnsInterfaceAvailable;
    /**
     * Dispatch and script evaluation are both posted here, because WebView methods must be called
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added while a dispatch loop is iterating, without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnCommandListenerAdapter> mListeners = new CopyOnWriteArrayList<OnCommandListenerAdapter>();

    public CommandInterface() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setWebView(WebView view) {
        mWebView = view;
        if (view != null) {
            view.getSettings().setJavaScriptEnabled(true);
            // Each call adds a new Bridge; a page sees an interface added this way only after its
            // next load.
            view.addJavascriptInterface(new Bridge(), JS_OBJECT_NAME);
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * The URL is recorded even when there is no WebView, so a later contents_ready still checks
     * it.
     */
    public void loadUrl(String url) {
        mCurrentUrl = url;
        if (getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    public void loadView(String view, JSONObject params) {
        JSONObject p;
        try {
            // Copying through the JSON text keeps the caller's object unchanged when "view" is
            // added.
            p = params == null ? new JSONObject() : new JSONObject(params.toString());
            p.put("view", view);
        } catch (JSONException e) {
            // If the copy fails, nothing is loaded.
            GLog.printStackTrace(TAG, e);
            return;
        }
        loadUrl(makeViewUrl(getBaseUrl(), p));
    }

    public boolean isSnsInterfaceAvailable() {
        return mSnsInterfaceAvailable;
    }

    public void notifyPageStarted(String url) {
        mCurrentUrl = url;
        // A newly started page clears the flag until it sends contents_ready.
        mSnsInterfaceAvailable = false;
    }

    /**
     * Null is ignored; a listener added twice receives each command twice.
     */
    public void addOnCommandListener(OnCommandListenerAdapter listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** Called by the page's {@code platform.command(name, json)}; delivers on the main looper. */
    public void receiveCommand(final String name, String jsonParams) {
        // A command without a name is dropped without logging.
        if (name == null) {
            return;
        }
        JSONObject parsed;
        try {
            // Missing or invalid params become an empty object, so page commands reach listeners
            // with a non-null JSONObject.
            parsed = jsonParams == null ? new JSONObject() : new JSONObject(jsonParams);
        } catch (JSONException e) {
            GLog.w(TAG, "bad params for " + name + ": " + jsonParams);
            parsed = new JSONObject();
        }
        final JSONObject params = parsed;
        // Posting moves listener work off the JavaScript bridge thread onto the main looper,
        // preserving the order in which commands arrived.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchCommand(name, params);
            }
        });
    }

    /**
     * Public, so native code can inject a command; unlike receiveCommand, it runs listeners on the
     * caller's thread.
     */
    public void dispatchCommand(String name, JSONObject params) {
        if (CONTENTS_READY.equals(name)) {
            // The flag is updated before listeners run, so an onContentsReady hook already sees
            // the new isSnsInterfaceAvailable value.
            mSnsInterfaceAvailable = Url.isSnsUrl(mCurrentUrl);
        }
        for (OnCommandListenerAdapter listener : mListeners) {
            listener.onCommand(this, name, params);
        }
    }

    /**
     * The script's return value is discarded.
     */
    public void evaluateJavascript(String js) {
        evaluateJavascript(js, null);
    }

    /**
     * Evaluation is posted even when called on the main thread. With no WebView, a callback still
     * receives "null", the same text evaluateJavascript gives for a null result.
     */
    private void evaluateJavascript(final String js, final ValueCallback<String> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView view = getWebView();
                if (view != null) {
                    view.evaluateJavascript(js, callback);
                } else if (callback != null) {
                    callback.onReceiveValue("null");
                }
            }
        });
    }

    /**
     * Calls window[id] with args only when it is a function, and otherwise yields null. quote
     * turns the id into a JSON string literal; e.g. id cb1 with args {"a":1} becomes
     * (function(f){...return f({"a":1});...})(window["cb1"]);.
     */
    private static String callbackScript(String id, String args) {
        return "(function(f){if(typeof f==='function'){return f(" + args + ");}return null;})(window["
                + JSONObject.quote(id) + "]);";
    }

    /**
     * A null object reaches the page as JavaScript null.
     */
    private static String json(JSONObject o) {
        return o == null ? "null" : o.toString();
    }

    /**
     * A null id evaluates nothing.
     */
    public void executeCallback(String id, JSONObject params) {
        if (id != null) {
            evaluateJavascript(callbackScript(id, json(params)));
        }
    }

    public void executeCallback(String id, JSONObject params, JSONObject sourceParams) {
        if (id != null) {
            // The page function receives two arguments: the result and the source params.
            evaluateJavascript(callbackScript(id, json(params) + "," + json(sourceParams)));
        }
    }

    public void executeCallback(String id, JSONObject params, String name, final OnExecuteResultListener listener) {
        if (id == null) {
            return;
        }
        // The page function receives the result and the command name as a string; its return
        // value, JSON-encoded by evaluateJavascript, is passed to listener.
        evaluateJavascript(callbackScript(id, json(params) + "," + JSONObject.quote(name)), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (listener != null) {
                    // A null value is turned into the text "null".
                    listener.onResult(value == null ? "null" : value);
                }
            }
        });
    }

    /** {@code baseUrl#view=<view>&key=value...}, every part URL-encoded. */
    public static String makeViewUrl(String baseUrl, JSONObject params) {
        // A null base gives a URL that consists only of the fragment.
        StringBuilder sb = new StringBuilder(baseUrl == null ? "" : baseUrl);
        // view always comes first; when it is missing, optString gives "" and the URL starts
        // "#view=".
        sb.append("#view=").append(enc(params.optString("view")));
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("view".equals(key)) {
                continue;
            }
            Object value = params.opt(key);
            // Nested objects and arrays are sent as their JSON text and other values through
            // String.valueOf, so JSONObject.NULL becomes "null".
            String text = (value instanceof JSONObject || value instanceof JSONArray) ? value.toString() : String.valueOf(value);
            // Key and value are form-encoded, so a value of "a b" appears as "a+b".
            sb.append('&').append(enc(key)).append('=').append(enc(text));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void command(String name, String jsonParams) {
            // This runs on a WebView background thread; receiveCommand moves the work to the main
            // looper.
            receiveCommand(name, jsonParams);
        }
    }

    /**
     * Receives the page function's return value as JSON text, or "null".
     */
    public interface OnExecuteResultListener {
        void onResult(String jsResult);
    }

    /** Maps a command name to its hook: {@code push_view} to {@code onPushView}. */
    public static abstract class OnCommandListenerAdapter {
        public OnCommandListenerAdapter() {
        }

        public void onCommand(CommandInterface ci, String command, JSONObject params) {
            // Names are matched exactly and case-sensitively; an unknown name is only logged and
            // no hook runs.
            if ("contents_ready".equals(command)) onContentsReady(ci, params);
            else if ("push_view".equals(command)) onPushView(ci, params);
            else if ("push_view_with_url".equals(command)) onPushViewWithUrl(ci, params);
            else if ("pop_view".equals(command)) onPopView(ci, params);
            else if ("show_modal_view".equals(command)) onShowModalView(ci, params);
            else if ("open_external_view".equals(command)) onOpenExternalView(ci, params);
            else if ("show_input_view".equals(command)) onShowInputView(ci, params);
            else if ("input_success".equals(command)) onInputSuccess(ci, params);
            else if ("input_failure".equals(command)) onInputFailure(ci, params);
            else if ("take_photo".equals(command)) onTakePhoto(ci, params);
            else if ("set_sub_navi".equals(command)) onSetSubNavi(ci, params);
            else if ("show_input_trigger".equals(command)) onShowInputTrigger(ci, params);
            else if ("show_inline_input_view".equals(command)) onShowInlineInputView(ci, params);
            else if ("set_value".equals(command)) onSetValue(ci, params);
            else if ("get_value".equals(command)) onGetValue(ci, params);
            else if ("page_loaded".equals(command)) onPageLoaded(ci, params);
            else if ("logout".equals(command)) onLogout(ci, params);
            else if ("invite_external_user".equals(command)) onInviteExternalUser(ci, params);
            else if ("delete_cookie".equals(command)) onDeleteCookie(ci, params);
            else if ("close".equals(command)) onClose(ci, params);
            else if ("update_user".equals(command)) onUpdateUser(ci, params);
            else if ("get_device_info".equals(command)) onGetDeviceInfo(ci, params);
            else if ("show_photo_view".equals(command)) onShowPhotoView(ci, params);
            else if ("reload_universal_menu".equals(command)) onReloadUniversalMenu(ci, params);
            else if ("show_dashboard_from_notification_board".equals(command)) onShowDashboardFromNotificationBoard(ci, params);
            else if ("start_registration_flow".equals(command)) onStartRegistrationFlow(ci, params);
            else GLog.w(TAG, "unknown command: " + command);
        }

        /**
         * Every hook does nothing by default; a subclass overrides only the commands it handles.
         */
        public void onContentsReady(CommandInterface ci, JSONObject params) {}
        public void onPushView(CommandInterface ci, JSONObject params) {}
        public void onPushViewWithUrl(CommandInterface ci, JSONObject params) {}
        public void onPopView(CommandInterface ci, JSONObject params) {}
        public void onShowModalView(CommandInterface ci, JSONObject params) {}
        public void onOpenExternalView(CommandInterface ci, JSONObject params) {}
        public void onShowInputView(CommandInterface ci, JSONObject params) {}
        public void onInputSuccess(CommandInterface ci, JSONObject params) {}
        public void onInputFailure(CommandInterface ci, JSONObject params) {}
        public void onTakePhoto(CommandInterface ci, JSONObject params) {}
        public void onSetSubNavi(CommandInterface ci, JSONObject params) {}
        public void onShowInputTrigger(CommandInterface ci, JSONObject params) {}
        public void onShowInlineInputView(CommandInterface ci, JSONObject params) {}
        public void onSetValue(CommandInterface ci, JSONObject params) {}
        public void onGetValue(CommandInterface ci, JSONObject params) {}
        public void onPageLoaded(CommandInterface ci, JSONObject params) {}
        public void onLogout(CommandInterface ci, JSONObject params) {}
        public void onInviteExternalUser(CommandInterface ci, JSONObject params) {}
        public void onDeleteCookie(CommandInterface ci, JSONObject params) {}
        public void onClose(CommandInterface ci, JSONObject params) {}
        public void onUpdateUser(CommandInterface ci, JSONObject params) {}
        public void onGetDeviceInfo(CommandInterface ci, JSONObject params) {}
        public void onShowPhotoView(CommandInterface ci, JSONObject params) {}
        public void onReloadUniversalMenu(CommandInterface ci, JSONObject params) {}
        public void onShowDashboardFromNotificationBoard(CommandInterface ci, JSONObject params) {}
        public void onStartRegistrationFlow(CommandInterface ci, JSONObject params) {}
    }
}
