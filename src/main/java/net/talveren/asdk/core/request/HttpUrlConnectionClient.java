/*
 * Performs HTTP exchanges over HttpURLConnection, either handing the reply to a callback or
 * returning it as an Either. exchange does the work. It copies the caller's headers into a
 * case-insensitive map and optionally adds an OAuth Authorization header through sign. It then
 * applies the common headers and writes a String or byte[] body. Finally it reads status, headers
 * and body and stores any Set-Cookie values. request runs exchange on the calling thread only for
 * sync calls made off the main looper. Otherwise exchange runs on a shared cached pool and deliver
 * passes the Result to the ResponseHandler on the main looper.
 */
package net.talveren.asdk.core.request;

import android.os.Handler;
import android.os.Looper;

import fj.data.Either;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * The HTTP client over HttpURLConnection. Redirects are not followed; OAuth 1.0a HMAC-SHA1 signing
 * through signpost over the header map, so an oauth_body_hash already in it is kept and signed.
 */
class HttpUrlConnectionClient extends GreeBaseClient {
    private static final String TAG = "HttpUrlConnectionClient";
    /**
     * A cached pool creates threads as needed and reuses idle ones, so asynchronous requests do
     * not wait in a queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** The outcome of one exchange; status 0 and error set when no response came. */
    private static class Result<T> {
        /**
         * Stays 0 when exchange threw before a response code was read.
         */
        int status;
        /**
         * Header names are case-insensitive keys; the status-line entry, which has a null key, is
         * left out.
         */
        Map<String, List<String>> headers;
        /**
         * The converter's output, or null when no converter was given.
         */
        T body;
        /**
         * The raw body decoded as UTF-8; requestNonCallback puts it into its failure text.
         */
        String text;
        /**
         * The toString of whatever exception exchange caught; when set, there is no usable
         * response.
         */
        String error;
    }

