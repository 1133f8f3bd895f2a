/*
 * Encodes bytes to standard Base64 text, either all at once into a String or as a stream filter
 * that buffers up to three bytes and writes four ASCII characters per group. Both paths share the
 * same group encoder, so their padding is identical.
 */
package net.talveren.asdk.core.codec;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Standard Base64 with padding and no line breaks.
 */
public final class Base64 {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        // Exact output length: 5 bytes give (7 / 3) * 4 = 8 characters.
        StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
        int i = 0;
        for (; i + 2 < source.length; i += 3) {
            append(sb, source[i], source[i + 1], source[i + 2], 3);
        }
        // rest is 0, 1 or 2; for 5 bytes the loop takes bytes 0 to 2, and the last group holds
        // bytes 3 and 4 with one '='.
        int rest = source.length - i;
        if (rest > 0) {
            append(sb, source[i], rest > 1 ? source[i + 1] : 0, (byte) 0, rest);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, byte b0, byte b1, byte b2, int count) {
        // Masks with 0xff so negative bytes do not sign-extend, then splits the 24 bits into four
        // 6-bit indices; count 1 pads two '=' and count 2 pads one.
        int n = ((b0 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b2 & 0xff);
        sb.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]);
        sb.append(count > 1 ? ALPHABET[(n >> 6) & 63] : '=');
        sb.append(count > 2 ? ALPHABET[n & 63] : '=');
    }

    /**
     * Encodes what is written into the wrapped stream.
     */
    public static class OutputStream extends FilterOutputStream {
        /**
         * Holds bytes not yet encoded; mCount is 0 to 2 between calls.
         */
        private final byte[] mPending = new byte[3];
        private int mCount;

        public OutputStream(java.io.OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            mPending[mCount++] = (byte) b;
            if (mCount == 3) {
                emit();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }

        private void emit() throws IOException {
            StringBuilder sb = new StringBuilder(4);
            // Missing bytes become zero, and the count decides the padding.
            append(sb, mPending[0], mCount > 1 ? mPending[1] : 0, mCount > 2 ? mPending[2] : 0, mCount);
            for (int i = 0; i < sb.length(); i++) {
                // The characters are ASCII, so writing each as one byte is exact.
                out.write(sb.charAt(i));
            }
            mCount = 0;
        }

        @Override
        public void flush() throws IOException {
            // A partial group is written with padding whenever flush is called, not only on close.
            if (mCount > 0) {
                emit();
            }
            out.flush();
        }

        @Override
        public void close() throws IOException {
            flush();
            out.close();
        }
    }
}
