/*
 * Routes each incoming URI by its prefix. The access-token callback finishes the run, the SSO
 * scheme tries installed partner apps, the start-authorization scheme opens the authorize page in
 * SetupActivity or an external viewer, and anything else just closes the activity. Run state comes
 * from the injected OAuthNormalDao. Every outcome reaches the run's listener through done(), which
 * also finishes this activity. mWaiting and mResumed together detect a return from the external
 * viewer without a callback, which is reported as a cancel.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.util.Scheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translucent hand-over point of a sign-in run (held by OAuthNormalDao): sends the user to the
 * authorize page in a browser or a partner app, and finishes the run when the OAuth callback
 * comes back through the intent filter.
 */
public class OAuthResponseRedirectActivity extends Activity {
    private static final String TAG = "OAuthResponseRedirect";

    private OAuthNormalDao mDao;
    /**
     * True while an activity started by view() is expected to deliver the callback; cleared when
     * the callback arrives.
     */
    private boolean mWaiting = false;
    /**
     * Set by the first onResume, so the resume right after onCreate is not taken for a return from
     * the browser.
     */
    private boolean mResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDao = Injector.getInstance(OAuthNormalDao.class);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest URI, because this instance is reused
        // to receive the callback.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: onCreate opens the browser and sets mWaiting, and the first onResume only sets
        // mResumed. If the user then comes back with no callback, the next onResume sees both
        // flags and cancels the run.
        if (mWaiting && mResumed) {
            // back from the browser without a callback
            mWaiting = false;
            done().onCancel();
            return;
        }
        mResumed = true;
    }

    private void handle(Intent intent) {
        Uri uri = intent.getData();
        // A missing URI becomes an empty string, so the prefix checks below need no null test.
        String url = uri != null ? uri.toString() : "";
        if (url.startsWith(Scheme.getAccessTokenScheme())) {
            // Clearing the wait first stops the onResume that follows onNewIntent from also
            // reporting a cancel.
            mWaiting = false;
            handleCallback(uri, url);
        } else if (url.startsWith(Scheme.getSsoRequireScheme())) {
            startSso();
        } else if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
            // target browser or greeapp: no platform app is known here, so both use the browser
            if (mDao.isRedirectToSetupActivity()) {
                SetupActivity.setup(this, mDao.getAuthorizeUrl(), mDao.getListener());
                finish();
            } else {
                view(mDao.getAuthorizeUrl(), null);
            }
        } else {
            finish();
        }
    }

    /**
     * Tries the listed apps in order and stops at the first installed one that accepts the view
     * intent. Entries with no package name, or whose package is not installed, are skipped. The
     * authorize URL is encoded and passed as the url parameter after the app's scheme.
     */
    private void startSso() {
        JSONArray apps = mDao.getAppList();
        PackageManager pm = getPackageManager();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            String pkg = app != null ? app.optString("package", null) : null;
            if (pkg == null) {
                continue;
            }
            try {
                pm.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (view(app.optString("scheme") + "?url=" + Uri.encode(mDao.getAuthorizeUrl()), pkg)) {
                return;
            }
        }
        // no partner app: the sequence fetches a new request token and authorizes by itself
        mDao.getHandler().sendEmptyMessage(1);
        finish();
    }

    /**
     * Returns whether an activity was started. When an explicit package fails, it returns false so
     * startSso can try the next app; when the plain browser intent fails, the run ends with an
     * error.
     */
    private boolean view(String url, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (pkg != null) {
            intent.setPackage(pkg);
        }
        try {
            startActivity(intent);
            mWaiting = true;
            return true;
        } catch (ActivityNotFoundException e) {
            GLog.w(TAG, "no activity for " + url);
            if (pkg == null) {
                done().onError();
            }
            return false;
        }
    }

    private void handleCallback(Uri uri, String url) {
        // A non-empty denied parameter ends the run with an error and skips the token exchange.
        if (!TextUtils.isEmpty(uri.getQueryParameter("denied"))) {
            GLog.d(TAG, "SSO is denied");
            done().onError();
            return;
        }
        SetupActivity.exchangeToken(this, url, done());
    }

    /** The run's listener; each result also finishes this activity. */
    private SetupActivity.SetupListener done() {
        // The listener is read when done() is called, so a run initialized later does not receive
        // this result. A null listener still finishes the activity.
        final SetupActivity.SetupListener listener = mDao.getListener();
        return new SetupActivity.SetupListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
                finish();
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
                finish();
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
                finish();
            }
        };
    }
}
