/*
 * Keeps messages that await a permission dialog in a FIFO queue. Each putRequest also starts one
 * RequestHistoryWorkerThread, and all of these share one single-permit semaphore, so every queued
 * message gets its own worker and dialogs appear one at a time.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import net.talveren.asdk.core.GLog;

public class RequestHistoryChannel {
    private static final String TAG = RequestHistoryChannel.class.getSimpleName();

    private ConcurrentLinkedQueue<InternalRequestMessage> mQueue = new ConcurrentLinkedQueue<InternalRequestMessage>();

    private final Semaphore mSemaphore = new Semaphore(1);

    RequestHistoryChannel() {
    }

    /**
     * Blocks in wait() until the queue holds a message, then removes the oldest; one worker is
     * started per put, so each worker takes exactly one message.
     */
    synchronized InternalRequestMessage getRequest() {
        while (mQueue.peek() == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        return mQueue.remove();
    }

    synchronized void putRequest(InternalRequestMessage request) {
        GLog.d(TAG, "putRequest action : " + request.mAction);
        mQueue.add(request);
        notifyAll();

        // launch the worker thread
        (new RequestHistoryWorkerThread(this, mSemaphore)).start();
    }

}
