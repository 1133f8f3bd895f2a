/*
 * Holds static helpers that keep no state of their own. They cover posting work to the UI thread
 * through Core, reading boolean and list settings from CoreData, checking the network, storage and
 * OS version, reading a stream to the end, and rounding a bitmap's corners.
 */
package net.talveren.asdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import net.talveren.asdk.core.Core;

/**
 * Small helpers the SDK shares.
 */
public final class Util {

    private Util() {
    }

    public static void runOnUiThread(Runnable runnable) {
        Core.runOnUiThread(runnable);
    }

    public static int timezoneOffsetMinutes() {
        // Uses the default zone's offset at the current instant, so daylight saving counts. UTC+9
        // gives 32400000 / 60000 = 540, and integer division truncates, so UTC-3:30 gives -210.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static boolean canOptOutOfGREE() {
        // Only the text true, in any case, allows opt-out; an unset value gives false.
        return "true".equalsIgnoreCase(CoreData.get("canOptOut"));
    }

    public static boolean isNetworkConnected(Context context) {
        // Any exception reads as offline. This covers a SecurityException and a null
        // ConnectivityManager, which makes the next line throw.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads the whole stream and closes it; null gives no bytes. */
    public static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop ends at -1 for end of stream, and also at 0, which read returns only for a
            // zero-length buffer.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed in finally, so it is closed even when a read throws.
            in.close();
        }
    }

    /**
     * Draws the rounded mask first, then the bitmap with SRC_IN, so only pixels inside the mask
     * keep their colour and the corners of the new ARGB_8888 bitmap stay transparent. The radius
     * is an eighth of the shorter side: 200x100 gives 12.5 px.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, w, h);
        float radius = Math.min(w, h) / 8f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static String getVersionName(Context context, String packageName) {
        try {
            // A package that is not installed gives null.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean externalStorageIsMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageRuntimePermissionRequired() {
        // True only on API 23 (M) through 28 (P).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    public static boolean hasTargetSdkVersionForRequestPermission(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    public static boolean isVersionCodesM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isVersionCodesN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static long[] getVibrateConfiguration(Context context) {
        // The setting is a comma-separated list of longs, with spaces allowed around each: "0,
        // 200,100" gives [0, 200, 100]. An unset value, or any part that is not a number, gives
        // null for the whole pattern.
        String pattern = CoreData.get("vibratePattern");
        if (pattern == null) {
            return null;
        }
        try {
            String[] parts = pattern.split(",");
            long[] result = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Long.parseLong(parts[i].trim());
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
