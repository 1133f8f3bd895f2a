package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

/**
 * Log of the request layer; forwards to GLog.
 */
public final class RequestLogger {
    private static final RequestLogger INSTANCE = new RequestLogger();

    private RequestLogger() {
    }

    public static RequestLogger getInstance() {
        return INSTANCE;
    }

    public void e(String tag, String msg) {
        GLog.e(tag, msg);
    }
}
