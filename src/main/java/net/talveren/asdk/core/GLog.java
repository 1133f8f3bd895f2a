/*
 * Every public method funnels into write. write drops a message whose priority is below the shared
 * level, which is INFO unless setLevel changes it. It appends the stack trace when a Throwable is
 * given and prints under the given tag, or under GLog when the tag is null.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * Log output of the SDK, written to android.util.Log when the priority reaches the level.
 */
public final class GLog {

    private static final String DEFAULT_TAG = "GLog";
    /**
     * Volatile so that a setLevel call on one thread is seen by writers on other threads without
     * locking.
     */
    private static volatile int level = Log.INFO;

    private GLog() {
    }

    public static void setLevel(int priority) {
        level = priority;
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void printStackTrace(String tag, Throwable t) {
        // Logs at WARN with the exception's own message as the text; a null Throwable gives the
        // text null and no trace.
        write(Log.WARN, tag, t == null ? null : t.getMessage(), t);
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        if (priority < level) {
            return;
        }
        try {
            String text = String.valueOf(msg);
            if (t != null) {
                text += '\n' + Log.getStackTraceString(t);
            }
            Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
        } catch (RuntimeException e) {
            // logging never breaks the caller
        }
    }
}
