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

    public void d(String tag, String msg) {
        GLog.d(tag, msg);
    }

    public void w(String tag, String msg) {
        GLog.w(tag, msg);
    }

    public void e(String tag, String msg) {
        GLog.e(tag, msg);
    }
}
