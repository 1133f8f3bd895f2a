package net.talveren.asdk.core.connect;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;

/**
 * Like/Unlike REST API class.
 */
public class Like {
  private static final String LOG_TAG = "Like";
  private String mApiUrl;
  private String mRequestedUrl;
  private String mRequestedMethod;

  private GreeRequest mGreeRequest;

  public String getApiUrl() {
    return mApiUrl;
  }

  public String getRequestedUrl() {
    return mRequestedUrl;
  }

  public String getRequestedMethod() {
    return mRequestedMethod;
  }

  /**
   * The trailing slash lets the entry ids be appended directly as path segments.
   */
  public Like(Url url) {
    mApiUrl = url.getConnectUrl() + "/api/rest/like/";
  }

  /**
   * Builds "<api url><userEntryId>/<moodEntryId>/mood". For example, ids "12" and "34" give
   * ".../api/rest/like/12/34/mood". Ids are appended as given, without encoding, and a null id
   * becomes "null".
   */
  private String createLikeMoodUrl(String userEntryId, String moodEntryId) {
    StringBuilder sb = new StringBuilder(mApiUrl);
    return sb.append(userEntryId)
             .append('/')
             .append(moodEntryId)
             .append("/mood")
             .toString();
  }

  private String createLikePhotoUrl(String userEntryId, String photoEntryId) {
    StringBuilder sb = new StringBuilder(mApiUrl);
    return sb.append(userEntryId)
             .append('/')
             .append(photoEntryId)
             .append("/photo")
             .toString();
  }

  /**
   * Like a mood.
   *
   * @param userEntryId User Entry ID.
   * @param moodEntryId Mood Entry ID.
   * @param callback The information callback (response code and payload).
   */
  public void likeMood(String userEntryId, String moodEntryId, OnResponseCallbackInternal<String> callback) {
    String url = createLikeMoodUrl(userEntryId, moodEntryId);
    request(url, "POST", callback);
  }

  /**
   * Unlike a mood.
   *
   * @param userEntryId User Entry ID.
   * @param moodEntryId Mood Entry ID.
   * @param callback The information callback (response code and payload).
   */
  public void unlikeMood(String userEntryId, String moodEntryId, OnResponseCallbackInternal<String> callback) {
    String url = createLikeMoodUrl(userEntryId, moodEntryId);
    // Unlike uses the same URL as like, so only the HTTP method tells the two apart.
    request(url, "DELETE", callback);
  }

  /**
   * Like a photo.
   *
   * @param userEntryId User Entry ID.
   * @param photoEntryId Photo Entry ID.
   * @param callback The information callback (response code and payload).
   */
  public void likePhoto(String userEntryId, String photoEntryId, OnResponseCallbackInternal<String> callback) {
    String url = createLikePhotoUrl(userEntryId, photoEntryId);
    request(url, "POST", callback);
  }

  /**
   * Unlike a photo.
   *
   * @param userEntryId User Entry ID.
   * @param photoEntryId Photo Entry ID.
   * @param callback The information callback (response code and payload).
   */
  public void unlikePhoto(String userEntryId, String photoEntryId, OnResponseCallbackInternal<String> callback) {
    String url = createLikePhotoUrl(userEntryId, photoEntryId);
    request(url, "DELETE", callback);
  }

  private void request(String url,
                       String method,
                       OnResponseCallbackInternal<String> callback) {
    // Every like and unlike sends an empty JSON object as the body, DELETE included, to match the
    // JSON Content-Type header below.
    String entity = new String("{}");
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");

    StringConverter converter = new StringConverter();
    SnsResponseHandler handler = new SnsResponseHandler(callback);

    if (mGreeRequest == null) {
      new GreeRequest(url, MethodHelper.parseString(method)).entity(entity).header(headers).sync(true).request(converter, handler);
    } else {
      mGreeRequest.entity(entity)
                  .header(headers)
                  .sync(true)
                  .request(converter, handler);
    }

    // These are recorded only after the request call returns, so the getters show the most recent
    // completed call. If the request throws, the previous values stay.
    mRequestedUrl = url;
    mRequestedMethod = method;
  }
}
