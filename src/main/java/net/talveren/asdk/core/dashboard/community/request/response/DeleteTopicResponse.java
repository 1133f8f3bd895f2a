/*
 * Maps the JSON-RPC reply to a delete-topic request: Response copies the envelope, and
 * DeleteResult reads status_code and community_id from "result" with optString, so numeric values
 * arrive as text.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import org.json.JSONObject;

public class DeleteTopicResponse {

    private final static String TAG = DeleteTopicResponse.class
	    .getSimpleName();

    static public class DeleteResult {
	public String status_code;
	public String community_id;

	DeleteResult(JSONObject result) {

	    if (result == null)
		return;

	    status_code = result.optString("status_code", null);
	    community_id = result.optString("community_id", null);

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
	    // This is built even when "result" is missing, so callers must test its fields for null
	    // rather than result itself.
	    result = new DeleteResult(rootObj.optJSONObject("result"));

	}
    }
}