    @Override
    public <T> void request(final URI uri, final Constants.HTTP_METHOD method,
            final Map<String, String> headers, final Object entity, boolean sync,
            final ResponseHandler<T> handler, final IConverter<T> converter,
            final Constants.OAUTH_TYPE oauthType) {
        // A sync request made on the main looper still takes the asynchronous path, so network I/O
        // stays off the UI thread.
        final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (sync && !onMain) {
            // On the synchronous path the handler has been called on this thread by the time
            // request returns.
            deliver(handler, exchange(uri, method, headers, entity, converter, oauthType));
            return;
        }
        // The handler is bound to the main looper, so delivery runs on the UI thread whichever
        // thread called request.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // exchange runs on a pool thread, and its Result is posted back rather than
                // delivered from here.
                final Result<T> result = exchange(uri, method, headers, entity, converter, oauthType);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(handler, result);
                    }
                });
            }
        });
    }

    /**
     * Runs exchange on the calling thread. The left side holds the exception text for transport
     * errors, or "status body" for non-2xx replies, e.g. "404 Not found".
     */
    @Override
    public <T> Either<String, T> requestNonCallback(URI uri, Constants.HTTP_METHOD method,
            Map<String, String> headers, Object entity, boolean sync, IConverter<T> converter,
            Constants.OAUTH_TYPE oauthType) {
        Result<T> result = exchange(uri, method, headers, entity, converter, oauthType);
        if (result.error != null) {
            return Either.left(result.error);
        }
        // Only 2xx counts as success: unfollowed 3xx redirects and 4xx/5xx all become left.
        if (result.status >= 200 && result.status < 300) {
            return Either.right(result.body);
        }
        return Either.left(result.status + " " + result.text);
    }

    /**
     * A null handler drops the result. A transport error reaches onFailure with status 0 and no
     * headers. Any HTTP reply, 4xx/5xx included, goes to onResponse, where the handler sorts
     * status codes.
     */
    private static <T> void deliver(ResponseHandler<T> handler, Result<T> result) {
        if (handler == null) {
            return;
        }
        if (result.error != null) {
            handler.onFailure(0, null, null, result.error);
        } else {
            handler.onResponse(new ResponseHolder<T>(result.status, result.headers, result.body));
        }
    }

    private <T> Result<T> exchange(URI uri, Constants.HTTP_METHOD method,
            Map<String, String> callerHeaders, Object entity, IConverter<T> converter,
            Constants.OAUTH_TYPE oauthType) {
        Result<T> result = new Result<T>();
        HttpURLConnection conn = null;
        try {
            String url = uri.toString();
            // Case-insensitive keys mean "content-type" and "Content-Type" name one entry, and
            // signpost's header lookups match whatever case the caller used.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            if (callerHeaders != null) {
                headers.putAll(callerHeaders);
            }
            // Signing must come before the headers are copied onto the connection, because it adds
            // Authorization to this same map.
            if (oauthType != null && oauthType != Constants.OAUTH_TYPE._NONE) {
                sign(method.name(), url, headers, oauthType == Constants.OAUTH_TYPE._3LEGGED);
            }

            conn = (HttpURLConnection) uri.toURL().openConnection();
            // A 3xx status comes back as the result instead of being followed to the Location URL.
            conn.setInstanceFollowRedirects(false);
            // Allows 15 s to connect and 30 s per read; a timeout lands in the catch and becomes
            // an error result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestMethod(method.name());
            // The common headers go first, so the loop below replaces any that the caller or
            // signer also set, e.g. a caller-supplied User-Agent.
            new GreeHttpURLConnectionUtil().setHttpURLConnectionRequestPropety(conn);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            byte[] body = null;
            // Only a String (sent as UTF-8) or a byte[] is written; null or any other entity type
            // sends no body.
            if (entity instanceof String) {
                body = ((String) entity).getBytes("UTF-8");
            } else if (entity instanceof byte[]) {
                body = (byte[]) entity;
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives.
            result.status = conn.getResponseCode();
            result.headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key; skipping it leaves
                // only real headers.
                if (e.getKey() != null) {
                    result.headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
                }
            }
            // Cookies are stored before the body is read, so they are kept even if reading or
            // converting the body fails.
            CookieStorage.setCookie(url, result.headers);

            // A 4xx/5xx body comes from getErrorStream, because getInputStream throws for those
            // statuses.
            InputStream in = result.status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // The body is buffered once so the same bytes serve both as text and as converter
            // input.
            byte[] raw = Util.readAll(in);
            result.text = new String(raw, "UTF-8");
            // The converter gets a fresh stream over the buffered bytes, including error bodies.
            result.body = converter != null ? converter.convert(new ByteArrayInputStream(raw)) : null;
        } catch (Exception e) {
            RequestLogger.getInstance().e(TAG, e.toString());
            // Any failure becomes the error text: timeout, malformed URL, signing or converter
            // exception. status may already be set if the failure came after the response code.
            result.error = e.toString();
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, after the body has been read in full.
                conn.disconnect();
            }
        }
        return result;
    }


    /** Signs through a request adapter over the header map and writes Authorization back. */
    private static void sign(String method, String url, Map<String, String> headers,
            boolean threeLegged) throws Exception {
        // Consumer key and secret are read from CoreData on every call; signpost adds the oauth_*
        // parameters and signature.
        DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(CoreData.get("consumerKey"),
                CoreData.get("consumerSecret"));
        // When there is no authorizer or no access token, the request is signed with the consumer
        // only, the same as 2-legged.
        if (threeLegged) {
            IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
            if (authorizer != null && authorizer.getOAuthAccessToken() != null) {
                consumer.setTokenWithSecret(authorizer.getOAuthAccessToken(),
                        authorizer.getOAuthAccessTokenSecret());
            }
        }
        // signpost writes Authorization through MapRequest.setHeader into headers, which exchange
        // then copies onto the connection.
        consumer.sign(new MapRequest(method, url, headers));
    }

    /** signpost's view of a request: verb, URL and the header map. */
    private static class MapRequest implements oauth.signpost.http.HttpRequest {
        private final String mMethod;
        /**
         * Not final, because signpost may replace the URL through setRequestUrl.
         */
        private String mUrl;
        /**
         * This is the caller's live map rather than a copy, so headers added during signing are
         * visible to exchange.
         */
        private final Map<String, String> mHeaders;

        MapRequest(String method, String url, Map<String, String> headers) {
            mMethod = method;
            mUrl = url;
            mHeaders = headers;
        }

        public String getMethod() {
            return mMethod;
        }

        public String getRequestUrl() {
            return mUrl;
        }

        public void setRequestUrl(String url) {
            mUrl = url;
        }

        public void setHeader(String name, String value) {
            mHeaders.put(name, value);
        }

        public String getHeader(String name) {
            return mHeaders.get(name);
        }

        public Map<String, String> getAllHeaders() {
            return mHeaders;
        }

        /**
         * No payload is offered, so no request body content is read while signing.
         */
        public InputStream getMessagePayload() {
            return null;
        }

        public String getContentType() {
            return mHeaders.get("Content-Type");
        }

        /**
         * The header map stands in as the underlying request object.
         */
        public Object unwrap() {
            return mHeaders;
        }
    }
}
