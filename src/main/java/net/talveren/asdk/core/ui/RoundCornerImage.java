/*
 * Keeps one bitmap and, on each call, returns Util's rounded-corner result for it without caching.
 */
package net.talveren.asdk.core.ui;

import android.graphics.Bitmap;

import net.talveren.asdk.core.util.Util;

public class RoundCornerImage {
    private final Bitmap mBitmap;

    public RoundCornerImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getRoundedBitmap() {
        return Util.createRoundedCornerBitmap(mBitmap);
    }
}
