/*
 * Loads bitmaps by URL for callers and image views. It checks an optional ImageCache in memory on
 * the calling thread, then on disk and finally over HTTP on a pool of three threads shared by
 * every instance. Every result, a memory hit included, reaches the listener through a post to the
 * main looper, never synchronously. Downloaded images are decoded, optionally downsampled to a
 * requested size, and stored in the cache under the same key used for lookup. The view variant
 * tags the view with its URL, so a result arriving after the view was reused for another URL is
 * dropped.
 */
package net.talveren.asdk.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import net.talveren.asdk.core.request.GreeHttpURLConnectionUtil;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps from URLs through an ImageCache (memory, then disk, then the network). Results
 * are always delivered on the main looper.
 */
public class ImageFetcher {
    /**
     * Static, so all fetchers together run at most three disk or network loads at a time.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * May stay null; then every load skips both cache levels, goes to the network and stores
     * nothing.
     */
    private ImageCache mImageCache;

    public ImageFetcher(Context context) {
        mContext = context;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public void loadImage(String url, CachedIconLoadListener listener) {
        // The key is the plain URL and both sizes are 0, so the image is decoded at full size.
        load(url, url, 0, 0, listener);
    }

    public void loadImage(final String url, final ImageView target, int defaultResId, int reqWidth, int reqHeight) {
        if (defaultResId != 0) {
            target.setImageResource(defaultResId);
        }
        // Set before the empty check, so an earlier load into this view can no longer overwrite
        // the placeholder.
        target.setTag(url);
        if (url == null || url.length() == 0) {
            return;
        }
        load(url, url + "#" + reqWidth + "x" + reqHeight, reqWidth, reqHeight, new CachedIconLoadListener() {
            @Override
            public void onSuccess(Bitmap bm) {
                if (url.equals(target.getTag())) {
                    target.setImageBitmap(bm);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
            }
        });
    }

    private void load(final String url, final String key, final int reqWidth, final int reqHeight, final CachedIconLoadListener listener) {
        // Read once, so the memory check, disk check and store all use the same cache even if
        // setImageCache runs meanwhile.
        final ImageCache cache = mImageCache;
        Bitmap cached = cache == null ? null : cache.getBitmapFromMemCache(key);
        if (cached != null) {
            postSuccess(listener, cached);
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache == null ? null : cache.getBitmapFromDiskCache(key);
                if (bitmap != null) {
                    postSuccess(listener, bitmap);
                    return;
                }
                fetch(url, key, reqWidth, reqHeight, cache, listener);
            }
        });
    }

    private void fetch(String url, String key, int reqWidth, int reqHeight, ImageCache cache, CachedIconLoadListener listener) {
        HttpURLConnection conn = null;
        int status = 0;
        Map<String, List<String>> headers = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            new GreeHttpURLConnectionUtil().setHttpURLConnectionRequestPropety(conn);
            status = conn.getResponseCode();
            headers = conn.getHeaderFields();
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 status reports the error stream as text, with the real status and
                // headers.
                postFailure(listener, status, headers, new StringConverter().convert(conn.getErrorStream()));
                return;
            }
            byte[] data = Util.readAll(conn.getInputStream());
            Bitmap bitmap = decode(data, reqWidth, reqHeight);
            if (bitmap == null) {
                postFailure(listener, status, headers, "not an image");
                return;
            }
            if (cache != null) {
                // Stored under the sized key, so a later load at the same size hits memory or
                // disk.
                cache.addBitmapToCache(key, bitmap);
            }
            postSuccess(listener, bitmap);
        } catch (IOException | RuntimeException e) {
            // Status stays 0 and headers stay null when the failure comes before a response; a
            // null message becomes the text null.
            postFailure(listener, status, headers, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With both sizes positive, the first pass reads only the dimensions. The sample size then
     * doubles while halving again still meets both minimums: 1000x800 for 200x200 goes 1, 2, 4 and
     * stops because 125 < 200, decoding about 250x200. A fresh Options clears inJustDecodeBounds
     * for the real decode, and any size of 0 or less decodes at full size.
     */
    private static Bitmap decode(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Posts even from the main thread, so the listener always runs in a later main-loop turn; the
     * listener is called without a null check.
     */
    private void postSuccess(final CachedIconLoadListener listener, final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(bitmap);
            }
        });
    }

    private void postFailure(final CachedIconLoadListener listener, final int status, final Map<String, List<String>> headers, final String body) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(status, headers, body);
            }
        });
    }
}
