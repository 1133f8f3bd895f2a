/*
 * Runs loadInBackground on a worker thread and posts its outcome to the main looper. There it is
 * kept in mResult and delivered, unless the loader was reset in the meantime. onStartLoading
 * reuses the kept result, or starts a load if none is running. onReset drops the kept result, so
 * the next start loads again.
 */
package net.talveren.asdk.core.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A loader that runs loadInBackground on a shared executor and keeps its result, so a loader
 * retained across a configuration change hands it to the new activity.
 */
public abstract class ExecutorServiceLoader<T> extends Loader<ResultOrException<T, Exception>> {
    /**
     * Static, so every loader of every subclass shares one cached pool that adds threads when all
     * of them are busy.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ResultOrException<T, Exception> mResult;
    private boolean mLoading;

    public ExecutorServiceLoader(Context context) {
        super(context);
    }

    protected abstract ResultOrException<T, Exception> loadInBackground();

    public ResultOrException<T, Exception> getKeptResult() {
        return mResult;
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else if (!mLoading) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        mLoading = true;
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ResultOrException<T, Exception> result;
                try {
                    result = loadInBackground();
                } catch (RuntimeException e) {
                    result = new ResultOrException<T, Exception>(e);
                }
                final ResultOrException<T, Exception> done = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoading = false;
                        // A load that finishes after a reset is thrown away and not kept.
                        if (isReset()) {
                            return;
                        }
                        mResult = done;
                        deliverResult(done);
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        mResult = null;
    }
}
