/*
 * Checks that the SDK's request classes reach a local HTTP server and hand its answers back. Each
 * test gets a fresh server from TestSupport, a platform set up against it, and a sign-in with an
 * access token issued for user "1". Callbacks append short strings to the shared results list.
 * next() blocks until one arrives and then removes the oldest, so every request is matched with
 * one call to next() in the order the answers come in. Some assertions also read the server's
 * store directly, to check what a request left on the server side.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.PushNotification;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.connect.Like;
import net.talveren.asdk.core.connect.Mood;
import net.talveren.asdk.core.connect.Photo;
import net.talveren.asdk.core.connect.Url;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.wallet.BalanceData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fi.iki.elonen.NanoHTTPD.Response;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {
    private StandInServer server;
    /**
     * Filled by the callbacks and emptied by next(). Entries look like "200 {json}" on success and
     * "failure 400 {json}" on failure.
     */
    private final List<String> results = new ArrayList<String>();

    /**
     * Success entries start with the three-digit status and a space, so substring(4) later strips
     * exactly that prefix. For example, "200 {\"entry\":...}" becomes "{\"entry\":...}".
     */
    private final OnResponseCallbackInternal<String> cb = new OnResponseCallbackInternal<String>() {
        public void onSuccess(int status, Map<String, List<String>> headers, String body) {
            results.add(status + " " + body);
        }

        public void onFailure(int status, Map<String, List<String>> headers, String body) {
            results.add("failure " + status + " " + body);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server is started first because initPlatform is given it, and sign-in comes last
        // because its token is issued by the server's store.
        server = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server);
        TestSupport.signIn(server.store().issueAccessToken("1"));
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    private String next() {
        // Waits through TestSupport.await with the limit of 10000 it is given, then removes the
        // oldest result so it cannot be read twice.
        TestSupport.await(() -> !results.isEmpty(), 10000);
        return results.remove(0);
    }

    @Test
    public void pushNotificationIsSentToRecipients() throws Exception {
        new PushNotification("hello", new String[] {"2", "3"}).request(new PushNotification.PushNotificationListener() {
            public void onSuccess() {
                results.add("sent");
            }

            public void onFailure(int status, Map<String, List<String>> headers, String message) {
                results.add("failure " + status);
            }
        });
        assertEquals("sent", next());
        JSONObject push = server.store().pushes.get(0);
        assertEquals("hello", push.getString("body"));
        assertEquals("[\"2\",\"3\"]", push.getJSONArray("recipients").toString());
        // Only recipients were given, yet the stored push lists both "android" and "ios" as
        // devices.
        assertEquals("[\"android\",\"ios\"]", push.getJSONArray("devices").toString());
    }

    @Test
    public void osRequestGetAndPostOnlyWhenSignedInAndFailureCarriesBody() throws Exception {
        // Seeds a balance of 30 for "1", the user signed in during setUp.
        server.store().balances.put("1", 30L);
        Map<String, Object> values = new TreeMap<String, Object>();
        values.put("platform", "android");
        new OsRequest().requestGet(values, "/balance/@me/@self", cb);
        assertEquals(30, new JSONObject(next().substring(4)).getJSONObject("entry").getInt("balance"));

        values.clear();
        values.put("body", "hi");
        values.put("recipients", new JSONArray().put("2"));
        new OsRequest().requestPost(values, "/push/@me/@outbox", cb);
        String posted = next();
        assertTrue(posted, posted.startsWith("200 "));
        // Without "body" the server answers 400, and the failure callback still receives the JSON
        // error body unchanged.
        values.remove("body");
        new OsRequest().requestPost(values, "/push/@me/@outbox", cb);
        assertEquals("failure 400 {\"code\":400,\"message\":\"body and recipients required\"}", next());

        // After signing out, the GET must never reach cb. The sleep and the main-looper idle give
        // a stray callback time to land before results is checked for emptiness.
        TestSupport.signIn(null);
        new OsRequest().requestGet(values, "/balance/@me/@self", cb);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
        // Only the first valid post was stored. The post that lacked a body left nothing behind.
        assertEquals(1, server.store().pushes.size());
    }

    @Test
    public void redirectIsHandedOverUnfollowedWithItsCookie() throws Exception {
        // The route answers 302 with a Location and a Set-Cookie that both echo the q parameter.
        // For q=42 these are "/done?q=42" and "sid=42".
        server.route("GET", "/id/go", call -> {
            Response r = StandInServer.json(302, "{}");
            r.addHeader("Location", server.baseUrl() + "/done?q=" + call.query("q"));
            r.addHeader("Set-Cookie", "sid=" + call.query("q"));
            return r;
        });
        // With no OAuth, RedirectHandler passes the Location to the lambda instead of following
        // it. The cookie from the 302 still ends up in CookieStorage.
        new GreeRequest(server.baseUrl() + "/id/go?q=42", Constants.HTTP_METHOD.GET)
                .oauth(Constants.OAUTH_TYPE._NONE)
                .request(new StringConverter(), new RedirectHandler<String>(cb, location -> results.add(location)));
        assertEquals(server.baseUrl() + "/done?q=42", next());
        assertEquals("sid=42", CookieStorage.getCookie(server.baseUrl()));
    }

    @Test
    public void balanceIsLoaded() {
        final List<BalanceData> loaded = new ArrayList<BalanceData>();
        BalanceData.load(new BalanceData.BalanceDataListener() {
            public void onSuccess(BalanceData data) {
                loaded.add(data);
            }

            public void onFailure(int code, Map<String, List<String>> headers, String data) {
                results.add(data);
            }
        });
        // Waits for either outcome, so a failure shows up as an empty loaded list instead of a
        // hang. No balance was seeded for this fresh server, hence the expected 0.
        TestSupport.await(() -> !loaded.isEmpty() || !results.isEmpty(), 10000);
        assertEquals("1", loaded.get(0).getUserId());
        assertEquals("android", loaded.get(0).getPlatform());
        assertEquals(0, loaded.get(0).getBalance());
    }

    @Test
    public void openBrowserSwitchIsReadForTheAppVersion() {
        assertTrue(new OpenBrowserEnabledApi().callApi().claim().some().result.enabled);
        // Disabling the current app version on the server turns the same call's enabled flag from
        // true to false.
        server.store().openUrlDisabled.add(Core.getAppVersion());
        assertFalse(new OpenBrowserEnabledApi().callApi().claim().some().result.enabled);
    }

    @Test
    public void likePhotoAndMoodCallsReachTheServer() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Stores three photos, 7-0, 7-1 and 7-2, in album "7" of user "2".
            server.store().addPhoto("2", "7", "7-" + i, "photo", "", "7-" + i + ".png");
        }
        // A platformUrl ending in "/" gives the same connect URLs.
        CoreData.put("platformUrl", server.baseUrl() + "/");
        Url url = new Url();
        new Like(url).likePhoto("2", "7-1", cb);
        assertEquals(1, new JSONObject(next().substring(4)).getJSONObject("entry").getInt("like_num"));
        // The expected values show that arguments 1 and 5 return the two photos from 7-1 on. The
        // first of these is the one just liked, so its is_like_user is 1.
        new Photo(url).getAlbumInfo("2", "7", 1, 5, cb);
        JSONArray photos = new JSONObject(next().substring(4)).getJSONArray("entry");
        assertEquals(2, photos.length());
        assertEquals(1, photos.getJSONObject(0).getInt("is_like_user"));
        assertTrue(photos.getJSONObject(0).getJSONObject("photo_url").getString("640").endsWith("/images/7-1.png"));

        // Liking and then unliking the same mood must leave it at zero likes, both for the user
        // and in total.
        String mood = server.store().share.addMood("2", "hi", new byte[0]).id;
        new Like(url).likeMood("2", mood, cb);
        next();
        new Like(url).unlikeMood("2", mood, cb);
        assertEquals(0, new JSONObject(next().substring(4)).getJSONObject("entry").getInt("is_like_user"));
        new Mood(url).getInfo("2", mood, cb);
        assertEquals(0, new JSONObject(next().substring(4)).getJSONObject("entry").getInt("like_num"));
    }
}
