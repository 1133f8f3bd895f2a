/*
 * Runs as an IntentService that shares a link with a comment through a Like.addExternal JSON-RPC
 * call sent via SnsApi. It first shows an in-progress notification, then replaces it with a
 * success or failure message from the SnsApi listener. Every notification uses one id, so each one
 * replaces the last. onHandleIntent sets mNotificationManager before notifyString or any callback
 * uses it.
 */
package jp.talveren.android.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.SnsApi;

import org.json.JSONException;
import org.json.JSONObject;

public class URLUploadService extends IntentService {
    public static final String KEY_TEXT = "key_text";
    public static final String KEY_URL = "key_url";
    /**
     * All notifications from this service share this id, so each new notification replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID_SHARE_URL = 102;

    private NotificationManager mNotificationManager;

    private static final String TAG = URLUploadService.class.getName();

    public URLUploadService() {
        super(URLUploadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Assigned on each intent, before the first notifyString call, because notifyString and
        // both listener callbacks read it.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        GreeFCMUtil.setupNotificationChannel(this, mNotificationManager);
        Resources rsrc = getResources();

        notifyString(rsrc.getString(R.string.greeapp_upload_title_url), rsrc.getString(R.string.greeapp_uploading_url));

        SnsApi api = new SnsApi();
        String text = intent.getStringExtra(KEY_TEXT);
        String url = intent.getStringExtra(KEY_URL);
        try {
            // A missing extra passes null to put, and org.json then leaves that key out of params.
            JSONObject request = new JSONObject("{\"jsonrpc\":\"2.0\",\"method\":\"Like.addExternal\"}"); //$NON-NLS-1$
            JSONObject params = new JSONObject();
            params.put("comment", text); //$NON-NLS-1$
            params.put("url", url); //$NON-NLS-1$
            request.put("params", params); //$NON-NLS-1$
            api.request(request, new SnsApi.SnsApiListener() {
                @Override
                public void onSuccess(int responseCode, Map<String, List<String>> headers, String result) {
                    Resources rsrc = URLUploadService.this.getResources();
                    // The progress notification is cancelled before the result is posted under the
                    // same id.
                    mNotificationManager.cancel(NOTIFICATION_ID_SHARE_URL);
                    notifyString(rsrc.getString(R.string.greeapp_post_success_url), rsrc.getString(R.string.greeapp_post_success_url));
                }

                @Override
                public void onFailure(int responseCode, Map<String, List<String>> headers, String result) {
                    Resources rsrc = URLUploadService.this.getResources();
                    mNotificationManager.cancel(NOTIFICATION_ID_SHARE_URL);
                    String message = null;
                    // 409 means the page was already shared, 500 means it cannot be shared, and
                    // any other code gets the general failure text.
                    switch (responseCode) {
                    case HttpURLConnection.HTTP_CONFLICT:
                        message = rsrc.getString(R.string.greeapp_page_already_shared);
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        message = rsrc.getString(R.string.greeapp_cannot_share_webpage);
                        break;
                    default:
                        message = rsrc.getString(R.string.greeapp_post_failure_url);
                        break;
                    }
                    notifyString(message, message);
                    GLog.w(TAG, result);
                }
            });
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Builds an auto-cancelling notification on the general channel, with the app name as title
     * and a PendingIntent that wraps an empty Intent, then posts it under the shared id.
     */
    private void notifyString(String ticker, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);

        builder.setTicker(ticker).setContentTitle(getResources().getString(R.string.greeapp_app_name)).setContentText(content)
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.gree_notification_icon).setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID_SHARE_URL, notification);
    }
}
