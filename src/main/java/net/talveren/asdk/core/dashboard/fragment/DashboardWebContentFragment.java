/*
 * Hosts one web dashboard page in a fragment and connects the page's commands to native Android
 * screens, dialogs and uploads. createRootView builds the content view and registers the inner
 * command listener, and onCreateView loads either the URL from the arguments or the URL saved with
 * the fragment's state. Page commands reach DashboardContentViewCommandListener, which mostly
 * posts work to mUiThreadHandler, opens native input, photo, modal and browser screens, and
 * answers the page by running JavaScript callbacks through the command interface. Work that
 * arrives before the page reports ready is held in mPostData, mUploadImageData, mUploadUriData or
 * mShouldRestoreInlineInput and replayed in onContentsReady. Results from the activities it starts
 * come back to onActivityResult, which routes them by request code, and mIsDestroyProcess, set
 * while state is saved and cleared on resume, stops navigation commands in between.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LogoutListener;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentView;
import net.talveren.asdk.core.dashboard.DashboardStorage;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.ImagePreviewActivity;
import net.talveren.asdk.core.dashboard.ImageUploader;
import net.talveren.asdk.core.dashboard.ImageViewActivity;
import net.talveren.asdk.core.dashboard.ModalActivity;
import net.talveren.asdk.core.dashboard.SubBrowserActivity;
import net.talveren.asdk.core.dashboard.UniversalMenuView;
import net.talveren.asdk.core.dashboard.interfaces.DashboardCommandInterface;
import net.talveren.asdk.core.dashboard.nativeinput.DashboardNativeInput;
import net.talveren.asdk.core.dashboard.nativeinput.ImageUtil;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;
import net.talveren.asdk.core.dashboard.view.InlineInputView;
import net.talveren.asdk.core.dashboard.view.InputWindowView;
import net.talveren.asdk.core.dashboard.view.SubNaviView;
import net.talveren.asdk.core.notifications.NotificationUtil;
import net.talveren.asdk.core.notifications.ui.NotificationStatusView;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;
import net.talveren.asdk.core.ui.GreeWebViewUtil;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DashboardWebContentFragment extends DashboardContentFragmentBase {

    private static final String TAG                         = "DashboardWebContentFragment";
    /**
     * Keys for the bundle written by onSaveInstanceState and read back by restoreInstanceState and
     * onActivityCreated; the string values, not the constant names, are what the bundle stores, so
     * changing a value loses any state saved under the old one.
     */
    private static final String STATE_VIEW_DATA             = "state_view_data";
    private static final String STATE_CURRENT_URL           = "state_current_url";
    private static final String STATE_TEXT_INPUT_PARAMS     = "state_text_input_params";
    private static final String STATE_VISIBILITY            = "state_visibility";
    private static final String STATE_PHOTO_CALLBACK_ID     = "state_photo_calback_id";
    private static final String STATE_PHOTO_URI             = "state_photo_uri";
    /**
     * Count of numbered image slots, image0 to image4. onShowInputView copies them from the page's
     * params into the input dialog's bundle, and the text-input branch of onActivityResult
     * collects them from DashboardStorage.
     */
    private static final int    UPLOADABLE_PHOTO_SIZE       = 5;

    /**
     * Preference file and keys that removeAllNotification resets on logout: the count is set to
     * zero and the last content text is blanked.
     */
    public static final String NOTIFICATION_SETTINGS        = "NOTIFICATION_SETTINGS";
    public static final String NUM_NOTIFICATIONS_KEY        = "numNotifications";
    public static final String LAST_CONTENT_TEXT_KEY        = "lastContentTextKey";
    /**
     * Fragment-manager tag of the DashboardNativeInput dialog; onShowInputView shows the dialog
     * under it, and onPost, onCancel, closeSubView and onContentsReady find the dialog again by
     * it.
     */
    public static final String TAG_NATIVEINPUT_FRAGMENT     = "tag_nativeinput_fragment";
    /**
     * Argument key for the first URL to open, read by loadUrlByIntent; onSaveInstanceState also
     * writes the WebView's live URL under it.
     */
    public static final String EXTRA_DASHBOARD_URL  = "dashboard_url";

    /**
     * The WebView wrapper built in createRootView and destroyed and nulled in destroyRootView;
     * most methods and command handlers return early or do nothing while it is null.
     */
    private DashboardContentView                mContentView;
    /**
     * Created once per fragment instance in the constructor and registered with each content view
     * that createRootView builds.
     */
    private DashboardContentViewCommandListener mCommandListener;
    /**
     * Params of the last onShowInputView command; onPost and the text-input result take the
     * callback, title and extra arguments from them, and they are saved as a JSON string across
     * state loss.
     */
    private JSONObject                          mTextInputParams;
    /**
     * Rebuilt in each onCreateView; carries the upload callback id and the camera photo Uri for
     * uploadImage and uploadUri.
     */
    private ImageUploader                       mImageUploader;
    /**
     * URL of the page last requested through loadContentView, forceLoadUrl or loadProtonView; used
     * for reloads, for restore and as the source name in analytics logs.
     */
    private String                              mCurrentContentViewUrl;
    /**
     * When true, the next inline input setup keeps the view's current contents instead of starting
     * fresh; it is set by a state restore or by an inline photo result that arrives before the
     * page is ready.
     */
    private boolean                             mShouldRestoreInlineInput;
    /**
     * A post submitted before the page was ready, replayed by onContentsReady once it becomes
     * ready.
     */
    private Bundle                              mPostData;
    /**
     * Callback id from the last onTakePhoto command, handed to the uploader before each upload and
     * kept across state loss.
     */
    private String                              mPhotoCallbackId;
    /**
     * Content Uri of the camera file for a web upload; it is cleared after the upload, after a
     * cancel and when a new inline input is set up.
     */
    private Uri                                 mPhotoUri;
    /**
     * Gallery Uri picked for the inline input while the page was not ready, reattached when the
     * inline view is next set up.
     */
    private Uri                                 mInlinePhotoUri;
    /**
     * Result intents held from camera and gallery picks that finished before the page was ready;
     * onContentsReady uploads them.
     */
    private Intent                              mUploadImageData;
    private Intent                              mUploadUriData;
    /**
     * The last inline-input setup task; onShowInlineInputView stores it here and then posts it to
     * the UI thread.
     */
    private Runnable                            mOnShowInlineInputViewRunnable;
    /**
     * Callbacks handed to the expanded inline editor through getExpandedInlineInputCallback; each
     * onShowInlineInputView run replaces them.
     */
    private NativeInputCallback                 mExpandedInlineInputCallback;
    /**
     * Number of onNewIntent calls, reset to zero after it passes 10000.
     */
    private int                                 mFragmentOnNewIntentCount;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before anything else is saved, so the push, pop and input-view handlers ignore page
        // commands from this point until onResume clears the flag.
        mIsDestroyProcess = true;
        super.onSaveInstanceState(outState);
        // Adds a placeholder entry when neither the superclass nor the framework stored anything,
        // so the bundle returned here is never empty.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
        if (mContentView != null && mContentView.getWebView() != null) {
            outState.putString(EXTRA_DASHBOARD_URL, mContentView.getWebView().getUrl());
        }
        // putSerializable requires ViewData to be Serializable; restoreInstanceState casts it
        // back.
        outState.putSerializable(STATE_VIEW_DATA, mCurrentViewData);
        outState.putString(STATE_CURRENT_URL, mCurrentContentViewUrl);
        outState.putString(STATE_PHOTO_CALLBACK_ID, mPhotoCallbackId);
        outState.putParcelable(STATE_PHOTO_URI, mPhotoUri);
        // A Bundle cannot hold a JSONObject, so the params are stored as text and parsed again in
        // restoreInstanceState.
        if (mTextInputParams != null) {
            outState.putString(STATE_TEXT_INPUT_PARAMS, mTextInputParams.toString());
        }
        View view = getView();
        // Visibility is saved with the other state and reapplied in onActivityCreated; a page
        // without its view yet (restored, not started) saves none.
        if (view != null) {
            outState.putInt(STATE_VISIBILITY, view.getVisibility());
        }
    }

    /**
     * Sets every field to its default explicitly; mPhotoUri, mInlinePhotoUri and
     * mExpandedInlineInputCallback are left at Java's null default.
     */
    public DashboardWebContentFragment() {
        mContentView = null;
        mCommandListener = new DashboardContentViewCommandListener();
        mTextInputParams = null;
        mImageUploader = null;
        mCurrentContentViewUrl = null;
        mShouldRestoreInlineInput = false;
        mPostData = null;
        mPhotoCallbackId = null;
        mUploadImageData = null;
        mUploadUriData = null;
        mOnShowInlineInputViewRunnable = null;
        mFragmentOnNewIntentCount = 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GLog.d(TAG, "onAttach");

        // The host must be a GreeAppActivityBase, otherwise this cast throws ClassCastException
        // before any service is resolved.
        GreeAppActivityBase baseActivity = (GreeAppActivityBase)activity;
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        mTaskEventDispatcher = Injector.getInstance(TaskEventDispatcher.class);
        // A fresh params map per attach; the OPEN event here and the CLOSE and DESTROYED events in
        // onStop and onDestroyView all share it, and setActivityResultAndClose adds "results" to
        // it.
        mTaskEventParams = new TreeMap<>();
        mTaskEventDispatcher.dispatchEvent(GreePlatformListener.CLASS_DASHBOARD_ACTIVITY, GreePlatformListener.EVENT_OPEN, baseActivity, mTaskEventParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLog.d(TAG, "onCreate");
        // Restoring here, before onCreateView, lets loadUrlForRestore see the saved
        // mCurrentContentViewUrl.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Reads back the keys written by onSaveInstanceState. If the params text fails to parse, the
     * error is logged and mTextInputParams stays null, so onPost and the text-input result skip
     * their callbacks. mShouldRestoreInlineInput is always set, so the first inline input after a
     * restore keeps its contents.
     */
    private void restoreInstanceState(Bundle state) {
        mCurrentContentViewUrl = state.getString(STATE_CURRENT_URL);
        mCurrentViewData = (ViewData) state.getSerializable(STATE_VIEW_DATA);
        mPhotoCallbackId = state.getString(STATE_PHOTO_CALLBACK_ID);
        mPhotoUri = state.getParcelable(STATE_PHOTO_URI);
        mShouldRestoreInlineInput = true;
        try {
            String sParams = state.getString(STATE_TEXT_INPUT_PARAMS);
            if (sParams != null) {
                mTextInputParams = new JSONObject(sParams);
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Builds the root view only once, while mRootView is null, and returns the existing root view
     * on later calls. A first start loads the argument URL, or the root URL when there is none,
     * while a restore reloads the saved mCurrentContentViewUrl. The ImageUploader is rebuilt on
     * every call and gets the saved camera Uri, so a capture that finishes after the fragment was
     * recreated can still find its file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GLog.d(TAG, "onCreateView");
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        Bundle extra = null;
        if (savedInstanceState != null) {
            extra = savedInstanceState;
        } else {
            extra = getArguments();
        }
        GreeAppActivityBase activity = mActivity.get();
        if (mRootView == null) {
            if (activity != null) {
                createRootView(activity);
                if (savedInstanceState == null) {
                    loadUrlByIntent(extra, true);
                } else {
                    loadUrlForRestore();
                }
            }
        }
        // Nothing is built when the weak activity reference has already been cleared; the fragment
        // then returns whatever root view it holds.
        if (activity != null) {
            mImageUploader = new ImageUploader(mActivity.get(), this);
            if (mPhotoUri != null) {
                mImageUploader.setPhotoUri(mPhotoUri);
            }
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GLog.d(TAG, "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Views default to VISIBLE, so a bundle saved without a view, and therefore without
            // this key, leaves the view shown.
            int visibility = savedInstanceState.getInt(STATE_VISIBILITY, View.VISIBLE);
            getView().setVisibility(visibility);
        }

        GLog.d(TAG, "onActivityCreated");
    }

    /**
     * Loads the URL in the new extras, but unlike a first start it does nothing when the extras
     * carry no URL, because allowNullUrl is false.
     */
    @Override
    public void onNewIntent(Bundle extra) {
        mFragmentOnNewIntentCount++;
        // Worked example: the 10001st call resets the count to 0 and records one overload event,
        // so the event is logged once per 10001 intents.
        if (mFragmentOnNewIntentCount > 10000) {
            mFragmentOnNewIntentCount = 0;
            Logger.recordLog("evt", "fragment_on_new_intent_overload", null, null);
        }
        loadUrlByIntent(extra, false);
        GLog.d(TAG, "onNewIntent");
    }

    @Override
    public void onStart() {
        super.onStart();
        GLog.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag that onSaveInstanceState set turns page-driven navigation back on.
        mIsDestroyProcess = false;
        GLog.d(TAG, "onResume");

        if (mContentView != null) {
            mContentView.onResume();

            // A locale refresh takes precedence; the user-change check runs only when the locale
            // refresh returned false.
            if (mContentView.refreshIfLocaleChanged() == false) {
                mContentView.refreshIfUserChanged();
            }
        }
        loadReservedPushViewData();
    }

    /**
     * called when activity change
     * and screen transition, pause and resumed.
     */

    @Override
    public void onPause() {
        super.onPause();
        GLog.d(TAG, "onPause");
        if (mContentView != null) {
            mContentView.onPause();
        }
    }

    @Override
    public void onStop() {
        // The CLOSE event is sent before super.onStop and only while the content view and the
        // activity still exist.
        if(null != mContentView && null != mActivity.get()){
            mTaskEventDispatcher.dispatchEvent(GreePlatformListener.CLASS_DASHBOARD_ACTIVITY, GreePlatformListener.EVENT_CLOSE, mActivity.get() , mTaskEventParams);            
        }
        super.onStop();
        GLog.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        GLog.d(TAG, "onDestroyView");
        // Popups are closed and, when the activity finishes, the event is dispatched here, before
        // destroyRootView clears the activity reference.
        if(null != mActivity.get()) {
            mActivity.get().closePopupWindows();
            if (mActivity.get().isFinishing()) {
                mTaskEventDispatcher.dispatchEvent(GreePlatformListener.CLASS_DASHBOARD_ACTIVITY, GreePlatformListener.EVENT_DESTROYED, mActivity.get() , mTaskEventParams);
            }
        }
        super.onDestroyView();
        // Tears down the WebView and nulls mContentView and mActivity; handlers that check
        // mContentView become no-ops after this, and the next onCreateView that still holds a root
        // view does not rebuild it.
        destroyRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLog.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GLog.d(TAG, "onDetach");
    }

    /**
     * Routes results by request code. Image results that arrive before the page is ready are held
     * for onContentsReady. Preview requests relaunch ImagePreviewActivity under the plain get or
     * capture code, so the previewed image passes through here a second time and is then uploaded.
     * Any other RESULT_OK code discards the pending camera file, and a cancelled camera request
     * clears both the inline and the web photo Uri.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mContentView == null) {
            return;
        }
        CommandInterface ci = mContentView.getCommandInterface();

        // A result with code 370 and RESULT_OK only reloads the page and skips all other routing.
        if (requestCode == 370
                && resultCode == Activity.RESULT_OK) {
            mContentView.reload();
            return;
        }

        Resources res = getActivity().getResources();
        InlineInputView inline = (InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == res.getInteger(R.integer.gree_request_code_get_image)) {
                // Without a ready page there is no command interface to answer, so the intent is
                // held; onContentsReady uploads it and clears the field.
                if (mIsContentsReady) {
                    uploadUri(ci, data);
                    mUploadUriData = null;
                } else {
                    mUploadUriData = data;
                }
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image)) {
                if (mIsContentsReady) {
                    // The camera file is deleted right after the upload call and the Uri cleared,
                    // so one capture is uploaded only once.
                    uploadImage(ci, data);
                    ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
                    mUploadImageData = null;
                    mPhotoUri = null;
                } else {
                    mUploadImageData = data;
                }
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_get_image_with_preview)) {
                // Example: a gallery pick with preview opens the preview on the picked Uri; when
                // the preview returns OK, its result lands under the get_image code in the branch
                // above and is uploaded.
                Intent previewIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                previewIntent.putExtra("uri", data.getData());
                startActivityForResult(previewIntent, getResources().getInteger(R.integer.gree_request_code_get_image));
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image_with_preview)) {
                Intent previewIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                // The captured photo's Uri comes from the uploader, which received it from
                // startCameraForUploadingImage, because a camera result with EXTRA_OUTPUT may
                // carry no data.
                previewIntent.putExtra("uri", mImageUploader.getTakenPhotoUri());
                startActivityForResult(previewIntent, getResources().getInteger(R.integer.gree_request_code_capture_image));
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image_from_inline)) {
                if (mIsContentsReady) {
                    inline.updateInlinePhotoIcon();
                } else {
                    // Setting this flag makes the next onShowInlineInputView keep the inline
                    // view's current state instead of resetting it.
                    mShouldRestoreInlineInput = true;
                }
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_get_image_from_inline)) {
                if (mIsContentsReady) {
                    inline.setPhotoUri(data.getData());
                    inline.updateInlinePhotoIcon();
                } else {
                    mShouldRestoreInlineInput = true;
                    // The picked Uri is held in mInlinePhotoUri so the inline view can reattach it
                    // when it is rebuilt after the page becomes ready.
                    mInlinePhotoUri = data.getData();
                }
            } else if (requestCode == res.getInteger(R.integer.gree_request_show_modal_dialog)) {
                // A modal that returns OK may name a view to open next, which loadViewByIntent
                // loads in this page.
                loadViewByIntent(data);
            } else if (requestCode == res.getInteger(R.integer.gree_request_show_text_input_view)) {
                // Builds the callback payload from the dialog's result: its params (an empty
                // object if missing or unparsable), the typed text, the title and each stored
                // imageN path. Example: when DashboardStorage holds image0 and image2, both keys
                // are added and both entries are removed, so they are not sent again with the next
                // post.
                if (data != null && data.getStringExtra("callbackId") != null) {
                    try {
                        String result = data.getStringExtra("text");
                        if (result != null) {
                            JSONObject params;
                            if (data.getStringExtra("params") != null) {
                                try {
                                    params = new JSONObject(data.getStringExtra("params"));
                                } catch (JSONException e) {
                                    params = new JSONObject();
                                }
                            } else {
                                params = new JSONObject();
                            }
                            params.put("text", result);
                            params.put("title", data.getStringExtra("title"));
                            String callbackId = data.getStringExtra("callbackId");
                            for (int i = 0; i < UPLOADABLE_PHOTO_SIZE; i++) {
                                String key = "image" + i;
                                String path = DashboardStorage.getString(getActivity(), key);
                                if (path != null) {
                                    params.put(key, path);
                                    DashboardStorage.remove(getActivity(), key);
                                }
                            }
                            // Without the params of the last onShowInputView nothing is sent, yet
                            // the loading indicator is still shown.
                            if (mTextInputParams != null) {
                                ci.executeCallback(callbackId, params, mTextInputParams);
                            }
                            mContentView.showLoadingIndicator();
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
            } else if (requestCode == res.getInteger(R.integer.gree_request_show_photo_view)) {
                try {
                    // Merges the returned view name into the returned params and asks the activity
                    // to push it; a missing intent or activity ends in the NullPointerException
                    // handler below.
                    String view = data.getStringExtra("view");
                    if (view != null) {
                        JSONObject params;
                        if (data.getStringExtra("params") != null) {
                            params = new JSONObject(data.getStringExtra("params"));
                        } else {
                            params = new JSONObject();
                        }
                        if (mContentView != null) {
                            params.put("view", view);
                            mActivity.get().onPushView(params);
                        }
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (NullPointerException e) {
                    GLog.printStackTrace(TAG, e);
                }
            } else {
                // Any other successful request code discards a pending camera file and clears the
                // stored capture state.
                if (mImageUploader != null) {
                    ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
                }
                mUploadImageData = null;
                mPhotoUri = null;
            }
        } else {
            // A cancelled or failed camera capture drops the inline photo Uri and the web photo
            // Uri, so an empty capture file is never uploaded.
            if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image)
                    || requestCode == res.getInteger(R.integer.gree_request_code_capture_image_from_inline)) {
                inline.setPhotoUri(null);
                mPhotoUri = null;
            }
        }
    }

    /**
     * Handles only storage-permission request codes. After a grant it starts the camera that the
     * user had asked for, chosen by which request code was used; after a denial it shows an
     * explanation when the system allows one, or otherwise offers to open the app's settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (ImageUtil.isRequestWriteExternalStoragePermission(requestCode)) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Now the permission is granted
                if (requestCode == ImageUtil.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_WEB_CONTENT) {
                    //Take a Photo via camera to upload
                    startCameraForUploadingImage();
                } else if  (requestCode == ImageUtil.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_COMMUNITY) {
                    //Take a Photo via camera to inline post
                    InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
                    inline.startCameraFromFragment();
                }

            } else {
                // Permission denied

                if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // Your app is allowed to show rationale message UI
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.greeapp_error_alert_title)
                            .setMessage(R.string.greeapp_external_storege_permission_can_not_post_photo)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Show app settings to change the permission
                    showConfirmLaunchSettingApp(getString(R.string
                            .greeapp_external_storege_permission_required_post_photo));
                }

            }


        }
    }

    /**
     * Show the app system settings
     */
    private void showConfirmLaunchSettingApp(String title) {
        // Offers to open this app's details page in system settings; Cancel instead shows the same
        // cannot-post message used after a denial.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(R.string.greeapp_external_storage_permission_launch_setting_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent setting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The settings screen needs a package: Uri that names this app.
                        setting.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                        startActivity(setting);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.greeapp_error_alert_title)
                                .setMessage(R.string.greeapp_external_storege_permission_can_not_post_photo)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }).show();
    }

    @Override
    public RelativeLayout createRootView(GreeAppActivityBase activity) {
        mActivity = new WeakReference<GreeAppActivityBase>(activity);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (RelativeLayout)inflater.inflate(R.layout.gree_dashboard_content_layout, null);

        mContentView = (DashboardContentView)mRootView.findViewById(R.id.gree_dashboard_content_view);
        // Registering before initialize lets commands sent during the first load reach
        // mCommandListener.
        mContentView.getCommandInterface().addOnCommandListener(mCommandListener);

        mContentView.initialize(Url.getSnsUrl());
        mContentView.getWebView().setBackgroundColor(activity.getResources().getColor(R.color.gree_webview_background));

        mContentView.setDashboardContentCallback(new DashboardContentView.DashboardContentCallback() {

            // On a local reload, clears the sub-navigation, hides the input window and inline
            // input, and tells the host activity; it returns false, like reload below.
            @Override
            public boolean reloadLocal() {
                mSubnaviView.clearSubNavi();
                if (mInputWindowView != null) {
                    mInputWindowView.hide();
                }
                InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
                if (inline != null) {
                    inline.setVisibility(View.GONE);
                }
                if ((mSubnaviView.getVisibility() == View.VISIBLE)
                        && mSubnaviView.getCount() > 0) {
                    mSubnaviView.clearSubNavi();
                }
                // Notify to host activity.
                if (mActivity != null) {
                    GreeAppActivityBase activity = mActivity.get();
                    if (activity != null) {
                        activity.onReloadLocal();
                    }
                }
                return false;
            }

            @Override
            public boolean reload() {
                return false;
            }

            @Override
            public void onStartLoading() {
                // Notify to host activity.
                if (mActivity != null) {
                    GreeAppActivityBase activity = mActivity.get();
                    if (activity != null) {
                        activity.onStartLoading();
                    }
                }
            }

            @Override
            public void onStopLoading() {
                // Notify to host activity.
                if (mActivity != null) {
                    GreeAppActivityBase activity = mActivity.get();
                    if (activity != null) {
                        activity.onStopLoading();
                    }
                }
            }
        });

        initSubNaviView();

        return mRootView;
    }

    @Override
    public void destroyRootView() {
        mActivity = null;
        if (mContentView != null) {
            mContentView.removeAllViews();
            mContentView.destroy();
            mContentView = null;
        }
    }

    /**
     * Hands the stored onTakePhoto callback id to the uploader before uploading a gallery pick;
     * uploadImage below does the same for a camera capture.
     */
    private void uploadUri(CommandInterface ci, Intent data) {
        if (mPhotoCallbackId != null) {
            mImageUploader.setCallbackId(mPhotoCallbackId);
        }

        mImageUploader.uploadUri(ci, data);
    }

    private void uploadImage(CommandInterface ci, Intent data) {
        if (mPhotoCallbackId != null) {
            mImageUploader.setCallbackId(mPhotoCallbackId);
        }

        mImageUploader.uploadImage(ci, data);
    }

    @Override
    public void pagetop() {
        if (mContentView != null
                && mContentView.getWebView() != null) {
            mContentView.getWebView().scrollTo(0, 0);
        }
    }

    @Override
    public void reload() {
        if (mContentView == null) {
            return;
        }
        mContentView.reload();
    }

    @Override
    public void hideLoadingIndicator() {
        if (mContentView == null) {
            return;
        }
        mContentView.hideLoadingIndicator();
    }

    @Override
    public void setActivityResultAndClose(final CommandInterface ci, final JSONObject params) {
        // Set Result for ActivityResult.
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseMessage message = new CloseMessage();
                    message.setData(params.toString());
                    Intent result = new Intent();
                    result.putExtra("CloseMessage", message);
                    mActivity.get().setResult(Activity.RESULT_OK, result);

                    recordLogForDashboardClose();

                    mTaskEventParams.put("results", params);                    
                    // Request Finish Activity
                    mActivity.get().notifyGreeAppActivityFinishRequest(EVENT_TYPE.NORMAL , null);

                    // for closeCallbackFunction
                    String callback = params.getString("callback");
                    JSONObject json = new JSONObject();
                    ci.executeCallback(callback, json);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (NullPointerException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        });
    }

    /**
     * Opens the view named in the intent's "view" extra with its "params" extra; params that are
     * missing or fail to parse become an empty object, and an intent without a view does nothing.
     */
    private void loadViewByIntent(Intent intent) {
        if (mContentView == null) {
            return;
        }
        CommandInterface ci = mContentView.getCommandInterface();
        if (intent != null && intent.getStringExtra("view") != null) {
            JSONObject viewParams;
            if (intent.getStringExtra("params") != null) {
                try {
                    viewParams = new JSONObject(intent.getStringExtra("params"));
                } catch (JSONException e) {
                    viewParams = new JSONObject();
                }
            } else {
                viewParams = new JSONObject();
            }
            if (mContentView != null) {
                mContentView.loadView(intent.getStringExtra("view"), viewParams);
            } else {
                ci.loadView(intent.getStringExtra("view"), viewParams);
            }
        }
    }

    /**
     * Accepts only URLs whose scheme begins with "http", which includes "https", and whose host
     * lies in one of the two root domains from Url. Any URL that fails a check makes
     * loadContentView and forceLoadUrl fall back to the root URL and makes onInviteExternalUser
     * ignore it.
     */
    private boolean isValidUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        if (!scheme.startsWith("http") && !scheme.startsWith("https")) {
            return false;
        }

        String host = uri.getHost();

        if (TextUtils.isEmpty(host)) {
            return false;
        }

        if (!isHostInDomain(host, Url.getRootFqdn())
                && !isHostInDomain(host, Url.getJpRootFqdn())) {
            return false;
        }

        return true;
    }

    /**
     * One leading dot is dropped from the domain, then the host must equal it or end with a dot
     * followed by it. Example: for domain ".host.tld", "host.tld" and "m.host.tld" match, but
     * "xhost.tld" does not, because it lacks the separating dot. An empty domain matches nothing.
     */
    private static boolean isHostInDomain(String host, String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        String bare = domain.startsWith(".") ? domain.substring(1) : domain;
        return host.equals(bare) || host.endsWith("." + bare);
    }

    @Override
    public void loadContentView(String url, boolean openFromMenu) {
        if (mContentView == null) {
            GLog.e(TAG, "content view is null");
            return ;
        }

        if (!isValidUrl(url)) {
            if (TextUtils.isEmpty(url)) {
                GLog.e(TAG, "invalid url : null");
            } else {
                GLog.e(TAG, "invalid url : " + url);
            }
            url = DashboardUtil.getRootUrl();
            GLog.e(TAG, "open with " + url);
        }
        // onSetSubNavi reads this flag for the next sub-navigation update and then resets it.
        mIsOpenFromMenu = openFromMenu;
        mContentView.loadUrl(url);
        mSubnaviView.clearSubNavi();
        if (mInputWindowView != null) {
            mInputWindowView.hide();
        }
        InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
        if (inline != null) {
            inline.setVisibility(View.GONE);
        }

        mCurrentContentViewUrl = url;
    }

    @Override
    public void forceLoadUrl(String url, boolean openFromMenu) {
        if (mContentView == null) {
            GLog.e(TAG, "content view is null");
            return ;
        }

        if (!isValidUrl(url)) {
            if (TextUtils.isEmpty(url)) {
                GLog.e(TAG, "invalid url : null");
            } else {
                GLog.e(TAG, "invalid url : " + url);
            }
            url = DashboardUtil.getRootUrl();
            GLog.e(TAG, "open with " + url);
        }
        mIsOpenFromMenu = openFromMenu;
        mContentView.forceLoadUrl(url);
        mSubnaviView.clearSubNavi();
        if (mInputWindowView != null) {
            mInputWindowView.hide();
        }
        InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
        if (inline != null) {
            inline.setVisibility(View.GONE);
        }

        mCurrentContentViewUrl = url;
    }

    @Override
    public void loadProtonView(JSONObject viewParams) {
        if (mContentView == null) {
            GLog.e(TAG, "content view is null");
            return ;
        }
        mIsOpenFromMenu = false;
        mContentView.loadView(viewParams);
        mSubnaviView.clearSubNavi();
        if (mInputWindowView != null) {
            mInputWindowView.hide();
        }
        InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
        if (inline != null) {
            inline.setVisibility(View.GONE);
        }

        mCurrentContentViewUrl = CommandInterface.makeViewUrl(getCommandInterface().getBaseUrl(), viewParams);
    }

    @Override
    public String getCurrentContentViewUrl() {
        return mCurrentContentViewUrl;
    }

    /**
     * Example: extras without EXTRA_DASHBOARD_URL load the root URL on a first start, where
     * allowNullUrl is true, but change nothing on a new intent, where it is false.
     */
    private void loadUrlByIntent(Bundle extra,boolean allowNullUrl) {
        String url = null;
        if(extra != null){
            url = extra.getString(EXTRA_DASHBOARD_URL);
        }
        if(null == url){
            if(!allowNullUrl){
                return;
            }            
            url = DashboardUtil.getRootUrl();
        }
        loadContentView(url, false);
    }

    private void loadUrlForRestore() {
        loadContentView(mCurrentContentViewUrl, false);
    }

    /**
     * Logs the page being closed under its URL with the query removed. Example: "a/b?c=1" is
     * logged as "a/b"; an empty or missing URL logs nothing.
     */
    private void recordLogForDashboardClose() {
        CommandInterfaceWebView webView = getWebView();
        String url = null;
        if(webView != null){
            url = webView.getUrl();
        }
        if(!TextUtils.isEmpty(url)){
            String pageTag = url;
            if(pageTag.contains("?")){
                pageTag = pageTag.substring(0,pageTag.indexOf("?"));
            }
            Logger.recordLog("pg", "game", pageTag, null);
        }
    }

    @Override
    public CommandInterfaceWebView getWebView() {
        return (mContentView != null) ? mContentView.getWebView() : null;
    }

    @Override
    public CommandInterface getCommandInterface() {
        if (null == mContentView) {
            return null;
        }
        return mContentView.getCommandInterface();
    }

    /**
     * Records which sub-navigation item was chosen on a stack in mCurrentViewData, creating the
     * data on first use. Example: with history [2], selecting 2 again pushes nothing and selecting
     * 3 makes it [2, 3]; the position argument is not stored.
     */
    @Override
    public void notifiedSubNaviItemChanged(int id, int position) {
        if (mContentView == null) {
            return;
        }
        int lastPosition = (mCurrentViewData != null && !mCurrentViewData.mPositionHistory.empty()) ?
                mCurrentViewData.mPositionHistory.peek() : -1;
        if(lastPosition != id) {
            if (mCurrentViewData == null) {
                mCurrentViewData = new ViewData();
            }
            mCurrentViewData.mPositionHistory.push(id);
        }
    }

    @Override
    public void executeCallback(String callbackId, JSONObject params) {
        if (mContentView != null) {
            mContentView.executeCallback(callbackId, params);
        }
    }

    /**
     * Overload used by the sub-navigation observer; it forwards the command name and a result
     * listener, so the page's answer reaches the sub-navigation.
     */
    public void executeCallback(String callbackId, final JSONObject params, String name, final CommandInterface.OnExecuteResultListener callback) {
        if (mContentView != null) {
            mContentView.executeCallback(callbackId, params, name, callback);
        }
    }

    @Override
    public void onPost(Bundle params) {
        boolean isPhotoUploadFailed = false;
        if(!isContentsReady()) {
            mPostData = params;
            Uri parkedPhoto = params.getParcelable("key_photo_uri");
            if (parkedPhoto != null) {
                // The form deletes the photo file when this returns: the replay sends these bytes.
                params.putString("key_photo_base64", encodePhoto(parkedPhoto));
            }
            loadContentView(mCurrentContentViewUrl, false);
            DashboardNativeInput inputDialog = (DashboardNativeInput) getActivity().getSupportFragmentManager()
                                                                                  .findFragmentByTag(TAG_NATIVEINPUT_FRAGMENT);
            if(inputDialog != null) {
                inputDialog.dismiss();
            }
            return;
        }
        // Clearing the held post here makes the replay from onContentsReady run only once.
        mPostData = null;

        try {
            String text = params.getString("text");
            if(text != null && mTextInputParams != null){
                String title = mTextInputParams.getString("title");
                String callback = mTextInputParams.getString("callback");
                Uri photoUri = params.getParcelable("key_photo_uri");
                // A held post brings the pre-encoded bytes under key_photo_base64; a direct post
                // has none, so the photo is encoded from its Uri now.
                callPostProtonCallback(callback, mTextInputParams, title, text, photoUri, params.getString("key_photo_base64"));
                //Log to GDB
                try {
                    Logger.recordLog("evt",
                            photoUri != null ? "post_photo" : "post_text",
                            Url.isSnsUrl(mCurrentContentViewUrl) ?
                                    DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl) :
                                    Url.getServiceName(mCurrentContentViewUrl),
                            null);
                } catch (Url.NotSnsUrlException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (Url.NotGreeServiceUrlException e) {
                    GLog.printStackTrace(TAG, e);
                }
            } else {
                GLog.e(TAG, "Invalid parameter detected.");
                isPhotoUploadFailed = true;
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            isPhotoUploadFailed = true;
        }

        if (isPhotoUploadFailed) {
            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.greeapp_app_name)
            .setMessage(R.string.gree_dashboard_sdk_static_error_page_message_default)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        DashboardNativeInput inputDialog = (DashboardNativeInput) getActivity().getSupportFragmentManager()
                                                                              .findFragmentByTag(TAG_NATIVEINPUT_FRAGMENT);
        if(inputDialog != null) {
            inputDialog.dismiss();
            // The dialog is dismissed and also removed in a separate transaction, so it is gone
            // from the fragment manager and later lookups by tag find nothing.
            ft.remove(inputDialog).commit();
        }
        cleanupInlineInput();
    }

    @Override
    public void onCancel(Bundle params) {
        DashboardNativeInput inputDialog = (DashboardNativeInput) getActivity().getSupportFragmentManager()
                                                                              .findFragmentByTag(TAG_NATIVEINPUT_FRAGMENT);
        if (inputDialog != null) {
            inputDialog.dismiss();
            getActivity().getSupportFragmentManager().beginTransaction().remove(inputDialog).commit();
        }
    }

    /**
     * Check the view finish loading.
     * 
     * @return is view loaded.
     */
    @Override
    public boolean isContentsReady() {
        return mIsContentsReady;
    }

    @Override
    public NativeInputCallback getExpandedInlineInputCallback() {
        return mExpandedInlineInputCallback;
    }

    /**
     * Passes no pre-encoded photo, so any photo is encoded from its Uri at send time.
     */
    private void callPostProtonCallback(String callback, JSONObject jsonparam, String title, String content, Uri photoUri) {
        callPostProtonCallback(callback, jsonparam, title, content, photoUri, null);
    }

    /**
     * Loads the bitmap from the Uri, rotates it as rotateImageIfRequired decides for that Uri, and
     * returns it as a Base64 string from ImageUtil.
     */
    private String encodePhoto(Uri photoUri) {
        ImageUtil imageUtil =  new ImageUtil();

        Bitmap bitmap = imageUtil.loadByUri(photoUri, getActivity());
        bitmap = ImageUtil.rotateImageIfRequired(bitmap, getActivity(), photoUri);
        return imageUtil.getBase64String(bitmap, 0);
    }

    /**
     * Builds the post payload with text, title and, only when a photo Uri is given, an image0
     * entry, preferring already encoded bytes. It runs the named callback with the original params
     * as a further argument and shows the loading indicator until onInputSuccess or onInputFailure
     * hides it.
     */
    private void callPostProtonCallback(String callback, JSONObject jsonparam, String title, String content, Uri photoUri, String photoBase64) {
        try {

            JSONObject params = new JSONObject();
            params.put("text", content);
            params.put("title", title);
            if (photoUri != null) {
                params.put("image0", photoBase64 != null ? photoBase64 : encodePhoto(photoUri));
            }
            getCommandInterface().executeCallback(callback, params, jsonparam);
            mContentView.showLoadingIndicator();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Resets the inline input after a send: no photo, the photo icon updated to match, and empty
     * text.
     */
    private void cleanupInlineInput(){
        InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
        EditText edit = (EditText)inline.findViewById(R.id.gree_inline_edit);
        inline.setPhotoUri(null);
        inline.updateInlinePhotoIcon();
        edit.setText(null);
    }

    /**
     * Wires the sub-navigation view. A button press runs the page command "subNavigationPressed_"
     * followed by the view name, for example "subNavigationPressed_feed", and passes the result
     * listener through; item changes are recorded through notifiedSubNaviItemChanged.
     */
    private void initSubNaviView() {
        mSubnaviView = (SubNaviView)mRootView.findViewById(R.id.gree_dashboard_subnaviview);
        mSubnaviView.setUp();
        mSubnaviView.addObserver(new SubNaviView.SubNaviObserver() {
            @Override
            public void notify(String viewName, final CommandInterface.OnExecuteResultListener callback) {
                executeCallback(String.format("subNavigationPressed_%s", viewName), new JSONObject(), viewName, callback);
            }
        });
        mSubnaviView.addOnItemChangeListener(new SubNaviView.SubNaviOnItemChangeListener() {
            @Override
            public void itemChanged(int id, int value) {
                notifiedSubNaviItemChanged(id, value);
            }
        });
    }

    /**
     * safe sleep.
     * 
     * @param msec
     */
    protected synchronized void sleep(long msec) {
        // Waits on this fragment's monitor for up to msec milliseconds; the wait ends early on
        // notify, and an interrupt is logged and also ends it. The calling thread is blocked for
        // that time.
        try {
            wait(msec);
        } catch (InterruptedException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Clears the status-bar notifications and resets the counters kept in NOTIFICATION_SETTINGS.
     * The editor is committed once, at the end, and any exception other than a per-key number
     * error skips that commit.
     */
    private void removeAllNotification() {
        GLog.d(TAG, "removeAllNotification");
        try {
            NotificationStatusView.clearByStatusbarDefault(getActivity());

            SharedPreferences prefs = getActivity().getSharedPreferences(NOTIFICATION_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(NUM_NOTIFICATIONS_KEY, 0);
            editor.putString(LAST_CONTENT_TEXT_KEY, "");

            // Every key that begins with numNotifications, the bare key included, is turned into
            // an id for clearing; a key whose conversion throws NumberFormatException is skipped
            // and its count is left as stored.
            for (String s : prefs.getAll().keySet()) {
                if (s.startsWith(NUM_NOTIFICATIONS_KEY)) {
                    try {
                        int gameID = NotificationUtil.convertNotificationKeyToId(getActivity(), s);

                        NotificationStatusView.clearByStatusbar(getActivity(), gameID);
                        editor.putInt(s, 0);
                    } catch (NumberFormatException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
            }
            editor.commit();
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
        }
    }
    
    /**
     * When AsyncErrorDialog says an error is pending, it shows the dialog, logs it and returns
     * true, so the caller stops before opening anything.
     */
    private boolean shouldShowAsyncErrorDialog() {
        boolean result = false;
        if (AsyncErrorDialog.shouldShowErrorDialog(getActivity())) {
            new AsyncErrorDialog(getActivity()).show();
            try {
                Logger.recordLog("evt", "asyncerror",
                        Url.isSnsUrl(mCurrentContentViewUrl) ?
                                DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl)
                                : Url.getServiceName(mCurrentContentViewUrl),
                        null);
            } catch (Url.NotSnsUrlException e) {
                GLog.printStackTrace(TAG, e);
            } catch (Url.NotGreeServiceUrlException e) {
                GLog.printStackTrace(TAG, e);
            }
            result = true;
        }
        return result;
    }
    
    /**
     * Opens ImageViewActivity with the photo params; its result returns under the show_photo_view
     * code, where onActivityResult may push the returned view.
     */
    public void showPhotoView(JSONObject params) {
        if (shouldShowAsyncErrorDialog()) {
            return;
        }
        //parser params photoView params
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("params", params.toString());
        startActivityForResult(intent,
                getResources().getInteger(R.integer.gree_request_show_photo_view));
        //Send a log if ImageView used from Proton.
        try {
            Logger.recordLog("evt",
                    "push_photoview",
                    Url.isSnsUrl(mCurrentContentViewUrl) ?
                            DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl) :
                            Url.getServiceName(mCurrentContentViewUrl),
                    null);
        } catch (Url.NotSnsUrlException e) {
            GLog.printStackTrace(TAG, e);
        } catch (Url.NotGreeServiceUrlException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    @Override
    public void closeSubView() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DashboardNativeInput inputDialog = (DashboardNativeInput) activity.getSupportFragmentManager()
                    .findFragmentByTag(TAG_NATIVEINPUT_FRAGMENT);
            if (inputDialog != null) {
                inputDialog.dismiss();
                getActivity().getSupportFragmentManager().beginTransaction().remove(inputDialog).commit();
            }
        }
        if (mRootView != null) {
            InlineInputView inline = (InlineInputView) mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
            inline.close();
        }
    }

    /**
     * Creates a file Uri for the camera and, when one is available, passes it as EXTRA_OUTPUT with
     * read and write grants; the uploader gets the same Uri, even a null one. Starting through
     * startActivityFromFragment sends the result back to this fragment's onActivityResult under
     * the capture code.
     */
    private void startCameraForUploadingImage() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        ImageUtil imageUtil = new ImageUtil();
        mPhotoUri = imageUtil.generateUriForCamera(getActivity());
        if(mPhotoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        mImageUploader.setPhotoUri(mPhotoUri);
        int requestCode = getResources().getInteger(R.integer.gree_request_code_capture_image);
        FragmentActivity activity = getActivity();
        activity.startActivityFromFragment(this, intent, requestCode);
    }

    //////////////////////////////////// inner classes /////////////////////////////////////
    /**
     * DashboardContentViewCommandListener
     */
    private class DashboardContentViewCommandListener extends DashboardCommandInterface.OnDashboardCommandListenerAdapter {
        @Override
        public void onContentsReady(final CommandInterface ci, JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    mIsContentsReady = true;

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        DashboardNativeInput inputDialog = (DashboardNativeInput) activity.getSupportFragmentManager()
                                                                                          .findFragmentByTag(TAG_NATIVEINPUT_FRAGMENT);
                        if(inputDialog != null) {
                            inputDialog.onContentsReady();
                        }
                    }
                    if (mContentView != null) {
                        mSubnaviView.dataSetChange();
                        CommandInterfaceWebView webView = getWebView();

                        if (webView != null) {
                            try {
                                webView.requestFocus(View.FOCUS_DOWN);
                            } catch (Exception e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }

                        if (mPostData != null) {
                            onPost(mPostData);
                        }
                        if (mUploadImageData != null || mPhotoUri != null) {
                            uploadImage(ci, mUploadImageData);
                            mUploadImageData = null;
                            mPhotoUri = null;
                        } else if (mUploadUriData != null) {
                            uploadUri(ci, mUploadUriData);
                            mUploadUriData = null;
                        }

                    }
                }
            });
        }

        /**
         * Shows an error dialog instead when one is pending. An "images_show" view with a non-GIF
         * image opens the native photo viewer; a PNG data URI is dropped; a GIF and every other
         * view go to the host activity's onPushView.
         */
        @Override
        public void onPushView(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    if(mContentView!=null) {
                        if(AsyncErrorDialog.shouldShowErrorDialog(mContentView.getContext())) {
                            (new AsyncErrorDialog(mContentView.getContext())).show();
                            //Log to GDB
                            try {
                                Logger.recordLog("evt", "asyncerror",
                                        Url.isSnsUrl(mCurrentContentViewUrl) ?
                                                DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl)
                                                : Url.getServiceName(mCurrentContentViewUrl),
                                        null);
                            } catch (Url.NotSnsUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            } catch (Url.NotGreeServiceUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                            return;
                        }
                        FragmentActivity activity = mActivity.get();
                        if (!mIsDestroyProcess && activity != null) {
                            //when image view called from PushView call
                            if (params.has("view")
                                    && params.optString("view").equals("images_show")
                                    && params.has("image")) {
                                //If Gif We show as WebView
                                if (!params.optString("image").endsWith(".gif")) {
                                    // Example: "image": "data:image/png;base64,..." returns here
                                    // without opening anything, while "x.jpg" continues and
                                    // "x.gif" was already routed to the host above.
                                    if (params.optString("image").startsWith("data:image/png;base64")) {
                                        return;
                                    }
                                    try {
                                        JSONObject photoParam = new JSONObject();
                                        String fromView = null;
                                        if (Url.isSnsUrl(mCurrentContentViewUrl)) {
                                            fromView = DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl);
                                        } else {
                                            fromView = Url.getServiceName(mCurrentContentViewUrl);
                                        }
                                        // Fixed values describe a single photo (sequence 1, index
                                        // 0, not editable) for the viewer, and add the image URL
                                        // and the page it came from.
                                        photoParam.put("album_id", 0);
                                        photoParam.put("is_editable", 0);
                                        photoParam.put("photo_id", 0);
                                        photoParam.put("sequence_count", 1);
                                        photoParam.put("sequence_index", 0);
                                        photoParam.put("type", "photo");
                                        photoParam.put("user_id", Core.getLocalUserId());
                                        photoParam.put("url", params.optString("image"));
                                        photoParam.put("from_view", fromView);
                                        photoParam.put("from_url", mCurrentContentViewUrl);
                                        //call show photoView
                                        showPhotoView(photoParam);
                                        GLog.v(TAG, "Show PhotoView(From PushView):" + photoParam.toString());
                                    } catch (Exception e) {
                                        GLog.printStackTrace(TAG, e);
                                    }
                                    return;
                                }
                            }
                            ((GreeAppActivityBase) activity).onPushView(params);

                        } else {
                            GLog.d(TAG, "onPushView is now disabled. mIsDestroyProcess:" + mIsDestroyProcess);
                        }
                    }
                }
            });

        }
        
        @Override
        public void onNativePushView(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    if (mContentView != null) {
                        if (AsyncErrorDialog.shouldShowErrorDialog(mContentView.getContext())) {
                            (new AsyncErrorDialog(mContentView.getContext())).show();
                            //Log to GDB
                            try {
                                Logger.recordLog("evt", "asyncerror",
                                        Url.isSnsUrl(mCurrentContentViewUrl) ?
                                                DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl)
                                                : Url.getServiceName(mCurrentContentViewUrl),
                                        null);
                            } catch (Url.NotSnsUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            } catch (Url.NotGreeServiceUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                            return;
                        }
                        FragmentActivity activity = mActivity.get();
                        if (!mIsDestroyProcess && activity != null) {
                            ((GreeAppActivityBase) activity).onNativePushView(params);
                            try {
                                GLog.i(TAG, "FromUrl:" + mCurrentContentViewUrl);
                                Logger.recordLog("evt", 
                                        "community_bbs_native",
                                        Url.isSnsUrl(mCurrentContentViewUrl) ?
                                                DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl)
                                                : Url.getServiceName(mCurrentContentViewUrl),
                                        null);
                            } catch (Url.NotSnsUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            } catch (Url.NotGreeServiceUrlException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        } else {
                            GLog.d(TAG, "onNativePushView is now disabled. mIsDestroyProcess:" + mIsDestroyProcess);
                        }
                    }
                }
            });
        }

        @Override
        public void onPushViewWithUrl(final CommandInterface ci, final JSONObject params){
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    if(mContentView!=null){
                        if(AsyncErrorDialog.shouldShowErrorDialog(mContentView.getContext())){
                            (new AsyncErrorDialog(mContentView.getContext())).show();
                            return;
                        }
                        String url = params.optString("url");
                        if(url.length() == 0){
                            return;
                        }
                        FragmentActivity activity = mActivity.get();
                        if(!mIsDestroyProcess && activity != null){
                            ((GreeAppActivityBase)activity).onPushViewWithUrl(url, false);
                        } else {
                            GLog.d(TAG,"onPushViewWithUrl is now disabled. mIsDestroyProcess:"+mIsDestroyProcess);
                        }
                    }
                }
            });
        }

        @Override
        public void onPopView(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        if (AsyncErrorDialog.shouldShowErrorDialog(mContentView.getContext())) {
                            (new AsyncErrorDialog(mContentView.getContext())).show();
                            return;
                        }
                        FragmentActivity activity = mActivity.get();
                        if (!mIsDestroyProcess && activity != null) {
                            ((GreeAppActivityBase) activity).onPopView();
                            activity.getSupportFragmentManager().popBackStack();
                        } else {
                            GLog.d(TAG, "onPopView is now disabled. mIsDestroyProcess:"
                                    + mIsDestroyProcess);
                        }
                    }
                }
            });
        }

        @Override
        public void onShowModalView(final CommandInterface ci, final JSONObject params) {
            FragmentActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Hosts are compared by simple class name: the open animation is used for every host
            // except DashboardActivity.
            boolean needAnimation = !DashboardActivity.class.getSimpleName()
                    .equals(activity.getClass().getSimpleName());
            Intent intent = new Intent(activity, ModalActivity.class);
            intent.putExtra("params", params.toString());
            intent.putExtra("base_url", Url.getSnsUrl());
            intent.putExtra("preload_url", Url.getPreloadUrl());
            startActivityForResult(intent,
                    getResources().getInteger(R.integer.gree_request_show_modal_dialog));
            if (needAnimation) {
                activity.overridePendingTransition(R.anim.gree_activity_open_enter, R.anim.gree_activity_open_exit);
            }
        }

        @Override
        public void onOpenExternalView(final CommandInterface ci, final JSONObject params) {
            try {
                Intent intent = new Intent(getActivity(), SubBrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url", params.getString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void onShowInputView(final CommandInterface ci, final JSONObject params) {
            if (mIsDestroyProcess) {
                return;
            }

            GLog.d("params", params.toString());
            Bundle bundle = new Bundle();

            bundle.putString("params", params.toString());

            try {
                bundle.putBoolean("key_enable_emoji", params.getBoolean("useEmoji"));
            } catch (JSONException e) {
                // do nothing 
            }
            try {
                bundle.putBoolean("key_enable_photo", params.getBoolean("usePhoto"));
            } catch (JSONException e) {
                // do nothing 
            }
            try {
                bundle.putInt("limit", params.getInt("limit"));
            } catch (JSONException e) {
                // do nothing 
            }
            for (int i = 0; i < UPLOADABLE_PHOTO_SIZE; i++) {
                String key = "image" + i;
                try {
                    bundle.putString(key, params.getString(key));
                } catch (JSONException e) {
                    //do nothing.
                }
            }
            // Saved here so that onPost and the text-input result can find the callback and title
            // the page sent.
            mTextInputParams = params;
            DashboardNativeInput dialog = DashboardNativeInput.newInstance(bundle);
            dialog.show(getActivity().getSupportFragmentManager().beginTransaction(),
                    TAG_NATIVEINPUT_FRAGMENT);
        }

        @Override
        public void onInputSuccess(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        mContentView.hideLoadingIndicator();
                        mContentView.interruptTimeout();
                    }
                }
            });
            // This loadView runs on the calling thread, not the posted one, so it can happen
            // before the indicator is hidden.
            try {
                if (params.has("view") && params.getString("view") != null) {
                    if (mContentView != null) {
                        mContentView.loadView(params.getString("view"), params);
                    } else {
                        ci.loadView(params.getString("view"), params);
                    }

                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
            try {
                if (params.has("post_cache_key")) {
                    String key = params.getString("post_cache_key");
                    SharedPreferences prefs = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.commit();
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        @Override
        public void onInputFailure(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        mContentView.hideLoadingIndicator();
                        mContentView.interruptTimeout();
                    }
                }
            });
            try {
                new AlertDialog.Builder(getActivity())
                    .setMessage(params.getString("error"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
            try {
                String key = params.getJSONObject("params").getString("post_cache_key");
                SharedPreferences prefs = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFailed", true);
                editor.commit();
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        @Override
        public void onTakePhoto(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    final boolean usePreview = params.optBoolean("usePreview", false);
                    try {
                        mPhotoCallbackId = params.getString("callback");
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    final String resetCallbackId = params.optString("resetCallback");
                    final boolean isAlreadyImageSelected = resetCallbackId.length() != 0;
                    Activity activity = getActivity();
                    String[] items;
                    if (isAlreadyImageSelected) {
                        items = new String[] {
                            activity.getString(R.string.gree_uploader_camera),
                            activity.getString(R.string.gree_uploader_gallery),
                            activity.getString(R.string.gree_uploader_unselect),
                            activity.getString(android.R.string.cancel) };
                    } else {
                        items = new String[] {
                            activity.getString(R.string.gree_uploader_camera),
                            activity.getString(R.string.gree_uploader_gallery),
                            activity.getString(android.R.string.cancel) };
                    }
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.gree_uploader_selection_dialog_title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImageUtil imageUtil = new ImageUtil();
                                switch (which) {
                                case 0: // camera
                                    //Check write storage permission before camera capture.
                                    GreeAppActivityBase baseActivity = (GreeAppActivityBase)getActivity();
                                    // Uses the same request code that onRequestPermissionsResult
                                    // checks, so when permission is still missing the camera is
                                    // started from there after a grant.
                                    if (imageUtil.isGrantedWriteExternalStoragePermission(getContext(), baseActivity.getGreeAppFragment(), ImageUtil.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_WEB_CONTENT)) {
                                        startCameraForUploadingImage();
                                    }
                                    break;
                                case 1: // gallery
                                    mImageUploader.startImageGallery(usePreview);
                                    break;
                                case 2: // unselect
                                    if (isAlreadyImageSelected) {
                                        ci.executeCallback(resetCallbackId, new JSONObject());
                                    }
                                    break;
                                case 3: // cancel
                                    break;
                                }
                            }
                        }).show();
                }
            });
        }

        @Override
        public void onSetSubNavi(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    if (mContentView != null) {
                        mSubnaviView.update(params, mIsOpenFromMenu);
                        mIsOpenFromMenu = false;
                    }
                }
            });
        }

        @Override
        public void onShowInputTrigger(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRootView != null) {
                        try {
                            String inputType = params.getString("type");
                            String callback = params.optString("callback");
                            String position = params.optString("position");
                            boolean enable = params.optBoolean("enable");
                            boolean showPhotoIcon = params.optBoolean("showPhotoIcon");
                            String placeHolder = params.optString("placeholder");
                            String profileImageUrl = params.optString("profileImageUrl");
                            InputWindowView bottom = (InputWindowView) mRootView.findViewById(R.id.gree_dashboard_input_window_foot);
                            InputWindowView top = (InputWindowView) mRootView.findViewById(R.id.gree_dashboard_input_window_head);

                            // Reset visibility
                            bottom.setVisibility(View.GONE);
                            top.setVisibility(View.GONE);

                            // If position not recognized, show at top (head).
                            if (TextUtils.isEmpty(position) || !"footer".equals(position)) {
                                mInputWindowView = top;
                            } else {
                                mInputWindowView = bottom;
                            }

                            mInputWindowView.setType(inputType)
                                            .setCallback(callback)
                                            .setEnable(enable)
                                            .setShowPhotoIcon(showPhotoIcon)
                                            .setPlaceHolder(placeHolder)
                                            .setProfileImageUrl(profileImageUrl);
                            mInputWindowView.setUp();
                            mInputWindowView.show();
                            // A click on the input area answers the callback with callbackType
                            // "input" only when isInput is true; a thumbnail click always answers
                            // with "profile".
                            mInputWindowView.setOnInputEventLister(new InputWindowView.OnInputEventListener() {
                                @Override
                                public void onInputWindowClick(String callback, boolean isInput) {
                                    if (isInput) {
                                        try {
                                            ci.executeCallback(callback,
                                                new JSONObject().put("callbackType", "input"));
                                        } catch (JSONException e) {
                                            GLog.printStackTrace(TAG, e);
                                        }
                                    }
                                }
                                @Override
                                public void onThumbnailClick(String callback) {
                                    try {
                                        ci.executeCallback(callback, new JSONObject().put("callbackType", "profile"));
                                    } catch (JSONException e) {
                                        GLog.printStackTrace(TAG, e);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                }
            });
        }

        @Override
        public void onShowInlineInputView(final CommandInterface ci, final JSONObject params) {
            mOnShowInlineInputViewRunnable = new Runnable() {
                @Override
                public void run() {
                    InputWindowView bottom = (InputWindowView) mRootView.findViewById(R.id.gree_dashboard_input_window_foot);
                    InputWindowView top = (InputWindowView) mRootView.findViewById(R.id.gree_dashboard_input_window_head);

                    bottom.setVisibility(View.GONE);
                    top.setVisibility(View.GONE);

                    final InlineInputView inlineInputView =
                        (InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
                    inlineInputView.setVisibility(View.VISIBLE);
                    // On devices where Util.isVersionCodesM() is true, the photo option is forced
                    // on whatever the page asked for.
                    if (Util.isVersionCodesM()) {
                        try {
                            params.put("usePhoto", true);
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }

                    // The restore mode keeps the view's current contents, reattaches a photo
                    // picked while the page was loading and always calls setUp with false. The
                    // fresh mode drops any camera Uri and calls setUp with false only when
                    // useCurrentView is true; when the value is missing or not a boolean it calls
                    // setUp with true.
                    if (mShouldRestoreInlineInput) {
                        if (mInlinePhotoUri != null) {
                            inlineInputView.setPhotoUri(mInlinePhotoUri);
                            mInlinePhotoUri = null;
                        }
                        inlineInputView.setUp(params, false);
                    } else {
                        mPhotoUri = null;
                        try {
                            if (params.has("useCurrentView") && params.getBoolean("useCurrentView")) {
                                inlineInputView.setUp(params, false);
                            } else {
                                inlineInputView.setUp(params, true);
                            }
                        } catch (JSONException e) {
                            // Not implemented `useCurrentView` field in Proton response.
                            inlineInputView.setUp(params, true);
                        }
                    }
                    // The flag is cleared after one use, so later inline inputs start in fresh
                    // mode.
                    mShouldRestoreInlineInput = false;

                    // expanded
                    final Button submit = (Button)inlineInputView.findViewById(R.id.gree_inline_submit);
                    mExpandedInlineInputCallback = new NativeInputCallback() {
                        @Override
                        public void onPost(Bundle bundle) {

                            try {
                                String callbackId = params.getString("callback");
                                String title = params.getString("title");
                                String text = bundle.getString("text");
                                Uri photoUri = bundle.getParcelable("key_photo_uri");

                                // expanded inline-edit emulates the same action with inline editcast
                                callPostProtonCallback(callbackId, params, title, text, photoUri);
                                //Log to GDB
                                try {
                                    Logger.recordLog("evt",
                                            photoUri != null ? "post_photo" : "post_text",
                                            Url.isSnsUrl(mCurrentContentViewUrl) ?
                                                    DashboardUtil.getDashboardSnsViewName(mCurrentContentViewUrl)
                                                    : Url.getServiceName(mCurrentContentViewUrl),
                                            null);
                                } catch (Url.NotSnsUrlException e) {
                                    GLog.printStackTrace(TAG, e);
                                } catch (Url.NotGreeServiceUrlException e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }

                            cleanupInlineInput();
                        }

                        @Override
                        public void onCancel(Bundle bundle) {
                            String text = bundle.getString("text");
                            EditText edit = (EditText) inlineInputView.findViewById(R.id.gree_inline_edit);
                            edit.setText(text);
                            edit.setSelection(bundle.getInt(
                                    "key_edit_position"));
                            inlineInputView.setPhotoUri((Uri) bundle.getParcelable("key_photo_uri"));
                            inlineInputView.updateInlinePhotoIcon();

                            inlineInputView.rebuildEmoji(edit, submit);
                            inlineInputView.updateSubmitButtonState();

                            CommandInterfaceWebView webView = getWebView();
                            if (bundle.getBoolean("key_close_by_shrink_button", false)
                                    && webView != null) {
                                sleep(50);//wait for focus come from webview to editText 
                                inlineInputView.onShrink(bundle);
                            } else if (webView != null) {
                                webView.requestFocus();
                            }

                        }
                    };

                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // command for proton
                                String callbackId = params.getString("callback");
                                EditText edit = (EditText) inlineInputView.findViewById(R.id.gree_inline_edit);
                                String text = edit.getText().toString();
                                String title = params.getString("title");
                                Uri photoUri = inlineInputView.getPhotoUri();

                                callPostProtonCallback(callbackId, params, title, text, photoUri);
                                inlineInputView.deletePhotoUriFromFileProvider();
                                inlineInputView.setPhotoUri(null);
                                inlineInputView.updateInlinePhotoIcon();
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }

                            cleanupInlineInput();
                        }
                    });

                    EditText edit =(EditText)inlineInputView.findViewById(R.id.gree_inline_edit);
                    inlineInputView.rebuildEmoji(edit, submit);
                }
            };
            if (mOnShowInlineInputViewRunnable != null) {
                mUiThreadHandler.post(mOnShowInlineInputViewRunnable);
            }
        }

        @Override
        public void onSetValue(CommandInterface ci, JSONObject params) {
            // Stores the "key" to "value" pair in the WebView's local storage; getWebView returns
            // null once the content view is gone.
            getWebView().getLocalStorage().putString(params.optString("key"), params.optString("value"));
        }

        @Override
        public void onGetValue(CommandInterface ci, JSONObject params) {
            String value = getWebView().getLocalStorage().getString(params.optString("key"));
            try {
                String callback = params.getString("callback");
                JSONObject returnParams = new JSONObject();
                returnParams.put("value", value);
                ci.executeCallback(callback, returnParams);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        @Override
        public void onPageLoaded(CommandInterface ci, JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        mSubnaviView.dataSetChange();
                        mContentView.getWebView().requestFocus(View.FOCUS_DOWN);
                    }
                }
            });
        }

        @Override
        public void onLogout(CommandInterface ci, JSONObject params) {
            mAuthorizer.logout(mActivity.get(), new LogoutListener() {
                @Override
                public void onLogout() {
                    removeAllNotification();
                    JSONStorage storage = Injector.getInstance(JSONStorage.class);
                    storage.dropTable();
                    storage.createTable();
                }
                @Override
                public void onCancel() {
                }
                @Override
                public void onError() {
                }
            }, new AuthorizeListener() {
                @Override
                public void onAuthorized() {
                    relaunchApplication();
                }
                @Override
                public void onError() {
                    relaunchApplication();
                }
                @Override
                public void onCancel() {
                    relaunchApplication();
                }
                private void relaunchApplication() {
                    Intent launchIntent = getLaunchIntent();
                    if (launchIntent != null) {
                        launchIntent.putExtra("reauthorized", true);
                        startActivity(launchIntent);
                    }
                    if (mActivity.get() != null) {
    	                mActivity.get().notifyGreeAppActivityFinishRequest(EVENT_TYPE.NORMAL, null);
                    }
                }
            }, null);
        }

        /**
         * Returns the package's own launch intent, or null when the package manager has none, in
         * which case relaunchApplication only finishes.
         */
        private Intent getLaunchIntent() {
            return getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        }

        @Override
        public void onInviteExternalUser(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    GLog.d("GDB", params.toString());
                    if (params.has("URL")) {
                        try {
                            String url = params.getString("URL");
                            if (!isValidUrl(url)) {
                                GLog.e(TAG, "invalid url : " + url);
                                return;
                            }
                            if (mContentView != null) {
                                mContentView.loadUrl(url);
                            } else {
                                ci.loadUrl(url);
                            }
                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                }
            });
        }
        
        
        @Override
        public void onDeleteCookie(CommandInterface ci, JSONObject jsonobj) {
            String cookieList;
            JSONArray cookieListArray;
            JSONObject listData = null;

            try {
                cookieList = CoreData.get("parametersForDeletingCookie", null);
                if (null == cookieList) {
                    GLog.e(TAG, "onDeleteCookie: ParametersForDeletingCookie configuration not found.");
                    if (jsonobj.has("callback")) {
                        String callback = jsonobj.getString("callback");
                        JSONObject retObj = new JSONObject();
                        retObj.put("result", "error");
                        ci.executeCallback(callback, retObj);
                    }
                    return; // Cannot found data.
                }
                cookieListArray = new JSONArray(cookieList);

                boolean isTarget = false;
                for (int i = 0; i < cookieListArray.length(); i++) {
                    // If target data(=jsonobj.getString("key")), store as listData.
                    listData = cookieListArray.getJSONObject(i);
                    if (jsonobj.getString("key").equals(listData.getString("key"))) {
                        isTarget = true;
                        break;
                    }
                }
                if (!isTarget) {
                    // Key is not found.
                    GLog.e(TAG, "onDeleteCookie: Target key is not exist. key:" + jsonobj.getString("key"));
                    if (jsonobj.has("callback")) {
                        String callback = jsonobj.getString("callback");
                        JSONObject retObj = new JSONObject();
                        retObj.put("result", "error");
                        ci.executeCallback(callback, retObj);
                    }
                    return; // Cannot found data.
                }

                // Delete cookie.
                String domain = Url.getCookieExternalDomain(listData.getString("domain"));
                JSONArray names = listData.getJSONArray("names");
                for (int i = 0; i < names.length(); i++) {
                    CookieStorage.setCookie(domain, names.getString(i) + "=;");
                }
                CookieStorage.sync();

                // Callback.
                if (jsonobj.has("callback")) {
                    String callback = jsonobj.getString("callback");
                    JSONObject retObj = new JSONObject();
                    retObj.put("result", "success");
                    ci.executeCallback(callback, retObj);
                }
            } catch (JSONException e) {
                GLog.w(TAG, "onDeleteCookie: error occured.");
                try {
                    if (jsonobj.has("callback")) {
                        String callback = jsonobj.getString("callback");
                        JSONObject retObj = new JSONObject();
                        retObj.put("result", "error");
                        ci.executeCallback(callback, retObj);
                    }
                } catch (JSONException e2) {
                    GLog.printStackTrace(TAG, e2);
                }
            }
        }

        @Override
        public void onClose(CommandInterface ci, JSONObject params) {
            setActivityResultAndClose(ci, params);
        }

        @Override
        public void onUpdateUser(final CommandInterface ci, final JSONObject params) {
            Core.updateLocalUser(new GreeUser.GreeUserListener() {
                @Override
                public void onSuccess(int startIndex, int totalResults, GreeUser[] entry) {
                    try {
                        if (params.has("callback")) {
                            String callback = params.getString("callback");
                            JSONObject retObj = new JSONObject();
                            retObj.put("result", "success");
                            ci.executeCallback(callback, retObj);
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> responseHeaders,
                        String body) {
                    try {
                        if (params.has("callback")) {
                            String callback = params.getString("callback");
                            JSONObject retObj = new JSONObject();
                            retObj.put("result", "error");
                            ci.executeCallback(callback, retObj);
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
            });
        }

        @Override
        public void onGetDeviceInfo(CommandInterface ci, JSONObject jsonobj) {
            try {
                String callback = jsonobj.getString("callback");
                //exec callback
                JSONObject retObj = new JSONObject();
                JSONObject result = new JSONObject();
                result.put("has_location_service", false);
                retObj.put("result", result);
                ci.executeCallback(callback, retObj);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        /* onShowPhotoView show simple image.
         * If we get show_photo_view from webview, We show ImageViewActivity.
         * Call Back IS passed ImageViewActivity*/
        @Override
        public void onShowPhotoView(CommandInterface ci, JSONObject params) {
            //parser params photoView params
            Intent intent = new Intent(mActivity.get(),
                    ImageViewActivity.class);
            intent.putExtra("params", params.toString());
            startActivityForResult(intent,
                    getResources().getInteger(R.integer.gree_request_show_photo_view));
        }

        @Override
        public void onReloadUniversalMenu(CommandInterface ci, JSONObject jsonobj){
            if ( mActivity != null ){
                FragmentActivity activity = mActivity.get();
                if ( activity != null ){
                    try {
                        UniversalMenuView menu = (UniversalMenuView) activity.findViewById(R.id.gree_u_menu);
                        menu.reload();
                    } catch (NullPointerException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
            }
        }

        @Override
        public void onShowDashboardFromNotificationBoard(final CommandInterface ci, final JSONObject params) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    if (mContentView != null) {
                        if (AsyncErrorDialog.shouldShowErrorDialog(mContentView.getContext())) {
                            (new AsyncErrorDialog(mContentView.getContext())).show();
                            return;
                        }
                        String url = params.optString("URL");
                        if (TextUtils.isEmpty(url) || url.length() == 0) {
                            return;
                        }
                        FragmentActivity activity = mActivity.get();
                        if(!mIsDestroyProcess && activity != null){
                            ((GreeAppActivityBase) activity).onPushViewWithUrl(url, false);
                        } else {
                            GLog.d(TAG,"onShowDashboardFromNotificationBoard is now disabled. mIsDestroyProcess:"+mIsDestroyProcess);
                        }
                    }
                }
            });
        }
        @Override
        public void onStartRegistrationFlow(final CommandInterface ci, final JSONObject params) {

            StringBuilder sb = new StringBuilder(Url.getEnterSsoAccountSelector());
            sb.append("&type=reg&context=");
            sb.append(mAuthorizer.getUserKey());

            String age_required = params.optString("age_required");

            String accept_lite_user = params.optString("accept_lite_user");

            if (!TextUtils.isEmpty(age_required)) {
                sb.append("&age_required=");
                sb.append(age_required);
            }

            if (!TextUtils.isEmpty(accept_lite_user)) {
                sb.append("&accept_lite_user=");
                sb.append(accept_lite_user);
            }

            Authorizer.authorizeWithUrl(getActivity(), sb.toString(), new Authorizer.AuthorizeListener() {

                @Override
                public void onAuthorized() {

                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            GreeWebViewUtil.launchNativeBrowser(getActivity(), params,
                                    new GreeWebViewUtil.OnlaunchNativeBrowserListener() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure(int code) {
                                            GLog.w(TAG, "failed to launch browser after singup from onStartRegistrationFlow");
                                        }
                            });

                         }
                    });
                }

                @Override
                public void onError() {
                    GLog.w(TAG, "signup from onStartRegistrationFlow sequence failed");
                }
                @Override
                public void onCancel() {
                }
            }, null);
        }
    }
}
