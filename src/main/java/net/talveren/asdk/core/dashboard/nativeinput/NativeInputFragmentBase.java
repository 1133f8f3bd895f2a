/*
 * A full-screen dialog fragment for composing a post, with a text field, a live character counter,
 * and optional photo, emoji and spot features that the caller turns on through the fragment
 * arguments. onCreate reads those arguments and any saved state. onCreateView inflates the
 * subclass layout and wires every widget, and onActivityCreated sizes the dialog window to the
 * display. Each text edit goes through onTextChanged to countText, which updates the counter and
 * the post button, and the subclass's isPostEnableState decides whether posting is allowed when
 * under the limit. Camera, gallery and spot results arrive in onActivityResult, and the outcome
 * goes back to the owning activity through NativeInputCallback.onPost or onCancel.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.EmojiPaletteView;
import net.talveren.asdk.core.dashboard.emoji.EmojiController;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;

/**
 * Acts as its own TextWatcher, for counting, and its own InputFilter, whose filter drops input
 * that is exactly one newline.
 */
public abstract class NativeInputFragmentBase extends DialogFragment implements TextWatcher, InputFilter {

    /**
     * Argument keys read in onCreate; a missing boolean reads as false, so each optional feature
     * stays off unless the caller sets it.
     */
    public final static String KEY_ENABLE_LOCATION = "key_enable_location";
    public final static String KEY_ENABLE_PHOTO = "key_enable_photo";
    public final static String KEY_ENABLE_EMOJI = "key_enable_emoji";
    public final static String KEY_USER_PERMITTED = "location_permission";
    public final static String KEY_SPOT_VIEW_NAME = "spotView";
    /**
     * Maximum counted length; onCreate falls back to DEFAULT_TEXT_COUNT_LIMIT (300) when the
     * argument is absent.
     */
    public static final String KEY_INPUT_LIMIT = "limit";
    public static final String KEY_INPUT_TEXT = "text";

    /**
     * Keys of the result Bundle passed to onPost; each entry is present only when the matching
     * photo field is non-null.
     */
    public final static String KEY_PHOTO_URI = "key_photo_uri";
    public final static String KEY_PHOTO_BITMAP = "key_photo_bitmap";

    /**
     * Keys used only between onSaveInstanceState and restoreInstanceState; the bitmap itself is
     * not saved, only its URI.
     */
    private final static String STATE_SPOT_ID = "state_spot_id";
    private final static String STATE_SPOT_NAME = "state_spot_name";
    private final static String STATE_PHOTO_URI = "state_photo_uri";
    private final static String STATE_MODAL_JSON_PARAMS = "state_json_params";

    /**
     * The limit is concatenated onto these patterns before formatting, so with limit 300 and 12
     * characters COUNT_STRING gives "12 / 300"; the over-limit form wraps the count in a font tag
     * and is rendered through Html.fromHtml.
     */
    private final static String COUNT_STRING = "%d / ";
    private final static String COUNT_OVER_STRING = "<font color=\"#ff4444\">%d</font>/";
    private static final String TAG = NativeInputFragmentBase.class.getName();
    /**
     * Thumbnail height in density-independent units, multiplied by the display density in
     * initPhoto.
     */
    private static final int THUMB_HEIGHT_MAX = 150;
    private static final int DEFAULT_TEXT_COUNT_LIMIT = 300;

    /**
     * Set in onAttach from the owning activity; receives both post and cancel results.
     */
    protected NativeInputCallback mCallback;

    // Button for post a article
    protected Button mPostBtn;
    protected View mRootView;
    // Button for add photo.
    private Button mPhotoBtn;
    // Button for specify location.
    private Button mSpotBtn;
    // String of location information.
    protected String mSpotName;
    // String of cognitive spot Id.
    protected String mSpotId;

    protected EditText mEditText;

    /**
     * Loaded from mPhotoUri with ImageUtil, and cleared together with it when the photo is
     * removed.
     */
    protected Bitmap mPhoto;
    // URI of selection photo.
    protected Uri mPhotoUri;

