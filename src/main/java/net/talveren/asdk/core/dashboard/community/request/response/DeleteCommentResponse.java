/*
 * Maps the JSON-RPC reply to a delete-comment request, copying the envelope and, through
 * DeleteResult, the user and thread ids from "result"; absent keys become null.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import org.json.JSONObject;

public class DeleteCommentResponse {

    private final static String TAG = DeleteCommentResponse.class
	    .getSimpleName();

    static public class DeleteResult {
	public String user_id;
	public String thread_id;

	DeleteResult(JSONObject result) {

	    if (result == null)
		return;

	    user_id = result.optString("user_id", null);
	    thread_id = result.optString("thread_id", null);

	}
    }

    static public class Response {
	public String jsonrpc;
	public String id;
	public DeleteResult result;

	public Response(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // result is never null once rootObj is non-null; its fields are null when "result" is
	    // absent.
	    result = new DeleteResult(rootObj.optJSONObject("result"));

	}
    }
}
