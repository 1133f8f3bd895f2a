/*
 * Builds one HTTP request through chained setters that each return this, then sends it through the
 * shared client from GreeHttpClientFactory. The URL, method, OAuth type, headers, entity and sync
 * flag are stored in fields and passed to the client unchanged. request reports setup failures to
 * the handler, while requestNonCallback returns them as Either.left. Both methods check the same
 * three things in order: that a client exists, that the URL is non-null, and that the URL converts
 * to a URI. Call parameter before sending, because it changes mUrl in place.
 */
package net.talveren.asdk.core.request;

import fj.data.Either;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class GreeRequest {
    private static final String TAG = GreeRequest.class.getSimpleName();

    /**
     * Requests are 3-legged unless oauth is called, and headers and entity stay null unless set.
     */
    protected Constants.OAUTH_TYPE mOauthType = Constants.OAUTH_TYPE._3LEGGED;
    protected Map<String, String> mHeaders = null;
    protected String mUrl;
    protected Constants.HTTP_METHOD mMethodType;
    protected Object mEntity = null;
    protected boolean mSync = false;

    public GreeRequest(String url, Constants.HTTP_METHOD method) {
        mUrl = url;
        mMethodType = method;
    }

    public GreeRequest oauth(Constants.OAUTH_TYPE type) {
        mOauthType = type;
        return this;
    }

    public GreeRequest header(Map<String, String> header) {
        mHeaders = header;
        return this;
    }

    public GreeRequest entity(Object entity) {
        mEntity = entity;
        return this;
    }

    /**
     * <pre>
     * If this value is to true，It work synchronously
     * </pre>
     * 
     * @param sync
     *            boolean
     * @return GreeRequest this instance
     */
    public GreeRequest sync(boolean sync) {
        mSync = sync;
        return this;
    }

    public GreeRequest parameter(Map<String, Object> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            mUrl += "/?" + RequestUtil.toQueryString(parameters);
        }
        return this;
    }

    /**
     * Setup failures are sent to responseHandler.onFailure, so the handler must be non-null for
     * those paths. Once the checks pass, all further outcomes are left to the client.
     */
    public <T> void request(IConverter<T> converter, ResponseHandler<T> responseHandler) {

        // create client if necessary
        GreeBaseClient client = GreeHttpClientFactory.getClient();
        if (client == null) {
            redirect2fail(responseHandler, "client is null");
            return;
        }

        // url
        if (mUrl == null) {
            redirect2fail(responseHandler, "url is null");
            return;
        }
        // A malformed URL is logged inside getUri and comes back as null, so it is reported here
        // rather than thrown.
        URI uri = getUri(mUrl);
        if (uri == null) {
            redirect2fail(responseHandler, "url could not convert to uri");
            return;
        }
        // request to server
        client.request(uri, mMethodType, mHeaders, mEntity, mSync, responseHandler, converter,
                mOauthType);
    }

    /**
     * Same checks as request, but failures come back as Either.left messages. The request is
     * always sent with sync true whatever mSync holds, and responseHandler is never handed to the
     * client.
     */
    public <T> Either<String, T> requestNonCallback(IConverter<T> converter, ResponseHandler<T> responseHandler) {

        // create client if necessary
        GreeBaseClient client = GreeHttpClientFactory.getClient();
        if (client == null) {
            return Either.left("client is null");
        }

        // url
        if (mUrl == null) {
            return Either.left("url is null");
        }
        URI uri = getUri(mUrl);
        if (uri == null) {
            return Either.left("url could not convert to uri");
        }
        // request to server
        return client.requestNonCallback(uri, mMethodType, mHeaders, mEntity, true,
                converter, mOauthType);
    }

    /**
     * Every setup failure uses status 400 with null headers and a null response, and only the
     * message tells them apart.
     */
    private <T> void redirect2fail(ResponseHandler<T> handler, String msg) {
        handler.onFailure(400, null, null, msg);
    }

    /**
     * new URL rejects an unknown or missing protocol, and toURI then rejects characters that URIs
     * disallow, such as a raw space. Either failure is logged and gives null.
     */
    private URI getUri(String url) {
        try {
            return new URL(url).toURI();
        } catch (URISyntaxException e) {
            RequestLogger.getInstance().e(TAG, e.getMessage());
        } catch (MalformedURLException e) {
            RequestLogger.getInstance().e(TAG, e.getMessage());
        }
        return null;
    }

    public String getUrl() {
        return mUrl;
    }

    public Constants.HTTP_METHOD getMethodType() {
        return mMethodType;
    }

    public Constants.OAUTH_TYPE getOauthType() {
        return mOauthType;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public Object getEntity() {
        return mEntity;
    }

    public boolean isSync() {
        return mSync;
    }
}
