/*
 * An abstract base fragment for a text-posting screen. It reads photo, emoji and length-limit
 * options from its arguments, inflates a layout chosen by the subclass, and wires the edit text,
 * post, cancel, photo and emoji buttons. Each text change updates a counter that treats every
 * emoji tag as one character and turns posting off past the limit; below the limit, the subclass's
 * isPostEnableState() decides. Photos come back from camera or gallery activities as a URI, are
 * loaded into mPhoto and shown as a scaled thumbnail. Posting passes a Bundle to the owning
 * activity, which must implement NativeInputCallback.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.EmojiPaletteView;
import net.talveren.asdk.core.dashboard.emoji.EmojiController;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;
import net.talveren.asdk.core.util.Util;

/**
 * Normal type fragment
 * 
 */
public abstract class NativeInputNormalFragmentBase extends Fragment implements TextWatcher, InputFilter {
    /** Return StringKey - Input text */
    public static final String KEY_INPUT_TEXT           = "text";
    /** Input Integer - maximum length of the input text. */
    public static final String KEY_INPUT_LIMIT           = "limit";

    /**
     * Used when the arguments carry no KEY_INPUT_LIMIT value.
     */
    private static final int DEFAULT_TEXT_COUNT_LIMIT = 300;
    /**
     * The limit is appended to these formats before formatting. With limit 300 and 12 characters
     * the counter reads "12 / 300". Past the limit the count is wrapped in a red font tag and
     * rendered through Html.fromHtml, for example 305/300.
     */
    private static final String COUNT_STRING      = "%d / ";
    private static final String COUNT_OVER_STRING = "<font color=\"#ff4444\">%d</font>/";

    /**
     * Bundle keys for the two values this fragment writes in onSaveInstanceState and reads back in
     * restoreInstanceState.
     */
    private static final String STATE_PHOTO_URI = "state_photo_uri";
    private static final String STATE_MODAL_JSON_PARAMS = "state_json_params";
    // Input Arguments
    /** Input Boolean - if photo is enabled, true. */
    public static final String KEY_ENABLE_PHOTO = "key_enable_photo";
    /** Input Boolean - if emoji is enabled, true. */
    public static final String KEY_ENABLE_EMOJI = "key_enable_emoji";

    // Return value
    /** Return Uri - photo. */
    public static final String KEY_PHOTO_URI = "key_photo_uri";
    /** Return Bitmap - photo. */
    public static final String KEY_PHOTO_BITMAP = "key_photo_bitmap";

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE runtime permission,
     * handled in onRequestPermissionsResult().
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * A RESULT_CANCELED result with this code pops the back stack in onActivityResult.
     */
    private static final int REQUEST_CODE_ACTION_APPLICATION_DETAILS_SETTINGS = 3;
    /**
     * Measured in dp. initPhoto multiplies it by the display density to get the pixel cap for the
     * thumbnail height.
     */
    private static final int THUMB_HEIGHT_MAX = 150;

    private static final String TAG = NativeInputNormalFragmentBase.class.getName();
    /**
     * One handler shared by all instances. Each message carries the target fragment in msg.obj,
     * and handleMessage casts it and rebuilds that fragment's edit text.
     */
    private static Handler mEditTextRebuilder;
    /**
     * Set to true on the first post press, so later presses return early. This class never sets it
     * back to false.
     */
    protected boolean mIsPosting = false;
    protected boolean mEmojiEnable;
    protected boolean mPhotoEnable;
    /**
     * Written by countText as the text length with each emoji tag counted as one character.
     */
    protected int mPostStringLength;
    protected int mPostStringLengthLimit;
    protected EditText mEditText;
    protected EmojiPaletteView mEmojiPalette;
    protected View mRootView;
    protected NativeInputCallback mCallback;
    /**
     * Passed to the emoji palette through its callback. This class never assigns it, so it stays
     * false unless a subclass sets it.
     */
    protected boolean mIsSingleLine;
    protected Uri mPhotoUri;
    protected Bitmap mPhoto;
    protected Button mPostBtn;
    private Button mPhotoBtn;
    private Button mEmojiBtn;
    private TextView mCountText;
    private String mModalJsonParams;
    /**
     * True when onCreate received saved state. onActivityCreated then hides the edit text and
     * schedules the delayed emoji rebuild.
     */
    private boolean mReCreated = false;

