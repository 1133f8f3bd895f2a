/*
 * Holds the settings for one push-notification send: a message body, a recipient list and any
 * extra parameters. It turns them into a JSON object and POSTs it to the outbox endpoint. The
 * setters return this so calls can be chained, and they may come in any order before exec. exec
 * checks that a body and recipients are present, and lets the dedicated setters win over
 * same-named keys in the extra parameters. It builds the payload from a copy, so the request
 * object can be sent again unchanged. Server results go to an optional listener.
 */
package net.talveren.asdk.core.notifications.request;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to call push notification API.<br/>
 * /push/@me/@outbox<br/>
 */
public class PushNotificationRequest {
    private static final String TAG = PushNotificationRequest.class.getSimpleName();
    /**
     * Extra payload entries, kept as a sorted TreeMap copy; stays null until setParams is first
     * called.
     */
    private Map<String, Object> mParams = null;
    /**
     * Body set through setBody; a null or empty value counts as not set in exec.
     */
    private String mBody = null;
    /**
     * Recipient ids as a JSON array; stays null until a non-empty array is passed to
     * setRecipients.
     */
    private JSONArray mRecipients = null;

    /**
     * Set notification body.
     *
     * @param body notification body
     * @return this request
     */
    public PushNotificationRequest setBody(String body) {
        mBody = body;
        return this;
    }

    /**
     * Specify the recipients to whom the notification should be sent.
     *
     * @param recipients ids of the recipients
     * @return this request
     */
    public PushNotificationRequest setRecipients(String[] recipients) {
        // A null or empty array leaves any earlier recipients in place, while a non-empty one
        // replaces the whole list rather than adding to it.
        if (recipients != null && recipients.length > 0) {
            mRecipients = new JSONArray();
            for (String r : recipients) {
                mRecipients.put(r);
            }
        }

        return this;
    }

    /**
     * Set additional parameters
     *
     * @param params additional parameters, merged into those already set
     * @return this request
     */
    public PushNotificationRequest setParams(Map<String, Object> params) {
        // Merges into a fresh TreeMap so later keys overwrite earlier ones: {a:1, b:2} then {b:3}
        // gives {a:1, b:3}. A null map throws NullPointerException, from entrySet or from the
        // TreeMap constructor, and so does a null key, which a naturally ordered TreeMap rejects.
        Map<String, Object> p = null;

        if (mParams != null) {
            p = new TreeMap<String, Object>(mParams);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                p.put(entry.getKey(), entry.getValue());
            }
        } else {
            p = new TreeMap<String, Object>(params);
        }

        mParams = p;

        return this;
    }

    /**
     * Execute the api request to server. Callback(PushNotificationRequestListener) returns response data.
     *
     * @param listener listener receiving the response, may be null
     */
    public void exec(final PushNotificationRequestListener listener) {
        // Works on a copy so that putting body and recipients below never changes mParams;
        // repeated exec calls start from the same state.
        Map<String, Object> p = null;

        if (mParams != null) {
            p = new TreeMap<String, Object>(mParams);
        } else {
            p = new TreeMap<String, Object>();
        }

        // A body can come from a "body" key in the params or from a non-empty mBody; with neither,
        // the call fails here before any network work. containsKey is true even when the mapped
        // value is null.
        if (!p.containsKey("body") && TextUtils.isEmpty(mBody)) {
            throw new IllegalStateException("body is not specified");
        }

        // Same rule as for body: either a "recipients" key in the params or a list from
        // setRecipients must exist.
        if (!p.containsKey("recipients") && mRecipients == null) {
            throw new IllegalStateException("recipients is not specified");
        }

        // Runs after the checks and overwrites any "body" key from the params, so setBody("a")
        // with params {body:"b"} sends "a".
        if (!TextUtils.isEmpty(mBody)) {
            GLog.d(TAG, "set body : " + mBody);
            p.put("body", mBody);
        }

        // Likewise, recipients from setRecipients replace a "recipients" entry supplied through
        // setParams.
        if (mRecipients != null) {
            GLog.d(TAG, "set recipients : " + mRecipients);
            p.put("recipients", mRecipients);
        }

        JSONObject json = new JSONObject();

        // Each entry is put on its own, so a value JSONObject rejects (for example a non-finite
        // Double) is logged and left out while the rest are still sent.
        for (Map.Entry<String, Object> entry : p.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        String postData = json.toString();
        GLog.d(TAG, "postData : " + postData);

        JsonClient jc = new JsonClient();
        // Sends the JSON string as the POST body to the outbox action; the outcome arrives
        // asynchronously through the callback below.
        jc.oauth(Url.getApiEndpointWithAction("/push/@me/@outbox"), "POST", null, postData, false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode,
                            Map<String, List<String>> headers, String result) {
                        GLog.d(TAG, "responseCode : " + statusCode);
                        GLog.d(TAG, "headers : " + headers);
                        GLog.d(TAG, "response : " + result);

                        // The listener is optional; with null the response is only logged.
                        if (listener != null) {
                            listener.onSuccess(statusCode, headers, result);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode,
                            Map<String, List<String>> headers, String result) {
                        GLog.d(TAG, "responseCode : " + statusCode);
                        GLog.d(TAG, "headers : " + headers);
                        GLog.d(TAG, "response : " + result);
                        if (listener != null) {
                            listener.onFailure(statusCode, headers, result);
                        }
                    }
                 });
    }

    /**
     * Receives the status code, headers and raw response text, passed through unchanged from the
     * HTTP callback.
     */
    public interface PushNotificationRequestListener {
        public abstract void onSuccess(final int responseCode, final Map<String, List<String>> headers,final String response);
        public abstract void onFailure(final int responseCode, final Map<String, List<String>> headers, final String response);
    }
}
