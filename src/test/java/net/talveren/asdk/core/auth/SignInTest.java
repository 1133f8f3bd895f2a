/*
 * Runs the sign-in, logout, upgrade, agreement, migration and ID-token flows end to end under
 * Robolectric, against a StandInServer that setUp starts and registers with the platform. Each
 * flow reports through listeners that append words to results, and platform task events are
 * collected in events, so tests wait for results to fill and then compare the text. Flows that
 * pass through a browser or web view are driven by helpers: startNext builds the activity the
 * previous step launched, browse answers a SetupActivity's page loads with real HTTP requests, and
 * get and link follow redirects and anchors by hand. Setting CoreData's authType before authorize
 * steers which sign-in sequence a test expects.
 */
package net.talveren.asdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.auth.migration.MigrationConfirmDialog;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.sequence.LiteUserSequence;
import net.talveren.asdk.core.auth.sso.WebSsoUtil;
import net.talveren.asdk.core.codec.GreeHmac;
import net.talveren.asdk.core.util.CoreData;

import standin.StandInServer;
import standin.TestSupport;

/** The sign-in jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer server;
    private Activity activity;
    /**
     * Collects the words appended by listener callbacks, in arrival order. Helpers wait for it to
     * become non-empty and tests compare its toString, so it has to be cleared between steps.
     */
    private final List<String> results = new ArrayList<String>();
    private final List<Integer> events = new ArrayList<Integer>();
    /**
     * Records the type of each platform task event, so tests can check that login, logout or
     * session-refresh events were fired.
     */
    private final GreePlatformListener.TaskEventListener eventListener = e -> events.add(GreePlatformListener.getEventType(e));

    private final Authorizer.AuthorizeListener listener = new Authorizer.AuthorizeListener() {
        public void onAuthorized() {
            results.add("authorized");
        }

        public void onError() {
            results.add("error");
        }

        public void onCancel() {
            results.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Waits up to five seconds for platform initialization so that authorize is not called
        // before the platform is ready.
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server).awaitInitialized(5, TimeUnit.SECONDS);
        GreePlatform.registerListener(eventListener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * Polls for up to ten seconds until any listener has reported; it does not check which outcome
     * arrived.
     */
    private void awaitResult() {
        TestSupport.await(() -> !results.isEmpty(), 10000);
    }

    /**
     * Takes and consumes the intent the test activity launched last, checks that it targets the
     * expected class, then builds and sets up that activity from it so the flow continues in the
     * new screen.
     */
    private <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Signs in as a lite user with the default setup and clears results, so the later steps of a
     * test see only their own reports.
     */
    private void signInLite() {
        Authorizer.authorize(activity, listener);
        awaitResult();
        assertEquals("[authorized]", results.toString());
        results.clear();
    }

    @Test
    public void liteUserSignsInAndTokenSurvivesRestart() {
        signInLite();
        assertTrue(Authorizer.isAuthorized());
        assertTrue(events.contains(GreePlatformListener.EVENT_LOGIN));
        assertEquals(1, Core.getLocalUser().getUserGrade());
        assertEquals(Core.getLocalUser().getId(), CoreData.get("userId"));
        // Polls the server's counter until it shows exactly one recorded app start, instead of
        // reading it only once.
        TestSupport.await(() -> server.store().appStarts.get() == 1, 5000);
        // A new AuthorizerCore that initializes from storage gets the same token back but is not
        // authorized on its own.
        AuthorizerCore restarted = new AuthorizerCore();
        restarted.initialize();
        assertEquals(Authorizer.getOAuthAccessToken(), restarted.getOAuthAccessToken());
        assertFalse(restarted.isAuthorized());
        // with the token held the sequence only checks the agreement, and reports on the UI thread
        new LiteUserSequence(activity, null).execute(new SetupActivity.SetupListener() {
            public void onSuccess() {
                results.add("success " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onCancel() {
            }

            public void onError() {
            }
        });
        awaitResult();
        assertEquals("[success true]", results.toString());
    }

    @Test
    public void normalUserSequenceFallsBackToOwnAuthorizationWithoutPartnerApp() {
        // With authType 2 and no partner app installed, authorize is expected to launch
        // OAuthResponseRedirectActivity. The test waits for that launch and then continues the
        // flow in it.
        CoreData.put("authType", "2");
        Authorizer.authorize(activity, listener);
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        startNext(OAuthResponseRedirectActivity.class);
        awaitResult();
        assertEquals("[authorized]", results.toString());
        assertTrue(Authorizer.isAuthorized());
    }

    @Test
    public void setupPageSequenceSignsInAFullUser() throws Exception {
        CoreData.put("authType", "0");
        Authorizer.authorize(activity, listener);
        // The setup-page sequence opens SetupActivity, and browse plays its pages until the
        // listener reports; the user comes back at grade 2.
        browse(startNext(SetupActivity.class));
        assertEquals("[authorized]", results.toString());
        assertEquals(2, Core.getLocalUser().getUserGrade());
    }

    @Test
    public void reloginDropsTheTokenAndSignsInOnTheLoginPage() throws Exception {
        signInLite();
        String liteToken = Authorizer.getOAuthAccessToken();
        // With authType -2, the token is dropped as soon as authorize is called, before any page
        // loads, which the next assertion checks.
        CoreData.put("authType", "-2");
        Authorizer.authorize(activity, listener);
        assertFalse(Authorizer.hasOAuthAccessToken());
        browse(startNext(SetupActivity.class));
        assertEquals("[authorized]", results.toString());
        assertFalse(liteToken.equals(Authorizer.getOAuthAccessToken()));
    }

    @Test
    public void deniedAuthorizationInTheBrowserEndsInError() throws Exception {
        // In sandbox mode the redirect activity launches the server's authorize page. The test
        // fetches that page, follows its Deny link and hands the resulting callback to the
        // redirect activity as a new view intent.
        CoreData.put("sandbox", "true");
        Authorizer.authorize(activity, listener);
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        OAuthResponseRedirectActivity redirect = startNext(OAuthResponseRedirectActivity.class);
        String authorizeUrl = shadowOf(redirect).getNextStartedActivity().getDataString();
        String deny = link(get(authorizeUrl), "Deny");
        String callback = get(deny);
        // The callback is passed as the message, so a failure shows the location actually
        // received.
        assertTrue(callback, callback.startsWith("tvapp1001://get-accesstoken?denied="));
        redirect.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        awaitResult();
        assertEquals("[error]", results.toString());
        assertFalse(Authorizer.hasOAuthAccessToken());
    }

    @Test
    public void logoutClearsTokenFiresLogoutEventThenSignsInAgain() {
        signInLite();
        String oldToken = Authorizer.getOAuthAccessToken();
        // Logs out with a sign-in listener for the sign-in that follows. The logout callback
        // records, at that moment, whether a token remains, the stored user id and whether the
        // logout event has fired; the following sign-in then adds authorized, giving two results.
        Injector.getInstance(IAuthorizer.class).logout(activity, new LogoutListener() {
            public void onLogout() {
                results.add("logout " + Authorizer.hasOAuthAccessToken() + " " + CoreData.get("userId") + " "
                        + events.contains(GreePlatformListener.EVENT_LOGOUT));
            }

            public void onCancel() {
            }

            public void onError() {
            }
        }, listener, null);
        TestSupport.await(() -> results.size() == 2, 10000);
        // At logout time the token is already gone, userId is null and EVENT_LOGOUT has fired; the
        // second sign-in ends with a different token.
        assertEquals("[logout false null true, authorized]", results.toString());
        assertFalse(oldToken.equals(Authorizer.getOAuthAccessToken()));
        // A plain logout must then leave no token in storage, which a freshly initialized
        // AuthorizerCore confirms.
        Injector.getInstance(IAuthorizer.class).logout();
        AuthorizerCore restarted = new AuthorizerCore();
        restarted.initialize();
        assertFalse(restarted.hasOAuthAccessToken());
    }

    @Test
    public void pendingAgreementIsShownAndDecidesTheOutcome() {
        // With an agreement pending on the server, sign-in shows an AgreementDialog. Pressing
        // Agree completes the sign-in, and the server's pending list empties.
        server.store().agreementRequired = true;
        Authorizer.authorize(activity, listener);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AgreementDialog, 10000);
        click(ShadowDialog.getLatestDialog(), "Agree");
        awaitResult();
        assertEquals("[authorized]", results.toString());
        TestSupport.await(() -> server.store().pendingAgreement.isEmpty(), 5000);
    }

    @Test
    public void upgradeRaisesGradeAndSessionAndUserAreRefreshed() throws Exception {
        signInLite();
        // Upgrading to grade 3 runs through SetupActivity in the same way as sign-in.
        Authorizer.upgrade(activity, 3, new Authorizer.UpgradeListener() {
            public void onUpgrade() {
                results.add("upgraded");
            }

            public void onCancel() {
                results.add("cancel");
            }

            public void onError() {
                results.add("error");
            }
        });
        browse(startNext(SetupActivity.class));
        assertEquals("[upgraded]", results.toString());
        assertEquals(3, Core.getLocalUser().getUserGrade());
        new Session().refreshSessionId(activity, new OnResponseCallbackInternal<String>() {
            public void onSuccess(int status, Map<String, List<String>> headers, String body) {
                results.add("session");
            }

            public void onFailure(int status, Map<String, List<String>> headers, String body) {
                results.add("no session");
            }
        });
        Core.updateLocalUser(new GreeUser.GreeUserListener() {
            public void onSuccess(int start, int total, GreeUser[] entry) {
                results.add("user " + entry[0].getUserGrade());
            }

            public void onFailure(int status, Map<String, List<String>> headers, String body) {
                results.add("no user");
            }
        });
        // results already holds upgraded, so three entries means both the session refresh and the
        // user reload have answered. containsAll accepts them in either order.
        TestSupport.await(() -> results.size() == 3, 5000);
        assertTrue(results.toString(), results.containsAll(List.of("session", "user 3")));
        assertTrue(events.contains(GreePlatformListener.EVENT_SESSION_REFRESHED));
    }

    @Test
    public void migrationSignsInAsTheChosenUser() {
        signInLite();
        WebView page = showMigration();
        // Giving the web view a migrate-account URL with user_id 2 switches the signed-in user to
        // 2 and reports success to the migration listener.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tvapp1001://migrate-account?user_id=2");
        awaitResult();
        assertEquals("[success]", results.toString());
        assertEquals("2", Injector.getInstance(IAuthorizer.class).getOAuthUserId());
        assertTrue(Authorizer.isAuthorized());
    }

    @Test
    public void migrationBackOnFirstPageCancels() {
        signInLite();
        showMigration();
        // Back on the dialog's first page cancels at once, so results is checked without waiting.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[cancel]", results.toString());
    }

    @Test
    public void idTokenIsSignedHeaderBodySignature() throws Exception {
        signInLite();
        // The token is three dot-separated base64url parts, with the payload in the middle
        // carrying the access token as sub. exp is the issue time in seconds plus 30:
        // 1700000000123 ms truncates to 1700000000, giving 1700000030.
        String[] parts = WebSsoUtil.generateIdToken(new Date(1700000000123L)).split("\\.");
        JSONObject body = new JSONObject(new String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE)));
        assertEquals(Authorizer.getOAuthAccessToken(), body.getString("sub"));
        assertEquals("net.talveren.app/1001", body.getString("iss"));
        assertEquals("127.0.0.1/login_sso_idtoken_form", body.getString("aud"));
        assertEquals("1700000030", body.getString("exp"));
        // The signature is an HMAC-SHA256 over header and payload joined by a dot. Its key is the
        // app secret and the token secret joined by an ampersand, and the result is base64url
        // encoded without padding or line breaks.
        byte[] mac = GreeHmac.hmacsha256(parts[0] + "." + parts[1], "app-secret&" + Authorizer.getOAuthAccessTokenSecret());
        assertEquals(android.util.Base64.encodeToString(mac, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                | android.util.Base64.NO_WRAP), parts[2]);
        // The pre-token is expected to carry an empty iat field.
        JSONObject pre = new JSONObject(new String(android.util.Base64.decode(WebSsoUtil.generatePreIdToken().split("\\.")[1],
                android.util.Base64.URL_SAFE)));
        assertEquals("", pre.getString("iat"));
    }

    /**
     * Searches the dialog's touchable views for a Button whose label matches and clicks the first
     * one found; fails the test when none matches.
     */
    private static void click(Dialog dialog, String text) {
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof android.widget.Button && text.equals(((android.widget.Button) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Shows the migration dialog with a listener that writes success, cancel or error into
     * results, then returns the WebView found in the dialog's view tree.
     */
    private WebView showMigration() {
        new MigrationConfirmDialog(activity).show(new MigrationConfirmDialog.MigrateListener() {
            public void onSuccess() {
                results.add("success");
            }

            public void onCancel() {
                results.add("cancel");
            }

            public void onError() {
                results.add("error");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Plays the web view of a SetupActivity: loads each page it is sent to, follows the first link
     * of a page and hands every redirect back to the activity, until the run ends.
     */
    private void browse(SetupActivity setup) throws Exception {
        WebView view = find(setup.getWindow().getDecorView(), WebView.class);
        String done = null;
        // Each round waits until either a listener has reported, which ends the run, or the view
        // has loaded a URL different from the one handled last.
        while (true) {
            final String last = done;
            TestSupport.await(() -> !results.isEmpty() || !Objects.equals(shadowOf(view).getLastLoadedUrl(), last), 10000);
            if (!results.isEmpty()) {
                return;
            }
            // Remembers the handled URL so the next wait does not fire again on the same load.
            done = shadowOf(view).getLastLoadedUrl();
            String reply = get(done);
            // A reply starting with '<' is treated as a page, and its first link is passed on.
            // Otherwise the reply is the redirect target returned by get and is handed over as it
            // is.
            setup.handleUrl(reply.startsWith("<") ? link(reply, null) : reply);
        }
    }

    /** GET without following redirects: the Location of a redirect, else the page. */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be returned to the caller.
        c.setInstanceFollowRedirects(false);
        // Any 3xx status counts as a redirect, because integer division maps 302 to 3.
        if (c.getResponseCode() / 100 == 3) {
            return c.getHeaderField("Location");
        }
        // The \A delimiter makes next() return the whole body as a single token.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** The href of the link with this text (the first link when null). */
    private static String link(String page, String text) {
        // Matches only anchors written exactly as <a href="...">text</a> with no other attributes.
        // Group 1 is the href and group 2 the text.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(page);
        while (m.find()) {
            if (text == null || text.equals(m.group(2))) {
                return m.group(1);
            }
        }
        throw new AssertionError("no link " + text + " in " + page);
    }

    /**
     * Depth-first search of the view tree: returns the view itself if it matches, else the first
     * match among its children in order, or null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The loop condition also covers views that are not groups, which have no children to
        // visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
