/*
 * Launches MainActivity under Robolectric with a StandInServer's platform URL, app id and consumer
 * credentials. It waits up to ten seconds for a DashboardActivity intent, builds that activity
 * from the intent, prints its loaded page and renders its decor view to a PNG. The finally block
 * prints the launcher's status text and the signed-in user, then shuts everything down, so a
 * report appears even when the dashboard never opens.
 */
package jp.talveren.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;
import standin.TestSupport;

/**
 * The run command (README): starts the stand-in platform server, launches MainActivity against it,
 * follows it to the screen it opens (the dashboard) and prints what the screen shows; the
 * dashboard is also drawn to target/dashboard.png. Not among the tests; run with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {

    @Test
    public void run() throws Exception {
        StandInServer server = TestSupport.startServer();
        System.out.println("stand-in platform server: " + server.baseUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("platformUrl", server.baseUrl()).putExtra("appId", StandInServer.APP_ID)
                .putExtra("consumerKey", StandInServer.CONSUMER_KEY)
                .putExtra("consumerSecret", StandInServer.CONSUMER_SECRET);
        // setup() runs create, start and resume, so MainActivity begins its sign-in work at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ShadowActivity main = shadowOf(activity);
        final Intent[] next = new Intent[1];
        try {
            // Each getNextStartedActivity call removes the intent it returns, so earlier activity
            // starts are passed over until the dashboard's intent arrives. next[0] keeps that
            // intent for building the dashboard.
            TestSupport.await(() -> (next[0] = main.getNextStartedActivity()) != null
                    && DashboardActivity.class.getName().equals(next[0].getComponent().getClassName()), 10000);
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next[0]).setup().get();
            TestSupport.await(() -> true, 200);
            DashboardWebContentFragment page = (DashboardWebContentFragment) dashboard.getGreeAppFragment();
            // The shadow WebView records the URL given to it without fetching anything, so this
            // prints which page the dashboard asked for.
            System.out.println("screen: dashboard, page " + shadowOf(page.getWebView()).getLastLoadedUrl());
            View root = dashboard.getWindow().getDecorView();
            // The bitmap takes the decor view's size, whose layout follows the w360dp-h640dp
            // qualifier in @Config.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes drawing produce real pixels, so the PNG shows the
            // rendered screen.
            root.draw(new Canvas(bitmap));
            File png = new File("target/dashboard.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen drawn to " + png.getAbsolutePath());
        } finally {
            // The cast needs the first child of MainActivity's content view to be a TextView.
            TextView status = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("launcher: " + status.getText());
            GreeUser user = Core.getLocalUser();
            System.out.println("signed in: " + (user == null ? "nobody"
                    : "user " + user.getId() + " \"" + user.getNickname() + "\", grade " + user.getUserGrade()
                    + (user.getUserGrade() == 1 ? " (lite user)" : "")));
            // This runs last in finally, so the server and platform stop whether or not the
            // dashboard opened.
            TestSupport.shutdown();
        }
    }
}
