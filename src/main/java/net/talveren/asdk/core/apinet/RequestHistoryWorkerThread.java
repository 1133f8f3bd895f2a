/*
 * Takes one message from the history channel, waits for the permit shared by all workers, then
 * asks the message to show its permission dialog. The permit is released when the user answers, or
 * at once if the message shows no dialog. On OK the message's callback is told and the request is
 * run again through RequestExecuter.redo.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.Semaphore;

import net.talveren.asdk.core.GLog;

public class RequestHistoryWorkerThread extends Thread {
    private static final String TAG = RequestHistoryWorkerThread.class.getSimpleName();

    RequestHistoryChannel mChannel;

    private Semaphore mSemaphore;

    RequestHistoryWorkerThread(RequestHistoryChannel channel, Semaphore semaphore) {
        mChannel = channel;
        mSemaphore = semaphore;
    }

    @Override
    synchronized public void run() {
        GLog.d(TAG, "getRequest");
        final InternalRequestMessage request = mChannel.getRequest();

        try {
            GLog.d(TAG, "acquire");
            // The semaphore has a single permit, and it stays held across the whole dialog, so a
            // second worker waits here until the first answer arrives.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            GLog.printStackTrace(TAG, e);
        }

        GLog.d(TAG, "show permission confirmation");
        boolean isShowDialog = request
                .showPermissionConfirmation(new InternalRequestMessage.OnPermissionConfirmInternalListener() {

                    @Override
                    public void onUpdatedPermission(InternalRequestMessage message) {
                        GLog.d(TAG, "onUpdatedPermission action : " + message.mAction);

                        if (message.mCallback != null) {
                            message.mCallback.onUpdatedPermission();
                        }

                        GLog.d(TAG, "release");
                        // The permit is released before redo, so the next waiting worker can show
                        // its dialog while this request is sent again.
                        mSemaphore.release();

                        GLog.d(TAG, "redo");
                        RequestExecuter.redo(message);
                    }

                    @Override
                    public void onCanceledUpdatePermission(InternalRequestMessage message) {
                        GLog.d(TAG, "onCanceledUpdatePermission action : " + message.mAction);

                        if (message.mCallback != null) {
                            message.mCallback.onCanceledUpdatePermission();
                        }

                        GLog.d(TAG, "release");
                        mSemaphore.release();
                    }
                });

        // A false return, as from the payment messages, means no listener call will ever come, so
        // the permit must be released here or every later worker would block.
        if (!isShowDialog) {
            GLog.d(TAG, "release");
            mSemaphore.release();
        }
    }

}
