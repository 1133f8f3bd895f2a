package jp.talveren.android.app;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import net.talveren.asdk.api.GreePlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.TestSupport;

/**
 * The run command (README): starts the stand-in platform server, launches MainActivity against it
 * and prints what the screen shows. Not among the tests; run with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        StandInServer server = TestSupport.startServer();
        System.out.println("stand-in platform server: " + server.baseUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("platformUrl", server.baseUrl()).putExtra("appId", StandInServer.APP_ID)
                .putExtra("consumerKey", StandInServer.CONSUMER_KEY)
                .putExtra("consumerSecret", StandInServer.CONSUMER_SECRET);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final TextView status = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final String ready = activity.getString(R.string.greeapp_main_ready);
        try {
            TestSupport.await(() -> GreePlatform.instance() != null && ready.contentEquals(status.getText()), 10000);
        } finally {
            System.out.println("screen: " + status.getText());
            TestSupport.shutdown();
        }
    }
}
