/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of a string with a UTF-8 string key, giving 32
 * bytes.
 */
package net.talveren.asdk.core.codec;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 of UTF-8 text.
 */
public final class GreeHmac {

    private GreeHmac() {
    }

    public static byte[] hmacsha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        }
    }
}
