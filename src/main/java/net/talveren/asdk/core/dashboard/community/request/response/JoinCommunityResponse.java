/*
 * Maps the JSON-RPC reply to a join-community request, whose result carries only the community id.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import org.json.JSONObject;

public class JoinCommunityResponse {

    private final static String TAG = JoinCommunityResponse.class
	    .getSimpleName();

    static public class JoinResult {
	public String community_id;

	JoinResult(JSONObject result) {
	    if (result == null)
		return;

	    community_id = result.optString("community_id", null);

	}
    }

    static public class Response {
	public String jsonrpc;
	public String id;
	public JoinResult result;

	public Response(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // Unlike the sibling responses, result stays null when the key is absent; a key holding a
	    // non-object still creates a JoinResult with a null community_id.
	    if (rootObj.has("result"))
		result = new JoinResult(rootObj.optJSONObject("result"));

	}
    }
}