    // Emoji button is shown if this value 'true'.
    protected boolean mEmojiEnable;
    // Location button is shown if this value 'true'.
    protected boolean mLocationEnable;
    // Photo button is shown if this value 'true'.
    protected boolean mPhotoEnable;
    /**
     * Reported to the emoji palette through its callback's isSingleLine; false unless assigned.
     */
    protected boolean mIsSingleLine;

    // Spot information ( name of spot ) is shown in this view when a spot is selected.
    private View mSpotInfoBar;
    private TextView mSpotText;

    private Button mEmojiBtn;

    /**
     * Optional counter view; when the layout lacks it, onTextChanged skips counting entirely.
     */
    private TextView mCountText;
    /**
     * Length after each emoji tag is collapsed to one character; compared against
     * mPostStringLengthLimit.
     */
    protected int mPostStringLength;
    protected int mPostStringLengthLimit;

    // Inflated emoji palette.
    protected EmojiPaletteView mEmojiPalette;

    /**
     * The "params" extra from the spot selection result, kept across recreation.
     */
    private String mModalJsonParams;

    /**
     * True only when onCreate received saved state; onActivityCreated then schedules the delayed
     * emoji rebuild.
     */
    private boolean mReCreated = false;

    /**
     * A shared Handler whose messages carry the fragment as obj; each message makes that fragment
     * rebuild its EditText. The no-argument constructor binds it to the looper of the thread that
     * initializes the class.
     */
    private static Handler mEditTextRebuilder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                NativeInputFragmentBase fragment = (NativeInputFragmentBase) msg.obj;
                fragment.rebuildEmoji(fragment.mEditText);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The arguments Bundle must be set before creation; getBoolean on a null Bundle would
        // throw NullPointerException.
        Bundle args = this.getArguments();
        this.mLocationEnable = args.getBoolean(KEY_ENABLE_LOCATION, false);
        this.mPhotoEnable = args.getBoolean(KEY_ENABLE_PHOTO, false);
        this.mEmojiEnable = args.getBoolean(KEY_ENABLE_EMOJI, false);
        this.mPostStringLengthLimit = args.getInt(KEY_INPUT_LIMIT, DEFAULT_TEXT_COUNT_LIMIT);

