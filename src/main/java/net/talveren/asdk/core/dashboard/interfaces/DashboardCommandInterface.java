/*
 * Routes dashboard URL loads either through the page's JavaScript bridge or directly into the
 * WebView. When the SNS interface is available, loadUrl and openUrl wrap the URL in a
 * proton.openURL call with force_load_view set. forceLoadUrl always bypasses the bridge, and both
 * loadUrl and forceLoadUrl first record the URL in mCurrentUrl. The nested listener adapter
 * handles the native_push_view command itself and passes every other command to its parent
 * adapter.
 */
package net.talveren.asdk.core.dashboard.interfaces;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

public class DashboardCommandInterface extends CommandInterface {
    private static final String TAG = DashboardCommandInterface.class.getSimpleName();

    public static final String NATIVE_PUSH_VIEW_COMMAND = "native_push_view";

    public DashboardCommandInterface() {
        super();
    }

    @Override
    public void loadUrl(String url) {
        mCurrentUrl = url;

        if (Url.isSnsUrl(url) && isSnsInterfaceAvailable()) {
            // JSONObject.quote escapes the URL and wraps it in double quotes, so quotes or
            // backslashes in it stay inside the JavaScript string literal.
            String command = String.format("proton.openURL(%s,{\"force_load_view\":\"true\"});", JSONObject.quote(url));
            evaluateJavascript(command);
        } else if (getWebView() != null) {
            getWebView().loadUrl(mCurrentUrl);
        }
    }
    
    public void forceLoadUrl(String url) {
        mCurrentUrl = url;
        if (getWebView() != null) {
            getWebView().loadUrl(mCurrentUrl);
        }
    }

    public void openUrl(String url) {
        if (isSnsInterfaceAvailable()) {
            String command = String.format("proton.openURL(%s,{\"force_load_view\":\"true\"});", JSONObject.quote(url));
            evaluateJavascript(command);
        } else {
            // Unlike loadUrl, openUrl has no WebView fallback, so without the bridge it only logs
            // a warning.
            GLog.w(TAG, "SnsInterface is not available, so open failed. url : " + url);
        }
    }

    /*
     * Dispatches the native push view command to its own callback.
     */
    abstract public static class OnDashboardCommandListenerAdapter extends OnCommandListenerAdapter {
        public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
            if (command.equals(NATIVE_PUSH_VIEW_COMMAND)) {
                onNativePushView(commandInterface, params);
            } else {
                super.onCommand(commandInterface, command, params);
            }
        }

        public void onNativePushView(CommandInterface cmdif, JSONObject param) {
        }
    }
}
