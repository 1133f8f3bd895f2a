/*
 * Builds the JSON text sent as post_data for request, consume-create and consume-commit API calls.
 * Each static factory fills a private Builder that wraps a JSONObject, then stores the serialized
 * string in a new ApiPostData that has no setter. Null values are dropped from the object, and int
 * and String arrays become comma-separated strings. On JSONException a factory logs the stack
 * trace and returns null, and ApiRequest's factories call getPostData on the argument directly, so
 * callers must check for null first.
 */
package net.talveren.asdk.api.request;

import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIコールの post_data をJSON形式で構築するためのクラス。
 *
 * ApiRequestは、このクラスで保持されるJSON形式で構築された文字列を post_data として通信する。
 *
 * @see ApiRequest
 */
public class ApiPostData {
  private static final String TAG = ApiPostData.class.getSimpleName();
  /**
   * Set once by the private constructor, which only build calls, so every instance holds already
   * serialized JSON.
   */
  private String mPostData;

  private ApiPostData(final String postData) {
      mPostData = postData;
  }

  public String getPostData() {
      return mPostData;
  }

  /**
   * The INPUT_KEY constants are private but still usable by the outer class's factories because
   * the class is nested; only the LIST_TYPE values are public, as values for the listType
   * argument.
   */
  public static final class RequestConsts {
      private static final String INPUT_KEY_TITLE = "title";
      private static final String INPUT_KEY_BODY = "body";
      private static final String INPUT_KEY_LIST_TYPE = "list_type";
      private static final String INPUT_KEY_TO_USER_IDS = "to_user_ids";
      private static final String INPUT_KEY_TOUCH_URL = "touch_url";
      private static final String INPUT_KEY_MOBILE_URL = "mobile_url";
      private static final String INPUT_KEY_TOUCH_IMAGE = "touch_image";
      private static final String INPUT_KEY_MOBILE_IMAGE = "mobile_image";
      private static final String INPUT_KEY_EXPIRE_TIME = "expire_time";

      private static final String INPUT_KEY_ATTRS = "attrs";

      public static final String LIST_TYPE_JOINED = "joined";
      public static final String LIST_TYPE_NOT_JOINED = "not_joined";
      public static final String LIST_TYPE_ALL = "all";
      public static final String LIST_TYPE_SPECIFIED = "specified";
  }

  /**
   * Each put returns this for chaining, and a later put with the same name overwrites the earlier
   * value.
   */
  private static class Builder {

      private JSONObject mJsonObject;

      public Builder() {
          mJsonObject = new JSONObject();
      }

      /**
       * JSONObject.put with a null value removes the name, so a null title or body leaves the key
       * out instead of sending JSON null.
       */
      public Builder put(final String name, final String value) throws JSONException {
          mJsonObject.put(name, value);
          return this;
      }

      public Builder put(final String name, final int value) throws JSONException {
          mJsonObject.put(name, value);
          return this;
      }

      public Builder put(final String name, final long value) throws JSONException {
          mJsonObject.put(name, value);
          return this;
      }

      public Builder put(final String name, final JSONObject value) throws JSONException {
          mJsonObject.put(name, value);
          return this;
      }

      public Builder put(final String name, final JSONArray value) throws JSONException {
          mJsonObject.put(name, value);
          return this;
      }

      /**
       * Joins the values with commas instead of writing a JSON array, so {"a","b"} is stored as
       * the string "a,b"; a null or empty array leaves the key out entirely.
       */
      public Builder put(final String name, final String[] values) throws JSONException {
          if (values == null || !(values.length > 0)) {
              return this;
          }

          StringBuilder strArrBuilder = new StringBuilder(values[0]);
          for (int i = 1; i < values.length; i++) {
              strArrBuilder.append(",").append(values[i]);
          }
          mJsonObject.put(name, strArrBuilder.toString());
          return this;
      }

      /**
       * Same joining for ints: {3, 7, 12} becomes the string "3,7,12", so to_user_ids is sent as
       * text, not as a number array.
       */
      public Builder put(final String name, final int[] values) throws JSONException {
          if (values == null || !(values.length > 0)) {
              return this;
          }

          StringBuilder strArrBuilder = new StringBuilder(String.valueOf(values[0]));
          for (int i = 1; i < values.length; i++) {
              strArrBuilder.append(",").append(values[i]);
          }
          mJsonObject.put(name, strArrBuilder.toString());
          return this;
      }


