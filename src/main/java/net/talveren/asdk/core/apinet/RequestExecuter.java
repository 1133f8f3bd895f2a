/*
 * execute and the package-private redo both put the message on one shared request channel, while
 * putHistory files it on a separate history channel. Both channels are static, so every caller in
 * the process shares them.
 */
package net.talveren.asdk.core.apinet;

/**
 * Sends apinet messages on the request channel and queues scope-out retries.
 */
public final class RequestExecuter {
    private static final RequestChannel CHANNEL = new RequestChannel();
    private static final RequestHistoryChannel HISTORY = new RequestHistoryChannel();

    private RequestExecuter() {
    }

    public static void execute(InternalRequestMessage msg) {
        CHANNEL.put(msg);
    }

    static void redo(InternalRequestMessage msg) {
        CHANNEL.put(msg);
    }

    static void putHistory(InternalRequestMessage msg) {
        HISTORY.putRequest(msg);
    }
}
