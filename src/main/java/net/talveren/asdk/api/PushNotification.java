package net.talveren.asdk.api;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.request.PushNotificationRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class managing push messages.
 */
public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();
    
    public static final String EXTRA_PARAM_KEY_IMAGE = "image";
    public static final String EXTRA_PARAM_KEY_SOUND= "sound";
    
    public static final int DEVICE_ANDROID = 0;
    public static final int DEVICE_IOS = 1;
    public static final int DEVICE_BOTH = 2;
    
    private PushNotificationRequest mRequest = new PushNotificationRequest();

    /**
     * @param body (string) Notification Contents
     * @param recipients recipient ids
     */
    public PushNotification(final String body, final String [] recipients) {
        this(body, recipients, null);
    }
    
    /**
     * @param body (string) Notification Contents
     * @param recipients recipient ids
     * @param notificationId notification id
     */
    public PushNotification(final String body, final String [] recipients, final String notificationId) {
        this(body, recipients, notificationId, DEVICE_BOTH);
    }
    
    /**
     * @param body (string) Notification Contents
     * @param recipients recipient ids
     * @param notificationId notification id
     * @param device Target Device
     */
    public PushNotification(final String body, final String [] recipients, 
        final String notificationId, final int device) {
        this(body, recipients, notificationId, device, null);
    }
    
    /**
     * @param body (string) Notification Contents
     * @param recipients recipient ids
     * @param notificationId notification id
     * @param device Target Device
     */
    public PushNotification(final String body, final String [] recipients, 
        final String notificationId, final int device, final JSONObject attrs) {
        GLog.d(TAG,"set body : " + body);
        GLog.d(TAG,"set recipients : " + recipients);

        Map<String, Object> params = new TreeMap<String, Object>();
        JSONArray devices = new JSONArray();
        if(device == DEVICE_ANDROID) {
            devices.put("android");
        } else if(device == DEVICE_IOS) {
            devices.put("ios");
        } else {
            devices.put("android");
            devices.put("ios");
        }
        params.put("devices", devices);
        
        if(! TextUtils.isEmpty(notificationId) ) {
            params.put("notification_id", notificationId);
        }
        
        if (attrs instanceof JSONObject) {
            params.put("attrs", attrs);
        }
        
        mRequest.setBody(body)
                .setRecipients(recipients)
                .setParams(params);
    }

    public void setParams(Map<String, Object> params) {
        mRequest.setParams(params);
    }
    
    /**
     * Sends push notifications request to the GREE Platform.
     */
    public void request(final PushNotificationListener listener){

        mRequest.exec(new PushNotificationRequest.PushNotificationRequestListener() {
            
            @Override
            public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String response) {
                if(listener != null) {
                    listener.onSuccess();
                }
            }
            
            @Override
            public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String message) {
                if(listener != null) {
                    listener.onFailure(statusCode, headers, message);
                }
            }
        });

    }

    /**
     * Callback interface.
     * 
     *
     */
    public interface PushNotificationListener {
        
        /**
         * Called when the request to GREE Platform was finished successfully.
         */
        void onSuccess();
        
        void onFailure(final int statusCode, final Map<String, List<String>> headers, final String message);
    }

}
