/*
 * Reads the signed-in user's profile with one GET, stores it as the process-wide local user and
 * records its id, announces it through TaskEventDispatcher, and passes a non-empty agreement URL
 * to the listener on the main thread. Callers set it up with chained setters before request().
 * sync() chooses whether the request blocks, and the callback then receives either the parsed user
 * or the failure.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user from the people API, keeps it as the local user and reports a pending
 * terms-of-service agreement.
 */
public class UserInfoUpdater {
    private static final String TAG = "UserInfoUpdater";

    /**
     * Volatile so that a user written on the response thread is seen by readers on other threads.
     */
    private static volatile GreeUser sLocalUser;

    public interface AgreementListener {
        void onNeedAgreement(String agreementUrl);
    }

    private final Context mContext;
    private boolean mSync = false;
    private AgreementListener mListener;
    private OnResponseCallbackInternal<GreeUser> mCallback;
    /**
     * Volatile because the response handler writes it and the caller of request() reads it,
     * possibly on a different thread.
     */
    private volatile String mAgreementUrl;

    public UserInfoUpdater(Context context) {
        mContext = context;
    }

    public UserInfoUpdater sync(boolean sync) {
        mSync = sync;
        return this;
    }

    public UserInfoUpdater listener(AgreementListener listener) {
        mListener = listener;
        return this;
    }

    /** Receives the user read, or the failure. */
    public UserInfoUpdater callback(OnResponseCallbackInternal<GreeUser> callback) {
        mCallback = callback;
        return this;
    }

    public String getAgreementUrl() {
        return mAgreementUrl;
    }

    public void request() {
        new GreeRequest(Url.getApiEndpointWithAction("/people/@me/@self"), Constants.HTTP_METHOD.GET).sync(mSync)
                .request(new StringConverter(), new ResponseHandler<String>(new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                        GreeUser user;
                        String agreementUrl;
                        try {
                            // Everything is parsed before any state changes. A JSONException, for
                            // example from a response with no entry object, goes to onFailure and
                            // leaves the local user as it was.
                            JSONObject entry = new JSONObject(response).getJSONObject("entry");
                            user = GreeUser.fromJson(entry);
                            // A JSON null and a missing key both become a Java null. Example:
                            // {"agreement_url":null} yields null, not the text "null" that
                            // optString alone returns for a JSON null.
                            agreementUrl = entry.isNull("agreement_url") ? null : entry.optString("agreement_url", null);
                        } catch (JSONException e) {
                            onFailure(statusCode, headers, response);
                            return;
                        }
                        sLocalUser = user;
                        CoreData.put("userId", user.getId());
                        TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
                        // Both events carry the same user and are sent before the agreement check,
                        // so listeners see the new user even while an agreement is pending.
                        dispatcher.dispatchEvent(GreePlatformListener.CLASS_UNDEFINED, GreePlatformListener.EVENT_USERINFO_RETRIEVED, user, null);
                        dispatcher.dispatchEvent(GreePlatformListener.CLASS_UNDEFINED, GreePlatformListener.EVENT_LOCALUSER_UPDATED, user, null);
                        // Only a non-empty URL is stored and reported. The listener is posted to
                        // the main looper so it can show UI, while the callback below runs on the
                        // response thread.
                        if (agreementUrl != null && agreementUrl.length() > 0) {
                            mAgreementUrl = agreementUrl;
                            final AgreementListener listener = mListener;
                            final String url = agreementUrl;
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onNeedAgreement(url);
                                    }
                                });
                            }
                        }
                        // The callback receives the user whether or not an agreement is pending.
                        if (mCallback != null) {
                            mCallback.onSuccess(statusCode, headers, user);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                        GLog.w(TAG, "user info failed: " + statusCode + " " + response);
                        if (mCallback != null) {
                            mCallback.onFailure(statusCode, headers, response);
                        }
                    }
                }));
    }

    /** The last user read; null when signed out or not read yet. */
    public static GreeUser getLocalUser() {
        return sLocalUser;
    }

    /**
     * Package-private, so only the auth package can drop the stored user.
     */
    static void clearLocalUser() {
        sLocalUser = null;
    }
}
