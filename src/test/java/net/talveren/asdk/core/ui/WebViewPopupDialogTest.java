/*
 * Opens a popup WebView dialog inside a real activity and closes it in three ways: the page's
 * "close" command, the back key and a close URL. Each step is reported to the dialog's Handler and
 * to the TaskEventDispatcher, and the test checks that both receive the same sequence. Commands
 * and URL handling post work to the main looper, so the test idles it before checking results.
 */
package net.talveren.asdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import jp.talveren.android.app.ConcreteActivity;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.TaskEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewPopupDialogTest {

    /**
     * A minimal subclass with a fixed class type, so the dispatched events can be checked, and a
     * fixed endpoint for the WebView to load.
     */
    static class Popup extends WebViewPopupDialog {
        Popup(Context context) {
            super(context);
            mClassType = GreePlatformListener.CLASS_POPUP_WINDOW;
        }

        @Override
        protected String getEndPoint() {
            return "http://127.0.0.1:9/page";
        }
    }

    @Test
    public void popupOpensItsUrlAndReportsOpenCancelAndClose() throws Exception {
        ConcreteActivity activity = Robolectric.buildActivity(ConcreteActivity.class).setup().get();
        List<Integer> handled = new ArrayList<>();
        List<String> events = new ArrayList<>();
        // Records each event as "classType:eventType".
        TaskEventListener listener = e -> events.add(TaskEventDispatcher.getClassType(e) + ":" + TaskEventDispatcher.getEventType(e));
        Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(listener, false);
        Popup popup = new Popup(activity);
        // The handler records only each message's what code.
        popup.setHandler(new Handler(Looper.getMainLooper(), m -> handled.add(m.what)));

        popup.show();
        assertEquals("http://127.0.0.1:9/page", shadowOf(popup.getWebView()).getLastLoadedUrl());
        // Reaches the object registered under "platform" the way page JavaScript would.
        // setAccessible allows calling command even if the bridge class is not public.
        Object bridge = shadowOf(popup.getWebView()).getJavascriptInterface("platform");
        Method command = bridge.getClass().getMethod("command", String.class, String.class);
        command.setAccessible(true);
        command.invoke(bridge, "close", "{}");
        // Idling runs the close command that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Calls the WebView client directly with the app's close URL, as if the page had navigated
        // there.
        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "tvapp1001://close");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.isShowing());
        // The handler and the dispatcher must see the same four codes in the same order, and every
        // event carries class type 106.
        assertEquals(List.of(1, 3, 3, 2), handled);
        assertEquals(List.of("106:1", "106:3", "106:3", "106:2"), events);
    }
}
