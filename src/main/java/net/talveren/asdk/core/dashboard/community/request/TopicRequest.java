/*
 * Sends community topic and comment operations to the SNS API as JSON-RPC 2.0 batches and hands
 * the parsed results to typed listeners. Each public method fills a format template with its
 * arguments, wraps the resulting object in a JSONArray, and passes the array text to requestBase,
 * which posts it through the injected SnsApiClient. On success the body is parsed back into a
 * JSONArray and converted into the matching Response type. On failure the status, headers and body
 * go to the listener unchanged. A response body that cannot be parsed is reported through
 * onFailure with status 400, no headers and a fixed message, so listeners handle both cases on one
 * path. The class keeps only static constants, so calls share no mutable state.
 */
package net.talveren.asdk.core.dashboard.community.request;

import java.net.HttpURLConnection;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.community.request.response.CommentListResponse;
import net.talveren.asdk.core.dashboard.community.request.response.CreateCommentResponse;
import net.talveren.asdk.core.dashboard.community.request.response.DeleteCommentResponse;
import net.talveren.asdk.core.dashboard.community.request.response.DeleteTopicResponse;
import net.talveren.asdk.core.dashboard.community.request.response.JoinCommunityResponse;
import net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsApiClient;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods, constant templates and listener interfaces, so callers use it
 * without creating an instance.
 */
public class TopicRequest {
    private static final String TAG = TopicRequest.class.getSimpleName();

    /**
     * Each template holds %s slots that String.format fills with the raw text of its arguments, so
     * ids land in the JSON without quotes and a null argument becomes the literal null. Text the
     * parser cannot read as JSON makes new JSONObject throw JSONException. The renderer field is
     * sent with every call alongside the standard JSON-RPC fields.
     */
    private static final String FORMAT_GET_COMMUNITY = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.get\",\"params\":{\"community_id\":%s, \"get_app\":true}}";
    /**
     * offset and limit arrive as ints and %s prints them in decimal, so offset 20 and limit 10
     * yield "offset":20, "limit":10.
     */
    private static final String FORMAT_GET_COMMENTLIST = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.Topic.Comment.getList\",\"params\":{\"user_id\":%s, \"thread_id\":%s, \"offset\":%s, \"limit\":%s}}";
    /**
     * The boolean more prints as the bare literal true or false, so it reaches the server as a
     * JSON boolean rather than a string.
     */
    private static final String FORMAT_GET_COMMENTLIST_WITH_ID = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.Topic.Comment.getListFromCommentId\",\"params\":{\"user_id\":%s, \"community_id\":%s, \"thread_id\":%s, \"comment_id\":%s, \"more\":%s, \"limit\":%s}}";
    /**
     * The community, topic and permission templates use ids 1, 2 and 3, so the three calls batched
     * by getTopicInfo carry distinct JSON-RPC ids; the single-call templates all reuse id 1.
     */
    private static final String FORMAT_GET_TOPIC = "{\"jsonrpc\":\"2.0\", \"renderer\":\"nativeview\", \"id\":2, \"method\":\"Community.Topic.get\",\"params\":{\"user_id\":%s, \"thread_id\":%s}}";
    /**
     * The permissions slot takes a whole JSON array, filled from PERMISSIONS rather than from
     * caller input.
     */
    private static final String FORMAT_GET_PERMISSION = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":3, \"method\":\"Permission.get\",\"params\":{\"permissions\":%s}}";
    private static final String FORMAT_JOIN_COMMUNITY = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.join\",\"params\":{\"user_id\":%s, \"community_id\":%s}}";
    private static final String FORMAT_DELETE_COMMENT = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.Topic.Comment.delete\",\"params\":{\"user_id\":%s, \"community_id\":%s, \"thread_id\":%s, \"comment_id\":%s}}";
    private static final String FORMAT_DELETE_TOPIC = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.Topic.delete\",\"params\":{\"user_id\":%s, \"thread_id\":%s}}";
    /**
     * thread_msg and imagedata receive strings that createComment has already quoted. The brackets
     * around the last slot make imagedata a one-element array holding the base64 text.
     */
    private static final String FORMAT_CREATE_COMMENT = "{\"jsonrpc\":\"2.0\",\"renderer\":\"nativeview\", \"id\":1, \"method\":\"Community.Topic.Comment.create\",\"params\":{\"user_id\":%s, \"community_id\":%s, \"thread_id\":%s, \"thread_msg\":%s, \"imagedata\":[%s]}}";
    /**
     * Written as JSON array text so it can be spliced directly into FORMAT_GET_PERMISSION.
     */
    private static final String PERMISSIONS = "[\"community\", \"community_topic_comment\", \"community_topic_commentWithPhoto\", \"community_community_join\", \"community_community_invite\"]";

