/*
 * Describes one API request as a Runnable: the action path, HTTP method, API version, query
 * parameters, post data, headers, OAuth type and secure flag. Subclasses fill these in their
 * constructors, or callers set them through the setters. run() passes them to ApiNetRequest.oauth
 * and forwards success, failure and permission scope-out to the caller's callback; on scope-out it
 * also passes itself to RequestExecuter.putHistory. showPermissionConfirmation builds an OK/Cancel
 * dialog on the main thread and reports the choice through a listener, and finish() cancels that
 * dialog while it is still open.
 */
package net.talveren.asdk.core.apinet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

public abstract class InternalRequestMessage implements Runnable {
    /**
     * Chosen per request and passed to ApiNetRequest.oauth; mOAuthType defaults to _3LEGGED, and
     * ConsumeGetMessage switches to _2LEGGED.
     */
    public enum OAUTH_TYPE {
        _3LEGGED,
        _2LEGGED;
    }

    private static final String TAG = InternalRequestMessage.class.getSimpleName();

    /**
     * Key and value that the GET payment messages put into their query parameters, giving
     * platform=android.
     */
    public static final String INPUT_KEY_PLATFORM = "platform";
    public static final String INPUT_VALUE_PLATFORM = "android";

    protected String mAction;
    protected String mMethod;
    protected String mVersion;
    /**
     * Stays null unless a subclass or setter fills it, and is passed to oauth as it is.
     */
    protected Map<String, Object> mQueryParameters;
    protected String mPostData;
    protected Map<String, String> mHeaders;

    protected OAUTH_TYPE mOAuthType = OAUTH_TYPE._3LEGGED;
    protected boolean mIsSecure = false;

    /**
     * May be null; every forward in run() checks it first, so a request without a callback still
     * runs.
     */
    protected OnApiResponseCallback mCallback;

    private Context mContext;
    /**
     * Non-null only from the moment a dialog is created on the main thread until a button or
     * cancel handler clears it; finish() reads it to know whether anything is left to cancel.
     */
    private Dialog mDialog = null;

    public InternalRequestMessage(Context context, OnApiResponseCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setOAuthType(OAUTH_TYPE type) {
        mOAuthType = type;
    }

    public void setActionInternal(String action) {
        mAction = action;
    }

    public void setMethodInternal(String method) {
        mMethod = method;
    }

    /**
     * Stores the caller's map itself, so changes made to that map before run() reach the request.
     */
    public void setQueryParametersInternal(Map<String, Object> queryParameters) {
        mQueryParameters = queryParameters;
    }

    /**
     * Validation runs before assignment, so a rejected value throws and leaves the previous
     * mPostData in place; subclasses whose validatePostData rejects all input make every call
     * throw.
     */
    public void setPostDataInternal(String postData) {
        if (! validatePostData(postData)) {
            throw new IllegalStateException("invalid post data");
        }
        mPostData = postData;
    }

    protected abstract boolean validatePostData(String postData);

    public void setHeadersInternal(Map<String, String> headers) {
        mHeaders = headers;
    }
    
    public void setIsSecureInternal(boolean secure) {
        mIsSecure = secure;
    }

    public void setVersionInternal(String version) {
        mVersion = version;
    }

    /**
     * The dialog handlers read this when a button is pressed, not when the dialog is built, so a
     * second showPermissionConfirmation before the answer sends the first dialog's result to the
     * new listener.
     */
    OnPermissionConfirmInternalListener mListener;

    public interface OnPermissionConfirmInternalListener {
        void onUpdatedPermission(InternalRequestMessage message);

        void onCanceledUpdatePermission(InternalRequestMessage message);
    }

    public String getAction() {
        return mAction;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public void run() {
        GLog.d(TAG, "start request action : " + mAction);
        // A new ApiNetRequest is made on each run, so running the same message again sends its
        // current field values.
        ApiNetRequest req = new ApiNetRequest();
        req.oauth(mOAuthType, mVersion, mAction, mMethod, mQueryParameters, mPostData, mHeaders,
                false, mIsSecure, new OnApiNetResponseCallback() {

                    @Override
                    public void onSuccess(final int result, final JSONObject entry,
                            final ApiResponse.Paging paging, final String rawBody) {
                        if (mCallback != null) {
                            mCallback.onSuccess(result, entry, paging, rawBody);
                        }
                    }

                    @Override
                    public void onFailure(final int errorType, final int httpStatus,
                            final Map<String, String> headers, final String body) {
                        if (mCallback != null) {
                            mCallback.onFailure(errorType, httpStatus, headers, body);
                        }
                    }

                    @Override
                    public void onPermissionScopedOut(String resolveUrl) {
                        if (mCallback != null) {
                            mCallback.onPermissionScopedOut(resolveUrl);
                        }

                        // Runs after the callback hears of the scope-out, so the caller is
                        // notified before this message is handed to RequestExecuter.putHistory.
                        RequestExecuter.putHistory(InternalRequestMessage.this);
                    }
                });
    }

    /**
     * Dialogs must be built on the UI thread, so the work is posted to the main looper. The method
     * returns true before the dialog appears, and the listener fires later from a button or a
     * cancel.
     */
    public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
        mListener = listener;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                mDialog = builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button has already closed the dialog, so clearing mDialog keeps a
                        // later finish() from cancelling it again.
                        mDialog = null;

                        if (mListener != null) {
                            mListener.onUpdatedPermission(InternalRequestMessage.this);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;

                        if (mListener != null) {
                            mListener.onCanceledUpdatePermission(InternalRequestMessage.this);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back, a touch outside or finish() closes the dialog as a cancel.
                        mDialog = null;

                        if (mListener != null) {
                            mListener.onCanceledUpdatePermission(InternalRequestMessage.this);
                        }
                    }
                }).create();
                mDialog.show();
            }
        });

        // Always true in this class, meaning a listener call will follow; subclasses that return
        // false tell the caller that no dialog and no listener call will come.
        return true;
    }

    /**
     * Cancels the dialog only while it is still on screen; it does nothing if none was shown or
     * a button was pressed. Posted to the main looper, so it runs after a dialog still waiting to
     * be shown there.
     */
    public void finish() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.cancel();
                }
            }
        });
    }
}
