/*
 * Checks a clean launch against a fresh StandInServer, given only the platformUrl extra.
 * MainActivity must be the one tracked activity, with appId 1001 and the SNS URL configured from
 * the extra. After the platform initialises, it must start DashboardActivity with an authorised
 * lite user of grade 1. tearDown shuts the platform down before stopping the server.
 */
package jp.talveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.LifecycleHandler;
import net.talveren.asdk.core.util.Url;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        GreePlatform.shutdown();
        server.stop();
    }

    @Test
    public void cleanStartSignsInALiteUserAndOpensDashboard() throws Exception {
        server.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("platformUrl", server.baseUrl());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(1, LifecycleHandler.getLaunchedActivitiesCount());
        // No appId extra is passed, so 1001 is the value MainActivity configures by itself.
        assertEquals("1001", CoreData.get("appId"));
        assertEquals(server.baseUrl() + "/sns/", Url.getSnsUrl());
        GreePlatform.instance().awaitInitialized(5, TimeUnit.SECONDS);
        Intent started = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), and idles the main looper each pass so
        // posted sign-in callbacks run. Each getNextStartedActivity call removes the intent it
        // returns, so earlier activity starts are skipped.
        for (int i = 0; i < 100 && (started == null || !started.getComponent().getClassName().endsWith(".DashboardActivity")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(controller.get()).getNextStartedActivity();
        }
        // If no dashboard intent arrived, started is null or points elsewhere, and the test fails
        // here.
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Authorizer.isAuthorized());
        assertEquals(1, Core.getLocalUser().getUserGrade());
    }
}
