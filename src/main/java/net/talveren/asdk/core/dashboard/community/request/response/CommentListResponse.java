/*
 * Turns the JSON-RPC reply to a comment-list request into plain objects with public fields.
 * Response reads the envelope and passes its "result" object to CommentListResult, which builds
 * one Comment per element of "comment_list"; each Comment then builds one CommentPhotoInfo per
 * element of its "photo_info" array. Every constructor accepts null and returns early with fields
 * at their Java defaults, so partial input gives partly filled objects rather than exceptions.
 * Absent string keys become null, absent numbers 0 and absent flags false.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListResponse {

    private final static String TAG = CommentListResponse.class
	    .getSimpleName();

    static public class CommentPhotoInfo {
	public String photo_id;
	public String web_path_640;
	public String web_path_240;
	public String web_path_75;
	public String user_id;
	public String photo_hash;
	public String photo_type;
	public int photo_height;
	public int photo_width;
	public int photo_byte;
	public String photo_shot_datetime;
	public String photo_regist_datetime;
	public String photo_timestamp;
	public String web_path;

	/**
	 * A null argument, which includes an array element that was not a JSON object, leaves every
	 * field null or 0.
	 */
	public CommentPhotoInfo(JSONObject photoInfo) {
	    if (photoInfo == null)
		return;

	    photo_id = photoInfo.optString("photo_id", null);
	    web_path_640 = photoInfo.optString("web_path_640", null);
	    web_path_240 = photoInfo.optString("web_path_240", null);
	    web_path_75 = photoInfo.optString("web_path_75", null);
	    user_id = photoInfo.optString("user_id", null);
	    photo_hash = photoInfo.optString("photo_hash", null);
	    photo_type = photoInfo.optString("photo_type", null);
	    photo_height = photoInfo.optInt("photo_height");
	    photo_width = photoInfo.optInt("photo_width");
	    photo_byte = photoInfo.optInt("photo_byte");
	    photo_shot_datetime = photoInfo.optString("photo_shot_datetime",
		    null);
	    photo_regist_datetime = photoInfo.optString(
		    "photo_regist_datetime", null);
	    photo_timestamp = photoInfo.optString("photo_timestamp", null);
	    web_path = photoInfo.optString("web_path", null);
	}
    }

    static public class Comment {
	public String id;
	public String thread_msg;
	public String timestamp;
	public String img_url_48;
	public String img_url_80;
	public String img_url_160;
	public String user_id;
	public String nickname;
	public boolean is_owner;
	public List<CommentPhotoInfo> photo_info;

	public Comment(JSONObject result) {
	    if (result == null)
		return;

	    id = result.optString("id", null);
	    thread_msg = result.optString("thread_msg", null);
	    timestamp = result.optString("timestamp", null);
	    img_url_48 = result.optString("img_url_48", null);
	    img_url_80 = result.optString("img_url_80", null);
	    img_url_160 = result.optString("img_url_160", null);
	    user_id = result.optString("user_id", null);
	    nickname = result.optString("nickname", null);
	    is_owner = result.optBoolean("is_owner");

	    // photo_info stays null, not empty, when the key is missing or not an array, so readers
	    // must null-check it; a non-object element still adds an all-empty CommentPhotoInfo,
	    // keeping list positions aligned with the array.
	    if (result.has("photo_info")) {
		JSONArray arr = result.optJSONArray("photo_info");
		if (arr != null) {
		    photo_info = new ArrayList<CommentPhotoInfo>();
		    JSONObject photoInfo = null;
		    for (int i = 0; i < arr.length(); i++) {
			photoInfo = arr.optJSONObject(i);
			photo_info.add(new CommentPhotoInfo(photoInfo));
		    }
		}
	    }
	}
    }

    static public class CommentListResult {
	public int comment_count;
	public List<Comment> comment_list;

	public CommentListResult(JSONObject result) {
	    if (result == null)
		return;
	    comment_count = result.optInt("comment_count");
	    // Unlike photo_info, this list is created before the array is checked, so a reply without
	    // "comment_list" gives an empty list, not null; comment_count is read on its own and never
	    // compared with the list size.
	    comment_list = new ArrayList<Comment>();
	    JSONArray commentList = result.optJSONArray("comment_list");
	    if (commentList != null) {
		for (int i = 0; i < commentList.length(); i++) {
		    JSONObject comment = commentList.optJSONObject(i);
		    comment_list.add(new Comment(comment));
		}
	    }
	}
    }

    static public class Response {
	public String jsonrpc;
	public String id;
	public CommentListResult result;

	public Response(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // result is always built once rootObj is non-null; a missing or non-object "result" gives
	    // a CommentListResult with count 0 and a null comment_list, since its constructor returns
	    // before creating the list.
	    result = new CommentListResult(rootObj.optJSONObject("result"));

	}
    }
}
