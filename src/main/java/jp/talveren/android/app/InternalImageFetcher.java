/*
 * Builds an ImageFetcher whose constructor can be injected. Before use, it attaches an ImageCache
 * with both the disk and memory layers on, named after this class's simple name.
 */
package jp.talveren.android.app;

import android.content.Context;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.cache.ImageCache;
import net.talveren.asdk.core.cache.ImageFetcher;
import net.talveren.asdk.core.inject.Inject;

/**
 * <p>GreeApp で使用される ImageFetcher です。
 */
public class InternalImageFetcher extends ImageFetcher {
    private static final String TAG = InternalImageFetcher.class.getSimpleName();
    /**
     * The same context feeds both the base fetcher and the cache.
     */
    @Inject
    public InternalImageFetcher(Context context) {
        super(context);
        GLog.i(TAG, "using GreeApp.InternalImageFetcher");
        ImageCache.Params imageCacheParams = new ImageCache.Params(InternalImageFetcher.class.getSimpleName());
        // Configure the general cache params
        imageCacheParams.mDiskCacheSize = 50 * 1024 * 1024; // 50MB
        imageCacheParams.mEnableDiskCache = true;
        imageCacheParams.mMemCacheSize = 3 * 1024 * 1024; // 3MB
        imageCacheParams.mEnableMemCache = true;
        ImageCache imageCache = new ImageCache(context, imageCacheParams);
        // All params are set before the cache is built from them, and the cache is attached last.
        setImageCache(imageCache);
    }
}
