/*
 * Opens the dashboard activity under Robolectric against a local test server and checks its page
 * stack. The first test confirms that the home page URL comes from the server and that the server
 * really answers it over HTTP. The second dispatches page commands from the web fragments and
 * follows the fragment back stack as pages are pushed by URL, pushed by view description, popped
 * by command and popped by the back key.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Started in each setUp; its base URL prefixes every expected page URL.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), mServer).awaitInitialized(5, TimeUnit.SECONDS);
        // User 7 is signed in before each test, so the dashboard opens for a signed-in user.
        String user = mServer.store().addUser("7", "member", 2).id;
        TestSupport.signIn(mServer.store().issueAccessToken(user));
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    @Test
    public void firstPageIsRootPageFromServer() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
        String url = shadowOf(((DashboardWebContentFragment) dashboard.getGreeAppFragment()).getWebView()).getLastLoadedUrl();
        // The root page is the server's /apps/dashboard/ path.
        assertEquals(mServer.baseUrl() + "/apps/dashboard/", url);
        // Fetching the URL over HTTP confirms the server really serves the page, beyond the
        // WebView having been pointed at it.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Dashboard</h1>"));
        }
    }

    @Test
    public void pageCommandsPushAndPopPages() throws Exception {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardWebContentFragment home = (DashboardWebContentFragment) a.getGreeAppFragment();

        String games = mServer.baseUrl() + "/games/ranking";
        home.getCommandInterface().dispatchCommand("push_view_with_url", new JSONObject().put("url", games));
        // Pushing a page adds a back stack entry: one for home, two now.
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        DashboardWebContentFragment byUrl = (DashboardWebContentFragment) a.getGreeAppFragment();
        assertNotSame(home, byUrl);
        assertEquals(games, shadowOf(byUrl.getWebView()).getLastLoadedUrl());
        // The covered home page's view is hidden rather than removed.
        assertEquals(View.GONE, home.getView().getVisibility());

        // A view pushed by description takes the preloaded page.
        byUrl.getCommandInterface().dispatchCommand("push_view", new JSONObject().put("view", "profile").put("user_id", "7"));
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 3, 2000);
        DashboardWebContentFragment byView = (DashboardWebContentFragment) a.getGreeAppFragment();
        // A pushed view description becomes an /sns/ URL whose fragment carries the view name and
        // its parameters.
        assertEquals(mServer.baseUrl() + "/sns/#view=profile&user_id=7", shadowOf(byView.getWebView()).getLastLoadedUrl());

        byView.getCommandInterface().dispatchCommand("pop_view", new JSONObject());
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2, 2000);
        // pop_view returns to the very same fragment instance, not a reloaded copy.
        assertSame(byUrl, a.getGreeAppFragment());
        a.onBackPressed();
        TestSupport.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 1, 2000);
        assertSame(home, a.getGreeAppFragment());
        // Once home is on top again, its hidden view is shown again.
        assertEquals(View.VISIBLE, home.getView().getVisibility());
    }
}
