/*
 * Decides whether the installed app version is below the server's required version. The first
 * bind2isUpdateRequired call starts a background promise that downloads the version info, compares
 * versions and passes the result to the callback. Later calls reuse that promise and deliver its
 * result on a fresh thread.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;

import fj.Effect;
import fj.F;
import fj.P1;
import fj.Unit;
import fj.control.parallel.Actor;
import fj.control.parallel.Promise;
import fj.control.parallel.Strategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.arnx.jsonic.JSON;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.request.response.GreeVersionInfoPOJO;
import net.talveren.asdk.core.util.GreeVersion;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;

public class ForceUpdateManager {

    private static final String TAG = ForceUpdateManager.class.getSimpleName();

    private Context mContext;
    private Promise<Boolean> mPromise;

    public ForceUpdateManager(Context context) {
        mContext = context;
    }

    public void bind2isUpdateRequired(final F<Boolean, Unit> callback) {
        if (mPromise != null) {
            // claim blocks until the first check finishes, so this actor's thread waits for that
            // result instead of repeating the network request.
            Actor<Unit> actor = Actor.actor(Strategy.<Unit>simpleThreadStrategy(), new Effect<Unit>() {
                @Override
                public void e(Unit unit) {
                    callback.f(mPromise.claim());
                }
            });
            actor.act(Unit.unit());
            return;
        }

        mPromise = Promise.promise(Strategy.<Unit>simpleThreadStrategy(), new P1<Boolean>() {
            @Override
            public Boolean _1() {
                boolean updateRequired = mustUpdate();
                // The first caller is notified inside the promise, before the value becomes
                // claimable by later callers.
                callback.f(updateRequired);
                return updateRequired;
            }

            private boolean mustUpdate() {
                try {
                    GreeVersionInfoPOJO versionInfo = requestVersionInfo();
                    String currentVersionName = Util.getVersionName(mContext, mContext
                            .getPackageName());

                    GreeVersion requiredVersion = new GreeVersion(versionInfo.required);
                    GreeVersion clientVersion = new GreeVersion(currentVersionName);

                    // An unparseable version on either side falls through to false, so a malformed
                    // server reply never forces an update.
                    if (requiredVersion.isValid() && clientVersion.isValid()) {
                        // compare versions
                        return !clientVersion.greaterEquals(requiredVersion);
                    }
                } catch (MalformedURLException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (NumberFormatException e) {
                    // just do nothing, return false
                } catch (NullPointerException e) {
                    // just do nothing, return false
                } catch (RuntimeException e) {
                    // Number-format and null-pointer errors are swallowed without logging by the
                    // catches above, which Java requires to come before this broader one; other
                    // runtime errors are logged.
                    GLog.printStackTrace(TAG, e);
                }
                // Every failure path, including network and JSON decoding errors, reports that no
                // update is required.
                return false;
            }
        });
    }

    private GreeVersionInfoPOJO requestVersionInfo() throws IOException, MalformedURLException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Url.getVersionInfoUrl()).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.connect();

            // Any status other than 200 is treated as an I/O failure, which mustUpdate turns into
            // false.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new IOException("http connection error on calling " + Url.getVersionInfoUrl());
            }

            try (InputStream in = conn.getInputStream()) {
                return JSON.decode(in, GreeVersionInfoPOJO.class);
            }
        } finally {
            // Runs whether decoding succeeds or throws, after try-with-resources has already
            // closed the input stream.
            conn.disconnect();
        }
    }
}
