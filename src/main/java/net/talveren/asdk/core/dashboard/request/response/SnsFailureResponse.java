/*
 * Parses a JSON-RPC error reply, as in the sample above, into a FailureResponse with its nested
 * ErrorResult. A null object leaves every field at its default.
 */
package net.talveren.asdk.core.dashboard.request.response;

import org.json.JSONObject;

/**
 * <pre>{
 *    "jsonrpc": "2.0",
 *    "id": "123456",
 *    "error": {
 *      "code": 169913,
 *      "message": "Access is denied."
 *    }
 *}</pre>
 *
 */
public class SnsFailureResponse{
	
	private static final String TAG = SnsFailureResponse.class.getSimpleName();
	
	public static class ErrorResult {
		public int code;
		public String message;
		
		public ErrorResult(JSONObject obj){
			if(obj == null) return;
			
			code = obj.optInt("code");
			message = obj.optString("message", null);
		}
	}

	public static class FailureResponse {
		public String jsonrpc;
		public String id;
		public ErrorResult error;
		
		public FailureResponse(JSONObject obj){
			if(obj == null) return;
			
			jsonrpc = obj.optString("jsonrpc", null);
			id = obj.optString("id", null);
			// A missing error key still yields a non-null ErrorResult, with code 0 and message
			// null.
			error = new ErrorResult(obj.optJSONObject("error"));
		}
	}
	
}
