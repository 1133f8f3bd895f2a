// Stand-in for the platform's servers: signs apinet replies with X-GREE-Authorization the way
// the app's ApiNetRequest verifies them.
package standin;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuth;

public final class ApinetSigner {

    private ApinetSigner() {
    }

    /** The header value for a reply body; bad=true gives a wrong signature. */
    public static String header(Call call, Store store, byte[] body, boolean bad) throws Exception {
        String nonce = Store.random();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> params = new TreeMap<String, String>();
        if (call.rawQuery != null && !call.rawQuery.isEmpty()) {
            for (String part : call.rawQuery.split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    params.put(OAuth.percentEncode(URLDecoder.decode(part, "UTF-8")), "");
                } else {
                    params.put(OAuth.percentEncode(URLDecoder.decode(part.substring(0, eq), "UTF-8")),
                            OAuth.percentEncode(URLDecoder.decode(part.substring(eq + 1), "UTF-8")));
                }
            }
        }
        String bodyHash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(body));
        params.put("oauth_body_hash", OAuth.percentEncode(bodyHash));
        params.put("oauth_consumer_key", OAuth.percentEncode(store.consumerKey));
        params.put("oauth_nonce", nonce);
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", timestamp);
        params.put("oauth_version", "1.0");
        String key = OAuth.percentEncode(store.consumerSecret) + "&";
        String token = call.oauth.get("oauth_token");
        if (token != null) {
            params.put("oauth_token", OAuth.percentEncode(token));
            key += OAuth.percentEncode(call.token != null ? call.token.secret : "");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        String base = call.method + "&"
                + OAuth.percentEncode(normalizedUrl(call)) + "&" + OAuth.percentEncode(sb.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((bad ? "wrong&" : key).getBytes("UTF-8"), "HmacSHA1"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        return "OAuth realm=\"\",oauth_nonce=\"" + nonce + "\",oauth_timestamp=\"" + timestamp
                + "\",oauth_signature=\"" + OAuth.percentEncode(sig) + "\"";
    }

    private static String normalizedUrl(Call call) {
        String authority = call.hostHeader.toLowerCase();
        if (authority.endsWith(":80")) {
            authority = authority.substring(0, authority.length() - 3);
        }
        return "http://" + authority + (call.path.isEmpty() ? "/" : call.path);
    }
}
