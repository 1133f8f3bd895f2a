/*
 * Runs API requests against a test server and records each callback as a short string in events,
 * so a test can wait for a count and then compare the list. Echo builds an echo action from a
 * query string, and the parameters it sends decide which path the reply takes: a success with
 * paging, an error code, a bad signature, or a scope-out that starts the permission flow. setUp
 * starts the server, initializes the platform and signs in with a token the server issues for user
 * 1, in that order, because the token comes from the running server.
 */
package net.talveren.asdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.apinet.RequestExecuter;

import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private StandInServer server;
    private final List<String> events = new ArrayList<String>();
    private JSONObject entry;
    private ApiResponse.Paging paging;

    /**
     * One callback serves every request in a test: onSuccess keeps the latest entry and paging in
     * fields, and each method appends one string to events, which is the list that run counts.
     */
    private final OnApiResponseCallback callback = new OnApiResponseCallback() {
        public void onSuccess(int result, JSONObject e, ApiResponse.Paging p, String rawBody) {
            entry = e;
            paging = p;
            events.add("success " + result);
        }

        public void onFailure(int errorType, int httpStatus, Map<String, String> headers, String body) {
            events.add("failure " + errorType + " " + httpStatus + " " + body);
        }

        public void onPermissionScopedOut(String resolveUrl) {
            events.add("scoped out " + resolveUrl);
        }

        public void onUpdatedPermission() {
            events.add("updated");
        }

        public void onCanceledUpdatePermission() {
            events.add("canceled");
        }
    };

    private class Echo extends RequestMessage {
        Echo(Context c, String method, String query) {
            super(c, callback);
            setAction("echo").setMethod(method).setVersion("v1.0");
            Map<String, Object> q = new TreeMap<String, Object>();
            // Each pair is split on "=", and a pair without "=" throws
            // ArrayIndexOutOfBoundsException at the [1] index. An empty piece, such as the one a
            // trailing "&" leaves, is skipped.
            for (String kv : query.split("&")) {
                if (!kv.isEmpty()) {
                    // Values are kept as sent, so "word=a b" sends "a b" with its space. A
                    // repeated key keeps its last value, so "a=1&a=2" sends a=2.
                    q.put(kv.split("=")[0], kv.split("=")[1]);
                }
            }
            setQueryParameters(q);
        }

        /**
         * Once "updated" has been recorded, this returns false and does nothing. Before that, it
         * calls onUpdatedPermission directly, with no dialog, and returns true, so the scope-out
         * test needs no UI.
         */
        @Override
        public boolean showPermissionConfirmation(OnPermissionConfirmListener listener) {
            if (events.contains("updated")) {
                return false;
            }
            listener.onUpdatedPermission(this);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server);
        TestSupport.signIn(server.store().issueAccessToken("1"));
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * Starts the request and then waits up to 10000 ms until events holds at least count entries.
     * The count is a running total within a test, so a test's third run passes 3.
     */
    private void run(RequestMessage msg, int count) {
        new ApiRequest(msg).execute();
        TestSupport.await(() -> events.size() >= count, 10000);
    }

    @Test
    public void callerMessageGetsEntryAndPagingOfSignedReply() throws Exception {
        // The reply is expected to carry limit 5, offset 0 and has_more true, and the entry echoes
        // back the signed-in user, the query and the body.
        Echo msg = new Echo(RuntimeEnvironment.getApplication(), "POST", "paging=1&limit=5&word=a b");
        // The non-ASCII title checks that the post body is encoded and read back unchanged.
        msg.setPostData("{\"title\":\"日本語のタイトル\"}");
        run(msg, 1);
        assertEquals("[success 0]", events.toString());
        assertEquals("1", entry.getString("user_id"));
        assertEquals("a b", entry.getJSONObject("query").getString("word"));
        assertEquals("日本語のタイトル", entry.getJSONObject("body").getString("title"));
        assertEquals(5, paging.limit);
        assertEquals(0, paging.offset);
        assertTrue(paging.has_more);
    }

    @Test
    public void twoLeggedMessageIsSignedWithoutUser() throws Exception {
        // The method is given in lowercase, and result=NG makes onSuccess report result 1 instead
        // of 0.
        Echo msg = new Echo(RuntimeEnvironment.getApplication(), "get", "result=NG");
        msg.setOAuthType(RequestMessage.OAUTH_TYPE.TWO_LEGGED);
        run(msg, 1);
        assertEquals("[success 1]", events.toString());
        // A two-legged request carries no user, so the echoed user_id is null. The reply has no
        // paging, so the paging field stays null.
        assertTrue(entry.isNull("user_id"));
        assertNull(paging);
    }

    @Test
    public void errorCodesBadSignatureAndScopeOutAreReported() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // All four runs share one events list, so the counts they wait for grow from 1 to 4.
        run(new Echo(c, "GET", "error=5&status=400"), 1);
        run(new Echo(c, "DELETE", "error=10500&status=403"), 2);
        run(new Echo(c, "PUT", "error=20001&status=500").setPostData("{}"), 3);
        run(new Echo(c, "GET", "sign=bad"), 4);
        // The first number in each failure string is errorType. Code 5 gives 1, 10500 gives 2 and
        // 20001 gives 3, and a bad signature on an HTTP 200 reply gives 0, with the body still
        // passed on.
        assertEquals("failure 1 400 {\"code\":5,\"message\":\"error\"}", events.get(0));
        assertTrue(events.get(1).startsWith("failure 2 403 "));
        assertTrue(events.get(2).startsWith("failure 3 500 "));
        assertTrue(events.get(3).startsWith("failure 0 200 {\"result\":\"OK\""));

        // Clearing the list restarts the count, so the scope-out run waits for five new events.
        events.clear();
        run(new Echo(c, "GET", "resolve_url=x"), 5);
        // the permission worker reports "updated" at once, the success waits on the main looper
        Collections.sort(events);
        // Sorting removes the thread-dependent order. The five expected entries show two
        // scope-outs and two successes around a single permission update.
        assertEquals("[scoped out x, scoped out x, success 0, success 0, updated]", events.toString());
    }

    @Test
    public void permissionDialogClosedWithBackIsCanceled() throws Exception {
        // This anonymous internal message is not an Echo, so it keeps the default permission
        // confirmation and a scope-out shows a dialog. validatePostData is overridden to accept
        // any body.
        InternalRequestMessage msg = new InternalRequestMessage(RuntimeEnvironment.getApplication(), callback) {
            protected boolean validatePostData(String postData) {
                return true;
            }
        };
        msg.setActionInternal("echo");
        msg.setMethodInternal("GET");
        msg.setVersionInternal("v1.0");
        msg.setQueryParametersInternal(new TreeMap<String, Object>(Map.of("resolve_url", "x")));
        RequestExecuter.execute(msg);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null, 10000);
        // Pressing back on that dialog must lead to onCanceledUpdatePermission, which the next
        // line waits up to 5000 ms for.
        ShadowDialog.getLatestDialog().onBackPressed();
        TestSupport.await(() -> events.contains("canceled"), 5000);
    }

    @Test
    public void requestToOtherUsersIsPosted() throws Exception {
        // The request is addressed to users 2 and 3. The server stores the post body, in which
        // to_user_ids arrives joined by commas as "2,3".
        ApiPostData data = ApiPostData.newRequestPostData("招待", "come", "specified", new int[] {2, 3});
        ApiRequest.newRequest(RuntimeEnvironment.getApplication(), data, callback).execute();
        TestSupport.await(() -> events.size() >= 1, 10000);
        assertEquals("[success 0]", events.toString());
        assertEquals("1", entry.getString("request_id"));
        JSONObject stored = server.store().requests.get(0);
        assertEquals("2,3", stored.getString("to_user_ids"));
        assertEquals("招待", stored.getString("title"));
    }
}
