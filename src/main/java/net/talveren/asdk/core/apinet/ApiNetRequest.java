/*
 * Sends OAuth-signed API requests and checks the HMAC-SHA1 signature on each response. The
 * callback-wrapping oauth overload delegates to the lower-level overload. That overload builds the
 * endpoint URL from module and method, adds an oauth_body_hash to the Authorization header and
 * hands the request to JsonClient on the 3-legged or 2-legged path. It stores the verb index in
 * mMethod and the final URL in mUrl. When the response arrives, validateSignature uses
 * calcSignature to rebuild the signature from those two fields and the response's
 * X-GREE-Authorization nonce and timestamp. Because each call overwrites mMethod and mUrl, a
 * second request on the same instance changes what an earlier pending response is checked against.
 */
package net.talveren.asdk.core.apinet;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.codec.Base64;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import oauth.signpost.OAuth;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiNetRequest {

    private static final String TAG = ApiNetRequest.class.getSimpleName();
    /**
     * Sent as oauth_signature_method; MAC_NAME is the JCA name for the same algorithm and is used
     * to build the Mac and its key.
     */
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";
    private static final String SIGNATURE_VERSION = "1.0";
    private static final String MAC_NAME = "HmacSHA1";
    
    /**
     * Verb indexes, looked up through cmd. mMethod holds one of them, and getMethod turns it back
     * into the verb text used in the base string.
     */
    private static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    private static final int METHOD_PUT = 2;
    private static final int METHOD_DELETE = 3;

    /**
     * Read once from Core at construction; when set, the inner callbacks log raw responses at
     * verbose level.
     */
    boolean isDebug;
    
    private int mMethod;
    /**
     * The full request URL, query string included, set just before sending; calcSignature
     * normalizes it for the base string and also parses its query parameters into the signed set.
     */
    private String mUrl;
    /**
     * Flattened headers of the latest response, rebuilt in each response callback before the
     * signature check and passed on to onFailure.
     */
    private Map<String, String> mResponseHeaders;

    public ApiNetRequest() {
        isDebug = Core.getInstance().debugging();
    }

    /**
     * Sends the request and turns the raw string response into a result: a signature mismatch or
     * parse error becomes onFailure, and otherwise onSuccess receives the result code, the "entry"
     * object and the paging data.
     */
    public void oauth(final InternalRequestMessage.OAUTH_TYPE oauthType,
            final String module, final String method, String verb,
            Map<String, Object> args, String body,
            Map<String, String> requestHeaders, boolean noReferer,
            boolean useSsl, final OnApiNetResponseCallback listener) {
        oauth(oauthType, module, method, verb, args, body, requestHeaders, noReferer, useSsl,
                new OnResponseCallbackInternal<String>() {

                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        boolean isValidSignature;
                        JSONObject jResult;
                        ApiResponse.Paging paging;
                        JSONObject entry;
                        String resolveUrl;
                        String result;

                        // Headers must be flattened before validateSignature, which reads
                        // X-GREE-Authorization from this single-valued map.
                        mResponseHeaders = generateMapHeaders(headers);

                        try {
                            // The signature is checked before the body is parsed, so a tampered or
                            // unsigned response never reaches JSON handling and is reported as
                            // ERROR_SIGNATURE_NOT_MATCH.
                            isValidSignature = validateSignature(oauthType, mResponseHeaders,
                                    response);
                            if (!isValidSignature) {
                                if (listener != null) {
                                    listener.onFailure(ApiResponse.ERROR_SIGNATURE_NOT_MATCH,
                                            responseCode, mResponseHeaders, response);
                                }
                                return;
                            }

                            jResult = new JSONObject(response);
                            result = jResult.optString("result");
                            // A "result" of exactly "OK" gives RESULT_OK; a missing or empty
                            // result, or any other text such as "ok", gives RESULT_NG, which is
                            // still delivered through onSuccess.
                            int code = ApiResponse.RESULT_OK;
                            if (TextUtils.isEmpty(result) || !result.equals("OK")) {
                                code = ApiResponse.RESULT_NG;
                            }

                            // optJSONObject yields null when "entry" is absent or not an object,
                            // so onSuccess can receive a null entry.
                            entry = jResult.optJSONObject("entry");
                             // Paging is built only when all three keys are present; with one
                             // missing it stays null. A present but wrongly typed value throws and
                             // ends in ERROR_OTHER.
                             if (jResult.has("has_more") && jResult.has("limit")
                                    && jResult.has("offset")) {
                                paging = new ApiResponse().getPagingInstance();
                                paging.has_more = jResult.getBoolean("has_more");
                                paging.limit = jResult.getInt("limit");
                                paging.offset = jResult.getInt("offset");
                            } else {
                                paging = null;
                            }

                           // onPermissionScopedOut fires before onSuccess, so a listener sees the
                           // scope notice first on the same response.
                           if (listener != null && jResult.has("resolve_url")) {
                                resolveUrl = jResult.getString("resolve_url");
                                listener.onPermissionScopedOut(resolveUrl);
                            }

                            if (listener != null) {
                                listener.onSuccess(code, entry, paging, response);
                            }

                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                            if (listener != null) {
                                listener.onFailure(ApiResponse.ERROR_OTHER,
                                        responseCode, mResponseHeaders, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        // ERROR_OTHER is kept when the body is not JSON, has no integer "code", or
                        // has a code of zero or below.
                        int status = ApiResponse.ERROR_OTHER;
                        int code;
                        String resolveUrl;

                        mResponseHeaders = generateMapHeaders(headers);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (listener != null && jsonObject.has("resolve_url")) {
                                resolveUrl = jsonObject.getString("resolve_url");
                                listener.onPermissionScopedOut(resolveUrl);
                            }

                            code = jsonObject.getInt("code");

                            // Ranges are checked from the top. For example, 25000 gives
                            // ERROR_API_SPEC, 15000 gives ERROR_GENERAL, 500 gives
                            // ERROR_PRIMITIVE, and exactly 20000 falls into ERROR_GENERAL.
                            if (code > 20000) {
                                status = ApiResponse.ERROR_API_SPEC;
                            } else if (code > 10000) {
                                status = ApiResponse.ERROR_GENERAL;
                            } else if (code > 0) {
                                status = ApiResponse.ERROR_PRIMITIVE;
                            }

                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        } catch (NullPointerException e) {
                            GLog.printStackTrace(TAG, e);
                        }

                        // onFailure is reached whether or not parsing succeeded; only the status
                        // varies.
                        if (listener != null) {
                            listener.onFailure(status, responseCode, mResponseHeaders, response);
                        }
                    }
                });
    }

    /**
     * Builds and sends the request. The verb must be a key of cmd: a null verb or an unlisted
     * spelling such as "Patch" throws IllegalArgumentException before anything is sent.
     */
    public void oauth(final InternalRequestMessage.OAUTH_TYPE oauthType,
            final String module, final String method, String verb,
            Map<String, Object> args, String body,
            Map<String, String> requestHeaders, boolean noReferer,
            boolean useSsl, final OnResponseCallbackInternal<String> listener) {

        // A relative "module/method" path that the Url helpers turn into a secure or plain
        // endpoint URL.
        String urlString = module + "/" + method;
        int intMethod = 0;

        try {
            // An unknown verb makes get return null, so intValue throws; a null verb throws inside
            // TreeMap.get. Both are turned into IllegalArgumentException.
            intMethod = cmd.get(verb).intValue();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }

        if (useSsl) {
            urlString = Url.getGreeSecureApiEndpointWithAction(urlString);
        } else {
            urlString = Url.getGreeApiEndpointWithAction(urlString);
        }

        // Stored for getMethod, which calcSignature calls when the response is checked.
        mMethod = intMethod;
        switch (mMethod) {
            case METHOD_POST:
            case METHOD_PUT:
                // For POST and PUT the args still go into the query string, while the JSON body
                // travels separately and is the only thing hashed into oauth_body_hash.
                if (args != null && !args.isEmpty()) {
                    urlString += "?" + RequestUtil.toQueryString(args);
                }

                GLog.d(TAG, "Json body:" + body);

                Map<String, String> headers;
                // A caller-supplied map is used as is, so its Authorization entry is rewritten by
                // addBodyHash.
                if (requestHeaders == null) {
                    headers = new TreeMap<String, String>();
                } else {
                    headers = requestHeaders;
                }

                addBodyHash(headers, body);

                // This callback, like the one in the GET/DELETE branch, only logs in debug mode
                // and forwards to the listener unchanged.
                OnResponseCallbackInternal<String> callback = new OnResponseCallbackInternal<String>() {

                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        if (isDebug) {
                            GLog.v(TAG, "Response:" + response);
                        }
                        if (listener != null) {
                            listener.onSuccess(responseCode, headers, response);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        if (isDebug) {
                            GLog.v(TAG, "ResponseCode:" + responseCode + " Response:" + response);
                        }
                        if (listener != null) {
                            listener.onFailure(responseCode, headers, response);
                        }
                    }
                };

                // Set before sending so that the signature check uses the same URL, query
                // included, as the request.
                mUrl = urlString;

                // Only _3LEGGED uses JsonClient.oauth; any other type takes the oauth2 path.
                if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
                    new JsonClient().oauth(urlString, verb, headers, body, noReferer,
                            callback);
                } else {
                    // _2LEGGED
                    new JsonClient().oauth2(urlString, verb, headers, body, noReferer,
                            callback);
                }
                break;
            case METHOD_GET:
            case METHOD_DELETE:
                if (args != null && !args.isEmpty()) {
                    urlString += "?" + RequestUtil.toQueryString(args);
                }

                GLog.d(TAG, "Query string:" + urlString);

                if (requestHeaders == null) {
                    headers = new TreeMap<String, String>();
                } else {
                    headers = requestHeaders;
                }

                // GET and DELETE send no body, so the hash is taken over zero bytes; any body the
                // caller passed is discarded here.
                body = "";
                addBodyHash(headers, body);

                callback = new OnResponseCallbackInternal<String>() {

                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        if (isDebug) {
                            GLog.v(TAG, "Response:" + response);
                        }
                        if (listener != null) {
                            listener.onSuccess(responseCode, headers, response);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> headers,
                            String response) {
                        if (isDebug) {
                            GLog.v(TAG, "ResponseCode:" + responseCode + " Response:" + response);
                        }
                        if (listener != null) {
                            listener.onFailure(responseCode, headers, response);
                        }
                    }
                };

                mUrl = urlString;

                if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
                    new JsonClient().oauth(urlString, verb, headers, noReferer, callback);
                } else {
                    // _2LEGGED
                    new JsonClient().oauth2(urlString, verb, headers, noReferer, callback);
                }

                break;
             default:
                throw new InvalidParameterException("Invalid method " + intMethod);
        }

    }

    /**
     * Appends oauth_body_hash to the Authorization header. With no header the value becomes: OAuth
     * oauth_body_hash="…". An existing value such as: OAuth oauth_nonce="x" becomes: OAuth
     * oauth_nonce="x", oauth_body_hash="…". A header using another scheme, or a digest error,
     * leaves the map unchanged and only logs.
     */
    private void addBodyHash(Map<String, String> headers, String jsonBody) {
        if (headers == null) {
            GLog.e(TAG, "header should not be null.");
            return;
        }

        String authorization = "OAuth ";
        String value;

        if (headers.containsKey("Authorization")) {
            value = headers.get("Authorization");
            if (!value.startsWith(authorization)) {
                GLog.e(TAG, "Authorization header should start with OAuth .");
                return;
            }
            authorization = value + ", ";
        }

        try {
            String hash = calcOauthBodyHash(jsonBody);
            // The Base64 hash may contain '+', '/' and '=', which are percent-encoded before being
            // quoted into the header.
            hash = OAuth.percentEncode(hash);

            authorization += "oauth_body_hash=\"" + hash + "\"";

        } catch (NoSuchAlgorithmException e) {
            GLog.printStackTrace(TAG, e);
            return;
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }

        // Reached only when hashing succeeded; every failure path returns before the header is
        // touched.
        headers.put("Authorization", authorization);
    }

    /**
     * Hashes the response body, rebuilds the expected signature with that hash and compares it
     * with the oauth_signature in the response header. Any missing piece or crypto error gives
     * false rather than an exception.
     */
    private boolean validateSignature(InternalRequestMessage.OAUTH_TYPE oauthType,
            Map<String, String> headers, String responseBody) {

        try {
            String oauthBodyHash = calcOauthBodyHash(responseBody);

            String signature = calcSignature(oauthType, headers, oauthBodyHash);

            if (TextUtils.isEmpty(signature)) {
                GLog.e(TAG, "calcurated signature is empty");
                return false;
            }

            GLog.d(TAG, "calcSignature = " + signature);

            String responseSignature = getSignature(headers);
            if (TextUtils.isEmpty(responseSignature)) {
                GLog.e(TAG, "signature of response is empty");
                return false;
            }

            GLog.d(TAG, "responseSignature = " + responseSignature);

            boolean success = false;
            try {
                // The header value is URL-decoded (for example %3D becomes =) before it is
                // compared with the raw Base64 string from calcSignature.
                success = signature.equals(URLDecoder.decode(responseSignature, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                GLog.printStackTrace(TAG, e);
            }

            if (!success) {
                GLog.e(TAG, "signatures are not matched");
                return false;
            }

            return true;

        } catch (NoSuchAlgorithmException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }
    }

    /**
     * Returns the oauth_signature value from X-GREE-Authorization, or null at the first missing
     * step.
     */
    private String getSignature(Map<String, String> headers) {

        if (headers == null) {
            GLog.d(TAG, "header signature : null");
            return null;
        }

        // The TreeMap from generateMapHeaders has no comparator, so this lookup is case-sensitive
        // and a differently cased header name is not found.
        String xGREEAuthorization = headers.get("X-GREE-Authorization");

        if (TextUtils.isEmpty(xGREEAuthorization)) {
            GLog.d(TAG, "header xGREEAuthorization : null");
            return null;
        }

        String oauthSignature = getValueOfXGREEAuthorization("oauth_signature",
                xGREEAuthorization);

        if (TextUtils.isEmpty(oauthSignature)) {
            GLog.d(TAG, "header oauthSignature : null");
            return null;
        }

        GLog.d(TAG, "header signature : " + oauthSignature);
        return oauthSignature;
    }

    /**
     * Collapses each header's value list into one string. Since put overwrites, the last value
     * wins: a header with values ["a", "b"] maps to "b".
     */
    private Map<String, String> generateMapHeaders(Map<String, List<String>> headers) {
        Map<String, String> mapHeaders = new TreeMap<String, String>();

        if (headers == null) {
            return mapHeaders;
        }

        Set<Entry<String, List<String>>> set = headers.entrySet();
        Iterator<Entry<String, List<String>>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Entry<String, List<String>> entry = iterator.next();
            List<String> value = entry.getValue();
            for (int i = 0; i < value.size(); i++) {
                mapHeaders.put(entry.getKey(), value.get(i));
            }
        }

        return mapHeaders;
    }

    /**
     * Splits the header on commas and returns the value of the first segment that starts with
     * key=. Quotes are stripped, so oauth_nonce="abc" yields abc. Segments are not trimmed, so a
     * key preceded by a space does not match. A value containing a raw '=' splits into more than
     * two parts and yields null, so padded Base64 only survives if it is percent-encoded.
     */
    private String getValueOfXGREEAuthorization(String key, String xGREEAuthorization) {
        if (TextUtils.isEmpty(key) || (TextUtils.isEmpty(xGREEAuthorization))) {
            return null;
        }


        String[] paramGroups = xGREEAuthorization.split(",");
        String[] param;
        for (int i = 0; i < paramGroups.length; i++) {
            if (paramGroups[i].startsWith(key + "=")) {
                param = paramGroups[i].split("=");
                if (param != null && param.length == 2) {
                    return param[1].replace("\"", "").replace(",", "");
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Any index other than POST, DELETE or PUT gives "GET".
     */
    private String getMethod() {
        String ret;
        switch (mMethod) {
        case METHOD_POST:
            ret = "POST";
            break;
        case METHOD_DELETE:
            ret = "DELETE";
            break;
        case METHOD_PUT:
            ret = "PUT";
            break;
        default:
            ret = "GET";
            break;
        }
        return ret;
    }

    /**
     * Builds the OAuth 1.0 signature base string, METHOD&enc(URL)&enc(params), and signs it with
     * HMAC-SHA1. The nonce and timestamp come from the response's X-GREE-Authorization header, not
     * from the request. Returns null if that header lacks either value, or on a URI or crypto
     * error.
     */
    private String calcSignature(InternalRequestMessage.OAUTH_TYPE oauthType,
            Map<String, String> headers, String bodyHash) {

        String oauthNonce;
        String oauthTimestamp;
        String xGREEAuthorization;

        String consumerKey = CoreData.get("consumerKey");
        String oAuthToken = Authorizer.getOAuthAccessToken();
        String consumerSecret = CoreData.get("consumerSecret");
        String oAuthTokenSecret = Authorizer.getOAuthAccessTokenSecret();

        try {
            String baseString = null;
            String oauthSignature = null;

            // signature key
            String key = OAuth.percentEncode(consumerSecret) + "&";

            // For 3-legged signing the token secret follows the '&'. For 2-legged signing the key
            // is just the encoded consumer secret plus '&', so a secret "abc" gives "abc&".
            if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
                String oauthTokenSecret = OAuth.percentEncode(oAuthTokenSecret);
                key += oauthTokenSecret;
            }

            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), MAC_NAME);
            Mac mac = Mac.getInstance(MAC_NAME);
            mac.init(secretKey);

            String method = getMethod();

            // Normalization removes the query from the URL; the query's parameters enter the base
            // string separately through appendQueryParams.
            String urlString = mUrl;
            urlString = normalizeRequestUrl(urlString);

            xGREEAuthorization = headers.get("X-GREE-Authorization");

            if (TextUtils.isEmpty(xGREEAuthorization)) {
                GLog.d(TAG, "header xGREEAuthorization : null");
                return null;
            }

            oauthNonce = getValueOfXGREEAuthorization("oauth_nonce", xGREEAuthorization);

            if (TextUtils.isEmpty(oauthNonce)) {
                GLog.d(TAG, "header oauthNonce : null");
                return null;
            }

            oauthTimestamp = getValueOfXGREEAuthorization("oauth_timestamp", xGREEAuthorization);

            if (TextUtils.isEmpty(oauthTimestamp)) {
                GLog.d(TAG, "header oauthTimestamp : null");
                return null;
            }

            // params
            TreeMap<String, String> params = new TreeMap<String, String>();

            // Query parameters of the request URL join the oauth_* parameters, key and value
            // percent-encoded (a key without a value gets ""); a key repeated in the query keeps
            // its last value.
            appendQueryParams(mUrl, params);

            // The oauth_* entries are added after the query parameters, so a query parameter with
            // the same name is overwritten. Values are encoded here and the whole parameter string
            // is encoded again when the base string is built.
            params.put("oauth_body_hash", OAuth.percentEncode(bodyHash));
            params.put("oauth_consumer_key", OAuth.percentEncode(consumerKey));
            params.put("oauth_nonce", OAuth.percentEncode(oauthNonce));
            params.put("oauth_signature_method", OAuth.percentEncode(SIGNATURE_METHOD));
            params.put("oauth_timestamp", OAuth.percentEncode(oauthTimestamp));
            params.put("oauth_version", OAuth.percentEncode(SIGNATURE_VERSION));

            if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
                params.put("oauth_token", OAuth.percentEncode(oAuthToken));
            }

            // Keys are ordered by String natural order on their encoded form, so uppercase sorts
            // before lowercase.
            TreeSet<String> sortedKeys = new TreeSet<String>(params.keySet());

            StringBuilder encParams = new StringBuilder();
            for (String encodedKey : sortedKeys) {
                String encodedValue = params.get(encodedKey);
                encParams.append(encodedKey);
                encParams.append('=');
                encParams.append(encodedValue);
                encParams.append('&');
            }

            String parameterString = encParams.toString();
            // Removes the trailing '&' left by the loop; the oauth_* entries guarantee at least
            // one pair.
            parameterString = parameterString.replaceFirst("&$", "");

            // The result has the shape POST&https%3A%2F%2Fhost%2Fpath&a%3D1%26oauth_body_hash%3D…,
            // with each part percent-encoded once more as a whole.
            baseString = method + "&";
            baseString += OAuth.percentEncode(urlString) + "&";
            baseString += OAuth.percentEncode(parameterString);

            GLog.d(TAG, "Signature base string : " + baseString);
            byte[] bytes = baseString.getBytes("UTF-8");
            // trim drops any whitespace the encoder adds around the Base64 output, which would
            // otherwise break the string comparison.
            oauthSignature = Base64.encodeBytes(mac.doFinal(bytes)).trim();

            return oauthSignature;

        } catch (URISyntaxException e) {
            GLog.printStackTrace(TAG, e);
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NoSuchAlgorithmException e) {
            GLog.printStackTrace(TAG, e);
        } catch (InvalidKeyException e) {
            GLog.printStackTrace(TAG, e);
        }

        return null;
    }

    private void appendQueryParams(String urlString, Map<String, String> params)
    {
        // Everything after the first '?' is treated as query text, and each '&'-separated piece
        // becomes one pair.
        int query = urlString.indexOf('?');
        if (query >= 0) {
            String queryString = urlString.substring(query + 1);
            String[] splitParams = queryString.split("\\&");

            for (String splitParam : splitParams) {
                String key, value;
                int splitPoint = splitParam.indexOf('=');
                if (splitPoint < 0) {
                    key = OAuth.percentDecode(splitParam);
                    value = null;
                } else {
                    key = OAuth.percentDecode(splitParam.substring(0, splitPoint));
                    value = OAuth.percentDecode(splitParam.substring(splitPoint + 1));
                }

                // Decoding and then re-encoding puts each pair into OAuth percent-encoding, so
                // "q=a%20b" is stored as q → a%20b.
                params.put(OAuth.percentEncode(key), OAuth.percentEncode(value));

            }
        }
    }

    public String normalizeRequestUrl(String urlString) throws URISyntaxException {
        URI uri = new URI(urlString);
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        String authority = uri.getAuthority().toLowerCase(Locale.US);
        // getPort returns -1 when no port is written, so a URL without an explicit port never
        // matches and is left as is.
        boolean dropPort = (scheme.equals("http") && uri.getPort() == 80)
                || (scheme.equals("https") && uri.getPort() == 443);
        if (dropPort) {
            // find the last : in the authority because
            // IPv6 addresses contain : themselves
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        // we know that there is no query or fragment here.
        return scheme + "://" + authority + path;
    }

    /**
     * SHA-1 over the UTF-8 bytes, Base64-encoded: 20 digest bytes give 28 characters ending in one
     * '='.
     */
    private String calcOauthBodyHash(String jsonBody) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(jsonBody.getBytes("UTF-8"));
        return Base64.encodeBytes(md.digest());
    }

    /**
     * Only all-uppercase and all-lowercase verb spellings are listed, and TreeMap lookup is
     * case-sensitive, so "Post" is rejected by oauth.
     */
    private static final Map<String, Integer> cmd = new TreeMap<String, Integer>() {

        private static final long serialVersionUID = 1L;

        {
            put("GET", METHOD_GET);
            put("POST", METHOD_POST);
            put("PUT", METHOD_PUT);
            put("DELETE", METHOD_DELETE);
            put("get", METHOD_GET);
            put("post", METHOD_POST);
            put("put", METHOD_PUT);
            put("delete", METHOD_DELETE);

        }
    };

}
