/*
 * Parses a dotted version string into integers and compares two versions part by part; text that
 * doesn't parse leaves the version invalid.
 */
package net.talveren.asdk.core.util;

/**
 * A dotted version number such as 1.2.0.
 */
public class GreeVersion {

    private int[] mParts;

    public GreeVersion(String version) {
        if (version == null || version.length() == 0) {
            return;
        }
        // The -1 limit keeps empty parts, so "1..2" or "1." holds an empty part that fails the
        // digit check.
        String[] parts = version.split("\\.", -1);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]+")) {
                return;
            }
            try {
                // All-digit parts too large for an int also leave the version invalid.
                values[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return;
            }
        }
        mParts = values;
    }

    public boolean isValid() {
        return mParts != null;
    }

    public boolean greaterEquals(GreeVersion other) {
        // Both versions must be valid, since mParts is null otherwise. Missing parts count as 0,
        // so "1.2" against "1.2.0" returns true.
        int n = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < n; i++) {
            int a = i < mParts.length ? mParts[i] : 0;
            int b = i < other.mParts.length ? other.mParts[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }
}
