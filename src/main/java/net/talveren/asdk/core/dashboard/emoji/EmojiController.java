/*
 * Loads emoji bitmaps from the app assets under "emoji/img" and counts the files there. The
 * numbered lookup builds a file name and passes it to the name-based lookup. The name-based lookup
 * returns a 1x1 bitmap in place of an asset that cannot be opened.
 */
package net.talveren.asdk.core.dashboard.emoji;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EmojiController  {

    private static final String TAG = "EmojiController";
    private static String EMOJI_DIR;

    public static int getEmojiCount(Context context) {
        int number = 0;

        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list("emoji/img");
            // A listing failure leaves the count at 0.
            number = files.length;
        } catch (IOException e) {
        }

        return number;
    }

    public static Bitmap getEmoji( Context context, int number ) {
        // Pads to three digits, so 7 becomes "ic_emoji_007.png" and 1234 stays
        // "ic_emoji_1234.png".
        String fileName = String.format(Locale.US, "ic_emoji_%1$03d.png", number);
        return getEmoji(context, fileName);
    }

    public static Bitmap getEmoji( Context context, String fileName ) {
        Bitmap bmp = null;

        AssetManager assetManager = context.getAssets();
        String file = "emoji/img/" + fileName;
        try (InputStream is = assetManager.open(file)) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // The single pixel value 0 has zero alpha, so a missing asset gives an invisible 1x1
            // bitmap instead of an exception.
            bmp = Bitmap.createBitmap(new int[]{ 0 }, 1, 1,
                    Bitmap.Config.ARGB_4444);
        }

        return bmp;
    };

    public static void DownloadEmoji( Context context ) {
    }

}