    /**
     * Fetches community, topic and permission data in one round trip by putting three JSON-RPC
     * calls into a single batch array.
     */
    public static void getTopicInfo(String userId, String communityId,
            String threadId, final GetTopicInfoListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            requestJsons.put(new JSONObject(String.format(FORMAT_GET_COMMUNITY, communityId)));//get Community
            requestJsons.put(new JSONObject(String.format(FORMAT_GET_TOPIC, userId, threadId)));//get Topic
            requestJsons.put(new JSONObject(String.format(FORMAT_GET_PERMISSION, PERMISSIONS)));//get Permission
        } catch (JSONException e) {
            // Build failures are only logged, and the request is still sent with whatever objects
            // were added before the exception. An error on the second template sends a one-element
            // batch, and an error on the first sends an empty array.
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        // The anonymous callback adapts SnsApiClient's raw string callback to the typed
        // GetTopicInfoListener; every other method repeats this pattern with its own Response
        // type.
        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    // The body is expected to be a JSON array of results matching the batch; a
                    // body that is an object or plain text throws here and takes the 400 path
                    // below.
                    JSONArray json = new JSONArray(body);
                    // Unlike the other methods, this passes the whole response array rather than
                    // its first element, so all three batch results reach
                    // TopicInfoResponse.Response. The fully qualified name refers to the same
                    // class as the imported TopicInfoResponse.
                    net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse.Response res =
                            new net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse.Response(json);
                    // The listener may be null; every callback checks it before use, so a caller
                    // can send a request without observing the outcome.
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        // Malformed JSON is turned into status 400 with a null header map and a
                        // fixed message, so the listener receives it through the same onFailure
                        // method as transport errors.
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                // Failures reported by SnsApiClient are forwarded with their original status,
                // headers and body.
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Sends one Comment.getList call for the thread with the given offset and limit, and reports
     * the first result of the response batch.
     */
    public static void getCommentList(String userId, String threadId,
            final int offset, final int limit, final GetCommentListListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            requestJsons.put(new JSONObject(String.format(FORMAT_GET_COMMENTLIST, userId,
                    threadId, offset, limit)));
        } catch (JSONException e) {
            // With only one call in the batch, any build failure leaves the array empty, and the
            // text "[]" is still posted.
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    // getJSONObject(0) throws JSONException when the response array is empty or
                    // its first entry is not an object, which routes to the 400 failure path
                    // below.
                    CommentListResponse.Response res =
                            new CommentListResponse.Response(json.getJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Handles responses the same way as getCommentList, but the request is keyed by a comment id
     * and the more flag instead of an offset. Both methods deliver results through
     * GetCommentListListener.
     */
    public static void getCommentListWithCommentId(String userId, String communityId,
            String threadId, String commentId, boolean more, final int limit,
            final GetCommentListListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            // Six arguments fill six slots in order: user, community, thread, comment, more,
            // limit. Reordering them would silently swap fields in the request.
            requestJsons.put(new JSONObject(String.format(FORMAT_GET_COMMENTLIST_WITH_ID, userId,
                    communityId, threadId, commentId, more, limit)));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    CommentListResponse.Response res =
                            new CommentListResponse.Response(json.getJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Sends Community.join for the user and community, and reports the first result of the batch
     * as a JoinCommunityResponse.Response.
     */
    public static void joinCommunity(String userId, String communityId,
            final JoinCommunityListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            requestJsons.put(new JSONObject(String.format(FORMAT_JOIN_COMMUNITY,
                    userId, communityId)));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    JoinCommunityResponse.Response res =
                            new JoinCommunityResponse.Response(json.getJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Sends Community.Topic.delete for the user and thread; unlike deleteComment, the request
     * carries no community id.
     */
    public static void deleteTopic(String userId, String threadId,
            final DeleteTopicListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            requestJsons.put(new JSONObject(String.format(FORMAT_DELETE_TOPIC,
                    userId, threadId)));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    DeleteTopicResponse.Response res =
                            new DeleteTopicResponse.Response(json.optJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Posts a comment together with base64 image data in a single Community.Topic.Comment.create
     * call.
     */
    public static void createComment(String userId, String communityId,
            String threadId, String comment, String base64,
            final CreateCommentListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            // Unlike the ids, comment and base64 pass through JSONObject.quote, which wraps them
            // in double quotes and escapes quotes, backslashes and control characters. For
            // example, the text He said "hi" becomes "He said \"hi\"", so the template stays valid
            // JSON.
            requestJsons.put(new JSONObject(String.format(FORMAT_CREATE_COMMENT,
                    userId, communityId, threadId, JSONObject.quote(comment), JSONObject.quote(base64))));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    CreateCommentResponse.Response res =
                            new CreateCommentResponse.Response(json.getJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Deletes one comment, identified by community, thread and comment ids, and reports the first
     * result of the batch.
     */
    public static void deleteComment(String userId, String communityId,
            String threadId, String commentId, final DeleteCommentListener listener) {
        JSONArray requestJsons = new JSONArray();

        try {
            // The four arguments fill the user, community, thread and comment slots in that order.
            requestJsons.put(new JSONObject(String.format(FORMAT_DELETE_COMMENT,
                    userId, communityId, threadId, commentId)));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IllegalFormatException e) {
            GLog.printStackTrace(TAG, e);
        }

        requestBase(requestJsons.toString(), new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                    final String body) {
                try {
                    JSONArray json = new JSONArray(body);
                    DeleteCommentResponse.Response res =
                            new DeleteCommentResponse.Response(json.getJSONObject(0));
                    if (listener != null) {
                        listener.onSuccess(statusCode, allHeaders, res);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, null, "Received invalid response.");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                    String body) {
                if (listener != null) {
                    listener.onFailure(statusCode, allHeaders, body);
                }
            }
        });
    }

    /**
     * Every public method sends its request through here. The batch text is posted with POST to
     * the SNS API URL through the SnsApiClient obtained from Injector, and the callback receives
     * the raw response string.
     */
    private static final void requestBase(final String requestJsons,
            final OnResponseCallbackInternal<String> listener) {

        // requestJsons is already a String, so toString returns the same text. The null and false
        // arguments are the same for every request.
        Injector.getInstance(SnsApiClient.class).oauth(Url.getSnsApiUrl(),
                "POST", null, requestJsons.toString(), false, listener);
    }

    /**
     * Callback for getTopicInfo. onSuccess receives the parsed three-call batch; onFailure
     * receives either the server's reply or status 400, null headers and "Received invalid
     * response." when parsing fails.
     */
    public interface GetTopicInfoListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }

    /**
     * Shared by getCommentList and getCommentListWithCommentId, which both parse the first batch
     * result into CommentListResponse.Response.
     */
    public interface GetCommentListListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                CommentListResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }

    /**
     * Callback for joinCommunity, with the same failure contract as the other listeners.
     */
    public interface JoinCommunityListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                JoinCommunityResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }

    /**
     * Callback for deleteTopic; its onSuccess body may come from a null first entry, as noted in
     * deleteTopic.
     */
    public interface DeleteTopicListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                DeleteTopicResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }

    /**
     * Callback for createComment, receiving the parsed first batch result or a failure.
     */
    public interface CreateCommentListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                CreateCommentResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }

    /**
     * Callback for deleteComment, receiving the parsed first batch result or a failure.
     */
    public interface DeleteCommentListener {
        public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                DeleteCommentResponse.Response body);
        public void onFailure(int statusCode, Map<String, List<String>> allHeaders,
                String body);
    }
}
