/*
 * Receives a web-launched intent, hands its data URI to the dashboard, then finishes. A URI whose
 * host is open-url forwards only its url query parameter; any other URI is counted and passed
 * whole to the SSO entry point.
 */
package jp.talveren.android.app.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import net.talveren.asdk.core.dashboard.DashboardActivity;

/**
 * This activity serves as a bridge to parse out data passed in from a Web-kicked SSO.
 *
 */
public final class WebKickedSSOActivity extends Activity {

    private static final String TAG = WebKickedSSOActivity.class.getSimpleName();
    
    /**
     * Static and unsynchronized; it counts only launches that take the SSO branch.
     */
    public static int sWebKickedLaunchCount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = Uri.parse(getIntent().getDataString());
        
        if ("open-url".equals(uri.getHost())) {
            final String path = uri.getQueryParameter("url");
            DashboardActivity.show(this, path);
        } else {
            sWebKickedLaunchCount++;
            DashboardActivity.showFromWebKickedSSO(this, getIntent().getDataString());
        }
        
        // Finishing inside onCreate leaves this activity with no screen of its own.
        finish();
    }
}
