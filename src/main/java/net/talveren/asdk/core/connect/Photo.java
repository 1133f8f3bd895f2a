package net.talveren.asdk.core.connect;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.SnsResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;

/**
 * Photo REST API class.
 */
public class Photo {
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

    public Photo(Url url) {
        // The trailing slash lets the user entry id be appended directly as a path segment.
        mApiUrl = url.getConnectUrl() + "/api/rest/photo/entries/";
    }

    /**
     * Get album's photo URL, width, height information of a certain album.
     *
     * @param userEntryId Entry ID of the user.
     * @param albumId Entry ID of the album.
     * @param offset Pagination offset.
     * @param limit Pagination limit.
     * @param callback The information callback (response code and payload).
     */
    public void getAlbumInfo(String userEntryId,
            String albumId, int offset, int limit,
            OnResponseCallbackInternal<String> callback) {
        // For example, user "12", album "7", offset 0 and limit 20 give
        // ".../photo/entries/12?album_id=7&offset=0&limit=20". Values are not URL-encoded, and
        // offset and limit are sent without any range check.
        StringBuilder sb = new StringBuilder(mApiUrl);
        sb.append(userEntryId)
                .append("?album_id=")
                .append(albumId)
                .append("&offset=")
                .append(offset)
                .append("&limit=")
                .append(limit);

        request(sb.toString(), "GET", callback);
    }

    /**
     * Get photo URL, width, height information of a certain photo.
     *
     * @param userEntryId Entry ID of the user.
     * @param photoEntryId Entry ID of the photo.
     * @param callback The information callback (response code and payload).
     */
    public void getInfo(
            String userEntryId, String photoEntryId, OnResponseCallbackInternal<String> callback) {
        StringBuilder sb = new StringBuilder(mApiUrl);
        // For example, ids "12" and "34" give ".../photo/entries/12/34".
        sb.append(userEntryId).append('/').append(photoEntryId);

        request(sb.toString(), "GET", callback);
    }

    private void request(String url,
            String method,
            OnResponseCallbackInternal<String> callback) {
        Map<String, String> headers = new HashMap<String, String>();
        // The JSON Content-Type header is sent even though these GET requests carry no body.
        headers.put("Content-Type", "application/json");

        StringConverter converter = new StringConverter();
        SnsResponseHandler handler = new SnsResponseHandler(callback);

        if (mGreeRequest == null) {
            new GreeRequest(url, MethodHelper.parseString(method))
                    .header(headers)
                    .sync(true)
                    .request(converter, handler);
        } else {
            mGreeRequest
                    .entity(null)
                    .header(headers)
                    .sync(true)
                    .request(converter, handler);
        }

        // These are recorded only after the request call returns, so the getters show the most
        // recent completed call.
        mRequestedUrl = url;
        mRequestedMethod = method;
    }
}
