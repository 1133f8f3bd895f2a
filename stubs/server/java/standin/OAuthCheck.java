// Stand-in for the platform's servers: checks the OAuth 1.0a HMAC-SHA1 signature of a request.
package standin;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;

public final class OAuthCheck {

    private OAuthCheck() {
    }

    /** Parses Authorization into call.oauth; true when the signature, key, token and body hash hold. */
    public static boolean verify(final Call call, Store store) throws Exception {
        String auth = call.headers.get("authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return false;
        }
        HttpParameters params = new HttpParameters();
        params.putAll(OAuth.oauthHeaderToParamsMap(auth), false);
        for (String key : params.keySet()) {
            call.oauth.put(key, params.getFirst(key, true));
        }
        if (call.rawQuery != null && call.rawQuery.length() > 0) {
            params.putAll(OAuth.decodeForm(call.rawQuery), true);
        }
        String received = call.oauth.get("oauth_signature");
        params.remove("oauth_signature");
        params.remove("realm");
        if (received == null || !store.consumerKey.equals(call.oauth.get("oauth_consumer_key"))) {
            return false;
        }
        Store.Token token = null;
        String tokenValue = call.oauth.get("oauth_token");
        if (tokenValue != null) {
            token = store.accessTokens.get(tokenValue);
            if (token == null) {
                token = store.requestTokens.get(tokenValue);
            }
            if (token == null) {
                return false;
            }
        }
        String bodyHash = call.oauth.get("oauth_body_hash");
        if (bodyHash != null) {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(call.bodyBytes);
            if (!bodyHash.equals(Base64.getEncoder().encodeToString(digest))) {
                return false;
            }
        }
        final String url = "http://" + call.hostHeader + call.path
                + (call.rawQuery == null || call.rawQuery.isEmpty() ? "" : "?" + call.rawQuery);
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(store.consumerSecret);
        signer.setTokenSecret(token != null ? token.secret : null);
        String expected = signer.sign(new HttpRequest() {
            public String getMethod() {
                return call.method;
            }

            public String getRequestUrl() {
                return url;
            }

            public void setRequestUrl(String u) {
            }

            public void setHeader(String name, String value) {
            }

            public String getHeader(String name) {
                return call.headers.get(name.toLowerCase());
            }

            public Map<String, String> getAllHeaders() {
                return call.headers;
            }

            public InputStream getMessagePayload() {
                return null;
            }

            public String getContentType() {
                return call.headers.get("content-type");
            }

            public Object unwrap() {
                return call;
            }
        }, params);
        if (!expected.equals(received)) {
            return false;
        }
        call.token = token;
        if (token != null && store.accessTokens.containsKey(token.token)) {
            call.userId = token.userId;
        }
        return true;
    }
}
