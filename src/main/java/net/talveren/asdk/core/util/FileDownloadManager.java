package net.talveren.asdk.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.cache.ImageCache;
import net.talveren.asdk.core.request.GreeHttpURLConnectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import fj.P1;
import fj.Unit;
import fj.control.parallel.Promise;
import fj.control.parallel.Strategy;
import fj.data.Option;

/**
 * Downloads files once into the app's files dir (named by the URL's MD5) and reads bitmaps out
 * of downloaded zip archives.
 */
public class FileDownloadManager {
    private static final String TAG = FileDownloadManager.class.getSimpleName();
    private static final String DIR_NAME = "gree_downloads";

    private final File mDir;

    public FileDownloadManager(Context context) {
        mDir = new File(context.getFilesDir(), DIR_NAME);
    }

    private File fileFor(String url) {
        return new File(mDir, ImageCache.hashKeyForDisk(url));
    }

    /** Blocks: true when the file was already there or has now been downloaded. */
    public boolean fileExistsOrDownload(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        File file = fileFor(url);
        if (file.exists()) {
            return true;
        }
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            mDir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            new GreeHttpURLConnectionUtil().setHttpURLConnectionRequestPropety(conn);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            tmp = File.createTempFile("dl", ".tmp", mDir);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return tmp.renameTo(file) || file.exists();
        } catch (IOException | RuntimeException e) {
            GLog.w(TAG, "download failed: " + url + " " + e);
            return false;
        } finally {
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** On a thread of its own: downloads the archive if needed and decodes one entry. */
    public Promise<Option<Bitmap>> loadBitmapFromZipArchive(final String archiveUrl, final String entryName) {
        Strategy<Unit> strategy = Strategy.simpleThreadStrategy();
        return Promise.promise(strategy, new P1<Option<Bitmap>>() {
            @Override
            public Option<Bitmap> _1() {
                if (!fileExistsOrDownload(archiveUrl)) {
                    return Option.none();
                }
                try {
                    ZipFile zip = new ZipFile(fileFor(archiveUrl));
                    try {
                        ZipEntry entry = zip.getEntry(entryName);
                        if (entry == null) {
                            return Option.none();
                        }
                        InputStream in = zip.getInputStream(entry);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            return bitmap == null ? Option.<Bitmap>none() : Option.some(bitmap);
                        } finally {
                            in.close();
                        }
                    } finally {
                        zip.close();
                    }
                } catch (IOException | RuntimeException e) {
                    GLog.w(TAG, "zip read failed: " + archiveUrl + " " + e);
                    return Option.none();
                }
            }
        });
    }
}
