/*
 * Drives the native community topic screen end to end under Robolectric, against a local test
 * server whose store holds users, communities, topics and comments. Each test seeds the store,
 * opens the screen through the dashboard's page command, then acts on views and waits for the
 * server state or the UI to change. The helpers share the activity and root fields: open must run
 * before rows, text or row, since those read views from root, and a test that moves to another
 * topic must reassign root. Comment lists load ten at a time, newest first in the descending list
 * and oldest first in the ascending one.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import fj.data.Either;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.UpgradeListener;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.dashboard.adapter.CommunityTopicComment;
import net.talveren.asdk.core.dashboard.fragment.DashboardNativeCommunityTopicFragment;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputTest;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CommunityRpc;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CommunityTopicTest {
    /**
     * Started fresh in each setUp; its store is what the screen reads and writes.
     */
    private StandInServer server;
    /**
     * Community part of the server store, used both to seed topics and comments and to check what
     * the screen changed.
     */
    private CommunityRpc.State state;
    private CommunityRpc.Community community;
    /**
     * Set by push, while root is set by open; both always refer to the most recently opened
     * screen.
     */
    private DashboardActivity activity;
    private View root;

    /**
     * Waits until the local user is loaded before any screen opens, so tests that depend on who is
     * signed in, such as owner edits or deleting one's own comment, see user 7; user 8 owns
     * community 5 and topic 9, which most tests open.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server).awaitInitialized(5, TimeUnit.SECONDS);
        server.store().addUser("7", "me", 2);
        server.store().addUser("8", "owner", 2);
        TestSupport.signIn(server.store().issueAccessToken("7"));
        new UserInfoUpdater(RuntimeEnvironment.getApplication()).request();
        TestSupport.await(() -> Core.getLocalUser() != null, 5000);
        state = server.store().community;
        community = state.addCommunity("5", "Cats", "8");
        state.addTopic("9", "5", "8", "Topic title", "Hello");
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * Builds a fresh dashboard and asks its home web page to push the topic screen through the
     * native_push_view command, passing penalty through. It waits for nothing, so a test expecting
     * the load to fail can call it directly.
     */
    private void push(String thread, boolean penalty) throws Exception {
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardWebContentFragment home = (DashboardWebContentFragment) activity.getGreeAppFragment();
        home.getCommandInterface().dispatchCommand("native_push_view", new JSONObject().put("view", "community_bbs_view")
                .put("community_id", "5").put("thread_id", thread).put("penalty", penalty));
    }

    /**
     * Waits until the topic fragment is on top and its contents layout is visible, meaning the
     * topic has loaded, then captures its view in root for the helpers below.
     */
    private DashboardNativeCommunityTopicFragment open(String thread, boolean penalty) throws Exception {
        push(thread, penalty);
        TestSupport.await(() -> activity.getGreeAppFragment() instanceof DashboardNativeCommunityTopicFragment
                && activity.getGreeAppFragment().getView() != null
                && activity.getGreeAppFragment().getView().findViewById(R.id.native_fragment_contents_layout).getVisibility() == View.VISIBLE, 5000);
        root = activity.getGreeAppFragment().getView();
        return (DashboardNativeCommunityTopicFragment) activity.getGreeAppFragment();
    }

    /**
     * Reads texts from the wrapped adapter, so the list's header and footer rows are neither
     * counted nor cast to CommunityTopicComment.
     */
    private List<String> rows(int listId) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) ((ListView) root.findViewById(listId)).getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < a.getWrappedAdapter().getCount(); i++) {
            texts.add(((CommunityTopicComment) a.getWrappedAdapter().getItem(i)).getComment());
        }
        return texts;
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** The URL of the web page pushed on top of the topic screen. */
    private String pushedPage() {
        // Waits because the page may not have been pushed yet when the click that requests it
        // returns.
        TestSupport.await(() -> activity.getGreeAppFragment() instanceof DashboardWebContentFragment
                && shadowOf(((DashboardWebContentFragment) activity.getGreeAppFragment()).getWebView()).getLastLoadedUrl() != null, 5000);
        return shadowOf(((DashboardWebContentFragment) activity.getGreeAppFragment()).getWebView()).getLastLoadedUrl();
    }

    /**
     * Asks the wrapped adapter for a new view with no recycled view, so the row reflects the
     * item's current state even if the list has not laid it out.
     */
    private View row(int listId, int position) {
        ListView list = (ListView) root.findViewById(listId);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
    }

    /** Widths of the emoji bitmaps drawn in the text (-1: no bitmap). */
    private static String emojiWidths(TextView view) {
        List<Integer> widths = new ArrayList<Integer>();
        for (ImageSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class)) {
            widths.add(span.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) span.getDrawable()).getBitmap().getWidth() : -1);
        }
        // Returned as a string such as "[32, 4]" so tests can await an exact match.
        return widths.toString();
    }

    /**
     * Acts on the latest dialog: a negative item presses its positive button, as a confirmation,
     * and any other value clicks that list entry. Idling the main looper afterwards runs the work
     * the click posted before the test continues.
     */
    private static void clickDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item < 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog).clickOnItem(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds comments c1..cn from user 8 to topic 9 in that order, so cn is the newest and c1 the
     * oldest.
     */
    private void comments(int n) {
        for (int i = 1; i <= n; i++) {
            state.addComment("9", "8", "c" + i, null);
        }
    }

    @Test
    public void opensTopicFromPageCommandAndPostsComment() throws Exception {
        comments(12);
        community.members.add("7");
        // Membership is what gives user 7 the comment box; a non-member gets a join button
        // instead.
        open("9", false);
        // A member's comment box sits below the topic and its comments, which keep their room.
        View input = root.findViewById(R.id.gree_dashboard_inline_input_view);
        TestSupport.await(() -> input.getHeight() > 0, 5000);
        assertEquals(input.getTop(), root.findViewById(R.id.native_fragment_contents_layout).getBottom());
        assertTrue(input.getTop() > root.getHeight() / 2);
        assertEquals("Topic title", text(net.talveren.asdk.core.R.id.title));
        assertEquals("Cats", text(R.id.community_title_text));
        assertEquals("owner", text(R.id.creator));
        // The first page holds ten comments newest first: from c12 down to c(12 - 10 + 1) = c3,
        // leaving c1 and c2 for a later page.
        TestSupport.await(() -> rows(R.id.comment_desc_list).size() == 10, 5000);
        assertEquals("c12", rows(R.id.comment_desc_list).get(0));
        assertEquals("c3", rows(R.id.comment_desc_list).get(9));

        ((EditText) root.findViewById(R.id.gree_inline_edit)).setText("hello <emoji id=\"5\">");
        // The emoji markup is sent as typed; the new comment must head the descending list with
        // that exact text, and the count goes from 12 to 13.
        root.findViewById(R.id.gree_inline_submit).performClick();
        TestSupport.await(() -> rows(R.id.comment_desc_list).get(0).equals("hello <emoji id=\"5\">"), 5000);
        assertEquals("13", text(R.id.community_comment_num));
    }

    @Test
    @Config(shadows = NativeInputTest.ShadowOsDup.class)
    public void galleryPhotoIsPostedWithTheComment() throws Exception {
        community.members.add("7");
        DashboardNativeCommunityTopicFragment topic = open("9", false);
        // Writes a small PNG into the cache and hands it back as a gallery result, under the
        // inline-input image request code taken from resources.
        File file = new File(activity.getCacheDir(), "pick.png");
        Files.write(file.toPath(), CommunityRpc.PNG);
        topic.onActivityResult(activity.getResources().getInteger(R.integer.gree_request_code_get_image_from_inline),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((EditText) root.findViewById(R.id.gree_inline_edit)).setText("pic");
        root.findViewById(R.id.gree_inline_submit).performClick();
        // Passes only when the single new comment is "pic" and its row shows a photo, so the
        // picked image was posted along with the text.
        TestSupport.await(() -> rows(R.id.comment_desc_list).equals(Arrays.asList("pic"))
                && row(R.id.comment_desc_list, 0).findViewById(R.id.gree_comment_photo).getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void descListPagesOlderComments() throws Exception {
        comments(15);
        open("9", false);
        // Fifteen comments load as c15..c6 on the first page.
        TestSupport.await(() -> rows(R.id.comment_desc_list).size() == 10, 5000);
        ListView list = (ListView) root.findViewById(R.id.comment_desc_list);
        // Selecting the last row scrolls the list to its end, which requests the next page; the
        // looper is idled so the scroll is handled.
        list.setSelection(list.getCount() - 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The second page adds the remaining five, c5 at index 10 through c1 at index 14.
        TestSupport.await(() -> rows(R.id.comment_desc_list).size() == 15, 5000);
        assertEquals("c5", rows(R.id.comment_desc_list).get(10));
        assertEquals("c1", rows(R.id.comment_desc_list).get(14));
    }

    @Test
    public void ascListStartsAtTheOldestAndAppendsOnlyNewerAfterPosting() throws Exception {
        comments(12);
        community.members.add("7");
        open("9", false);
        ((RadioButton) root.findViewById(R.id.asc)).setChecked(true);
        // Checking the asc button switches to the ascending list, which starts at c1 and shows ten
        // rows.
        TestSupport.await(() -> rows(R.id.comment_asc_list).size() == 10, 5000);
        assertEquals("c1", rows(R.id.comment_asc_list).get(0));
        ListView list = (ListView) root.findViewById(R.id.comment_asc_list);
        // Scrolling to its end loads the last two, c11 and c12.
        list.setSelection(list.getCount() - 1);
        TestSupport.await(() -> rows(R.id.comment_asc_list).size() == 12, 5000);
        ((EditText) root.findViewById(R.id.gree_inline_edit)).setText("new");
        root.findViewById(R.id.gree_inline_submit).performClick();
        // After posting, only the new comment is appended: the list grows by exactly one, ending
        // c11, c12, new, so nothing already shown is loaded twice.
        TestSupport.await(() -> rows(R.id.comment_asc_list).size() == 13, 5000);
        assertEquals("[c11, c12, new]", rows(R.id.comment_asc_list).subList(10, 13).toString());
    }

    @Test
    public void topicOwnerEditsAndDeletesTheTopic() throws Exception {
        // Topic 10 belongs to user 7, so its topic button offers a menu rather than a report page.
        state.addTopic("10", "5", "7", "Mine", "body");
        open("10", false);
        root.findViewById(R.id.topic_button).performClick();
        // Menu item 0 opens the web edit page; going back must return to the topic screen.
        clickDialog(0);
        assertTrue(pushedPage().contains("view=community_topic_edit"));
        activity.onBackPressed();
        TestSupport.await(() -> activity.getGreeAppFragment() instanceof DashboardNativeCommunityTopicFragment, 5000);

        root.findViewById(R.id.topic_button).performClick();
        // Menu item 1 asks for confirmation; the positive button deletes the topic on the server
        // and pops the screen, leaving only the home entry on the back stack.
        clickDialog(1);
        clickDialog(-1);
        TestSupport.await(() -> !state.topics.containsKey("10")
                && activity.getSupportFragmentManager().getBackStackEntryCount() == 1, 5000);
    }

    @Test
    public void othersReportTheTopic() throws Exception {
        open("9", false);
        // For a topic owned by someone else the same button skips the menu and pushes the
        // moderation page aimed at the owner, user 8.
        root.findViewById(R.id.topic_button).performClick();
        String page = pushedPage();
        assertTrue(page, page.contains("view=moderation_add") && page.contains("target_user_id=8"));
    }

    @Test
    public void nonMemberJoinsAndSeesTheRequestPending() throws Exception {
        open("9", false);
        Button join = (Button) root.findViewById(R.id.community_action_button);
        assertEquals("Join community", join.getText().toString());
        // Not being a member hides the comment box entirely.
        assertEquals(View.GONE, root.findViewById(R.id.gree_dashboard_inline_input_view).getVisibility());
        join.performClick();
        // After joining, the button shows the pending text and the server lists user 7 as pending,
        // not as a member.
        TestSupport.await(() -> join.getText().toString().equals("Join request pending"), 5000);
        assertTrue(community.pending.contains("7"));
    }

    @Test
    public void upgradeBannerUpgradesAndGoesAway() throws Exception {
        // Grade 1, below the grade 2 that setUp gives, makes the screen show the upgrade banner
        // instead of the join button.
        server.store().users.get("7").grade = 1;
        IAuthorizer signedIn = Injector.getInstance(IAuthorizer.class);
        // Replaces the bound authorizer with a proxy that forwards every call to the signed-in one
        // except upgrade; upgrade sets user 7's grade to its second argument and calls the
        // listener in its fourth at once, so no real upgrade flow runs.
        Injector.bind(IAuthorizer.class, (IAuthorizer) Proxy.newProxyInstance(IAuthorizer.class.getClassLoader(),
                new Class<?>[] {IAuthorizer.class}, (proxy, m, args) -> {
                    if (!m.getName().equals("upgrade")) {
                        return m.invoke(signedIn, args);
                    }
                    server.store().users.get("7").grade = (Integer) args[1];
                    ((UpgradeListener) args[3]).onUpgrade();
                    return null;
                }));
        open("9", false);
        View banner = root.findViewById(R.id.community_upgrade_text);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.community_action_button).getVisibility());
        // After the upgrade the banner must hide and the join button appear, so the screen reacts
        // to the new grade without reopening.
        banner.performClick();
        TestSupport.await(() -> banner.getVisibility() == View.GONE
                && root.findViewById(R.id.community_action_button).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, root.findViewById(R.id.community_user_information_line).getVisibility());
    }

    @Test
    public void penaltyBannerDisablesInputAndOpensHelp() throws Exception {
        community.members.add("7");
        open("9", true);
        // With penalty set, a member still sees the comment box, but its edit field is disabled.
        assertTrue(!root.findViewById(R.id.gree_inline_edit).isEnabled());
        root.findViewById(R.id.community_penalty_text).performClick();
        assertTrue(pushedPage().contains("view=help_penalty"));
    }

    @Test
    public void titleAndPhotosNavigate() throws Exception {
        CommunityRpc.Topic topic = state.topics.get("9");
        // Four photos, p0..p3, are attached to topic 9 and served under /files/.
        for (int i = 0; i < 4; i++) {
            topic.photos.add("p" + i + ".png");
            server.store().putFile("p" + i + ".png", CommunityRpc.PNG, "image/png");
        }
        open("9", false);
        TestSupport.await(() -> root.findViewById(R.id.topic_image_3).getVisibility() == View.VISIBLE, 5000);
        // A topic with photos shows the collapsed header: each line below the one before.
        TestSupport.await(() -> root.findViewById(R.id.text_collapsed).getHeight() > 0, 5000);
        assertTrue(root.findViewById(R.id.icon).getTop() >= root.findViewById(R.id.title_collapsed).getBottom());
        assertTrue(root.findViewById(R.id.collapse_button).getTop() >= root.findViewById(R.id.text_collapsed).getBottom());
        // topic_image_1 opens the first photo, p0, in the image viewer, with its full server URL
        // in the JSON params extra.
        root.findViewById(R.id.topic_image_1).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/files/p0.png", new JSONObject(photo.getStringExtra("params")).getString("url"));
        // The community name links to the community's own page.
        root.findViewById(R.id.community_title_text).performClick();
        assertTrue(pushedPage().contains("view=community_view"));
    }

    @Test
    public void linksOpenTopicsNativelyAndOtherPagesInTheSubBrowser() throws Exception {
        state.addTopic("11", "5", "8", "Other", "x");
        // Topic 12 links first to a plain server page and second to the dashboard URL of topic 11.
        state.addTopic("12", "5", "8", "Links", "see " + server.baseUrl() + "/page and "
                + Url.getSnsUrl() + "#view=community_bbs_view&community_id=5&thread_id=11");
        Fragment first = open("12", false);
        TextView body = (TextView) root.findViewById(net.talveren.asdk.core.R.id.text);
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
        // The plain link opens the sub-browser activity with the URL unchanged instead of pushing
        // a page.
        links[0].onClick(body);
        Intent sub = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubBrowserActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page", sub.getStringExtra("url"));
        // The collapsed copy of the text, which fits its lines, routes its links the same way.
        TextView collapsed = (TextView) root.findViewById(R.id.text_collapsed);
        ((Spanned) collapsed.getText()).getSpans(0, collapsed.length(), ClickableSpan.class)[0].onClick(collapsed);
        assertEquals(sub.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        // The topic link instead pushes a new native topic screen; the wait needs a fragment other
        // than first, so it cannot pass on the old screen.
        links[1].onClick(body);
        TestSupport.await(() -> activity.getGreeAppFragment() != first
                && activity.getGreeAppFragment() instanceof DashboardNativeCommunityTopicFragment
                && activity.getGreeAppFragment().getView() != null, 5000);
        // The helpers read root, so it must follow the new screen before text is used.
        root = activity.getGreeAppFragment().getView();
        TestSupport.await(() -> text(net.talveren.asdk.core.R.id.title).equals("Other"), 5000);
    }

    @Test
    public void commentRowsShowPhotosAndDeleteOwnComments() throws Exception {
        server.store().putFile("q.png", CommunityRpc.PNG, "image/png");
        state.addComment("9", "8", "c1", "q.png");
        // c1 by user 8 carries photo q.png; "mine" by user 7 is added later, so the descending
        // list shows it at row 0 and c1 at row 1.
        state.addComment("9", "7", "mine", null);
        open("9", false);
        TestSupport.await(() -> rows(R.id.comment_desc_list).size() == 2
                && row(R.id.comment_desc_list, 1).findViewById(R.id.gree_comment_photo).getVisibility() == View.VISIBLE, 5000);
        // A comment photo opens the viewer with the commenter's user id, 8, in its params.
        row(R.id.comment_desc_list, 1).findViewById(R.id.gree_comment_photo).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("8", new JSONObject(photo.getStringExtra("params")).getString("user_id"));
        // Delete is hidden on another user's comment and offered on user 7's own.
        assertEquals(View.GONE, row(R.id.comment_desc_list, 1).findViewById(R.id.gree_comment_delete).getVisibility());
        // Deleting needs the confirmation; afterwards both the list and the server store keep only
        // c1.
        row(R.id.comment_desc_list, 0).findViewById(R.id.gree_comment_delete).performClick();
        clickDialog(-1);
        TestSupport.await(() -> rows(R.id.comment_desc_list).equals(Arrays.asList("c1")), 5000);
        assertEquals(Arrays.asList("c1"), state.commentTexts("9"));
    }

    @Test
    public void localAndRemoteEmojiAreDrawn() throws Exception {
        server.store().putFile("e.png", CommunityRpc.PNG, "image/png");
        String remote = "<img src=\"" + server.baseUrl() + "/files/e.png\">";
        // The topic text holds one local emoji by id and one remote image served by the test
        // server; the comment holds only the remote image.
        state.addTopic("13", "5", "8", "Emoji", "a <emoji id=\"5\"> b " + remote);
        state.addComment("13", "8", "c " + remote, null);
        open("13", false);
        // the local emoji from the 32 px asset, the remote one as served (4 px)
        TestSupport.await(() -> emojiWidths((TextView) root.findViewById(net.talveren.asdk.core.R.id.text)).equals("[32, 4]"), 5000);
        TestSupport.await(() -> emojiWidths((TextView) row(R.id.comment_desc_list, 0).findViewById(R.id.gree_comment_text)).equals("[4]"), 5000);
    }

    @Test
    public void failedTopicLoadShowsTheServerErrorAndCloses() throws Exception {
        // Thread 404 is never added to the store, so the load fails; push is used because open
        // would wait for contents that never appear.
        push("404", false);
        // The screen shows an error dialog and is popped, leaving just the home entry.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getSupportFragmentManager().getBackStackEntryCount() == 1, 5000);
        assertEquals(activity.getString(R.string.gree_dashboard_sdk_static_error_page_message_default),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void snsApiHandsJsonRpcErrorsToOnFailureInOrderAndAnswersBlockingCalls() throws Exception {
        List<String> got = new ArrayList<String>();
        JSONObject get = new JSONObject("{jsonrpc:'2.0',id:1,method:'Community.get',params:{community_id:5}}");
        // A JSON-RPC batch holding a valid Community.get call and a call to an unknown method.
        new SnsApi().request(new JSONArray().put(get).put(new JSONObject("{jsonrpc:'2.0',id:2,method:'No.such'}")),
                new SnsApi.SnsApiListener() {
                    public void onSuccess(int status, Map<String, List<String>> headers, String body) {
                        got.add("success");
                    }

                    public void onFailure(int status, Map<String, List<String>> headers, String body) {
                        got.add(status + " " + body);
                    }
                });
        // Nothing is delivered before request returns, so the listener is called later rather than
        // inside the call.
        assertTrue(got.isEmpty());
        TestSupport.await(() -> !got.isEmpty(), 5000);
        // Strips the "200 " prefix (three digits and a space) before parsing the batch body;
        // onSuccess would have added "success", so the prefix check also proves onFailure got the
        // reply.
        JSONArray replies = new JSONArray(got.get(0).substring(4));
        assertTrue(got.get(0).startsWith("200 ") && replies.getJSONObject(0).getJSONObject("result").getString("name").equals("Cats"));
        // -32601 is the JSON-RPC "method not found" code; the error sits in the second slot, after
        // the result, matching the order of the request.
        assertEquals(-32601, replies.getJSONObject(1).getJSONObject("error").getInt("code"));
        // requestNonCallback blocks and returns its answer, so it runs on its own thread through a
        // FutureTask, letting the test bound the wait to five seconds; the right side of the
        // Either holds the response body.
        FutureTask<Either<String, String>> call = new FutureTask<>(() -> new SnsApi().requestNonCallback(get.toString()));
        new Thread(call).start();
        assertEquals("Cats", new JSONObject(call.get(5, TimeUnit.SECONDS).right().value()).getJSONObject("result").getString("name"));
    }
}
