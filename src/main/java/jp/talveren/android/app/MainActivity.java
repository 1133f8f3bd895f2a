/*
 * Launch screen that shows a status line, initialises the platform once from the launch extras or
 * the string resources, then waits for the platform's start-up tasks and moves to the main thread
 * to check sign-in and open the dashboard. The wait relies on the GreePlatform thread running
 * posted tasks in order, so the task queued here runs after the module start-ups that
 * initialisation queued. A failed or cancelled sign-in leaves a failure text on screen. When no
 * dashboard is bound, the screen shows a ready text instead.
 */
package jp.talveren.android.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.IDashboardInternal;

/**
 * The app's start: initialises the platform and opens the dashboard.
 */
public class MainActivity extends AppCompatActivity {

    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = new TextView(this);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px, and the cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mStatus.setPadding(padding, padding, padding, padding);
        mStatus.setText(R.string.greeapp_main_starting);
        setContentView(mStatus);

        // On a recreated activity this returns the existing instance, so modules are not started a
        // second time.
        initializePlatform(this, getIntent().getExtras());
        // The GreePlatform thread is FIFO: this runs after the module start-ups.
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                // onPlatformReady touches views and may start sign-in UI, so it must run on the
                // main thread; the platform thread only fixes when it runs.
                Core.runOnUiThread(new Runnable() {
                    public void run() {
                        onPlatformReady();
                    }
                });
            }
        });
    }

    /**
     * Returns the platform, initialising it from the extras (else the string resources) when not yet done.
     */
    public static GreePlatform initializePlatform(Context context, Bundle extras) {
        // The platform outlives the activity, so a later call returns the first instance and
        // ignores its own extras.
        GreePlatform platform = GreePlatform.instance();
        if (platform != null) {
            return platform;
        }
        TreeMap<String, Object> settings = new TreeMap<String, Object>();
        if (extras != null) {
            // Only String extras are copied; an int or boolean extra is dropped, so its value
            // falls back to the string resource.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    settings.put(key, value);
                }
            }
        }
        // Each value comes from a String extra when one is present, else from the string resource.
        String appId = setting(context, settings, "appId", R.string.greeapp_app_id);
        String consumerKey = setting(context, settings, "consumerKey", R.string.greeapp_consumer_key);
        String consumerSecret = setting(context, settings, "consumerSecret", R.string.greeapp_consumer_secret);
        String platformUrl = setting(context, settings, "platformUrl", R.string.greeapp_platform_url);
        // An empty platform URL removes the key. An empty extra counts as present, so it does not
        // fall back to the resource and the key ends up absent.
        if (platformUrl.length() > 0) {
            settings.put("platformUrl", platformUrl);
        } else {
            settings.remove("platformUrl");
        }
        return GreePlatform.initialize(context.getApplicationContext(), appId, consumerKey, consumerSecret, settings, false);
    }

    private static String setting(Context context, TreeMap<String, Object> settings, String key, int resId) {
        Object value = settings.get(key);
        // The cast holds because only String values enter the map before these lookups.
        return value != null ? (String) value : context.getString(resId);
    }

    private void onPlatformReady() {
        // The activity may have finished while waiting on the platform thread or on sign-in.
        if (isFinishing()) {
            return;
        }
        // Sign-in starts when either the token or the authorized state is missing.
        if (!Authorizer.hasOAuthAccessToken() || !Authorizer.isAuthorized()) {
            Authorizer.authorize(this, new Authorizer.AuthorizeListener() {
                public void onAuthorized() {
                    // Re-enters the check so that a successful sign-in goes on to open the
                    // dashboard.
                    onPlatformReady();
                }

                public void onError() {
                    mStatus.setText(R.string.greeapp_main_sign_in_failed);
                }

                public void onCancel() {
                    mStatus.setText(R.string.greeapp_main_sign_in_failed);
                }
            });
            return;
        }
        // The dashboard binding is optional; without it the flow ends at the ready text.
        IDashboardInternal dashboard = Injector.getInstance(IDashboardInternal.class);
        if (dashboard != null) {
            dashboard.show(this, null);
        } else {
            mStatus.setText(R.string.greeapp_main_ready);
        }
    }
}
