/*
 * Builds signed, JWT-shaped id tokens for web single sign-on. generateIdToken joins a fixed
 * header, a Base64url body and an HMAC-SHA256 signature computed over "header.body". The body
 * carries the OAuth access token, the app id and an audience on the id host. A null date gives the
 * pre id token, whose audience is the access-record path and whose iat and exp are empty. A date
 * gives a login token that expires 30 seconds after iat. A NullPointerException inside a step is
 * logged rather than thrown.
 */
package net.talveren.asdk.core.auth.sso;

import android.net.Uri;

import java.util.Date;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.codec.Base64;
import net.talveren.asdk.core.codec.GreeHmac;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public class WebSsoUtil {
    private static final String TAG = WebSsoUtil.class.getSimpleName();
    
    /**
     * This is simply the no-date form of generateIdToken.
     */
    public static String generatePreIdToken(){
        return generateIdToken(null);
    }
    
    public static String generateIdToken(Date accessDate){
        try{
            String header = getIdTokenJwtHeader();
            String body = getIdTokenJwtBody(accessDate);
            // The signing input must be exactly the header.body prefix of the returned token, or
            // the signature will not match it.
            String signature = getIdTokenJwtSignature(new StringBuilder(header).append('.').append(body).toString());
            
            return new StringBuilder(header).append('.').append(body).append('.').append(signature).toString();
        }catch(NullPointerException ex){
            GLog.printStackTrace(TAG, ex);
            return null;
        }
    }
    
    /**
     * Date.getTime() is in milliseconds, so dividing by this gives whole Unix seconds.
     */
    private static final long GREE_WEBSSO_DENOMINATOR_SEC = 1000; 
    /**
     * exp is always set this many seconds after iat.
     */
    private static final long GREE_WEBSSO_EXPIRES_INTERVAL_SEC = 30;
    
    /**
     * Generate JWT Body
     * @param accessDate access time, or null for a pre id token
     * @return JWT Body; iat and exp are empty if accessDate is null
     */
    private static String getIdTokenJwtBody(Date accessDate) {
        long iatValue;
        String body = null;
        try{
            StringBuilder bodyValue = new StringBuilder("{");
            bodyValue.append("\"").append("sub").append("\":\"").append(Authorizer.getOAuthAccessToken()).append("\",");
            bodyValue.append("\"").append("iss").append("\":\"").append("net.talveren.app").append("/").append(Core.getAppId()).append("\",");
            if(accessDate != null){
                // For example, getTime() of 5000 gives iat "5" and exp "35".
                iatValue = accessDate.getTime() / GREE_WEBSSO_DENOMINATOR_SEC;
                bodyValue.append("\"").append("aud").append("\":\"").append(Uri.parse(Url.getIdUrl()).getHost()).append("/").append("login_sso_idtoken_form").append("\",");
                // The claim values are written as quoted JSON strings, not as numbers.
                bodyValue.append("\"").append("iat").append("\":\"").append(String.valueOf(iatValue)).append("\",");
                bodyValue.append("\"").append("exp").append("\":\"").append(String.valueOf(iatValue + GREE_WEBSSO_EXPIRES_INTERVAL_SEC)).append("\"");
            }else{
                bodyValue.append("\"").append("aud").append("\":\"").append(Uri.parse(Url.getIdUrl()).getHost()).append("/").append("api_idtoken_record_access").append("\",");
                bodyValue.append("\"").append("iat").append("\":\"\",");
                bodyValue.append("\"").append("exp").append("\":\"\"");
            }
            bodyValue.append("}");
            
            // This converts standard Base64 to the URL-safe, unpadded form: '+' becomes '-', '/'
            // becomes '_', and '=' is removed.
            body = Base64.encodeBytes(bodyValue.toString().getBytes())
                .replace("+", "-").replace("/", "_").replace("=", "");
        }catch(NullPointerException ex){
            GLog.printStackTrace(TAG, ex);
        }
        
        return body;
    }
    
    /**
     * Generate JWT HMAC-SHA256 Signature
     * @param headerAndBody
     * @return JWT HMAC-SHA256 Signature
     */
    private static String getIdTokenJwtSignature(String headerAndBody){
        // The HMAC key is the consumer secret and the access-token secret joined by '&'.
        byte[] ctextRaw = GreeHmac.hmacsha256(headerAndBody,
                CoreData.get("consumerSecret") + "&" + Authorizer.getOAuthAccessTokenSecret());
        
        String signature = null;
        try {
            signature = Base64.encodeBytes(ctextRaw)
                .replace("+", "-").replace("/", "_").replace("=", "");
        } catch (NullPointerException ex) {
            GLog.printStackTrace(TAG, ex);
        }
        return signature;
    }
    
    /**
     * Generate JWT Header
     * @return JWT Header
     */
    private static String getIdTokenJwtHeader(){
        // This fixed, already-encoded header is returned unchanged on every call.
        return "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9";
    }
}
