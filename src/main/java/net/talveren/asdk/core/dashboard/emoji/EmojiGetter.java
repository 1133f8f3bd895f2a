/*
 * Supplies drawables for img tags while Html.fromHtml parses text. A numeric source loads that
 * numbered asset emoji through EmojiController. Any other source is looked up in an optional map
 * of bitmaps keyed by the source string.
 */
package net.talveren.asdk.core.dashboard.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class EmojiGetter implements Html.ImageGetter {
    /**
     * In density-independent units, so it is converted to pixels in init.
     */
    private static final int EMOJI_SIZE = 14;

    private Context mContext;
	private int mSize;
	/**
	 * May be null, and then only numeric sources produce a drawable.
	 */
	private HashMap<String, Bitmap> mDownloadData;

	public EmojiGetter(Context context, DisplayMetrics displayMetrics) {
		init(context, displayMetrics, null);
    }

	public EmojiGetter(Context context, DisplayMetrics displayMetrics, HashMap<String, Bitmap> data) {
		init(context, displayMetrics, data);
    }

	private void init(Context context, DisplayMetrics displayMetrics,  HashMap<String, Bitmap> data) {
        mContext = context;
        // For example, density 2.0 gives 28 px and density 1.5 gives 21 px; the cast truncates any
        // fraction.
        mSize = (int)(EMOJI_SIZE * displayMetrics.density);
        mDownloadData = data;
    }

    public Drawable getDrawable(String source) {

        Drawable d = null;
        try {
            int number = Integer.parseInt(source);
            Bitmap bitmap = EmojiController.getEmoji(mContext, number);
            d = new BitmapDrawable(mContext.getResources(), bitmap);
            // Every drawable is drawn as a square of mSize pixels, whatever the bitmap's own size.
            d.setBounds(0, 0, mSize, mSize);

        } catch (NumberFormatException e) {

        	// A non-numeric source missing from the map leaves d null.
        	if (mDownloadData != null && mDownloadData.containsKey(source)) {
        		Bitmap bitmap = mDownloadData.get(source);
        		d = new BitmapDrawable(mContext.getResources(), bitmap);
        		d.setBounds( 0, 0, mSize, mSize);
        	}
        }
        return d;
    }

}
