package jp.talveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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
    public void cleanStartSignsInALiteUserAndShowsReady() throws Exception {
        server.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("platformUrl", server.baseUrl());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(1, LifecycleHandler.getLaunchedActivitiesCount());
        assertEquals("1001", CoreData.get("appId"));
        assertEquals(server.baseUrl() + "/sns/", Url.getSnsUrl());
        GreePlatform.instance().awaitInitialized(5, TimeUnit.SECONDS);
        String ready = controller.get().getString(R.string.greeapp_main_ready);
        for (int i = 0; i < 50 && !ready.equals(text(controller.get())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ready, text(controller.get()));
        assertTrue(Authorizer.isAuthorized());
        assertEquals(1, Core.getLocalUser().getUserGrade());
    }

    private static String text(MainActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
