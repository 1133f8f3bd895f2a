/*
 * Parses a batched reply that arrives as a JSON array of three JSON-RPC responses, read by
 * position: the community, one of its topics, and the caller's permissions. Response hands each
 * element to its own envelope class, which builds a result tree: CommunityResult with optional
 * OfficialInfo and AppInfo (whose Profiles hold up to two LabelInfo entries), CommunityTopicResult
 * with its photos, and PermissionResult with one PermissionCategory per known action. Constructors
 * return early on null, and most nested objects are made only when their key exists, so absent
 * branches stay null. Missing strings become null, numbers 0 and flags false.
 */
package net.talveren.asdk.core.dashboard.community.request.response;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfoResponse {

    private final static String TAG = TopicInfoResponse.class.getSimpleName();

    /**
     * Reads target_grade from an upgrade entry; it stays 0 when the key is missing or the argument
     * is null.
     */
    static public class PermissionInfoUpgrade {
	public int target_grade;

	public PermissionInfoUpgrade(JSONObject grade) {
	    if (grade == null)
		return;

	    if (grade.has("target_grade"))
		target_grade = grade.optInt("target_grade");
	}
    }

    /**
     * Wraps one entry of a category's "info"; upgrade stays null unless the key exists, and is an
     * empty PermissionInfoUpgrade when the key holds a non-object.
     */
    static public class PermissionInfo {
	public PermissionInfoUpgrade upgrade;

	public PermissionInfo(JSONObject info) {
	    if (info == null)
		return;

	    if (info.has("upgrade"))
		this.upgrade = new PermissionInfoUpgrade(
			info.optJSONObject("upgrade"));
	}
    }

    static public class PermissionCategory {
	public boolean is_permitted;
	public List<PermissionInfo> info;

	/**
	 * is_permitted is false when missing. info is null when the key is absent; otherwise it is
	 * built from an array with one PermissionInfo per element, or, when the value is not an array,
	 * it is a single-entry list parsed from the value as an object.
	 */
	public PermissionCategory(JSONObject category) {
	    if (category == null)
		return;

	    is_permitted = category.optBoolean("is_permitted");
	    if (category.has("info")) {
		JSONArray information = category.optJSONArray("info");
		info = new ArrayList<PermissionInfo>();
		if (information != null) {
		    information = category.optJSONArray("info");
		    for (int i = 0; i < information.length(); i++) {
			info.add(new PermissionInfo(information
				.optJSONObject(i)));
		    }
		} else {
		    PermissionInfo permissionInfo = new PermissionInfo(
			    category.optJSONObject("info"));
		    info.add(permissionInfo);
		}
	    }
	}
    }

    /**
     * A null argument, such as a non-object array element, leaves every field null or 0.
     */
    static public class CommunityTopicPhotoInfo {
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

	public CommunityTopicPhotoInfo(JSONObject photoInfo) {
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
	}
    }

    static public class LabelInfo {
	public String html;
	public String label;
	public String short_label_first;
	public String short_label_second;

	/**
	 * Copies four string keys of a profile label; absent keys stay null.
	 */
	public LabelInfo(JSONObject label) {
	    if (label == null)
		return;

	    html = label.optString("html", null);
	    this.label = label.optString("label", null);
	    short_label_first = label.optString("short_label_first", null);
	    short_label_second = label.optString("short_label_second", null);
	}

	/**
	 * Rebuilds a JSON object from the four fields and returns its text; org.json's put drops a key
	 * whose value is null, so a label with only html set prints as {"html":"..."}. On
	 * JSONException the exception goes to GLog.printStackTrace under TAG, and null is returned
	 * instead of a string.
	 */
	@Override
	public String toString() {
	    try {
		JSONObject json = new JSONObject();
		json.put("html", html);
		json.put("label", label);
		json.put("short_label_first", short_label_first);
		json.put("short_label_second", short_label_second);
		return json.toString();
	    } catch (JSONException e) {
		GLog.printStackTrace(TAG, e);
		return null;
	    }
	}
    }

    static public class Profiles {
	public LabelInfo label_1;
	public LabelInfo label_2;

	/**
	 * Reads the labels stored under the string keys "1" and "2"; each stays null when its key is
	 * absent, and becomes an all-null LabelInfo when the key holds a non-object.
	 */
	public Profiles(JSONObject profiles) {
	    if (profiles == null)
		return;

	    if (profiles.has("1"))
		label_1 = new LabelInfo(profiles.optJSONObject("1"));

	    if (profiles.has("2"))
		label_2 = new LabelInfo(profiles.optJSONObject("2"));
	}
    }

    static public class AppInfo {
	public String app_id;
	public Profiles profiles;

	/**
	 * app_id is read as text; profiles is parsed only when its key exists.
	 */
	public AppInfo(JSONObject appInfo) {
	    if (appInfo == null)
		return;

	    app_id = appInfo.optString("app_id", null);

	    if (appInfo.has("profiles"))
		profiles = new Profiles(appInfo.optJSONObject("profiles"));
	}
    }

    static public class OfficialInfo {
	public String type;
	public String ad_id;
	public boolean make_topic_limit;
	public boolean make_event_limit;

	/**
	 * The two limit flags default to false when absent; optBoolean also accepts the strings "true"
	 * and "false".
	 */
	public OfficialInfo(JSONObject officialInfo) {
	    if (officialInfo == null)
		return;

	    type = officialInfo.optString("type", null);
	    ad_id = officialInfo.optString("ad_id", null);
	    make_topic_limit = officialInfo.optBoolean("make_topic_limit");
	    make_event_limit = officialInfo.optBoolean("make_event_limit");
	}
    }

    static public class PermissionResult {
	public PermissionCategory community;
	public PermissionCategory community_topic_comment;
	public PermissionCategory community_topic_commentWithPhoto;
	public PermissionCategory community_community_join;
	public PermissionCategory community_community_invite;

	/**
	 * Each of the five categories is built only when its exact key is present, so a missing one
	 * stays null and callers must null-check before reading is_permitted. Keys are matched
	 * case-sensitively, e.g. "community_topic_commentWithPhoto".
	 */
	PermissionResult(JSONObject result) {
	    if (result == null)
		return;

	    if (result.has("community"))
		this.community = new PermissionCategory(
			result.optJSONObject("community"));

	    if (result.has("community_topic_comment"))
		this.community_topic_comment = new PermissionCategory(
			result.optJSONObject("community_topic_comment"));

	    if (result.has("community_topic_commentWithPhoto"))
		this.community_topic_commentWithPhoto = new PermissionCategory(
			result.optJSONObject("community_topic_commentWithPhoto"));

	    if (result.has("community_community_join"))
		this.community_community_join = new PermissionCategory(
			result.optJSONObject("community_community_join"));

	    if (result.has("community_community_invite"))
		this.community_community_invite = new PermissionCategory(
			result.optJSONObject("community_community_invite"));
	}
    }

    static public class CommunityTopicResult {
	public String id;
	public String community_id;
	public String thread_name;
	public String thread_msg;
	public int msg_num;
	public String timestamp;
	public String regist_date;
	public String user_id;
	public String img_url_25;
	public String img_url_48;
	public String img_url_80;
	public String img_url_160;
	public String img_type;
	public String nickname;
	public boolean bookmarked;
	public boolean is_owner;
	public List<CommunityTopicPhotoInfo> photo_info;

	public CommunityTopicResult(JSONObject result) {
	    if (result == null)
		return;

	    id = result.optString("id", null);
	    community_id = result.optString("community_id", null);
	    thread_name = result.optString("thread_name", null);
	    thread_msg = result.optString("thread_msg", null);
	    msg_num = result.optInt("msg_num");
	    timestamp = result.optString("timestamp", null);
	    regist_date = result.optString("regist_date", null);
	    user_id = result.optString("user_id", null);
	    img_url_25 = result.optString("img_url_25", null);
	    img_url_48 = result.optString("img_url_48", null);
	    img_url_80 = result.optString("img_url_80", null);
	    img_url_160 = result.optString("img_url_160", null);
	    img_type = result.optString("img_type", null);
	    nickname = result.optString("nickname", null);
	    bookmarked = result.optBoolean("bookmarked");
	    is_owner = result.optBoolean("is_owner");

	    // photo_info stays null when the key is absent or not an array; a non-object element still
	    // adds an all-empty CommunityTopicPhotoInfo.
	    if (result.has("photo_info")) {
		JSONArray arr = result.optJSONArray("photo_info");
		if (arr != null) {
		    photo_info = new ArrayList<CommunityTopicPhotoInfo>();
		    JSONObject photoInfo = null;
		    for (int i = 0; i < arr.length(); i++) {
			photoInfo = arr.optJSONObject(i);
			photo_info.add(new CommunityTopicPhotoInfo(photoInfo));
		    }
		}
	    }
	}
    }

    static public class CommunityResult {
	public String id;
	public String name;
	public String description;
	public int join_num;
	public int genre;
	public int community_type;
	public int community_topic;
	public String timestamp;
	public String registtime;
	public String img_type;
	public String img_url;
	public String img_url_25;
	public String img_url_48;
	public String img_url_80;
	public String img_url_160;
	public String owner_id;
	public String nickname;
	public boolean member;
	public boolean invited;
	public boolean pending;
	public boolean is_write_limit;
	public boolean is_read_limit;
	public boolean is_join_limit;
	public boolean is_manage_limit;
	public OfficialInfo is_official;
	public boolean is_owner;
	public AppInfo app_info;

	public CommunityResult(JSONObject result) {
	    if (result == null)
		return;

	    id = result.optString("id", null);
	    name = result.optString("name", null);
	    description = result.optString("description", null);
	    // These four counts use optInt, which also converts numeric strings and gives 0 when the
	    // key is absent or not a number.
	    join_num = result.optInt("join_num");
	    genre = result.optInt("genre");
	    community_type = result.optInt("community_type");
	    community_topic = result.optInt("community_topic");
	    timestamp = result.optString("timestamp", null);
	    registtime = result.optString("registtime", null);
	    img_type = result.optString("img_type", null);
	    img_url = result.optString("img_url", null);
	    img_url_25 = result.optString("img_url_25", null);
	    img_url_48 = result.optString("img_url_48", null);
	    img_url_80 = result.optString("img_url_80", null);

	    img_url_160 = result.optString("img_url_160", null);

	    owner_id = result.optString("owner_id", null);
	    nickname = result.optString("nickname", null);
	    member = result.optBoolean("member");
	    invited = result.optBoolean("invited");
	    pending = result.optBoolean("pending");
	    is_write_limit = result.optBoolean("is_write_limit");
	    is_read_limit = result.optBoolean("is_read_limit");
	    is_join_limit = result.optBoolean("is_join_limit");
	    is_manage_limit = result.optBoolean("is_manage_limit");

	    // The check lets is_official be sent as false instead of an object: optString turns the
	    // value into text, so false leaves the field null, an object is parsed, and any other
	    // value such as true gives an OfficialInfo with every field empty because optJSONObject
	    // then returns null.
	    if (result.has("is_official")) {
		if (!"false".equals(result.optString("is_official")))
		    is_official = new OfficialInfo(result
			    .optJSONObject("is_official"));
	    }
	    is_owner = result.optBoolean("is_owner");

	    // Same rule as is_official: a false value leaves app_info null, an object is parsed, and a
	    // non-object value other than false yields an empty AppInfo.
	    if (result.has("app_info")) {
		if (!"false".equals(result.optString("app_info")))
		    app_info = new AppInfo(result.optJSONObject("app_info"));
	    }
	}
    }

    static public class PermissionResponse {
	public String jsonrpc;
	public String id;
	public PermissionResult result;

	public PermissionResponse(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // result is created whenever rootObj is non-null, even when "result" is absent; then all
	    // five categories stay null.
	    result = new PermissionResult(rootObj.optJSONObject("result"));

	}
    }

    static public class CommunityTopicResponse {
	public String jsonrpc;
	public String id;
	public CommunityTopicResult result;

	public CommunityTopicResponse(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // With "result" absent this still yields a CommunityTopicResult whose strings and
	    // photo_info are null and whose flags are false.
	    result = new CommunityTopicResult(rootObj.optJSONObject("result"));

	}
    }

    static public class CommunityResponse {
	public String jsonrpc;
	public String id;
	public CommunityResult result;

	public CommunityResponse(JSONObject rootObj) {
	    if (rootObj == null)
		return;
	    jsonrpc = rootObj.optString("jsonrpc", null);
	    id = rootObj.optString("id", null);
	    // A missing "result" gives a CommunityResult with null is_official and app_info, since
	    // their keys cannot be found.
	    result = new CommunityResult(rootObj.optJSONObject("result"));

	}
    }

    static public class Response {
	public CommunityResponse community;
	public CommunityTopicResponse community_topic;
	public PermissionResponse permissions;

	/**
	 * Elements are taken by fixed index: 0 community, 1 topic, 2 permissions. A shorter array or a
	 * non-object element gives that envelope null fields and a null result rather than an
	 * exception, extra elements are ignored, and a different order is not detected.
	 */
	public Response(JSONArray rootArr) {
	    if (rootArr == null)
		return;

	    community = new CommunityResponse(rootArr.optJSONObject(0));
	    community_topic = new CommunityTopicResponse(
		    rootArr.optJSONObject(1));
	    permissions = new PermissionResponse(rootArr.optJSONObject(2));
	}
    }
}
