// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase messaging
// library (the real one needs Google Play services and Google's servers). An intent with the
// action com.google.firebase.MESSAGING_EVENT becomes a RemoteMessage of its extras, handed to
// onMessageReceived on one background thread, as the real service does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    } finally {
                        stopSelf(startId);
                    }
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
