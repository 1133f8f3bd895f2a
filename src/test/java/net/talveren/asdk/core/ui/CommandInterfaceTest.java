/*
 * Checks how DashboardCommandInterface passes commands between a page and native listeners.
 * receiveCommand is called from a background thread but must hand each command to the main looper,
 * where the matching listener method runs in arrival order. executeCallback and loadView go the
 * other way, driving the attached WebView with JavaScript or a URL. The shadow WebView records the
 * last script and URL, and the assertions read those.
 */
package net.talveren.asdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.talveren.asdk.core.dashboard.interfaces.DashboardCommandInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandInterfaceTest {

    @Test
    public void pageCommandReachesListenerOnMainLooperAndCallbackGoesBackToPage() throws Exception {
        CommandInterfaceWebView view = new CommandInterfaceWebView(RuntimeEnvironment.getApplication());
        DashboardCommandInterface ci = new DashboardCommandInterface();
        ci.setWebView(view);
        List<String> seen = new ArrayList<>();
        ci.addOnCommandListener(new DashboardCommandInterface.OnDashboardCommandListenerAdapter() {
            @Override
            public void onNativePushView(CommandInterface c, JSONObject p) {
                // Records whether the listener ran on the main looper, next to the command's
                // parameter.
                seen.add("native " + p.optString("url") + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onPushView(CommandInterface c, JSONObject p) {
                seen.add("push " + p.optString("view") + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Sends both commands from a thread other than the main one.
        Thread page = new Thread(() -> {
            ci.receiveCommand("native_push_view", "{\"url\":\"u1\"}");
            ci.receiveCommand("push_view", "{\"view\":\"v1\"}");
        });
        page.start();
        page.join();
        // Nothing has run yet because the listeners are queued on the paused main looper. Idling
        // it runs them in order.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("native u1 true", "push v1 true"), seen);

        ci.executeCallback("cb1", new JSONObject("{\"ok\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The callback name is looked up on window and called with the JSON only if it is a
        // function. Otherwise the script returns null.
        assertEquals("(function(f){if(typeof f==='function'){return f({\"ok\":1});}return null;})(window[\"cb1\"]);",
                shadowOf(view).getLastEvaluatedJavascript());

        ci.setBaseUrl("http://h/sns/");
        ci.loadView("community_bbs_view", new JSONObject("{\"community_id\":\"12\",\"thread_id\":\"3 4\"}"));
        // The view name and parameters go into the fragment after the base URL, form-encoded, so
        // the space in "3 4" becomes "3+4".
        assertEquals("http://h/sns/#view=community_bbs_view&community_id=12&thread_id=3+4", shadowOf(view).getLastLoadedUrl());
    }
}
