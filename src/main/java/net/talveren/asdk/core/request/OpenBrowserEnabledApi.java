/*
 * Asks the ID server whether opening URLs in a browser is enabled for the running app version, and
 * decodes the JSON reply into an OpenBrowserEnabledPOJO. The request runs on its own thread and
 * comes back as a Promise. The promise yields Option.none when the URL, connection or JSON step
 * fails with one of the caught exceptions. Each call starts a new request and replaces mPromise.
 */
package net.talveren.asdk.core.request;

import fj.F;
import fj.Unit;
import fj.control.parallel.Promise;
import fj.control.parallel.Strategy;
import fj.data.Option;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import net.arnx.jsonic.JSON;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.request.response.OpenBrowserEnabledPOJO;
import net.talveren.asdk.core.util.Url;

public class OpenBrowserEnabledApi {
    private static final String TAG = OpenBrowserEnabledApi.class.getSimpleName();
    private Promise<Option<OpenBrowserEnabledPOJO>> mPromise;

     public Promise<Option<OpenBrowserEnabledPOJO>> callApi() {
        // simpleThreadStrategy runs the function on a separate thread, and applying it to
        // Unit.unit() starts that work. callApi therefore returns before the network call
        // finishes.
        mPromise = Promise.promise(Strategy.simpleThreadStrategy(), new F<Unit, Option<OpenBrowserEnabledPOJO>>() {
			@Override
			public Option<OpenBrowserEnabledPOJO> f(Unit u) {
				try {
					// The query is appended as plain text, giving, for example, the base URL plus
					// "?action=api_greeapp_openurl_enabled&app_version=" and the version.
					StringBuilder sb = new StringBuilder(Url.getIdUrl());
					sb.append("?action=api_greeapp_openurl_enabled");
			        sb.append("&app_version=");
			        sb.append(Core.getAppVersion());

			        URL url = new URI(sb.toString()).toURL();

			        URLConnection conn = url.openConnection();
			        InputStream stream = conn.getInputStream();
			        try {
			            OpenBrowserEnabledPOJO obj = JSON.decode(stream, OpenBrowserEnabledPOJO.class);
			            return Option.some(obj);
			        } finally {
			            stream.close();
			        }

				} catch (MalformedURLException e) {
					GLog.printStackTrace(TAG, e);
				} catch (IOException e) {
					GLog.printStackTrace(TAG, e);
				} catch (URISyntaxException e) {
					GLog.printStackTrace(TAG, e);
				} catch (net.arnx.jsonic.JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				return Option.<OpenBrowserEnabledPOJO>none();
			}
		}).f(Unit.unit());
        return mPromise;
     }
}
