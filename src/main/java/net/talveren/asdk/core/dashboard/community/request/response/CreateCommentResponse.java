/*
 * Maps the JSON-RPC reply to a create-comment request: Response copies the envelope fields and
 * passes its "result" object to CreateResult, which copies five values, with missing strings
 * becoming null and a missing count 0.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import org.json.JSONObject;

public class CreateCommentResponse {

    private final static String TAG = CreateCommentResponse.class
	    .getSimpleName();

    static public class CreateResult {
	public String user_id;
	public String thread_id;
	public String comment_id;
	public int comment_count;
	public String msg;

	CreateResult(JSONObject result) {
	    if (result == null)
		return;

	    user_id = result.optString("user_id", null);
	    thread_id = result.optString("thread_id", null);
	    comment_id = result.optString("comment_id", null);
	    comment_count = result.optInt("comment_count");
	    msg = result.optString("msg", null);

	}
    }

    static public class Response {
	public String jsonrpc;
	public String id;
	public CreateResult result;

	public Response(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // A missing or non-object "result" still produces a CreateResult, with every field left
	    // empty.
	    result = new CreateResult(rootObj.optJSONObject("result"));

	}
    }
}
