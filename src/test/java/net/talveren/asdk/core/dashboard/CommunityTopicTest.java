package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.dashboard.adapter.CommunityTopicComment;
import net.talveren.asdk.core.dashboard.fragment.DashboardNativeCommunityTopicFragment;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CommunityRpc;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CommunityTopicTest {
    private StandInServer server;
    private CommunityRpc.State state;
    private CommunityRpc.Community community;
    private DashboardActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server).awaitInitialized(5, TimeUnit.SECONDS);
        server.store().addUser("7", "me", 2);
        server.store().addUser("8", "owner", 2);
        Injector.bind(IAuthorizer.class, TestSupport.fakeAuthorizer(server.store().issueAccessToken("7")));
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

    private DashboardNativeCommunityTopicFragment open(String thread, boolean penalty) throws Exception {
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardWebContentFragment home = (DashboardWebContentFragment) activity.getGreeAppFragment();
        home.getCommandInterface().dispatchCommand("native_push_view", new JSONObject().put("view", "community_bbs_view")
                .put("community_id", "5").put("thread_id", thread).put("penalty", penalty));
        TestSupport.await(() -> activity.getGreeAppFragment() instanceof DashboardNativeCommunityTopicFragment
                && activity.getGreeAppFragment().getView() != null
                && activity.getGreeAppFragment().getView().findViewById(R.id.native_fragment_contents_layout).getVisibility() == View.VISIBLE, 5000);
        root = activity.getGreeAppFragment().getView();
        return (DashboardNativeCommunityTopicFragment) activity.getGreeAppFragment();
    }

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

    private void comments(int n) {
        for (int i = 1; i <= n; i++) {
            state.addComment("9", "8", "c" + i, null);
        }
    }

    @Test
    public void opensTopicFromPageCommandAndPostsComment() throws Exception {
        comments(12);
        community.members.add("7");
        open("9", false);
        assertEquals("Topic title", text(net.talveren.asdk.core.R.id.title));
        assertEquals("Cats", text(R.id.community_title_text));
        assertEquals("owner", text(R.id.creator));
        TestSupport.await(() -> rows(R.id.comment_desc_list).size() == 10, 5000);
        assertEquals("c12", rows(R.id.comment_desc_list).get(0));
        assertEquals("c3", rows(R.id.comment_desc_list).get(9));

        ((EditText) root.findViewById(R.id.gree_inline_edit)).setText("hello <emoji id=\"5\">");
        root.findViewById(R.id.gree_inline_submit).performClick();
        TestSupport.await(() -> rows(R.id.comment_desc_list).get(0).equals("hello <emoji id=\"5\">"), 5000);
        assertEquals("13", text(R.id.community_comment_num));
    }
}
