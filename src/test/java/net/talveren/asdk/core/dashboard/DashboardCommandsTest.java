package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LogoutListener;
import net.talveren.asdk.core.dashboard.fragment.DashboardNativeCommunityTopicFragment;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputTest;
import net.talveren.asdk.core.dashboard.view.InlineInputView;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.CoreData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;
import standin.TestSupport;

/** Each page command, sent through the page bridge as a page sends it, does its work. */
@RunWith(RobolectricTestRunner.class)
public class DashboardCommandsTest {
    private StandInServer mServer;
    private String mBase;
    private DashboardActivity mActivity;
    /**
     * Holds the second argument of each authorize call the proxy receives, in call order; the
     * registration test reads the first entry.
     */
    private final List<Object> mAuthCalls = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mBase = mServer.baseUrl();
        // Waits up to 5 seconds for initialization, so the tests never run against a
        // half-initialized platform.
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), mServer).awaitInitialized(5, TimeUnit.SECONDS);
        final IAuthorizer signedIn = TestSupport.fakeAuthorizer(mServer.store().issueAccessToken(mServer.store().addUser("7", "member", 2).id));
        // Sign-in itself is 05's: this one answers at once and records what the page asked for.
        Injector.bind(IAuthorizer.class, (IAuthorizer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IAuthorizer.class}, (p, m, args) -> {
            // The fixed key shows up as context=key7 in the registration URL checked by
            // registrationLogoutAndCloseEndTheDashboard.
            if (m.getName().equals("getUserKey")) {
                return "key7";
            } else if (m.getName().equals("authorize")) {
                // Records the request and calls onAuthorized before returning, so the command's
                // follow-up work is queued before send idles the looper.
                mAuthCalls.add(args[1]);
                ((AuthorizeListener) args[2]).onAuthorized();
            } else if (m.getName().equals("logout") && args != null) {
                ((LogoutListener) args[1]).onLogout();
                ((AuthorizeListener) args[2]).onAuthorized();
            } else {
                // Reflective delegation; any exception the delegate throws reaches the caller
                // wrapped in an InvocationTargetException.
                return m.invoke(signedIn, args);
            }
            // Reached only by the authorize and logout branches, which act through their listeners
            // and return nothing.
            return null;
        }));
        // setup() runs create, start and resume, so the first page fragment and its WebView exist
        // before any test sends a command.
        mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * send, lastScript and loaded all call this at the moment they run, so after a push they act
     * on whatever fragment it returns then.
     */
    private DashboardWebContentFragment page() {
        return (DashboardWebContentFragment) mActivity.getGreeAppFragment();
    }

    /** The page's platform.command(name, json) on the current page. */
    private void send(String name, String json) throws Exception {
        Object bridge = shadowOf(page().getWebView()).getJavascriptInterface("platform");
        // Looked up by name at run time; setAccessible lets the invoke below work even when the
        // bridge class is not public.
        Method command = bridge.getClass().getMethod("command", String.class, String.class);
        command.setAccessible(true);
        command.invoke(bridge, name, json);
        // Idling runs the main-thread work the command posted, so callers can assert right after
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        // Idles first so posted scripts are evaluated; the result is null when nothing has been
        // evaluated, which several tests assert.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page().getWebView()).getLastEvaluatedJavascript();
    }

    private String loaded() {
        // Does not idle, so it relies on the send or await that came before it.
        return shadowOf(page().getWebView()).getLastLoadedUrl();
    }

    /**
     * Writes a real 8x8 PNG into the cache directory, so commands that read a photo Uri find an
     * actual image.
     */
    private static File png(String name) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private ShadowActivity.IntentForResult started() {
        // Each call takes the next startActivityForResult entry off the queue, so two calls return
        // two different launches.
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    @Test
    public void navigationCommandsOpenPagesAndNativeScreens() throws Exception {
        send("show_dashboard_from_notification_board", "{\"URL\":\"" + mBase + "/notice/?type=sns\"}");
        assertEquals(mBase + "/notice/?type=sns", loaded());
        send("invite_external_user", "{\"URL\":\"http://example.com/invite\"}");
        assertEquals(mBase + "/notice/?type=sns", loaded());
        send("invite_external_user", "{\"URL\":\"" + mBase + "/sns/#view=invite\"}");
        assertEquals(mBase + "/sns/#view=invite", loaded());

        send("open_external_view", "{\"url\":\"" + mBase + "/external/help\"}");
        // open_external_view uses a plain start; the test builds SubBrowserActivity from that
        // intent to see what its WebView loads.
        Intent external = shadowOf(mActivity).getNextStartedActivity();
        SubBrowserActivity browser = Robolectric.buildActivity(SubBrowserActivity.class, external).setup().get();
        assertEquals(mBase + "/external/help",
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.gree_sub_browser_webview)).getLastLoadedUrl());

        // A pushed image opens the native viewer; what the viewer returns is pushed as a page.
        send("push_view", "{\"view\":\"images_show\",\"image\":\"" + mBase + "/files/a.png\"}");
        ShadowActivity.IntentForResult viewer = started();
        assertEquals(ImageViewActivity.class.getName(), viewer.intent.getComponent().getClassName());
        // The image URL reaches the viewer inside the JSON "params" extra, under the key "url".
        assertEquals(mBase + "/files/a.png", new JSONObject(viewer.intent.getStringExtra("params")).getString("url"));
        send("show_photo_view", "{\"type\":\"photo\",\"user_id\":\"7\",\"url\":\"" + mBase + "/files/b.png\"}");
        viewer = started();
        // The viewer's result is handed back to the dashboard, which turns view=album and params
        // {album_id:3} into #view=album&album_id=3.
        shadowOf(mActivity).receiveResult(viewer.intent, Activity.RESULT_OK,
                new Intent().putExtra("view", "album").putExtra("params", "{\"album_id\":\"3\"}"));
        // The push happens asynchronously, so the test waits on the back-stack count before
        // reading the loaded URL.
        TestSupport.await(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 3, 2000);
        assertEquals(mBase + "/sns/#view=album&album_id=3", loaded());

        List<Fragment> created = new ArrayList<Fragment>();
        // Registered only after the earlier commands, so the list holds just the fragments created
        // by native_push_view; false leaves child fragments unreported.
        mActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle saved) {
                created.add(f);
            }
        }, false);
        send("native_push_view", "{\"view\":\"community_bbs_view\",\"community_id\":5,\"thread_id\":\"9\"}");
        assertTrue(created.get(0) instanceof DashboardNativeCommunityTopicFragment);
        // community_id is sent as the number 5 but arrives as the string "5" in the fragment's
        // arguments.
        assertEquals("5", created.get(0).getArguments().getString("community_id"));
    }

    @Test
    public void modalViewReturnsTheViewItsPageClosedWith() throws Exception {
        send("show_modal_view", "{\"view\":\"diary_edit\",\"id\":\"4\"}");
        ShadowActivity.IntentForResult modalStart = started();
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, modalStart.intent).setup().get();
        DashboardWebContentFragment modalPage = (DashboardWebContentFragment) modal.getGreeAppFragment();
        // The modal's own page loads the view together with its remaining params, here id=4.
        assertEquals(mBase + "/sns/#view=diary_edit&id=4", shadowOf(modalPage.getWebView()).getLastLoadedUrl());

        DashboardActivity opener = mActivity;
        // While mActivity is null, any helper that goes through page() would fail, so the close
        // below can only reach the modal's own bridge.
        mActivity = null;
        Object bridge = shadowOf(modalPage.getWebView()).getJavascriptInterface("platform");
        Method command = bridge.getClass().getMethod("command", String.class, String.class);
        command.setAccessible(true);
        // close with a view and params finishes the modal with RESULT_OK; its result intent is
        // then fed to the opener, which loads #view=diary&id=4.
        command.invoke(bridge, "close", "{\"view\":\"diary\",\"params\":{\"id\":\"4\"},\"callback\":\"closed\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
        mActivity = opener;
        shadowOf(mActivity).receiveResult(modalStart.intent, Activity.RESULT_OK, shadowOf(modal).getResultIntent());
        assertEquals(mBase + "/sns/#view=diary&id=4", loaded());
    }

    @Test
    @Config(shadows = NativeInputTest.ShadowOsDup.class)
    public void postMadeBeforeThePageIsReadyIsSentWithItsPhotoOnceItIs() throws Exception {
        send("show_input_view", "{\"title\":\"Diary\",\"callback\":\"posted\"}");
        File png = png("post.png");
        Bundle post = new Bundle();
        post.putString("text", "hello");
        post.putParcelable("key_photo_uri", Uri.fromFile(png));
        // The post arrives before contents_ready, so the dashboard must keep it rather than run
        // the page callback.
        mActivity.onPost(post);
        png.delete(); // as the form does once onPost returns
        // No script has run yet, and the native input fragment is no longer in the manager.
        assertNull(lastScript());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment"));
        // contents_ready releases the held post: callback "posted" with the text and an "image0"
        // field whose value is matched by its prefix.
        send("contents_ready", "{}");
        String js = lastScript();
        // The file was deleted right after onPost, so the image can only be present if onPost read
        // it before returning.
        assertTrue(js, js.contains("[\"posted\"]") && js.contains("\"text\":\"hello\"") && js.contains("\"image0\":\"\\/9j\\/"));

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("draft", 0).edit().putString("text", "x").commit();
        // input_success clears the SharedPreferences file named by post_cache_key and loads a
        // diary page; input_failure then marks that same file with isFailed and shows the error
        // text in an alert.
        send("input_success", "{\"view\":\"diary\",\"post_cache_key\":\"draft\"}");
        assertTrue(app.getSharedPreferences("draft", 0).getAll().isEmpty());
        assertTrue(loaded(), loaded().startsWith(mBase + "/sns/#view=diary"));
        send("input_failure", "{\"error\":\"Too long\",\"params\":{\"post_cache_key\":\"draft\"}}");
        assertTrue(app.getSharedPreferences("draft", 0).getBoolean("isFailed", false));
        assertEquals("Too long", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void inlinePhotoPickedBeforeThePageIsReadyStaysInTheInlineBox() throws Exception {
        send("take_photo", "{\"callback\":\"photo\"}");
        Uri picked = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "inline.png"));
        // The picked Uri goes straight to the fragment's onActivityResult; the file does not have
        // to exist for this check.
        page().onActivityResult(205, Activity.RESULT_OK, new Intent().setData(picked));
        send("contents_ready", "{}");
        // Even after contents_ready no script runs, so the inline photo is not sent to the "photo"
        // callback; it waits for the inline box instead.
        assertNull(lastScript());
        send("show_inline_input_view", "{\"title\":\"Reply\",\"callback\":\"inline\"}");
        InlineInputView inline = page().getRootView().findViewById(R.id.gree_dashboard_inline_input_view);
        assertEquals(picked, inline.getPhotoUri());
        // The back key leaves the dashboard even with the inline box open.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void expandedInlineEditorPostsOnlyOnceThePageIsReady() throws Exception {
        send("show_inline_input_view", "{\"title\":\"Reply\",\"callback\":\"inline\"}");
        page().getRootView().findViewById(R.id.gree_btn_expand).performClick();
        // The expanded editor is added as a fragment transaction, and idling lets it commit before
        // it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View editor = mActivity.getSupportFragmentManager().findFragmentByTag("expanded_input").getView();
        EditText text = editor.findViewById(R.id.gree_mood);
        text.setText("abc");
        // Text alone does not enable posting while the page is not ready.
        assertFalse(editor.findViewById(R.id.gree_postButton).isEnabled());
        send("contents_ready", "{}");
        // The button state is checked again on a text change, so the text is changed once more
        // after contents_ready.
        text.setText("abcd");
        assertTrue(editor.findViewById(R.id.gree_postButton).isEnabled());
    }

    @Test
    @Config(shadows = NativeInputTest.ShadowOsDup.class)
    public void takePhotoMenuResetsOrPicksAndAnswersThePage() throws Exception {
        send("take_photo", "{\"callback\":\"photo\",\"resetCallback\":\"unset\"}");
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The menu has four items: item 2 runs the resetCallback "unset", and item 1 starts an
        // ACTION_GET_CONTENT picker.
        assertEquals(4, menu.getItems().length);
        menu.clickOnItem(2);
        assertTrue(lastScript().contains("[\"unset\"]"));
        send("take_photo", "{\"callback\":\"photo\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Picked before the page is ready: sent once it is.
        shadowOf(mActivity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("pick.png"))));
        // The last script is still the "unset" one, so the picked photo was held, not sent, before
        // contents_ready.
        assertTrue(lastScript().contains("[\"unset\"]"));
        send("contents_ready", "{}");
        // Once the page is ready the held photo reaches "photo" as result success with an image
        // field.
        assertTrue(lastScript(), lastScript().contains("[\"photo\"]") && lastScript().contains("{\"result\":\"success\",\"image\":\"\\/9j\\/"));
    }

    @Test
    public void pageValuesCookiesUserDeviceMenuAndSubNavigation() throws Exception {
        send("set_value", "{\"key\":\"tab\",\"value\":\"games\"}");
        send("get_value", "{\"key\":\"tab\",\"callback\":\"got\"}");
        // get_value answers the callback with the value stored by set_value under the same key.
        assertTrue(lastScript(), lastScript().contains("[\"got\"]") && lastScript().contains("{\"value\":\"games\"}"));

        CookieStorage.setCookie(mBase, "sid=abc");
        // Only keys listed in parametersForDeletingCookie can be deleted: "other" is not listed
        // and answers error, while "sns" answers success.
        CoreData.put("parametersForDeletingCookie", "[{\"key\":\"sns\",\"domain\":\"sns\",\"names\":[\"sid\"]}]");
        send("delete_cookie", "{\"key\":\"other\",\"callback\":\"cookie\"}");
        assertTrue(lastScript().contains("{\"result\":\"error\"}"));
        send("delete_cookie", "{\"key\":\"sns\",\"callback\":\"cookie\"}");
        assertTrue(lastScript().contains("{\"result\":\"success\"}"));
        // String.valueOf turns a null cookie into the text "null", so the contains check cannot
        // throw.
        assertFalse(String.valueOf(CookieStorage.getCookie(mBase)).contains("sid=abc"));

        send("update_user", "{\"callback\":\"user\"}");
        // update_user answers after a server round trip, so the test polls for up to 5 seconds
        // instead of idling once.
        TestSupport.await(() -> String.valueOf(lastScript()).contains("[\"user\"]"), 5000);
        assertTrue(lastScript().contains("{\"result\":\"success\"}"));
        send("get_device_info", "{\"callback\":\"device\"}");
        assertTrue(lastScript().contains("{\"result\":{\"has_location_service\":false}}"));

        android.view.ViewGroup menu = mActivity.findViewById(R.id.gree_u_menu);
        ((android.view.ViewGroup) menu.getChildAt(0)).removeAllViews();
        send("reload_universal_menu", "{}");
        assertEquals(3, ((android.view.ViewGroup) menu.getChildAt(0)).getChildCount());

        send("set_sub_navi", "{\"items\":[{\"view\":\"top\",\"label\":\"Top\"},{\"view\":\"friends\",\"label\":\"Friends\"}]}");
        android.view.ViewGroup navi = page().getRootView().findViewById(R.id.gree_dashboard_subnaviview);
        // The bar is cleared after set_sub_navi, so the two items seen afterwards must have been
        // rebuilt by page_loaded.
        navi.removeAllViews();
        send("page_loaded", "{}");
        assertEquals(View.VISIBLE, navi.getVisibility());
        assertEquals("Friends", ((TextView) navi.getChildAt(1)).getText().toString());
        navi.getChildAt(1).performClick();
        // A sub-navigation tap calls back with a name made from the item's view, here
        // subNavigationPressed_friends.
        assertTrue(lastScript(), lastScript().contains("[\"subNavigationPressed_friends\"]"));
    }

    @Test
    public void registrationLogoutAndCloseEndTheDashboard() throws Exception {
        send("start_registration_flow", "{\"age_required\":\"20\",\"URL\":\"" + mBase + "/external/welcome\"}");
        // The recorded request ends with type=reg, the proxy's key and the age_required value sent
        // by the page.
        assertTrue(String.valueOf(mAuthCalls), mAuthCalls.get(0).toString().endsWith("&type=reg&context=key7&age_required=20"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the proxy has reported success, the welcome URL opens in a separate activity as
        // its data.
        assertEquals(mBase + "/external/welcome", shadowOf(mActivity).getNextStartedActivity().getDataString());

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NOTIFICATION_SETTINGS", 0).edit().putInt("numNotifications", 4).commit();
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        ContentValues row = new ContentValues();
        row.put(JSONStorage.COLUM_KEY, "k");
        storage.insert(row);
        send("logout", "{}");
        // logout resets the notification count to 0, deletes the JSONStorage row with key "k" and
        // restarts with reauthorized set to true.
        assertEquals(0, app.getSharedPreferences("NOTIFICATION_SETTINGS", 0).getInt("numNotifications", -1));
        assertEquals(0, storage.getDataFilterCursor(JSONStorage.COLUM_KEY + "=?", new String[] {"k"}).getCount());
        assertTrue(mActivity.isFinishing());
        assertTrue(shadowOf(mActivity).getNextStartedActivity().getBooleanExtra("reauthorized", false));

        // A fresh dashboard is needed because logout finished the previous one, and send reaches
        // the page through mActivity.
        mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        send("close", "{\"answer\":42,\"callback\":\"bye\"}");
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // close finishes with RESULT_OK and puts a CloseMessage in the result, whose data JSON
        // keeps the page's fields, such as "answer".
        Object message = shadowOf(mActivity).getResultIntent().getSerializableExtra("CloseMessage");
        assertTrue(String.valueOf(message), new JSONObject(((net.talveren.asdk.api.ui.CloseMessage) message).getData()).has("answer"));
        assertTrue(lastScript().contains("[\"bye\"]"));
    }
}
