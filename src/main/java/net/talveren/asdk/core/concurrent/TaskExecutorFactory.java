/*
 * Hands out one shared executor per pool size, created on first request and kept in a static map.
 * Plain runnables go straight to the fixed pool. Task objects get onPreExecute on the main thread,
 * doInBackground on a pool thread and onPostExecute posted back to the main thread.
 */
package net.talveren.asdk.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.talveren.asdk.core.GLog;

/**
 * One shared executor per pool size, kept for the process.
 */
public final class TaskExecutorFactory {

    private static final String TAG = "TaskExecutorFactory";
    /**
     * Guarded by the synchronized getTaskExecutor, so two threads asking for the same size get one
     * instance.
     */
    private static final Map<Integer, ITaskExecutor> sExecutors = new HashMap<Integer, ITaskExecutor>();
    /**
     * Shared by all pools, so thread names stay unique across sizes: TaskExecutor-1,
     * TaskExecutor-2 and so on.
     */
    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private TaskExecutorFactory() {
    }

    public static synchronized ITaskExecutor getTaskExecutor(int poolSize) {
        ITaskExecutor executor = sExecutors.get(poolSize);
        if (executor == null) {
            executor = new PoolExecutor(poolSize);
            sExecutors.put(poolSize, executor);
        }
        return executor;
    }

    private static class PoolExecutor implements ITaskExecutor {
        private final ExecutorService mPool;
        private final Handler mMain = new Handler(Looper.getMainLooper());

        PoolExecutor(int size) {
            mPool = Executors.newFixedThreadPool(size, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "TaskExecutor-" + sThreadCount.incrementAndGet());
                    // Daemon threads do not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        public void execute(Runnable r) {
            mPool.execute(r);
        }

        public <P> void execute(final Task<P, ?, ?> task, final P[] params) {
            // Off the main thread both the pre step and the submit are posted, so onPreExecute
            // always runs on the main thread before doInBackground starts.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.onPreExecute();
                run(task, params);
            } else {
                mMain.post(new Runnable() {
                    public void run() {
                        task.onPreExecute();
                        PoolExecutor.this.run(task, params);
                    }
                });
            }
        }

        private <P, R> void run(final Task<P, ?, R> task, final P[] params) {
            mPool.execute(new Runnable() {
                public void run() {
                    R result = null;
                    try {
                        result = task.doInBackground(params);
                    } catch (Exception e) {
                        // A thrown exception is logged and onPostExecute still runs, receiving
                        // null.
                        GLog.printStackTrace(TAG, e);
                    }
                    final R posted = result;
                    mMain.post(new Runnable() {
                        public void run() {
                            task.onPostExecute(posted);
                        }
                    });
                }
            });
        }
    }
}
