package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.app.ConcreteActivity;
import jp.talveren.android.app.R;
import jp.talveren.android.app.auth.WebKickedSSOActivity;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.storage.MapStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PageRoutes;
import standin.StandInServer;
import standin.TestSupport;

/** Opening the dashboard, its web entry points, the search menu, the tutorial and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreensTest {
    private StandInServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mBase = mServer.baseUrl();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), mServer).awaitInitialized(5, TimeUnit.SECONDS);
        TestSupport.signIn(mServer.store().issueAccessToken(mServer.store().addUser("7", "member", 2).id));
    }

    @After
    public void tearDown() {
        // Reset before shutdown, so a raised required version cannot trigger the update dialog in
        // a later test.
        PageRoutes.requiredVersion = "0.0.0";
        TestSupport.shutdown();
    }

    private static String loaded(DashboardActivity a) {
        return shadowOf(((DashboardWebContentFragment) a.getGreeAppFragment()).getWebView()).getLastLoadedUrl();
    }

    private static Intent next(Activity from) {
        // Takes the next started intent off the shadow's queue; each call consumes one entry.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void showOpensTheDashboardAndReportsItsEndOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> events = new ArrayList<Integer>();
        // show returns true and starts the dashboard from the host, and the listener adds each
        // event it reports to the list.
        assertTrue(Injector.getInstance(IDashboardInternal.class).show(host, mBase + "/games/ranking", events::add));
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class, next(host)).setup();
        DashboardActivity a = c.get();
        assertEquals(mBase + "/games/ranking", loaded(a));
        // Each push adds a back-stack entry asynchronously: 1 becomes 2, then 3, and back returns
        // to 2 with the arrival page on top.
        a.onPushViewWithUrl(mBase + "/games/arrival/", false);
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        a.onPushViewWithUrl(mBase + "/games/category/", false);
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 3, 2000);
        a.onBackPressed();
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        assertEquals(mBase + "/games/arrival/", loaded(a));
        // A notification tap brings the dashboard back with a page to show.
        c.newIntent(new Intent().putExtra("dashboard_url", mBase + "/notice/?type=sns"));
        assertEquals(mBase + "/notice/?type=sns", loaded(a));
        assertTrue(events.isEmpty());
        a.finish();
        c.pause().stop().destroy();
        // The end is reported only after destroy; the short sleep gives a second report time to
        // arrive, so the assertion shows there was exactly one.
        TestSupport.await(() -> !events.isEmpty(), 2000);
        Thread.sleep(100);
        assertEquals("[5]", events.toString());
    }

    @Test
    public void aRestoredDashboardSavedAgainBeforeItStartsKeepsItsPages() throws Exception {
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        c.get().onPushViewWithUrl(mBase + "/games/arrival/", false);
        TestSupport.await(() -> c.get().getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        Bundle saved = new Bundle();
        // The state is saved after stop, while both pages are still on the back stack.
        c.pause().stop().saveInstanceState(saved);
        // Until it starts, the restored pages have no views.
        Bundle again = new Bundle();
        // This activity is created but never started, so its restored pages have no views when it
        // saves state again; the third activity restores from that second bundle.
        Robolectric.buildActivity(DashboardActivity.class).create(saved).saveInstanceState(again);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup(again).get();
        assertEquals(mBase + "/games/arrival/", loaded(a));
    }

    @Test
    public void webLinksOpenAPageOrSignTheWebIn() throws Exception {
        String page = mBase + "/sns/#view=top";
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("tvapp1001://open-url?url=" + URLEncoder.encode(page, "UTF-8")));
        WebKickedSSOActivity kicked = Robolectric.buildActivity(WebKickedSSOActivity.class, openUrl).setup().get();
        // An open-url link hands the decoded URL to the dashboard as dashboard_url, and the link
        // activity finishes itself.
        assertEquals(page, next(kicked).getStringExtra("dashboard_url"));
        assertTrue(kicked.isFinishing());

        String back = mBase + "/games/arrival/";
        Intent sso = new Intent(Intent.ACTION_VIEW, Uri.parse("tvapp1001://sso?url=" + URLEncoder.encode(back, "UTF-8")));
        kicked = Robolectric.buildActivity(WebKickedSSOActivity.class, sso).setup().get();
        String form = loaded(Robolectric.buildActivity(DashboardActivity.class, next(kicked)).setup().get());
        // A sso link makes the dashboard load the login form with an id token appended.
        assertTrue(form, form.startsWith(mBase + "/id/?action=login_sso_idtoken_form&id_token="));
        HttpURLConnection c = (HttpURLConnection) new URL(form).openConnection();
        // Redirects are not followed, so the test sees the server's own answer: a 3xx whose
        // Location is the back URL and which sets a web_sso cookie.
        c.setInstanceFollowRedirects(false);
        // Integer division by 100 accepts any 3xx status.
        assertEquals(3, c.getResponseCode() / 100);
        assertEquals(back, c.getHeaderField("Location"));
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("web_sso="));
    }

    @Test
    public void concreteActivityIsABlankFullScreenHost() {
        ConcreteActivity blank = Robolectric.buildActivity(ConcreteActivity.class).setup().get();
        // The host's mLayout is the single view placed directly under the content frame.
        assertEquals(blank.mLayout, ((android.view.ViewGroup) blank.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void searchMenuOpensTheSearchAndTheListPages() throws Exception {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View overlay = a.findViewById(R.id.gree_navibar_search_menu_overlay_area);
        a.findViewById(R.id.gree_actionbar_search_icon).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Opening the popup also shows the overlay area behind it, and a search closes both.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((EditText) menu.getContentView().findViewById(R.id.gree_search_navi_input_box)).setText("puzzle & go");
        menu.getContentView().findViewById(R.id.gree_navibar_search_button).performClick();
        assertFalse(menu.isShowing());
        assertEquals(View.GONE, overlay.getVisibility());
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        String search = loaded(a);
        // The query is form-encoded, so spaces become "+" and "&" becomes "%26".
        assertEquals(mBase + "/games/search?q=puzzle+%26+go&from_navibar=app_370", search);
        // The \A delimiter makes Scanner return the whole response as one token; the page escapes
        // "&" as &amp;.
        try (Scanner s = new Scanner(new URL(search).openStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(s.next().contains("Results for \"puzzle &amp; go\""));
        }

        a.findViewById(R.id.gree_actionbar_search_icon).performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.gree_navibar_search_menu_ranking_area).performClick();
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 3, 2000);
        assertEquals(mBase + "/games/ranking?start_top=1&ranking_type=all&from_navibar=app_370", loaded(a));
    }

    @Test
    public void tutorialPagesShowTheArchiveImagesAndOpenTheirLink() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image is stored under the file name that the tutorial's contents refer to.
        mServer.store().tutorial.images.put("p1.png", png.toByteArray());
        // A two-part version bound is taken as no bound.
        mServer.store().tutorial.tutorials.put(new JSONObject("{tutorial_id:3,target_view_id:'Top',min_target_version:'1.0',"
                + "launch_params:{frequency:'everyday',term:{start_at:'2000-01-01 00:00:00',end_at:'2100-01-01 00:00:00'}},"
                + "contents:[{image:'p1.png',title:'Welcome',body:'Find games',button:{title:'Go',on_click:{command:'open',params:{url:'"
                + mBase + "/games/arrival/'}}}}]}"));
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The tutorial window is filled in asynchronously, so the test waits until its title view
        // exists.
        TestSupport.await(() -> a.mTutorialWindow != null && a.mTutorialWindow.getContentView().findViewById(R.id.gree_tutorial_title) != null, 5000);
        View content = a.mTutorialWindow.getContentView();
        assertTrue(a.mTutorialWindow.isShowing());
        assertEquals("Welcome", ((TextView) content.findViewById(R.id.gree_tutorial_title)).getText().toString());
        ImageView image = content.findViewById(R.id.gree_tutorial_image);
        TestSupport.await(() -> image.getDrawable() != null, 5000);
        // Showing the tutorial stores a MapStorage entry keyed by a prefix plus tutorial_id 3.
        assertNotNull(Injector.getInstance(MapStorage.class).get("tutorial_id_prefix3"));

        content.findViewById(R.id.gree_tutorial_jumpto_btn).performClick();
        // The button dismisses the window and clears the field at once, then runs the open
        // command, which pushes its URL as a new page.
        assertNull(a.mTutorialWindow);
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        assertEquals(mBase + "/games/arrival/", loaded(a));
    }

    @Test
    public void requiredNewerVersionShowsTheUpdateDialog() throws Exception {
        // A required version above the app's own makes the server demand an update when the
        // dashboard opens.
        PageRoutes.requiredVersion = "1.0.1";
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("gree_force_update") != null, 5000);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("gree_force_update");
        assertFalse(dialog.isCancelable());
        dialog.getView().findViewById(R.id.gree_launchGooglePlayBtn).performClick();
        // The button starts a view intent for this app's package on a store details page.
        assertTrue(next(a).getDataString().endsWith("details?id=jp.talveren.android.app"));
    }
}