        // A non-null saved state means the fragment is being recreated, for example after
        // rotation.
        if(null != savedInstanceState) {
            this.mReCreated = true;
            this.restoreInstanceState(savedInstanceState);
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        this.mSpotId = savedInstanceState.getString(STATE_SPOT_ID);
        this.mSpotName = savedInstanceState.getString(STATE_SPOT_NAME);
        this.mPhotoUri = (Uri)savedInstanceState.getParcelable(STATE_PHOTO_URI);
        this.mModalJsonParams = savedInstanceState.getString(STATE_MODAL_JSON_PARAMS);
        // The bitmap is reloaded from the saved URI here, before onCreateView runs initPhoto, so
        // the thumbnail reappears.
        if(null != this.mPhotoUri) {
            this.mPhoto = new ImageUtil().loadByUri(this.mPhotoUri, this.getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SPOT_ID, this.mSpotId);
        outState.putString(STATE_SPOT_NAME, this.mSpotName);
        outState.putParcelable(STATE_PHOTO_URI, this.mPhotoUri);
        outState.putString(STATE_MODAL_JSON_PARAMS, this.mModalJsonParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The super result is discarded; the returned view is always the subclass layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate
        View view = inflater.inflate(getLayout(), container, false);
        mRootView = view;
        initViews(view);

        return view;
    }

    /**
     * Returns the layout resource id of this dialog.
     */
    protected abstract int getLayout();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the window to the new display width and height, which swap after rotation.
        this.initDialogLayout();
    }

    /**
     * All views any widgets must be initialized here.
     *
     * @param view
     */
    private void initViews(View view) {
        // The EditText and post button are wired here before any view state is restored, so
        // countText can already reach mPostBtn when restored text fires onTextChanged. initPhoto
        // relies on mPhoto being restored in onCreate.
        initEditText(view);
        initPostButton(view);
        initPhotoButton(view);
        initPhoto(view);
        initCancelButton(view);
        initEmojiButton(view);
        // The counter is optional and starts at zero, for example "0 / 300".
        final View tmpCountText = view.findViewById(R.id.gree_mood_letter_count);
        if(null != tmpCountText && tmpCountText instanceof TextView) {
            this.mCountText = (TextView)tmpCountText;
            this.mCountText.setText(String.format(Locale.US, COUNT_STRING + this.mPostStringLengthLimit, 0));
        }
    }

    /**
     * Hops to the UI thread with Core.runOnUiThread and does nothing if the fragment is no longer
     * attached. Otherwise it lets EmojiUtil rebuild the text using the screen metrics, makes the
     * field visible again and refreshes the post button.
     */
    protected void rebuildEmoji(EditText et) {
        final EditText editText = et;
        net.talveren.asdk.core.Core.runOnUiThread(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    EmojiUtil emojiUtil = new EmojiUtil(activity, metrics);
                    emojiUtil.rebuildEditText(editText);
                    editText.setVisibility(View.VISIBLE);
                    mPostBtn.setEnabled(isPostEnableState());
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses a dedicated theme, and initDialogLayout later sets its window size.
        return new Dialog(getActivity(), R.style.Theme_GreeNativeinputDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initDialogLayout();
        // Sets the initial post state before any text change has been counted.
        this.mPostBtn.setEnabled(isPostEnableState());

        // On recreation the field is hidden and rebuilt 1000 ms later through the shared handler;
        // rebuildEmoji makes it visible again, and if the fragment has detached by then the field
        // stays hidden.
        if(mReCreated) {
            mEditText.setVisibility(View.INVISIBLE);
            Message message = new Message();
            message.obj = this;
            mEditTextRebuilder.sendMessageDelayed(message, 1000);
        }
    }


    /**
     * Requires getDialog to be non-null, which holds after onCreateDialog; sets the window to the
     * full display size in pixels.
     */
    protected void initDialogLayout() {
        Dialog dialog = this.getDialog();
        WindowManager.LayoutParams parms = dialog.getWindow().getAttributes();
        Resources res = this.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        parms.width = metrics.widthPixels;
        parms.height = metrics.heightPixels;
        dialog.getWindow().setAttributes(parms);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The owner must implement NativeInputCallback, otherwise attaching fails at once with a
        // RuntimeException.
        if (activity instanceof NativeInputCallback) {
            this.mCallback = (NativeInputCallback) activity;
        } else {
            throw new RuntimeException(
                "Owner activity must be a NativeIuputCallback.");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Counting runs on every edit, but only when the layout provided the counter view.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(null != mCountText) {
            this.countText(s);
        }
    }

    /**
     * Each tag such as <emoji id="12"> (one or more spaces after emoji, an optional space before
     * "=", one to three digits) becomes one "*" before measuring. For example, "hi" plus one tag
     * counts as 3. Going over the limit disables posting whatever isPostEnableState says.
     */
    private void countText(CharSequence s) {
        this.mPostStringLength
            = Pattern.compile("<emoji +id ?=\"\\d{1,3}\">")
            .matcher(s.toString()).replaceAll("*").length();
        if(this.mPostStringLength > this.mPostStringLengthLimit) {
            // For example, 305 counted characters with limit 300 shows the colored count 305
            // followed by "/300".
            mCountText.setText(Html.fromHtml(String.format(Locale.US, COUNT_OVER_STRING + this.mPostStringLengthLimit, this.mPostStringLength)));
            this.mPostBtn.setEnabled(false);
        } else {
            mCountText.setText(String.format(Locale.US, COUNT_STRING + this.mPostStringLengthLimit, this.mPostStringLength));
            this.mPostBtn.setEnabled(isPostEnableState());
        }
    }

    /**
     * The layout must contain an EditText with this id; the fragment registers itself as its
     * TextWatcher.
     */
    private void initEditText(View view) {
        final View input = view.findViewById(R.id.gree_mood);
        if ((input == null) || (!(input instanceof EditText))) {
            throw new RuntimeException(
                "layout must include EditText of id=gree_mood");
        }
        mEditText = (EditText) input;
        mEditText.addTextChangedListener(this);
    }

    private void initPhotoButton(final View root) {
        final View button = root.findViewById(R.id.gree_imageButton);
        // The button is shown and wired only when it exists, is a Button and photos are enabled;
        // otherwise it is left as the layout declares it and mPhotoBtn stays null.
        if (null != button && button instanceof Button && this.mPhotoEnable) {
            button.setVisibility(View.VISIBLE);
            mPhotoBtn = (Button) button;

            // With photos enabled, the thumbnail view is mandatory, because the click handler
            // reads its visibility.
            final ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);
            if (thumb == null) {
                throw new RuntimeException("When photo button is enabled, layout must include thumbnail ImageView.");
            }
            mPhotoBtn.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // A GONE thumbnail means no photo is attached, so
                                                 // the click offers to pick one; otherwise it asks to
                                                 // remove the current photo.
                                                 if (thumb.getVisibility() == View.GONE) {
                                                     showSelectionDialog();
                                                 } else {
                                                     photoRemoveDialog(root);
                                                 }
                                             }
                                         });
        }
    }

