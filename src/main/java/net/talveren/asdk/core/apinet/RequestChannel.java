/*
 * Runs each request message on a cached thread pool, so put starts the request's run() at once on
 * a reused or new thread without waiting for earlier requests.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.core.GLog;

public class RequestChannel {
    private static final String TAG = RequestChannel.class.getSimpleName();

    private ExecutorService mThreadPool = Executors.newCachedThreadPool();

    RequestChannel() {
    }

    synchronized void put(InternalRequestMessage request) {
        GLog.d(TAG, "put action : " + request.mAction);
        mThreadPool.execute(request);
        notifyAll();
    }
}
