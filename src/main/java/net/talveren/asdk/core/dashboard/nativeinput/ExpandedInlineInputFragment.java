/*
 * Full-size dialog form of an inline post input. It restores draft text, cursor position, photo
 * and emoji palette visibility from its arguments, and it hands the same state back when it
 * closes. The shrink and cancel buttons both go through closeWindow, which packs that state into a
 * bundle and reports it as a cancel to the expanded-inline-input callback of the host fragment.
 * Posting looks that callback up again from the host fragment and only logs an event when none is
 * set. Optional profile buttons append a label's HTML within mPostStringLengthLimit, and
 * isPostEnableState adds a length limit and a five-second load timeout to the required-field
 * rules.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse;
import net.talveren.asdk.core.dashboard.fragment.DashboardContentFragmentBase;
import net.talveren.asdk.core.dashboard.view.InlineInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandedInlineInputFragment extends NativeInputFragmentBase {
    private static final String TAG = ExpandedInlineInputFragment.class.getName();
    /**
     * Bundle keys written by closeWindow; the text position and emoji keys are read back in
     * onCreateView when the input is expanded again.
     */
    public static final String KEY_IS_INLINE_INPUT = "key_is_inline_input";
    public static final String KEY_CLOSE_BY_SHRINK_BUTTON = "key_close_by_shrink_button";
    public static final String KEY_EDIT_POSITION = "key_edit_position";
    public static final String KEY_EMOJI_VISIBILITY = "key_emoji_visibility";
    /**
     * Five seconds after construction, the post button stops waiting for the host contents.
     */
    private static final long LOAD_FAIL_ASSUMPTION_TIME = 5000; // 5sec
    /**
     * Host activity, checked in onAttach; it is used both for isContentsReady and to reach the
     * host fragment's callback.
     */
    private GreeAppActivityBase mFragmentCallback;
    private long mLoadStartTime;
    private JSONObject mParams;

    public static ExpandedInlineInputFragment newInstance(Bundle params){
        ExpandedInlineInputFragment fragment = new ExpandedInlineInputFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public ExpandedInlineInputFragment() {
        // mLoadStartTime is set only here, so the timeout test in isPostEnableState counts from
        // the fragment's creation.
        mLoadStartTime = System.currentTimeMillis();
    }

    /**
     * Applies the same rules as the dashboard input plus a length check. Example with a limit of
     * 140: 150 characters gives isLengthOk false and returns false, while 100 characters with
     * contents not ready, 6 s after construction, returns true.
     */
    @Override
    protected boolean isPostEnableState() {
        String editMessage = mEditText.getText().toString();
        boolean isTextEntered = (editMessage != null && editMessage.length() > 0);
        boolean isPhotoAttached = true;
        if (mRootView != null) {
            isPhotoAttached = mRootView.findViewById(R.id.gree_thumb_imageView).getVisibility() == View.VISIBLE;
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

        // There is no callback check here, so onAttach must already have set mFragmentCallback.
        boolean isContentReady = mFragmentCallback.isContentsReady();
        boolean isTimeOut = System.currentTimeMillis() - mLoadStartTime > LOAD_FAIL_ASSUMPTION_TIME;
        boolean isLengthOk = mPostStringLengthLimit >= editMessage.length();
        if ((!isTextEntered && !isPhotoAttached) || (!isContentReady && !isTimeOut) || !isLengthOk) {
            return false;
        }

        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The photo is taken from the arguments only when none is held yet, so a photo already set
        // is kept.
        if(mPhotoUri == null) {
            mPhotoUri = (Uri) args.getParcelable("key_photo_uri");
            if(mPhotoUri != null) {
                mPhoto = new ImageUtil().loadByUri(mPhotoUri, getActivity());
            }
        }
        try {
            mParams = new JSONObject(args.getString("params"));
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sleep(50L);
        if (mEmojiEnable) {
            changeKeyboardStateForEmojiPalette(mEditText);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Button shrinkButton = (Button) rootView.findViewById(R.id.gree_btn_shrink);
        shrinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shrink flag lets the receiver tell a shrink from a cancel, since both are
                // reported through onCancel.
                Bundle args = new Bundle();
                args.putBoolean(KEY_CLOSE_BY_SHRINK_BUTTON, true);
                closeWindow(args);
            }
        });

        mEditText.setHint(R.string.gree_posting_hint_message);

        // Restore input status
        Bundle args = getArguments();
        // Restores the draft text and cursor saved by closeWindow; getInt gives 0 when no position
        // was stored.
        String restoreText = args.getString("text");
        if(restoreText != null){
            mEditText.setText(restoreText);
            int editPosition = args.getInt(KEY_EDIT_POSITION);
            mEditText.setSelection(editPosition);
            rebuildEmoji(mEditText);
        }

        // optBoolean is false for absent keys, and only setupProfileButton makes a profile button
        // visible.
        if (mParams.optBoolean("profile1_enabled")) {
            LinearLayout profileButton1 = ((LinearLayout) rootView.findViewById(R.id.gree_profileButton1));
            setupProfileButton(mEditText, profileButton1, mParams.optString("profile1_params"),
                    new InlineInputView.OnLoggingListener() {
                        @Override
                        public void onLogging() {
                            // The community id, when present, is logged under 'number'.
                            Map<String, String> params = new HashMap<String, String>();
                            if (mParams != null && mParams.has("community_id")) {
                                params.put("number", mParams.optString("community_id"));
                            }
                            Logger.recordLog("evt", "community_topic_individual_profile_add", null, params);
                        }
                    });
        }
        if (mParams.optBoolean("profile2_enabled")) {
            LinearLayout profileButton2 = ((LinearLayout) rootView.findViewById(R.id.gree_profileButton2));
            setupProfileButton(mEditText, profileButton2, mParams.optString("profile2_params"),
                    new InlineInputView.OnLoggingListener() {
                        @Override
                        public void onLogging() {
                            Map<String, String> params = new HashMap<String, String>();
                            if (mParams != null && mParams.has("community_id")) {
                                params.put("number", mParams.optString("community_id"));
                            }
                            Logger.recordLog("evt", "community_topic_group_profile_add", null, params);
                        }
                    });
        }

        try {
            if(mParams.has("title")) {
                TextView titleTextView = (TextView) rootView.findViewById(R.id.gree_title);
                titleTextView.setText(mParams.getString("title"));
            }
        } catch(JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        ((Button) rootView.findViewById(R.id.gree_postButton)).setEnabled(isPostEnableState());

        // Rebuild emoji visibility.
        if(mEmojiEnable){
            // Palette visibility saved by closeWindow, or hidden when none was stored.
            int defaultVisibility = View.GONE;
            int emojiVisibility = args.getInt(KEY_EMOJI_VISIBILITY, defaultVisibility);
            mEmojiPalette.setVisibility(emojiVisibility);
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Theme_GreeExpandedInlineInputDialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof GreeAppActivityBase)) {
            throw new RuntimeException("Owner Activity must be DashboardContentFragmentCallback.");
        }
        mFragmentCallback = (GreeAppActivityBase) activity;
    }

    @Override
    protected void onPostButton() {
        // The callback is fetched from the host fragment at post time rather than kept, and the
        // cast requires that fragment to be a DashboardContentFragmentBase.
        mCallback = ((DashboardContentFragmentBase) mFragmentCallback.getGreeAppFragment()).getExpandedInlineInputCallback();
        if (mCallback == null) {
            // With no callback the post is dropped, the event is logged and the dialog stays open.
            Logger.recordLog("evt", "inlineinput_post_unavilable", null, null);
        }else {
            super.onPostButton();
            this.dismiss();
        }
    }

    @Override
    protected void onCancelButton() {
        // Cancel also hands the draft back through closeWindow, but without the shrink flag.
        closeWindow(new Bundle());
    }

    private void setupProfileButton(final EditText input,
            LinearLayout button,
            String param,
            final InlineInputView.OnLoggingListener logger) {
        JSONObject json;
        // Invalid param JSON returns early, leaving the button hidden and without a listener.
        try {
            json = new JSONObject(param);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }
        final TopicInfoResponse.LabelInfo info = new TopicInfoResponse.LabelInfo(json);
        ((TextView) button.findViewById(R.id.gree_profile_label_first))
                .setText(info.short_label_first);
        ((TextView) button.findViewById(R.id.gree_profile_label_second))
                .setText(info.short_label_second);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the label HTML at the end of the text, whatever the cursor position, and
                // applies it only within the limit; e.g. 130 characters plus 15 characters of HTML
                // with a limit of 140 gives 145, which is rejected with a warning.
                String text = input.getText().toString()
                        + info.html;
                if (text.length() <= mPostStringLengthLimit) {
                    input.setText(text);
                    input.setSelection(text.length());
                } else {
                    GLog.w(TAG, "Over total text length. limit:"
                            + mPostStringLengthLimit
                            + "  total:" + text.length());
                }

                // Logging runs on every click, even when the text was too long to append.
                if (logger != null) {
                    logger.onLogging();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    private void closeWindow(Bundle args){
        args.putBoolean(KEY_IS_INLINE_INPUT, true); // Indicate data is inline input
        args.putString("text", mEditText.getText().toString());
        args.putParcelable("key_photo_uri", mPhotoUri);
        // The selection start is saved so the cursor can be put back when the input is expanded
        // again.
        int editPosition = mEditText.getSelectionStart();
        args.putInt(KEY_EDIT_POSITION, editPosition);
        if(mEmojiEnable){
            args.putInt(KEY_EMOJI_VISIBILITY, mEmojiPalette.getVisibility());
        }
        // A missing host fragment or callback raises a NullPointerException, which is logged, and
        // the dialog is dismissed either way.
        try {
            mCallback = ((DashboardContentFragmentBase) mFragmentCallback.getGreeAppFragment()).getExpandedInlineInputCallback();
            mCallback.onCancel(args);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }
        this.dismiss();
    }

    @Override
    protected int getLayout() {
        return R.layout.gree_expanded_inline_input;
    }
}
