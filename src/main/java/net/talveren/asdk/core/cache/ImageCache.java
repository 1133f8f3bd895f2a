/*
 * Caches bitmaps by URL at two levels: an optional in-memory LruCache limited by bitmap byte
 * count, and an optional DiskLruCache in the app's cache directory holding each entry as a PNG
 * named by the MD5 hex of its URL. getBitmapFromMemCache never touches disk,
 * getBitmapFromDiskCache copies disk hits into memory, and addBitmapToCache writes to both. A
 * level disabled in Params, or a disk cache that failed to open, stays null and is skipped.
 */
package net.talveren.asdk.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import net.talveren.asdk.core.GLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by URL in memory (LruCache, by byte count) and on disk (one PNG per entry under
 * the cache dir, keyed by the URL's MD5).
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * Defaults are 10 MiB on disk and 2 MiB in memory, both enabled. mUniqueName names the
     * subdirectory under the cache dir.
     */
    public static class Params {
        public String mUniqueName;
        public int mDiskCacheSize = 10 * 1024 * 1024;
        public boolean mEnableDiskCache = true;
        public int mMemCacheSize = 2 * 1024 * 1024;
        public boolean mEnableMemCache = true;

        public Params(String uniqueName) {
            mUniqueName = uniqueName;
        }
    }

    private LruCache<String, Bitmap> mMemCache;
    private DiskLruCache mDiskCache;

    public ImageCache(Context context, Params params) {
        if (params.mEnableMemCache) {
            mMemCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizing by getByteCount turns the limit into a byte budget. Example: a
                    // 100x100 ARGB_8888 bitmap counts 40,000 bytes against the 2 MiB default.
                    return value.getByteCount();
                }
            };
        }
        if (params.mEnableDiskCache) {
            try {
                // Version 1 with one value per entry; index 0 is used below. A failure to open is
                // only logged, which leaves the disk level off.
                mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), params.mUniqueName), 1, 1, params.mDiskCacheSize);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    /** The MD5 hex of a key, usable as a file name. */
    public static String hashKeyForDisk(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes in 0..255. Example: the byte 0x0a becomes
                // "0a", so the 16-byte digest always yields 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must support MD5 and UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemCache == null || url == null ? null : mMemCache.get(url);
    }

    /** Blocks; a bitmap found on disk is kept in memory too. */
    public synchronized Bitmap getBitmapFromDiskCache(String url) {
        // The method is synchronized on the instance, so disk reads and writes never interleave.
        if (mDiskCache == null || url == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = mDiskCache.get(hashKeyForDisk(url));
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The snapshot is closed even if decoding throws, which releases the entry's
                // stream.
                snapshot.close();
            }
            if (bitmap != null && mMemCache != null) {
                mMemCache.put(url, bitmap);
            }
            return bitmap;
        } catch (IOException | IllegalStateException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
    }

    public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        if (mMemCache != null) {
            mMemCache.put(url, bitmap);
        }
        if (mDiskCache != null) {
            try {
                // DiskLruCache returns null while another edit of the same key is open, and then
                // the disk write is skipped.
                DiskLruCache.Editor editor = mDiskCache.edit(hashKeyForDisk(url));
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    boolean ok;
                    try {
                        // PNG is lossless, so the quality value has no effect. A false result
                        // aborts the edit so no partial file is committed.
                        ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    if (ok) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                    // Flushing after each write keeps the cache journal up to date.
                    mDiskCache.flush();
                }
            } catch (IOException | IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }
}