    static {
        mEditTextRebuilder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                NativeInputNormalFragmentBase fragmentBase = (NativeInputNormalFragmentBase) msg.obj;
                fragmentBase.rebuildEmoji(fragmentBase.mEditText);
            }
        };
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, because calling getBoolean on a null bundle would throw.
        Bundle recBundle = getArguments();
        mPhotoEnable = recBundle.getBoolean(KEY_ENABLE_PHOTO, false);
        mEmojiEnable = recBundle.getBoolean(KEY_ENABLE_EMOJI, false);
        mPostStringLengthLimit = recBundle.getInt(KEY_INPUT_LIMIT, DEFAULT_TEXT_COUNT_LIMIT);
        if (savedInstanceState != null) {
            mReCreated = true;
            restoreInstanceState(savedInstanceState);
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // Only the photo URI survives recreation. The bitmap is reloaded and rotated from it here,
        // before initPhoto() runs in onCreateView().
        mPhotoUri =  savedInstanceState.getParcelable(STATE_PHOTO_URI);
        // This class only carries this string through save and restore; it never reads it
        // otherwise.
        mModalJsonParams = savedInstanceState.getString(STATE_MODAL_JSON_PARAMS);
        if (mPhotoUri != null) {
            loadPhotoFromUri(mPhotoUri);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PHOTO_URI, mPhotoUri);
        outState.putString(STATE_MODAL_JSON_PARAMS, mModalJsonParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(getLayout(), container, false);
        mRootView = v;
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        // The text watcher is registered before mPostBtn is assigned. This works because
        // countText, which uses mPostBtn, only runs on later edits. initPhoto uses any mPhoto
        // already reloaded in onCreate.
        initEditText(v);
        initPostButton(v);
        initPhotoButton(v);
        initPhoto(v);
        initCancelButton(v);
        initEmojiButton(v);
        // The counter view is optional. When it is present it starts at zero, for example "0 /
        // 300".
        View countView = v.findViewById(R.id.gree_mood_letter_count);
        if (countView != null && countView instanceof TextView) {
            mCountText = (TextView) countView;
            mCountText.setText(String.format(Locale.US, COUNT_STRING + mPostStringLengthLimit, 0));
        }
    }

    /**
     * When backgound activity was killed by running memory shortage,
     * emoji have to be rebuilt.
     */
    protected void rebuildEmoji(final EditText editText) {
        // Runs on the UI thread. The fragment may have been detached during the delay, so nothing
        // happens when getActivity() returns null. Otherwise the edit text is rebuilt, shown again
        // and the post button refreshed.
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (null != activity) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    new EmojiUtil(activity, metrics).rebuildEditText(editText);
                    editText.setVisibility(View.VISIBLE);
                    mPostBtn.setEnabled(isPostEnableState());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPostBtn.setEnabled(isPostEnableState());
        if (mReCreated) {
            // The edit text stays hidden until rebuildEmoji makes it visible, about one second
            // later.
            mEditText.setVisibility(View.INVISIBLE);
            Message msg = new Message();
            msg.obj = this;
            // The handler receives this fragment through msg.obj and calls rebuildEmoji on it.
            mEditTextRebuilder.sendMessageDelayed(msg, 1000); // awake later to give an interval
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mCallback is used without null checks for posting and cancelling, so the owner type is
        // enforced here.
        if (!(activity instanceof NativeInputCallback)) {
            throw new RuntimeException("Owner activity must be a NativeIuputCallback.");
        }
        mCallback = (NativeInputCallback)activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mCountText != null) {
            countText(s);
        }
    }

    private void countText(CharSequence s) {
        // Each tag of the form <emoji id="N">, with one to three digits, is replaced by "*" before
        // measuring. The regex needs at least one space after "emoji" and allows one optional
        // space before "=". Example: hi<emoji id="12"> becomes hi*, which has length 3.
        mPostStringLength = Pattern.compile("<emoji +id ?=\"\\d{1,3}\">").matcher(s.toString()).replaceAll("*").length();
        // Over the limit, posting is turned off regardless of the subclass. At or under the limit,
        // isPostEnableState() decides.
        if (mPostStringLength > mPostStringLengthLimit) {
            mCountText.setText(Html.fromHtml(String.format(Locale.US, (COUNT_OVER_STRING + mPostStringLengthLimit), mPostStringLength)));
            mPostBtn.setEnabled(false);
        } else {
            mCountText.setText(String.format(Locale.US, (COUNT_STRING + mPostStringLengthLimit), mPostStringLength));
            mPostBtn.setEnabled(isPostEnableState());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void initEditText(View v) {
        mEditText = (EditText) v.findViewById(R.id.gree_mood);
        mEditText.addTextChangedListener(this);
    }

    private void initPhotoButton(final View root) {
        View v = root.findViewById(R.id.gree_imageButton);
        // The photo button is optional in the layout. If it is absent, or is not a Button, photo
        // support is skipped entirely.
        if (v == null || v instanceof Button == false) {
            return;
        }
        if (mPhotoEnable) {
            v.setVisibility(View.VISIBLE);
            mPhotoBtn = (Button) v;
            final ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);
            // A layout that shows the photo button must also contain the thumbnail, because the
            // click handler reads its visibility.
            if (thumb == null) {
                throw new RuntimeException("When photo button is enabled, layout must include thumbnail ImageView.");

            } else {
                mPhotoBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Thumbnail visibility stands for whether a photo is attached. GONE offers
                        // camera or gallery; any other state asks whether to discard the current
                        // photo.
                        if (thumb.getVisibility() == View.GONE) {
                            showSelectionDialog();
                        } else {
                            photoRemoveDialog(root);
                        }

                    }

                });
            }

        } else {
            return;
        }
    }

    private void initPostButton(View root) {
        mPostBtn = (Button) root.findViewById(R.id.gree_postButton);
        mPostBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPostButton();
            }

        });
    }

    private void initCancelButton(View root) {
        Button btn = (Button) root.findViewById(R.id.gree_cancelButton);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelButton();

            }
        });
    }

    private void initEmojiButton(final View root) {
        View v = root.findViewById(R.id.gree_emojiButton);
        if (v == null || v instanceof Button == false) {
            return;
        }
        // Emoji support turned off hides the button, and mEmojiPalette stays null.
        if (mEmojiEnable == false) {
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        mEmojiBtn = (Button) v;

        mEmojiPalette = (EmojiPaletteView)root.findViewById(R.id.gree_emoji_palette_view);
        mEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no emoji available, a toast is shown, but the palette still toggles.
                if (EmojiController.getEmojiCount(getActivity().getApplicationContext()) <= 0) {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.gree_posting_no_emoji_message),
                            Toast.LENGTH_SHORT).show();
                }
                // Toggles the palette first, so the keyboard call below sees the new visibility.
                mEmojiPalette.setVisibility(((mEmojiPalette.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE));
                changeKeyboardStateForEmojiPalette(mEditText);
            }
        });
        mEmojiPalette.setCallback(new EmojiPaletteView.EmojiPaletteCallback() {
            @Override
            public EditText getEditText() {
                return mEditText;
            }

            @Override
            public void changePalette() {
                // Called by the palette to bring the posting toolbar back into view.
                root.findViewById(R.id.gree_posting_toolbar).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean isSingleLine() {
                return mIsSingleLine;
            }
        });
    }

    private void initPhoto(View root) {
        ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);
        if (thumb == null) {
            return;
        } else if (mPhoto == null) {
            thumb.setVisibility(View.GONE);
            return;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Small photos are shown as they are. Taller ones are scaled to the cap with the
            // aspect ratio kept. Example: density 2 and an 800x600 (height x width) photo give a
            // cap of 300 px and widthScale = 150 / (800 / 2) = 0.375, so the thumbnail is 225x300.
            if (mPhoto.getHeight() <= (int) (THUMB_HEIGHT_MAX * metrics.density)) {
                thumb.setImageBitmap(mPhoto);
            } else {
                float widthScale = THUMB_HEIGHT_MAX / (mPhoto.getHeight() / metrics.density);
                thumb.setImageBitmap(Bitmap.createScaledBitmap(mPhoto, (int) (widthScale * mPhoto.getWidth()), (int) (THUMB_HEIGHT_MAX * metrics.density), true));
            }
            thumb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layout resource that must contain the edit text, post and cancel button ids used in
     * initViews.
     */
    protected abstract int getLayout();
    /**
     * Decides when posting is allowed if the text is within the limit. It is checked after every
     * change in text or photo.
     */
    protected abstract boolean isPostEnableState();

    protected void photoRemoveDialog(final View root) {
        final ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);
        new AlertDialog.Builder(this.getActivity())
        .setTitle(android.R.string.dialog_alert_title)
        .setMessage(R.string.gree_posting_discard_image_message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
                // Resets the thumbnail and clears both the bitmap and the URI. The file is passed
                // to ImageUtil for deletion before the URI reference is dropped.
                thumb.setImageResource(R.drawable.gree_image_stack);
                thumb.setVisibility(View.GONE);
                mPhoto = null;
                ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
                mPhotoUri = null;
                // With mPhoto now null, this hides the thumbnail again, which returns the photo
                // button to "add" mode.
                initPhoto(root);
                mPostBtn.setEnabled(isPostEnableState());
            }
        })
        .setNegativeButton(android.R.string.cancel, null).show();
    }

    protected void onPostButton() {
        if (mIsPosting) {
            return;
        }
        mIsPosting = true;

        // The bundle holds the raw text, including any emoji tags, plus the bitmap and URI when
        // present.
        Bundle args = new Bundle();
        args.putString(KEY_INPUT_TEXT, mEditText.getText().toString());
        if (mPhoto != null) {
            args.putParcelable(KEY_PHOTO_BITMAP, mPhoto);
        }
        if (mPhotoUri != null) {
            args.putParcelable(KEY_PHOTO_URI, mPhotoUri);
        }

        mCallback.onPost(args);
        // Runs right after onPost returns, so a callback that needs the photo file must use it
        // during onPost.
        ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
        mPhotoUri = null;
    }

    protected void onCancelButton() {
        // Pops the back stack before notifying the owner; the cancel bundle is always empty.
        dismiss();
        Bundle args = new Bundle();
        mCallback.onCancel(args);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // Drops input only when the whole inserted text is a single newline. A pasted string that
        // contains newlines among other characters passes through unchanged.
        if (source.toString().matches("\\n")) {
            return "";
        }
        return source;
    }


    public void dismiss() {
        // Reverses show(), which added this fragment to the back stack.
        getActivity().getSupportFragmentManager().popBackStack();

    }

    public void show(FragmentTransaction transaction, String tag) {
        // The tag doubles as the back-stack entry name. The fragment is added into the dashboard
        // root container.
        transaction.add(R.id.gree_dashboard_root, this, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    protected synchronized void sleep(long millis){
        try {
            // wait needs this object's monitor, hence synchronized. It blocks the calling thread
            // for up to millis; when called from changeKeyboardStateForEmojiPalette, that is the
            // UI thread.
            this.wait(millis);
        } catch (InterruptedException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Resources res = this.getResources();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == res.getInteger(R.integer.gree_request_code_get_image)) {
                // Gallery picks take the URI from the result intent. The bitmap is then reloaded,
                // the thumbnail shown and the post button refreshed.
                mPhotoUri = data.getData();
                loadPhotoFromUri(mPhotoUri);

                initPhoto(getView());
                mPostBtn.setEnabled(isPostEnableState());

            } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image)) {
                // mPhotoUri is set beforehand by startCamera; the result data is only used as a fallback
                if (mPhotoUri == null) {
                    // data may be null for camera results, so this fallback applies only when no
                    // URI was stored before launching.
                    mPhotoUri = data.getData();
                }
                loadPhotoFromUri(mPhotoUri);

                initPhoto(getView());
                mPostBtn.setEnabled(isPostEnableState());

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling out of the app-settings screen closes this fragment.
            if (requestCode == REQUEST_CODE_ACTION_APPLICATION_DETAILS_SETTINGS) {
                getFragmentManager().popBackStack();
            }
        }
        // Any capture result other than OK, including a cancel, discards the URI prepared by
        // startCamera so that no stale file stays attached.
        if (resultCode != Activity.RESULT_OK && requestCode == res.getInteger(R.integer.gree_request_code_capture_image)) {
            ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
            mPhotoUri = null;
        }
    }

    /**
     * Recieve the result of request runtime permission
     * @param requestCode Request code
     * @param permissions dangerous permission
     * @param grantResults granted information
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
            // Granted starts the camera. When denied, a rationale-eligible denial only shows an
            // error, and any other denial offers to open app settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera(false);
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(getContext())
                    .setTitle(R.string.greeapp_error_alert_title)
                    .setMessage(R.string.greeapp_external_storege_permission_can_not_post_photo)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
                } else {
                    showConfirmLaunchSettingApp(getString(R.string.greeapp_external_storege_permission_required_post_photo));
                }
            }
            return;
        }
        }
    }

    /**
     * Shows a dialog explaining the WRITE_EXTERNAL_STORAGE permission
     * and requests it when confirmed.
     */
    private void showPermissionError () {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.greeapp_external_storage_permission_has_not_granted)
                .setMessage(R.string.greeapp_external_storage_permission_request_access_post_photo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The result arrives in onRequestPermissionsResult with request code 1.
                        requestPermissions(permissions, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                    }
                })
                .show();
    }

    /**
     * Shows a dialog offering to open the app's settings screen
     * when the permission cannot be requested.
     */
    private void showConfirmLaunchSettingApp(String dialogTitle) {
        new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setMessage(R.string.greeapp_external_storage_permission_launch_setting_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's own details page; its result is handled under
                        // REQUEST_CODE_ACTION_APPLICATION_DETAILS_SETTINGS.
                        i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                        startActivityForResult(i, REQUEST_CODE_ACTION_APPLICATION_DETAILS_SETTINGS);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the settings screen only reports that the photo cannot be
                        // posted.
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.greeapp_error_alert_title)
                                .setMessage(R.string.greeapp_external_storege_permission_can_not_post_photo)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                })
                .show();
    }

    private void showSelectionDialog() {
        final String[] items = new String[] {
                getActivity().getString(R.string.gree_uploader_camera),
                getActivity().getString(R.string.gree_uploader_gallery),
                getActivity().getString(android.R.string.cancel) };
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.gree_uploader_selection_dialog_title);
        dialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into items: 0 for camera, 1 for gallery, and 2 for cancel,
                // which falls to default.
                switch (which) {
                case 0:
                    // The camera needs storage permission only when this check says so. Without
                    // the grant, the result of hasTargetSdkVersionForRequestPermission picks
                    // between asking in-app and sending the user to settings.
                    if(Util.isStorageRuntimePermissionRequired()) {
                        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (Util.hasTargetSdkVersionForRequestPermission(getContext())) {
                                showPermissionError();
                            } else {
                                showConfirmLaunchSettingApp(getString(R.string.greeapp_external_storege_permission_required_post_photo));
                            }
                            break;
                        } else {
                            startCamera(false);
                            break;
                        }
                    } else {
                        startCamera(false);
                        break;
                    }
                case 1:
                    startImageGallery(false);
                    break;
                default:
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Stores the URI returned by ImageUtil before the camera result arrives; onActivityResult
     * reads it for capture results. Every call here passes false.
     */
    private void startCamera(boolean withPreview) {
        ImageUtil util = new ImageUtil();
        int requestCode = getResources().getInteger(withPreview ? R.integer.gree_request_code_capture_image_with_preview
                : R.integer.gree_request_code_capture_image);
        mPhotoUri = util.startCameraFromFragment(requestCode, getActivity(), this);
    }

    private void startImageGallery(boolean withPreview) {
        ImageUtil util = new ImageUtil();
        int requestCode = getResources().getInteger(withPreview ? R.integer.gree_request_code_get_image_with_preview
                : R.integer.gree_request_code_get_image);
        // Unlike the camera, no URI is kept here; it comes back in the result intent.
        util.startImageGalleryFromFragment(requestCode, getActivity(), this);
    }

    private void loadPhotoFromUri(Uri uri) {
        ImageUtil util = new ImageUtil();
        // Loads from mPhotoUri but rotates using uri. Every caller passes mPhotoUri, so both steps
        // use the same URI.
        mPhoto = util.loadByUri(mPhotoUri, getActivity());
        mPhoto =  ImageUtil.rotateImageIfRequired(mPhoto, getActivity(), uri);
    }

    protected void changeKeyboardStateForEmojiPalette(View root) {
        // root only supplies the window token for hiding the keyboard; the caller passes
        // mEditText.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Palette hidden means the keyboard shows and the button gets the emoji icon. Palette
        // shown means the keyboard hides and the button gets the keyboard icon. Each branch blocks
        // for 50 ms through sleep.
        if (mEmojiPalette.getVisibility() == View.GONE) {
            imm.showSoftInput(mEditText, 0);
            mEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_emoji_selector);
            sleep(50);
        } else {
            imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            sleep(50);
            mEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_keyboard_selector);
        }
    }
}
