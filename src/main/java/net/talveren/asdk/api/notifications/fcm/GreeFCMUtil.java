/*
 * Manages the FCM registration token. It fetches the token from Firebase Messaging, keeps it in a
 * private preferences file, and posts it with the device's ANDROID_ID to the registerpnkey action
 * once the user holds an OAuth access token. Fetching and sending both require the CoreData flag
 * usePushNotification to equal true in any letter case. It also creates the general notification
 * channel on Android 8.0 and later, and can cancel a posted notification and reset its stored
 * counters.
 */
package net.talveren.asdk.api.notifications.fcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.OnResponseCallback;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.CoreData;

public class GreeFCMUtil {
    private static final String TAG = GreeFCMUtil.class.getSimpleName();
    /**
     * Preferences file in which the token is stored under the FCM_REGISTRATION_ID key.
     */
    private static final String FCM_PREFERENCE = "fcm";
    private static final String FCM_REGISTER_ACTION_URL = "registerpnkey/@me/@self/@app";
    private static final String FCM_REGISTRATION_ID = "fcm_registration_id";
    /**
     * Channel ID used when creating the channel; on Android 8.0 and later a notification must name
     * an existing channel ID to be shown.
     */
    public static final String NOTIFICATION_CHANNEL_ID_GENERAL = "general";

    /**
     * The flag is compared after lower-casing with Locale.US, so True and TRUE also enable push,
     * and a missing key disables it; this path only stores the token and does not send it.
     */
    static public void initialize(Context context) {
        // FCM token update
        if (CoreData.containsKey("usePushNotification")
                && CoreData.get("usePushNotification").toLowerCase(Locale.US).equals("true")) {
            updateCurrentToken(context);
        }
    }

    /**
     * Saves the token unconditionally and sends it only when already authorized, so a token
     * received before login is kept and sent later when the login event calls register(Context).
     */
    public static void register(Context context, String refreshedToken) {
        // Save new fcm token
        setRegistrationId(context, refreshedToken);

        // Send new fcm token
        if (Authorizer.isAuthorized()) {
            register(context);
        }
    }

    public static void register(Context context) {
        // Each guard below returns silently, so a call that sends nothing gives the caller no sign
        // of it.
        if (GreePlatform.instance() == null) {
            return;
        }

        if (!(CoreData.containsKey("usePushNotification")
                && CoreData.get("usePushNotification").toLowerCase(Locale.US).equals("true"))) {
            // Push notification is disabled.
            return;
        }

        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        if (authorizer.hasOAuthAccessToken() == false) {
            return;
        }

        String registrationId = getRegistrationId(context);
        // getRegistrationId returns an empty string when nothing is stored, so the empty check
        // also covers a token that was never fetched.
        if (registrationId == null || registrationId.isEmpty()) {
            return;
        }

        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("device", "android");

        // Falls back to the Core context for the device ID when context is null.
        String deviceId = getDeviceId(context != null ? context : Core.getInstance().getContext());
        postData.put("device_id", deviceId);
        postData.put("notification_key", registrationId);
        postData.put("type", "fcm");

        GLog.d(TAG, "Received the refreshed token from google.");
        // Both callbacks only log the outcome; neither changes the stored token.
        new Request().oauthGree(FCM_REGISTER_ACTION_URL, "post", postData, null, true, true,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int code, Map<String, List<String>> header,
                            String response) {
                        GLog.d(TAG, "onSuccess. code:[" + code + "] response:" + response);
                    }

                    @Override
                    public void onFailure(int code, Map<String, List<String>> header,
                            String response) {
                        GLog.d(TAG, "onFailure. code:[" + code + "] response:" + response);
                    }
                });
    }

    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void setupNotificationChannel(final Context context, final NotificationManager manager) {
        /*
         * Create a notification channel for Android Oreo (API 26).
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a duplicate, so this can run
            // on every initialization.
            NotificationChannel generalChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_GENERAL,
                    context.getString(R.string.greeapp_notification_channel_name_general),
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(generalChannel);
        }
    }

    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences sharedPreference = context.getSharedPreferences(FCM_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(FCM_REGISTRATION_ID, registrationId);
        // commit writes synchronously before returning, so it blocks the calling thread.
        editor.commit();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(FCM_PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string, never null, when no token has been stored.
        return sharedPreference.getString(FCM_REGISTRATION_ID, "");
    }

    public static void updateCurrentToken(final Context context) {

        // The token arrives asynchronously; on failure the early return keeps whatever token was
        // stored before.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        setRegistrationId(context, token);
                    }
                });
    }

    public static void removeNotification(Context context) {
        GLog.d(TAG, "removeNotification");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID comes from an integer resource, and cancel removes only a notification posted
        // with that same ID.
        notificationManager.cancel(context.getResources().getInteger(R.integer.notification_id_c2dm));
        SharedPreferences sharedPreference = context.getSharedPreferences("NOTIFICATION_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        // Resets the counter and the last text in a separate preferences file named
        // NOTIFICATION_SETTINGS.
        editor.putInt("numNotifications", 0);
        editor.putString("lastContentTextKey", "");
        editor.commit();
    }
}