    private void initPostButton(final View view) {
        // The post button must exist; a missing view makes setOnClickListener throw
        // NullPointerException.
        mPostBtn = (Button) view.findViewById(R.id.gree_postButton);
        mPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostButton();
            }
        });
    }

    /**
     * Initialize cancel button.
     *
     * @param view
     */
    private void initCancelButton(View view) {
        // The cancel button is mandatory in the same way as the post button.
        final Button cancelButton = (Button) view.findViewById(R.id.gree_cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelButton();
            }
        });
    }

    /**
     * Initialize emoji button.
     *
     * @param root
     */
    private void initEmojiButton(final View root) {
        // The emoji button is optional; when emoji is disabled it is hidden and no palette is
        // wired.
        final View button = root.findViewById(R.id.gree_emojiButton);
        if (null == button || !(button instanceof Button)) {
            return;
        }
        if (!this.mEmojiEnable) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        this.mEmojiBtn = (Button) button;

        // Set callback
        this.mEmojiPalette = (EmojiPaletteView) root.findViewById(R.id.gree_emoji_palette_view);
        this.mEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity().getApplicationContext();
                int cnt = EmojiController.getEmojiCount(context);
                // When no emoji are available a toast is shown, but the palette is still toggled.
                if (cnt <= 0) {
                    Toast.makeText(getActivity(),
                                   getActivity().getString(R.string.gree_posting_no_emoji_message),
                                   Toast.LENGTH_SHORT).show();
                }
                mEmojiPalette
                .setVisibility(mEmojiPalette.getVisibility() == View.VISIBLE ? View.GONE
                               : View.VISIBLE);
                // Runs after the toggle, so it sees the palette's new visibility.
                changeKeyboardStateForEmojiPalette(mEditText);
            }
        });

        this.mEmojiPalette
        .setCallback(new EmojiPaletteView.EmojiPaletteCallback() {

            @Override
            public EditText getEditText() {
                return mEditText;
            }

            @Override
            public void changePalette() {
                // Called by the palette; it only ever makes the posting toolbar visible.
                final View bar = root.findViewById(R.id.gree_posting_toolbar);
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean isSingleLine() {
                return mIsSingleLine;
            }
        });
    }

    /**
     * The thumbnail is capped at THUMB_HEIGHT_MAX scaled by density, keeping the aspect ratio. For
     * example, at density 2 the cap is 300 px, and an 800 px tall, 600 px wide photo gets scale
     * 150 / 400 = 0.375, giving 225 × 300 px.
     */
    private void initPhoto(final View root) {
        final ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);
        if (thumb == null) {
            return;
        }
        // If no photo is provided, hide thumb view.
        if (this.mPhoto == null) {
            thumb.setVisibility(View.GONE);
            return;
        }
        Activity activity = this.getActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int limit = (int) (THUMB_HEIGHT_MAX * metrics.density);
        // Check size of provided photo and downsizing is required.
        if (mPhoto.getHeight() <= limit) {
            thumb.setImageBitmap(mPhoto);
        } else {
            float scale = THUMB_HEIGHT_MAX / (mPhoto.getHeight() / metrics.density);
            float width = scale * mPhoto.getWidth();
            float height = THUMB_HEIGHT_MAX * metrics.density;

            Bitmap resized = Bitmap.createScaledBitmap(mPhoto, (int) width, (int) height, true);
            thumb.setImageBitmap(resized);
        }
        thumb.setVisibility(View.VISIBLE);
    }

    /**
     * On confirmation it resets the thumbnail, clears both the bitmap and its URI, re-runs
     * initPhoto (which hides the thumbnail because mPhoto is null) and refreshes the post button;
     * cancel changes nothing.
     */
    protected void photoRemoveDialog(final View root) {
        final ImageView thumb = (ImageView) root.findViewById(R.id.gree_thumb_imageView);

        // Show confirmation dialog of removing photo.
        new AlertDialog.Builder(this.getActivity())
        .setTitle(android.R.string.dialog_alert_title)
        .setMessage(R.string.gree_posting_discard_image_message)
        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Remove photo.
                                   thumb.setImageResource(R.drawable.gree_image_stack);
                                   thumb.setVisibility(View.GONE);
                                   mPhoto = null;
                                   mPhotoUri = null;
                                   initPhoto(root);
                                   mPostBtn.setEnabled(isPostEnableState());
                               }
                           }).setNegativeButton(android.R.string.cancel, null)
        .show();

    }

    /**
     * Sends the raw text, emoji tags included, plus any bitmap and URI; unlike onCancelButton, it
     * does not dismiss the dialog.
     */
    protected void onPostButton() {
        Bundle result = new Bundle();
        result.putString(KEY_INPUT_TEXT, mEditText.getText().toString());
        if (null != this.mPhoto) {
            result.putParcelable(KEY_PHOTO_BITMAP, this.mPhoto);
        }
        if (null != this.mPhotoUri) {
            result.putParcelable(KEY_PHOTO_URI, mPhotoUri);
        }

        this.mCallback.onPost(result);
    }

    /**
     * Called when user push and release cancel button. If not overridden, this
     * method dismisses the dialog and notifies the callback.
     */
    protected void onCancelButton() {
        // The dialog is dismissed before the callback, which always receives an empty Bundle.
        this.dismiss();
        Bundle result = new Bundle();
        this.mCallback.onCancel(result);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // matches tests the whole source, so only a lone newline is removed; a pasted multi-line
        // string passes through unchanged.
        if (source.toString().matches("\\n")) {
            return "";
        }
        return source;
    }

    /**
     * Waits on the fragment's own monitor, which needs synchronized to avoid
     * IllegalMonitorStateException. It blocks the calling thread for up to the given milliseconds.
     */
    protected synchronized void sleep(long time) {
        try {
            wait(time);
        } catch (InterruptedException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get integers of request code.
        Resources res = getResources();
        // Other than RESULT_OK, only a camera capture drops its kept URI and file.
        if (resultCode == Activity.RESULT_OK) {
            // When photo is added successfully.
            if (requestCode == res.getInteger(R.integer.gree_request_code_get_image)) {
                // A gallery pick supplies its URI only through the result Intent.
                this.mPhotoUri = data.getData();
                this.loadPhotoFromUri(mPhotoUri);
                this.initPhoto(this.getView());
                this.mPostBtn.setEnabled(isPostEnableState());
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image)) {
                // A capture keeps the URI stored by startCamera and uses the Intent's data only
                // when none was kept.
                if(null == this.mPhotoUri) {
                    this.mPhotoUri = data.getData();
                }
                this.loadPhotoFromUri(mPhotoUri);
                this.initPhoto(getView());
                this.mPostBtn.setEnabled(isPostEnableState());
            } else if (requestCode == res.getInteger(R.integer.gree_request_code_get_spot_info)) {
                // The params are stored even when the spot views are absent.
                mModalJsonParams = data.getStringExtra("params");
                if (this.mSpotInfoBar != null && this.mSpotBtn != null) {
                    this.mSpotId = data.getStringExtra("spotId");
                    // A null spot id clears the selection: the info bar is hidden and the button
                    // returns to its default background.
                    if (this.mSpotId != null) {
                        mSpotName = data.getStringExtra("spotName");
                        setSpotSelected();
                    } else {
                        this.mSpotInfoBar.setVisibility(View.GONE);
                        this.mSpotBtn.setBackgroundResource(R.drawable.gree_btn_post_spot_default_selector);
                    }
                }
                this.mPostBtn.setEnabled(isPostEnableState());
            } else {
                // Only successful results with other request codes reach the superclass; failed
                // results other than camera captures are ignored.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image)) {
            // The URI kept by startCamera is deleted from the file provider and forgotten, so a
            // later post carries no empty capture.
            ImageUtil.deletePhotoUriFromFileProvider(getActivity(), mPhotoUri);
            this.mPhotoUri = null;
        }
    }

    /**
     * UI implements when a spot is selected via spot selection activity.
     */
    private void setSpotSelected() {
        // Needs mSpotText, mSpotInfoBar and mSpotBtn to be set; the caller checks only the latter
        // two.
        mSpotText.setText(this.mSpotName);
        mSpotInfoBar.setVisibility(View.VISIBLE);
        mSpotBtn.setBackgroundResource(R.drawable.gree_btn_post_spot_selected_selector);
    }

    private void showSelectionDialog() {
        String[] items = {
            getActivity().getString(R.string.gree_uploader_camera),
            getActivity().getString(R.string.gree_uploader_gallery),
            getActivity().getString(android.R.string.cancel)
        };
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.gree_uploader_selection_dialog_title)
            .setItems(items, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // Index 0 opens the camera and 1 the gallery; the cancel item at 2
                              // does nothing. Both calls pass false, so the plain request codes
                              // are used.
                              switch (which) {
                                  case 0:
                                      startCamera(false);
                                      break;
                                  case 1:
                                      startImageGallery(false);
                                      break;

                                  default:
                                      break;
                              }
                          }
                      }).show();
    }

    private void startCamera(boolean displayPreview) {
        Resources res = this.getResources();
        int requestCode = displayPreview
            ? res.getInteger(R.integer.gree_request_code_capture_image_with_preview)
            : res.getInteger(R.integer.gree_request_code_capture_image);
        // The target URI is kept before the camera returns, so onActivityResult can load it on
        // success or delete it on cancel.
        this.mPhotoUri = new ImageUtil().startCameraFromFragment(requestCode, getActivity(), this);
    }

    private void startImageGallery(boolean displayPreview) {
        Resources res = this.getResources();
        int requestCode = displayPreview
            ? res.getInteger(R.integer.gree_request_code_get_image_with_preview)
            : res.getInteger(R.integer.gree_request_code_get_image);
        // Unlike startCamera, no URI is stored here; the result Intent supplies it.
        new ImageUtil().startImageGalleryFromFragment(requestCode, getActivity(), this);
    }

    private void loadPhotoFromUri(Uri photoUri) {
        // Replaces mPhoto with the bitmap ImageUtil loads from mPhotoUri for the host activity.
        this.mPhoto = new ImageUtil().loadByUri(mPhotoUri, this.getActivity());
    }

    /**
     * Open/Close keyboard.
     *
     */
    protected void changeKeyboardStateForEmojiPalette(View view) {
        // Called after the palette has been toggled: a hidden palette brings the keyboard back,
        // and a shown one hides it using the given view's window token.
        Activity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity
                                 .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Open keyboard.
        if (mEmojiPalette.getVisibility() == View.GONE) {
            imm.showSoftInput(mEditText, 0);
            // Change icon of emoji button to "emoji".
            mEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_emoji_selector);
            // After a 50 ms pause, the window is resized to the display again once the keyboard
            // state changes.
            sleep(50);
            this.initDialogLayout();
        } else {
            // Close keyboard.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            sleep(50);
            this.initDialogLayout();
            // Change icon of emoji button to "keyboard".
            mEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_keyboard_selector);
        }
    }

    /*
     * Judge if enbale to post. If necessary resources are set, return true.
     */
    protected abstract boolean isPostEnableState();

}