      public ApiPostData build() {
          return new ApiPostData(mJsonObject.toString());
      }
  }

  /**
   * Minimal request payload; a null or empty toUserIds leaves out to_user_ids.
   */
  public static ApiPostData newRequestPostData(final String title,
                                               final String body,
                                               final String listType,
                                               final int[] toUserIds) {
      ApiPostData.Builder b = new ApiPostData.Builder();
      try {
          b.put(RequestConsts.INPUT_KEY_TITLE, title)
              .put(RequestConsts.INPUT_KEY_BODY, body)
              .put(RequestConsts.INPUT_KEY_LIST_TYPE, listType)
              .put(RequestConsts.INPUT_KEY_TO_USER_IDS, toUserIds);
          return b.build();
      } catch (JSONException e) {
          GLog.printStackTrace(TAG, e);
          return null;
      }
  }

  public static ApiPostData newRequestPostData(final String title,
                                               final String body,
                                               final String listType,
                                               final int[] toUserIds,
                                               final String touchUrl,
                                               final String mobileUrl,
                                               final String touchImage,
                                               final String mobileImage,
                                               final long expireTime,
                                               final JSONObject attrs) {
      ApiPostData.Builder b = new ApiPostData.Builder();
      try {
          // Null URLs, images or attrs are simply absent from the resulting JSON.
          b.put(RequestConsts.INPUT_KEY_TITLE, title)
              .put(RequestConsts.INPUT_KEY_BODY, body)
              .put(RequestConsts.INPUT_KEY_LIST_TYPE, listType)
              .put(RequestConsts.INPUT_KEY_TO_USER_IDS, toUserIds)
              .put(RequestConsts.INPUT_KEY_TOUCH_URL, touchUrl)
              .put(RequestConsts.INPUT_KEY_MOBILE_URL, mobileUrl)
              .put(RequestConsts.INPUT_KEY_TOUCH_IMAGE, touchImage)
              .put(RequestConsts.INPUT_KEY_MOBILE_IMAGE, mobileImage)
              .put(RequestConsts.INPUT_KEY_ATTRS, attrs);

          // expire_time is written only for positive values, so 0 or a negative value sends no
          // expire_time key.
          if (expireTime > 0) {
              b.put(RequestConsts.INPUT_KEY_EXPIRE_TIME, expireTime);
          }

          return b.build();

      } catch (JSONException e) {
          GLog.printStackTrace(TAG, e);
          return null;
      }
  }

  /**
   * Both consume-create overloads write platform android and consume_type 1st; this one puts the
   * caller's JSONArray under payment_items as given, and a null array leaves that key out.
   */
  public static ApiPostData newConsumeCreatePostData(final JSONArray paymentItems) {
      ApiPostData.Builder b = new ApiPostData.Builder();
      try {
          b.put("platform", "android");
          b.put("consume_type", "1st");
          b.put("payment_items", paymentItems);
          return b.build();
      } catch (JSONException e) {
          GLog.printStackTrace(TAG, e);
          return null;
      }
  }

  /**
   * Unlike the array puts of the Builder, the shop items are wrapped in a real JSONArray under
   * shop_items, so they are sent as a JSON array.
   */
  public static ApiPostData newConsumeCreatePostData(final String[] shopItems) {
      ApiPostData.Builder b = new ApiPostData.Builder();
      try {
          b.put("platform", "android");
          b.put("consume_type", "1st");
          JSONArray jsonShopItems = new JSONArray();
          for (String shopItem : shopItems) {
              jsonShopItems.put(shopItem);
          }
          b.put("shop_items", jsonShopItems);
          return b.build();
      } catch (JSONException e) {
          GLog.printStackTrace(TAG, e);
          return null;
      }
  }

  /**
   * A null callbackUrl leaves out callback_url, giving a payload with only platform.
   */
  public static ApiPostData newConsumeCommitPostData(final String callbackUrl) {
    ApiPostData.Builder b = new ApiPostData.Builder();
    try {
        b.put("platform", "android");
        b.put("callback_url", callbackUrl);

        return b.build();
    } catch (JSONException e) {
        GLog.printStackTrace(TAG, e);
        return null;
    }
 }
}
