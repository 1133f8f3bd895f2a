/*
 * Fragment that shows a native text-and-photo posting form over the dashboard. It is configured
 * from the JSON string in the 'params' argument, which can set the title, value, placeholder,
 * button label, textRequired and photoRequired. While the form is shown, the action bar, the
 * dashboard container and the hosting app fragment's view are hidden, and onDestroyView shows them
 * again. The post button's enabled state comes from isPostEnableState, which combines the
 * required-field rules with whether the host reports its contents ready or a ten-second load
 * window has passed. onContentsReady re-checks that state on the UI thread, and a static handler
 * also fires it after a delay when the fragment is recreated.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.GreeAppFragmentBase;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardNativeInput extends NativeInputNormalFragmentBase {
    private static final String TAG = DashboardNativeInput.class.getSimpleName();
    /**
     * Milliseconds after mLoadStartTime after which the post button no longer waits for the host
     * contents to become ready.
     */
    private static final long LOAD_FAIL_ASSUMPTION_TIME = 10000; // 10sec
    private GreeAppActivityBase mActivity;
    /**
     * Stays 0 unless onCreate runs with saved state; with 0, the elapsed time in isPostEnableState
     * is the whole current epoch time, so the timeout test passes at once.
     */
    private long mLoadStartTime = 0;
    private String mTitle;
    private JSONObject mParams;
    /**
     * Static handler shared by all instances; each delayed message carries its target fragment in
     * msg.obj, and handling it re-checks that fragment's post button through onContentsReady.
     */
    private static Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((DashboardNativeInput) msg.obj).onContentsReady();
        }
    };

    /**
     * The bundle must hold a 'params' JSON string, because onCreate throws when it cannot parse
     * one.
     */
    public static DashboardNativeInput newInstance(Bundle params) {
        DashboardNativeInput fragment = new DashboardNativeInput();
        fragment.setArguments(params);
        return fragment;
    }

    public DashboardNativeInput() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast on the wrong host, because later steps call getGreeAppFragment,
        // isContentsReady, closePopupWindows and the action bar methods on mActivity.
        if (!(activity instanceof GreeAppActivityBase)) {
            throw new RuntimeException(
                    "Owner activity of DashboardNativeInput must be DashboardContentCallback.");
        }
        mActivity = (GreeAppActivityBase) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        try {
            // Invalid JSON aborts creation with a RuntimeException, so every later method can rely
            // on mParams being set.
            mParams = new JSONObject(args.getString("params"));
        } catch (JSONException e) {
            throw new RuntimeException("Requires JSON params");
        }

        // The load timer starts only when the fragment is recreated from saved state; the extra
        // second makes the handler fire after the window has fully passed, e.g. at 11000 ms when
        // isPostEnableState needs more than 10000 ms.
        if (savedInstanceState != null) {
            mLoadStartTime = System.currentTimeMillis();

            Message timeoutMsg = new Message();
            timeoutMsg.obj = this;
            mTimeoutHandler.sendMessageDelayed(timeoutMsg, LOAD_FAIL_ASSUMPTION_TIME + 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Kept so isPostEnableState can find the thumbnail view later.
        mRootView = rootView;

        TextView titleTextView = (TextView) rootView.findViewById(R.id.gree_title);
        // A missing 'title' is logged, and the title view keeps the text it has in the layout.
        try {
            mTitle = mParams.getString("title");
            titleTextView.setText(mTitle);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }

        // Default hint, which is replaced below when the params carry a 'placeholder'.
        mEditText.setHint(R.string.gree_posting_hint_message);

        ImageView thumb = (ImageView) rootView.findViewById(R.id.gree_thumb_imageView);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoRemoveDialog(v);
            }
        });

        // Optional keys are checked with has before getString; a JSONException on one key skips
        // any later keys in this block.
        try {
            if (mParams.has("value")) {
                String value = mParams.getString("value");
                if (value != null) {
                    mEditText.setText(value);
                }
            }

            if (mParams.has("placeholder")) {
                String placeholder = mParams.getString("placeholder");
                mEditText.setHint(placeholder);
            }

            if (mParams.has("button")) {
                String button = mParams.getString("button");
                mPostBtn.setText(button);
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideNavigationBar();
        // The host fragment's view is hidden only when mCallback is set; onDestroyView makes it
        // visible again under the same condition.
        if (mCallback != null && mActivity.getGreeAppFragment() != null
                && mActivity.getGreeAppFragment().getView() != null) {
            mActivity.getGreeAppFragment().getView().setVisibility(View.GONE);
        }

        // Request focus and start keyboard
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear the current focus first.
                if (mActivity != null) {
                    // Clearing whatever currently holds focus lets mEditText take focus and
                    // receive the soft keyboard.
                    View focusedView = mActivity.getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                }

                if (mEditText != null) {
                    mEditText.requestFocus();
                }

                try {
                    // getActivity() returns null once the fragment is detached; the resulting
                    // NullPointerException is logged and the keyboard request is dropped.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, 0);
                } catch (NullPointerException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCallback != null) {
            // Popups of the host activity are closed each time the form resumes, but only when a
            // callback is set.
            mActivity.closePopupWindows();
        }
    }

    /**
     * Returns false when a required text or photo is missing, when neither text nor photo is
     * present, or when the host contents are not ready and no more than ten seconds have passed
     * since mLoadStartTime. Example: text entered, no flags, contents not ready, 4 s after a
     * restore gives false; at 11 s it gives true.
     */
    @Override
    protected boolean isPostEnableState() {
        String editMessage = mEditText.getText().toString();
        boolean isTextEntered = (editMessage != null && editMessage.length() > 0);
        // Counts as attached until the root view exists, so before onCreateView only the text
        // requirement can block posting.
        boolean isPhotoAttached = true;
        if (mRootView != null) {
            isPhotoAttached = (mRootView.findViewById(R.id.gree_thumb_imageView).getVisibility() == View.VISIBLE);
        }
        try {
            boolean isTextRequired = false;
            boolean isPhotoRequired = false;

            if (mParams.has("textRequired")) {
                isTextRequired = mParams.getBoolean("textRequired");
            }

            if (mParams.has("photoRequired")) {
                isPhotoRequired = mParams.getBoolean("photoRequired");
            }

            if ((isTextRequired && !isTextEntered) || (isPhotoRequired && !isPhotoAttached)) {
                return false;
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }

        // Without a callback the contents count as not ready, so only the timeout can enable
        // posting.
        boolean isContentReady = (mCallback != null) && mActivity.isContentsReady();
        boolean isTimeOut = System.currentTimeMillis() - mLoadStartTime > LOAD_FAIL_ASSUMPTION_TIME;
        if ((!isTextEntered && !isPhotoAttached) || (!isContentReady && !isTimeOut)) {
            return false;
        }
        return true;

    }

    @Override
    protected void onCancelButton() {
        // Asks for confirmation first; only OK reports the cancel and deletes the photo from the
        // file provider, while Cancel leaves the form open with its input.
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.gree_posting_cancel_dialog_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle args = new Bundle();
                                // The cancel is reported with an empty bundle, so no draft text is
                                // handed back.
                                mCallback.onCancel(args);
                                // Since it is already canceled, photo object must be released.
                                ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
                                mPhotoUri = null;
                            }
                        }
                ).setNegativeButton(android.R.string.cancel, null).show();
    }

    protected int getLayout() {
        return R.layout.gree_nativeinput_dashboard;
    }

    /**
     * Recomputes isPostEnableState on the UI thread and applies it to the post button; it is also
     * run by the static timeout handler.
     */
    public void onContentsReady() {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPostBtn.setEnabled(isPostEnableState());
            }
        });
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard through the edit text's window token before dismissing, while
        // the view is still attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Restores the host fragment's view hidden in onActivityCreated, under the same mCallback
        // condition, before the chrome is shown again.
        if (mCallback != null) {
            GreeAppFragmentBase greeAppFragment = mActivity.getGreeAppFragment();
            if (greeAppFragment != null  && greeAppFragment.getView() != null) {
                greeAppFragment.getView().setVisibility(View.VISIBLE);
            }
        }
        showNavigationBar();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mEmojiPalette != null) {
            // Recent emoji choices are saved when the fragment is destroyed.
            mEmojiPalette.saveRecentEmojiIcon();
        }
        super.onDestroy();
    }

    private void hideNavigationBar() {
        // A missing action bar (NullPointerException) or a ClassCastException is logged and
        // skipped, so the dashboard container is still hidden.
        try {
            mActivity.getSupportActionBar().hide();
        } catch (ClassCastException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }

        // Only a DashboardActivity host has the dashboard container to hide.
        if (mActivity instanceof DashboardActivity) {
            View container = mActivity.findViewById(R.id.gree_dashboard_container);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    private void showNavigationBar() {
        try {
            mActivity.getSupportActionBar().show();
        } catch (ClassCastException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }

        // Mirrors hideNavigationBar, making the container visible again on DashboardActivity
        // hosts.
        if (mActivity instanceof DashboardActivity) {
            View container = mActivity.findViewById(R.id.gree_dashboard_container);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }
}
