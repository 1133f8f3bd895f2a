/*
 * Checks the codec helpers against fixed expectations. The Base64 encoder, in both its one-shot
 * method and its stream wrapper, must produce exactly what java.util.Base64 produces. HMAC-SHA256
 * must yield a 32-byte digest. GreeVersion must compare dotted versions part by part as numbers
 * and must reject malformed or null input.
 */
package net.talveren.asdk.core.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.talveren.asdk.core.util.GreeVersion;

public class CodecTest {

    @Test
    public void base64MatchesTheStandardAlphabetWithPadding() throws Exception {
        // Lengths 0, 1, 2 and 3 bytes cover every padding case: empty output, two chars plus "==",
        // three chars plus "=", and a full four-char group; the last string has a non-ASCII
        // character that UTF-8 encodes as two bytes.
        for (String s : new String[] { "", "a", "ab", "abc", "any carnal pleas\u00ff" }) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            String expected = java.util.Base64.getEncoder().encodeToString(b);
            assertEquals(expected, Base64.encodeBytes(b));
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            Base64.OutputStream out = new Base64.OutputStream(target);
            out.write(b);
            out.close();
            // The target is read only after close, so the stream has had its chance to write its
            // final partial group.
            assertEquals(expected, target.toString("US-ASCII"));
        }
        // SHA-256 digests are 256 bits, so any HMAC-SHA256 result is 32 bytes long whatever the
        // data and key.
        assertEquals(32, GreeHmac.hmacsha256("data", "key").length);
    }

    @Test
    public void versionsCompareByNumericParts() {
        // Ten beats nine only when parts are compared as numbers; a plain string comparison would
        // rank "1.9.9" higher.
        assertTrue(new GreeVersion("1.10.0").greaterEquals(new GreeVersion("1.9.9")));
        // A missing trailing part counts as no smaller than zero, so "1.2" is at least "1.2.0",
        // yet the next assertion shows it still ranks below "1.2.1".
        assertTrue(new GreeVersion("1.2").greaterEquals(new GreeVersion("1.2.0")));
        assertFalse(new GreeVersion("1.2").greaterEquals(new GreeVersion("1.2.1")));
        assertFalse(new GreeVersion("1.x").isValid());
        assertFalse(new GreeVersion(null).isValid());
    }
}
