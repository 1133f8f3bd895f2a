/*
 * Holds one calendar event's fields and converts them to and from a JSON object string, with the
 * time zone carried as its ID. Every field is a nullable object type. toJson leaves out any null
 * field, while fromJson fills missing numeric keys with 0 and missing text keys with null, so a
 * round trip turns a null calendarId, startTime or duration into 0. fromByteArray decodes UTF-8
 * bytes and hands the text to fromJson, so both parsing paths share the same rules.
 */
package net.talveren.asdk.api.calendar;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetails {
    private static final String TAG = EventDetails.class.getSimpleName();
    
 // Json key
    private static final String ED_KEY_CALENDAR_ID = "calendarId";
    /**
     * Each key is used by both toJson and fromJson, so changing one alters both what is written
     * and what is read back.
     */
    private static final String ED_KEY_TITLE = "title";
    private static final String ED_KEY_DESCRIPTION = "description";
    private static final String ED_KEY_LOCATION = "location";
    private static final String ED_KEY_START_TIME = "startTime";
    private static final String ED_KEY_DURATION = "duration";
    private static final String ED_KEY_TIME_ZONE = "timeZone";

    /**
     * Fields are boxed so that a value can be unset; null means unset, and toJson leaves such a
     * field out.
     */
    private Long mCalendarId;
    private String mTitle;
    private String mDescription;
    private String mLocation;
    private Long mStartTime;
    private Integer mDuration;
    /**
     * Serialized only by its ID; fromJson resolves the ID with TimeZone.getTimeZone, which yields
     * GMT for an ID it does not recognise.
     */
    private TimeZone mTimeZone;

    public EventDetails() {
    }
    
    /**
     * copy constructor
     * 
     * @param orig An object to be copied
     */
    public EventDetails(final EventDetails orig) {
        // Copies references, so the copy and orig share the same TimeZone instance, which is
        // mutable; orig must not be null.
        mCalendarId = orig.mCalendarId;
        mTitle = orig.mTitle;
        mDescription = orig.mDescription;
        mLocation = orig.mLocation;
        mStartTime = orig.mStartTime;
        mDuration = orig.mDuration;
        mTimeZone = orig.mTimeZone;
    }

    /**
     * calendarIdプロパティの値を取得します
     * 
     * @return カレンダーID
     */
    public Long getCalendarId() {
        return mCalendarId;
    }

    /**
     * calendarIdプロパティに値を設定します
     * 
     * @param id
     *            カレンダーID
     */
    public void setCalendarId(Long id) {
        mCalendarId = id;
    }

    /**
     * titleプロパティの値を取得します
     * 
     * @return タイトル
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * titleプロパティに値を設定します
     * 
     * @param title
     *            タイトル
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * descriptionプロパティの値を取得します
     * 
     * @return 説明
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * descriptionプロパティに値を設定します
     * 
     * @param description
     *            説明
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * locationプロパティの値を取得します
     * 
     * @return 場所
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * locationプロパティに値を設定します
     * 
     * @param location
     *            場所
     */
    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * startTimeプロパティの値を取得します
     * 
     * @return 開始時間
     */
    public Long getStartTime() {
        return mStartTime;
    }

    /**
     * startTimeプロパティに値を設定します
     * 
     * @param startTime
     *            開始時間
     */
    public void setStartTime(Long startTime) {
        mStartTime = startTime;
    }

    /**
     * durationプロパティの値を取得します
     * 
     * @return 期間
     */
    public Integer getDuration() {
        return mDuration;
    }

    /**
     * durationプロパティに値を設定します
     * 
     * @param duration
     *            期間
     */
    public void setDuration(Integer duration) {
        mDuration = duration;
    }

    /**
     * timeZoneプロパティの値を取得します
     * 
     * @return TimeZone
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * timeZoneプロパティに値を設定します
     * 
     * @param timeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * Produces one line such as {EventDetails calendarId=1 title=null description=null ...},
     * printing null for unset fields; the name comes from the runtime class, so a subclass shows
     * its own name.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(this.getClass().getSimpleName()).append(" ");
        sb.append("calendarId=").append(mCalendarId).append(" ");
        sb.append("title=").append(mTitle).append(" ");
        sb.append("description=").append(mDescription).append(" ");
        sb.append("location=").append(mLocation).append(" ");
        sb.append("startTime=").append(mStartTime).append(" ");
        sb.append("duration=").append(mDuration).append(" ");
        sb.append("timeZone=").append(mTimeZone);
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * 自分自身のデータをJSON文字列に変換します
     * 
     * timeZoneはタイムゾーンIDとして出力します。
     */
    public String toJson() throws JSONException {

        JSONObject jsonObj = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset fields are absent from the
        // output rather than written as JSON null.
        jsonObj.put(ED_KEY_CALENDAR_ID, mCalendarId);
        jsonObj.put(ED_KEY_TITLE, mTitle);
        jsonObj.put(ED_KEY_DESCRIPTION, mDescription);
        jsonObj.put(ED_KEY_LOCATION, mLocation);
        jsonObj.put(ED_KEY_START_TIME, mStartTime);
        jsonObj.put(ED_KEY_DURATION, mDuration);
        // The zone is reduced to its ID, for example Asia/Tokyo, which fromJson turns back into a
        // TimeZone.
        jsonObj.put(ED_KEY_TIME_ZONE, mTimeZone != null ? mTimeZone.getID() : null);

        return jsonObj.toString();
    }
         
    /**
     * JSON文字列をデコードし、EventDetailsオブジェクトに変換して返却する
     * 
     * @param jsonStr
     *            JSON文字列
     * @return EventDetailsオブジェクト
     */
    public static EventDetails fromJson(String jsonStr) throws JSONException {
        EventDetails eventDetailObj = new EventDetails();

        // A null string is reported as JSONException, so callers handle a single exception type;
        // malformed text also fails with JSONException from the JSONObject constructor below.
        if (jsonStr == null) {
            throw new JSONException("parameter is null.");
        }

        JSONObject jsonObj = new JSONObject(jsonStr);

        // Missing or non-numeric values fall back to 0, so after parsing calendarId, startTime and
        // duration are never null.
        eventDetailObj.mCalendarId = jsonObj.optLong(ED_KEY_CALENDAR_ID, 0);
        // Text fields become null when their key is missing, which matches the keys toJson leaves
        // out for null fields.
        eventDetailObj.mTitle = jsonObj
                .optString(ED_KEY_TITLE, null);
        eventDetailObj.mDescription = jsonObj.optString(ED_KEY_DESCRIPTION, null);
        eventDetailObj.mLocation = jsonObj.optString(ED_KEY_LOCATION, null);
        eventDetailObj.mStartTime = jsonObj
                .optLong(ED_KEY_START_TIME, 0);
        eventDetailObj.mDuration = jsonObj.optInt(ED_KEY_DURATION, 0);
        // Without a fallback, optString returns an empty string for a missing key; isEmpty treats
        // that as absent and leaves mTimeZone null.
        String timeZoneId = jsonObj.optString(ED_KEY_TIME_ZONE);
        if (!TextUtils.isEmpty(timeZoneId)) {
            eventDetailObj.mTimeZone = TimeZone.getTimeZone(timeZoneId);
        }
        return eventDetailObj;
    }

    /**
     * UTF-8でエンコードされたJSON文字列をデコードし、EventDetailsオブジェクトを生成して返却する
     * 
     * @param src
     *            UTF-8でエンコードされたJSON文字列
     * @return EventDetailsオブジェクト
     */
    public static EventDetails fromByteArray(byte[] src)
            throws UnsupportedEncodingException, JSONException {
        // The bytes must be UTF-8 encoded JSON text; any parsing error surfaces as JSONException
        // from fromJson.
        String json = new String(src, "UTF-8");
        return fromJson(json);
    }

}
