/*
 * Runs notification features against the server started by TestSupport: badge counts, the
 * notification board opened from the dashboard, local notifications fired through the alarm
 * manager, push-token registration after sign-in, and push messages shown in the status bar or as
 * an in-app banner. Each test calls start first, which decides through the usePushNotification
 * setting whether push is on; most then call signIn, which sets the user that add writes entries
 * for. Work finishing off the main thread is waited for with TestSupport.await, and tearDown calls
 * TestSupport.shutdown after every test.
 */
package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.app.GGPSNSMessagingService;
import jp.talveren.android.app.R;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.ILocalNotification;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.CommunityRpc;
import standin.NotificationRoutes;
import standin.StandInServer;
import standin.TestSupport;

/** The notification jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NotificationJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;
    // The server's notification state: tests add feed entries to it and read back unread counts,
    // friend actions and registered push keys.
    private NotificationRoutes.State feed;
    // Set by signIn and still null until then, so add must not be called before signIn.
    private String user;

    // The setting is written as the string "true" or "false", and initialisation is given up to
    // five seconds before the test goes on.
    private void start(boolean push) throws Exception {
        server = TestSupport.startServer();
        feed = server.store().notifications;
        TreeMap<String, Object> settings = server.settings();
        settings.put("usePushNotification", String.valueOf(push));
        GreePlatform.initialize(ctx, StandInServer.APP_ID, StandInServer.CONSUMER_KEY, StandInServer.CONSUMER_SECRET,
                settings, false).awaitInitialized(5, TimeUnit.SECONDS);
    }

    private void signIn() {
        user = server.store().addUser("7", "member", 2).id;
        TestSupport.signIn(server.store().issueAccessToken(user));
    }

    // Every entry gets the text "{name} wrote"; the returned JSON stays attached to the feed, so a
    // test can change an entry after adding it, as the badge test does with unread.
    private JSONObject add(String kind, String namespace, long ageSeconds) throws Exception {
        return feed.add(server, user, kind, namespace, "{name} wrote", ageSeconds);
    }

    // updateCounts reports completion through its callback; the one-element array lets the lambda
    // set a flag, and the wait gives up after five seconds.
    private INotifications refreshCounts() {
        INotifications counts = Injector.getInstance(INotifications.class);
        boolean[] told = {false};
        counts.updateCounts(() -> told[0] = true);
        TestSupport.await(() -> told[0], 5000);
        return counts;
    }

    // Arguments are read as alternating keys and values, so they must come in pairs.
    private RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.addData(keyValues[i], keyValues[i + 1]);
        }
        return b.build();
    }

    // Counts the cached JSONStorage rows whose given column equals the given value, closing the
    // cursor before returning.
    private static int rows(String column, String value) {
        Cursor c = Injector.getInstance(JSONStorage.class).getDataFilterCursor(column + " = ?", new String[] {value});
        int n = c.getCount();
        c.close();
        return n;
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    // Badge counts come from unread feed entries, grouped into SNS, game and friend kinds.
    @Test
    public void badgeCountsComeFromTheUnreadFeedAndClearOnLogout() throws Exception {
        start(false);
        signIn();
        add("activity", "sns", 60);
        add("activity", "sns", 60);
        // The third activity entry is set to unread 0 through the returned object, so only two of
        // the three count toward TYPE_SNS.
        add("activity", "sns", 60).put("unread", 0);
        add("target", "game", 60);
        add("other", "game", 60);
        add("friend", "friends_registration", 60);
        INotifications counts = refreshCounts();
        assertEquals(2, counts.getNotificationCount(INotifications.TYPE_SNS));
        // The "target" and "other" entries both count as game notifications, giving 2; the
        // registration entry alone makes the friend count 1.
        assertEquals(2, counts.getNotificationCount(INotifications.TYPE_GAME));
        assertEquals(1, counts.getNotificationCount(INotifications.TYPE_FRIEND));
        // Counts are read from the same INotifications instance before and after the event, so the
        // reset happens in place.
        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(0, 7, null, null);
        assertEquals(0, counts.getNotificationCount(INotifications.TYPE_SNS));
    }

    // The board test uses native graphics mode so that laid-out sizes and drawable pixels are real
    // values that can be asserted.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boardFromTheDashboardShowsPagesMarksReadAndAnswersFriends() throws Exception {
        start(false);
        signIn();
        // Nine activity entries are added, aged 300 to 308 seconds, so the newest one is five
        // minutes old.
        for (int i = 0; i < 9; i++) {
            add("activity", "sns", 300 + i);
        }
        String pending = add("friend", "friends_link_pending", 7200).getString("feed_key");
        add("friend", "friends_registration", 7300);
        feed.add(server, user, "other", "game", "{name} played", 7400).put("image", server.baseUrl() + "/gone/icon.png");
        INotifications counts = refreshCounts();
        assertEquals(7, counts.getNotificationCount(INotifications.TYPE_SNS));

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.gree_actionbar_notification_icon).performClick();
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board instanceof NotificationPopupWindow && board.isShowing());
        View content = board.getContentView();
        TabWidget tabs = ((android.widget.TabHost) content.findViewById(android.R.id.tabhost)).getTabWidget();
        assertEquals("Games", ((TextView) tabs.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals(3, tabs.getTabCount());
        TestSupport.await(() -> tabs.getHeight() > 0, 5000);
        // The tab bar is 44 dp high, converted to pixels and rounded: for example, density 1.5
        // gives 66 px.
        assertEquals(Math.round(44 * ctx.getResources().getDisplayMetrics().density), tabs.getHeight());

        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager);
        NotificationPageAdapter pages = (NotificationPageAdapter) pager.getAdapter();
        // The page adapters are created asynchronously, so the test waits for the SNS adapter
        // before using it.
        TestSupport.await(() -> pages.mSnsAdapter != null, 5000);
        ListView list = new ListView(dashboard);
        NotificationAdapterBase sns = pages.mSnsAdapter;
        assertEquals(8, sns.getCount());
        View row = sns.getView(0, null, list);
        assertEquals("user1 wrote", ((TextView) row.findViewById(R.id.gree_notification_text)).getText().toString());
        assertEquals("5 minutes ago", ((TextView) row.findViewById(R.id.gree_notification_date)).getText().toString());
        // Showing the SNS page marks its entries read, both in the local count and in the server's
        // unread count for "activity".
        TestSupport.await(() -> counts.getNotificationCount(INotifications.TYPE_SNS) == 0, 5000);
        assertEquals(0, feed.unread(user, "activity"));

        // Asking for the last loaded row makes the adapter grow to 10, and asking for row 9 then
        // brings it to 9; each count is waited for because it changes only after a background
        // load.
        sns.getView(7, null, list);
        TestSupport.await(() -> sns.getCount() == 10, 5000);
        sns.getView(9, null, list);
        TestSupport.await(() -> sns.getCount() == 9, 5000);

        tabs.getChildTabViewAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        TestSupport.await(() -> pages.mFriendAdapter != null && pages.mFriendAdapter.getCount() == 2, 5000);
        // Only the link-pending friend entry has the answer button visible, and clicking it
        // removes that row from the adapter right away.
        Button friend = (Button) pages.mFriendAdapter.getView(0, null, list).findViewById(R.id.gree_notification_cell_friendBtn);
        assertEquals(View.VISIBLE, friend.getVisibility());
        friend.performClick();
        assertEquals(1, pages.mFriendAdapter.getCount());
        // The answered entry's cached row is then deleted by its key, and the server records
        // exactly one "linkedfriend" action for it.
        TestSupport.await(() -> rows("_key", pending) == 0, 5000);
        assertEquals("[linkedfriend " + pending + "]", feed.friendActions.toString());

        tabs.getChildTabViewAt(0).performClick();
        NotificationAdapterBase games = pages.mGameAdapter;
        TestSupport.await(() -> games.getCount() > 2, 5000);
        // The last game row is the "other" entry whose image URL points at a path the server
        // cannot serve.
        View game = games.getView(games.getCount() - 1, null, list);
        assertTrue(((TextView) game.findViewById(R.id.gree_notification_text)).getText().toString().endsWith(" played"));
        // The game's icon can't be fetched: the default game icon shows.
        ImageView icon = (ImageView) game.findViewById(R.id.gree_notification_icon);
        assertEquals(0xFF7E57C2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24));
    }

    // A registered local notification is scheduled with the alarm manager; when the alarm fires,
    // it is shown under notifyId 5 on the general channel. Once local notifications are disabled,
    // registering fails.
    @Test
    public void localNotificationIsScheduledAndShownOnTheGeneralChannel() throws Exception {
        start(false);
        ILocalNotification local = Injector.getInstance(ILocalNotification.class);
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("notifyId", 5);
        options.put("interval", 60);
        options.put("title", "Stamina");
        options.put("message", "Your stamina is full");
        options.put("barMessage", "Stamina full");
        assertTrue(local.regist(options));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Only the next scheduled alarm is fired, which is the one regist has just set.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.await(() -> shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(5) != null, 5000);
        Notification shown = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals(GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL, shown.getChannelId());
        assEqualsText("Stamina", shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        // cancel(5) returns false here, after the alarm has already fired and shown the
        // notification.
        assertFalse(local.cancel(5));

        local.setLocalNotificationEnabled(false);
        assertFalse(local.regist(options));
    }

    // Compares through String.valueOf, so a missing title makes the assertion fail with "null"
    // instead of throwing an exception.
    private static void assEqualsText(String expected, CharSequence actual) {
        assertEquals(expected, String.valueOf(actual));
    }

    // With push enabled, signing in through Authorizer leads to this device's registration id
    // being stored on the server as the user's notification_key.
    @Test
    public void pushTokenIsRegisteredAfterSignIn() throws Exception {
        start(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        Authorizer.authorize(activity, new Authorizer.AuthorizeListener() {
            public void onAuthorized() {
                done[0] = true;
            }

            public void onError() {
            }

            public void onCancel() {
            }
        });
        // Authorization is given up to ten seconds; the push key is awaited separately because it
        // is registered after the user id becomes known.
        TestSupport.await(() -> done[0], 10000);
        String userId = Injector.getInstance(IAuthorizer.class).getOAuthUserId();
        TestSupport.await(() -> feed.pushKeys.containsKey(userId), 5000);
        JSONObject key = feed.pushKeys.get(userId);
        assertEquals(GreeFCMUtil.getRegistrationId(ctx), key.getString("notification_key"));
        assertFalse(key.getString("notification_key").isEmpty());
    }

    // Two status-bar pushes each get their own tap intent: the first opens the board from the
    // dashboard, the second opens its permalink page.
    @Test
    public void serverPushesAreShownInTheStatusBarEachOpeningItsOwnPage() throws Exception {
        start(true);
        signIn();
        add("activity", "sns", 60);
        server.store().putFile("icon.png", CommunityRpc.PNG, "image/png");
        GGPSNSMessagingService service = Robolectric.buildService(GGPSNSMessagingService.class).create().get();
        service.onMessageReceived(push("contentType", "8", "uid", user, "message", "user2 liked your post", "ntype", "1",
                "aid", StandInServer.APP_ID, "contentText", "New like", "icon", server.baseUrl() + "/images/icon.png"));
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        TestSupport.await(() -> shadowOf(manager).getAllNotifications().size() == 1, 5000);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // contentType 8 with ntype 1 is shown on the "general" channel with the message as its
        // text, and tapping it opens DashboardActivity with the notification board requested.
        assertEquals("general", shown.getChannelId());
        assEqualsText("user2 liked your post", shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("is_open_popupwindow", false));
        // The push also stores one cached row under notification_activity.
        TestSupport.await(() -> rows("_filter", "notification_activity") == 1, 5000);

        // A later push with its own page leaves the first notification's tap as it was.
        service.onMessageReceived(push("contentType", "8", "uid", user, "message", "A gift for you", "ntype", "5",
                "aid", StandInServer.APP_ID, "permalink", server.baseUrl() + "/sns/?view=gift"));
        // ntype 5 gives notification id 5 and notification key "numNotifications005"; its
        // dashboard_url begins with the pushed permalink.
        Intent gift = shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent();
        assertEquals("numNotifications005", gift.getStringExtra("notification_key"));
        assertTrue(gift.getStringExtra("dashboard_url").startsWith(server.baseUrl() + "/sns/?view=gift"));
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("is_open_popupwindow", false));
    }

    // A message with "in-" keys is shown as an in-app popup banner instead of a status-bar
    // notification.
    @Test
    public void inGamePushIsShownAsABannerThatOpensTheBoard() throws Exception {
        start(true);
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GGPSNSMessagingService service = Robolectric.buildService(GGPSNSMessagingService.class).create().get();
        service.onMessageReceived(push("in-uid", user, "in-type", "4", "in-title", "Raid starts now", "in-badge", "150"));
        TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 5000);
        View banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Raid starts now", ((TextView) banner.findViewById(R.id.gree_notificationMessageTextView)).getText().toString());
        // A badge of 150 is shown as "99+".
        assertEquals("99+", ((TextView) banner.findViewById(R.id.gree_notificationCountImageView)).getText().toString());
        banner.performClick();
        // The tap starts DashboardActivity from the activity built above, so the started intent is
        // read from that activity's shadow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_open_popupwindow", false));
    }
}
