/*
 * Holds the id, nickname and grade read from a people-API JSON entry. The nested listener reports
 * either the users with their start index and total, or the HTTP status, headers and body of a
 * failure.
 */
package net.talveren.asdk.api;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The signed-in user's profile as the people API returns it.
 */
public class GreeUser {
    private String mId;
    private String mNickname;
    /**
     * Grade 1 applies both to a new object and when the JSON has no userGrade.
     */
    private int mUserGrade = 1;

    public static GreeUser fromJson(JSONObject entry) {
        GreeUser user = new GreeUser();
        // With a null fallback, a missing key gives null rather than an empty string.
        user.mId = entry.optString("id", null);
        user.mNickname = entry.optString("nickname", null);
        user.mUserGrade = entry.optInt("userGrade", 1);
        return user;
    }

    public String getId() {
        return mId;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getUserGrade() {
        return mUserGrade;
    }

    public interface GreeUserListener {
        void onSuccess(int startIndex, int totalResults, GreeUser[] entry);

        void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String body);
    }
}
