package net.talveren.asdk.core.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.ui.ClickableNotification;
import net.talveren.asdk.core.util.LifecycleHandler;

/**
 * Shows the in-app banners of client pushes one at a time, in arrival order, over the activity
 * that is in the foreground. Each banner stays for its duration (3 s when none is given), then
 * the next one follows. A banner that arrives while no activity is resumed is dropped.
 */
public class MessageDispatcher {
    private static final String TAG = "MessageDispatcher";
    private static final int DEFAULT_DURATION = 3000;
    private static volatile boolean sDebug = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Object[]> mQueue = new LinkedList<Object[]>();
    private boolean mShowing = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /** Queues a banner; callable from any thread. */
    public void enqueue(final Context context, final MessageDescription description) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueue.add(new Object[] {context, description});
                if (sDebug) {
                    GLog.v(TAG, "enqueued: " + description.getMessage() + " (" + mQueue.size() + " waiting)");
                }
                showNext();
            }
        });
    }

    private void showNext() {
        if (mShowing || mQueue.isEmpty()) {
            return;
        }
        Object[] next = mQueue.poll();
        MessageDescription description = (MessageDescription) next[1];
        Activity activity = LifecycleHandler.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            GLog.d(TAG, "No activity in the foreground. dropping: " + description.getMessage());
            showNext();
            return;
        }
        final ClickableNotification notification = new ClickableNotification();
        notification.notify((Context) next[0], description, activity);
        mShowing = true;
        int duration = description.getDuration() > 0 ? description.getDuration() : DEFAULT_DURATION;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notification.dismiss();
                mShowing = false;
                showNext();
            }
        }, duration);
    }
}
