/*
 * Shows a full-screen viewer for album photos, the attached images of a mood post, or a single
 * photo URL, chosen by the "type" field of the launching intent's JSON "params". onCreate parses
 * those params and starts one request or load. The parsers fill mImageDataList and add
 * OnlineImageView children to a DashboardViewFlipper; mCurrentOffset indexes the data list, while
 * mCurrentVirtualOffset picks the flipper child. For albums the children form a ring of up to ten
 * views, and further pages of up to 100 entries are fetched through ImageDataRequestHandler as the
 * user flips past either end. Overlay buttons like, save or close the image, or finish with a
 * result intent that names a view and its params.
 */
package net.talveren.asdk.core.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.connect.Like;
import net.talveren.asdk.core.connect.Mood;
import net.talveren.asdk.core.connect.Photo;
import net.talveren.asdk.core.connect.Url;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pan, scale, tap and fling callbacks from the VersionedGestureDetector, which the
 * flipper's touch listener feeds. It also receives the result of the storage permission request
 * started from showPermissionError.
 */
public class ImageViewActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, VersionedGestureDetector.OnGestureListener {
    private static final String LOG_TAG = "ImageViewActivity";
    private static final String IMAGE_TYPE_PHOTO = "photo";
    private static final String IMAGE_TYPE_MOOD = "mood";
    private static final String IMAGE_TYPE_ALBUM = "album";
    /**
     * The zoom-in button scales by 1.2 and the zoom-out button by 1/1.2 (about 0.833), so one
     * press of each returns the image to its previous scale.
     */
    private static final float DEFAULT_ZOOM_CONTROL_SCALE = 1.2f;
    /**
     * Page size for album requests. onCreate also uses it to choose between fetching the whole
     * album and fetching a window around the start image.
     */
    private static final int MAX_REQUEST_LIMIT = 100;
    /**
     * After a layout pass, the current image is refitted only when its scale is at or below this
     * value, so a user's larger zoom survives the layout change.
     */
    private static final float RESET_SCALE_ON_GLOBAL_LAYOUT = 1.1f;
    /**
     * Upper bound on the number of flipper children for albums; loadAlbumInfo takes the smaller of
     * this and the first page's entry count.
     */
    private static final int DEFAULT_MAX_IMAGE_VIEW_SIZE = 10;
    /**
     * A like or comment count at or above this value is shown as "999+".
     */
    private static final int MAX_DISPLAY_LIKE_COMMENT_NUMBER = 1000;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;

    private Url mUrl = null;
    private Photo mPhoto = null;
    private Mood mMood = null;
    private Like mLike = null;
    private VersionedGestureDetector mGestureDetector = null;
    private DashboardViewFlipper mImageFlipper = null;
    private ZoomControls mImageZoomControl = null;
    /**
     * Number of flipper children that mCurrentVirtualOffset wraps around. It keeps the default of
     * 10 for the mood and photo types, whose loaders do not set it.
     */
    private int mMaxImageViewSize = DEFAULT_MAX_IMAGE_VIEW_SIZE;
    /**
     * Index into mImageDataList of the image on screen. It becomes -1 or mImageDataList.size()
     * while a placeholder child waits for a page to load.
     */
    private int mCurrentOffset = 0;
    /**
     * Index of the flipper child on screen. It cycles through 0..mMaxImageViewSize-1 independently
     * of mCurrentOffset, so each child is reused for many images.
     */
    private int mCurrentVirtualOffset = 0;
    /**
     * Zero-based album position taken from the intent. moveNext and movePrev step it by one.
     */
    private int mCurrentSequenceIndex = -1;
    /**
     * Total number of images in the sequence, as given by the intent. It decides whether another
     * page can be requested.
     */
    private int mSequenceCount = -1;
    /**
     * Number of album entries before the first item held in mImageDataList, so the first item's
     * mIndex equals this plus 1. Zero means the list reaches the start of the album.
     */
    private int mStartSequenceIndex = -1; 
    private RelativeLayout mOverlayTopLayout = null;
    private TextView mOverlayIndexTextView = null;
    private ImageView mOverlayCloseButton = null;
    private ImageView mOverlayEditButton = null;
    private ImageView mOverlayDownloadButton = null;
    private LinearLayout mOverlayBottomLayout = null;
    private LinearLayout mOverlayTitleLayout = null;
    private LinearLayout mOverlayIconLayout = null;
    private TextView mOverlayTitleTextView = null;
    private TextView mOverlayLikeCountTextView = null;
    private TextView mOverlayCommentCountTextView = null;
    private ImageView mOverlayCommentImageView = null;
    private CheckBox mOverlayLikeCheckBox = null;
    private ProgressBar mLoadingIndicator = null;
    private String mUserId = null;
    private String mImageType = null;
    private String mAlbumId = null;
    private String mMoodId = null;
    private String mImageUrl = null;
    private String mFromService = null;
    private String mFromView = null;
    private boolean mIsEditable = false;
    /**
     * When false, onCreate hides the like/comment icons and the edit and download buttons.
     */
    private boolean mEnable = true;
    private ArrayList<ImageData> mImageDataList = null;
    /**
     * Tracks whether the overlay is visible; onSingleTapUp uses it to toggle between showing and
     * hiding.
     */
    private boolean mIsShownOverlay = false;
    /**
     * Set while a forward page request is in flight, and cleared on its success or failure. It
     * blocks duplicate requests in handleMessage.
     */
    private boolean mIsLoadingNextImages = false;
    /**
     * Backward counterpart of mIsLoadingNextImages, guarding the requests made from
     * showPrevImageView.
     */
    private boolean mIsLoadingPrevImages = false;
    /**
     * Monitor taken around fling navigation and around page responses, so list edits and offset
     * changes never interleave.
     */
    private Object lockObject = new Object();
    /**
     * Placeholder child showing a spinner while a forward page loads. The response either loads
     * the new image into it or, on failure, hides it and moves back.
     */
    private OnlineImageView mLoadingNextImageView = null;
    /**
     * Placeholder child for a backward page load, handled like mLoadingNextImageView.
     */
    private OnlineImageView mLoadingPrevImageView = null;
    /**
     * Kept as a field so setLikeChecked can detach it and reattach it around changes made in code.
     */
    private OnLikeCheckedChangeListener mOnLikeCheckedChangeListener = new OnLikeCheckedChangeListener();
    private OnCommentButtonClickListener mOnCommentClickListener = new OnCommentButtonClickListener();
    /**
     * Cleared from onPause onward and set again in onResume. showErrorDialog checks it and skips
     * the dialog while the activity is not in the foreground.
     */
    private boolean mIsShownActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the window feature can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gree_image_view);

        mUrl = new Url();
        mPhoto = new Photo(mUrl);
        mMood = new Mood(mUrl);
        mLike = new Like(mUrl);
        mGestureDetector = VersionedGestureDetector.newInstance(getApplicationContext(), this);
        
        mLoadingIndicator = (ProgressBar) findViewById(R.id.gree_loading_indicator);
        Drawable spinner = getResources().getDrawable(R.drawable.gree_spinner);
        mLoadingIndicator.setIndeterminateDrawable(spinner);
        mLoadingIndicator.setVisibility(View.GONE);

        mImageFlipper = (DashboardViewFlipper) findViewById(R.id.gree_image_flipper);
        mImageFlipper.setInAnimation(null);
        mImageFlipper.setOutAnimation(null);
        // Every touch on the flipper goes to the gesture detector, and returning true consumes it,
        // so the flipper itself never acts on touches.
        mImageFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mImageZoomControl = (ZoomControls) findViewById(R.id.gree_image_zoom_controlls);
        // When pinch scaling is available the zoom buttons stay hidden. Otherwise the buttons
        // scale whichever child is current at the moment of the click.
        if (mGestureDetector.isScaleGestureAvailable()) {
            mImageZoomControl.setVisibility(View.GONE);    
        } else {
            mImageZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnlineImageView imageView = getCurrentImageView();
                    if (imageView != null) {
                        imageView.scale(DEFAULT_ZOOM_CONTROL_SCALE);
                    }
                }
            });
            mImageZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnlineImageView imageView = getCurrentImageView();
                    if (imageView != null) {
                        imageView.scale(1.0f / DEFAULT_ZOOM_CONTROL_SCALE);
                    }
                }
            });
        }

        mOverlayTopLayout = (RelativeLayout) findViewById(R.id.gree_overlay_top_layout);
        mOverlayTopLayout.setVisibility(View.GONE);
        mOverlayIndexTextView = (TextView) findViewById(R.id.gree_overlay_index);
        mOverlayEditButton = (ImageView) findViewById(R.id.gree_overlay_edit);
        // Returns to the caller with view "photoalbum_editphoto" and the owner and photo id as
        // params, then finishes. The button stays visible only for albums marked editable.
        mOverlayEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageData imageData = getCurrentImageData();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("owner_id", mUserId);
                    jsonObject.put("photo_id", imageData.mId);
                    Intent intent = new Intent();
                    intent.putExtra("view", "photoalbum_editphoto");
                    intent.putExtra("params", jsonObject.toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    GLog.printStackTrace(LOG_TAG, e);
                }
            }
        });
        mOverlayDownloadButton = (ImageView) findViewById(R.id.gree_overlay_download);
        mOverlayDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves at once when no runtime check is needed or the permission is granted. If
                // it is missing, targets that cannot request it at runtime get the settings
                // dialog, and the others get an explanation dialog that then requests it.
                if(Util.isStorageRuntimePermissionRequired()) {
                    if (PermissionChecker.checkSelfPermission(ImageViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!Util.hasTargetSdkVersionForRequestPermission(ImageViewActivity.this)) {
                            showConfirmLaunchSettingApp(getString(R.string.greeapp_external_storage_permission_has_not_granted));
                        } else {
                            showPermissionError();
                        }
                    } else {
                        saveCurrentImage();
                    }
                } else {
                    saveCurrentImage();
                }
            }
        });
        // Closes the viewer without setting a result.
        mOverlayCloseButton = (ImageView) findViewById(R.id.gree_overlay_close);
        mOverlayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mOverlayBottomLayout = (LinearLayout) findViewById(R.id.gree_overlay_bottom_layout);
        mOverlayBottomLayout.setVisibility(View.GONE);
        mOverlayTitleLayout = (LinearLayout) findViewById(R.id.gree_overlay_title_layout);
        mOverlayTitleTextView = (TextView) findViewById(R.id.gree_overlay_title);
        mOverlayIconLayout = (LinearLayout) findViewById(R.id.gree_overlay_icon_layout);
        ((ImageView) findViewById(R.id.gree_overlay_icon_like))
                .setOnClickListener(mOnCommentClickListener);
        ((ImageView) findViewById(R.id.gree_overlay_icon_comment))
                .setOnClickListener(mOnCommentClickListener);
        // The like and comment icons, both count labels and the comment image all share one
        // listener, so tapping any of them opens the permalink view.
        mOverlayLikeCountTextView = (TextView) findViewById(R.id.gree_overlay_like_count);
        mOverlayLikeCountTextView.setOnClickListener(mOnCommentClickListener);
        mOverlayCommentCountTextView = (TextView) findViewById(R.id.gree_overlay_comment_count);
        mOverlayCommentCountTextView.setOnClickListener(mOnCommentClickListener);
        mOverlayCommentImageView = (ImageView) findViewById(R.id.gree_overlay_comment);
        mOverlayCommentImageView.setOnClickListener(mOnCommentClickListener);
        mOverlayLikeCheckBox = (CheckBox) findViewById(R.id.gree_overlay_like);

        // The spinner stays up until a loader calls hideLoadingIndicator. Any missing required key
        // in params ends parsing in the catch block and shows an error dialog that finishes the
        // activity.
        Intent intent = getIntent();
        if (intent != null) {
            showLoadingIndicator();
            String params = intent.getStringExtra("params");
            try {
                JSONObject jsonObject = new JSONObject(params);
                mImageType = jsonObject.getString("type");
                mUserId = jsonObject.getString("user_id");
                mEnable = jsonObject.optBoolean("enable", true);

                // A non-null "from_view" takes precedence; otherwise the source service is derived
                // from "from_url". saveCurrentImage logs whichever one is set.
                if (jsonObject.has("from_view") && !jsonObject.isNull("from_view")) {
                    mFromView = jsonObject.getString("from_view");
                } else if (jsonObject.has("from_url") && !jsonObject.isNull("from_url")) {
                    mFromService = DashboardUtil.getDashboardFromService(jsonObject.getString("from_url"));
                }

                if (!mEnable) {
                    mOverlayIconLayout.setVisibility(View.GONE);
                    mOverlayEditButton.setVisibility(View.GONE);
                    mOverlayDownloadButton.setVisibility(View.GONE);
                }

                // "album_id", "is_editable", "sequence_index" and "sequence_count" are all
                // required here, because the get calls throw when a key is absent.
                if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
                    mAlbumId = jsonObject.getString("album_id");
                    mIsEditable = jsonObject.getBoolean("is_editable");
                    mCurrentSequenceIndex = jsonObject.getInt("sequence_index");
                    mSequenceCount = jsonObject.getInt("sequence_count");
                    
                    mCurrentOffset = mCurrentSequenceIndex;
                    int offset = 0;
                    // Example: with index 120 of 300, requestFrom is 71, so the page starts at 71
                    // and the target is list item 49 (120-71). With index 30 of 300, requestFrom
                    // is negative, so the page starts at 0 and the target stays at 30. Albums of
                    // 100 or fewer images are fetched from 0 in full.
                    if (mSequenceCount <= MAX_REQUEST_LIMIT) {
                        mCurrentOffset = mCurrentSequenceIndex;
                    } else {
                        // request from: show index - 49
                        // request to:   show index + 50
                        int requestFrom = mCurrentSequenceIndex - 49;
                        if (requestFrom < 0) {
                            // request from: 0
                            // request to:   100
                            // don't change mCurrentOffset
                        } else {
                            offset = requestFrom;
                            mCurrentOffset -= offset;
                        }
                    }
                    if (!mIsEditable) {
                        mOverlayEditButton.setVisibility(View.GONE);
                    }

                    // Records where the fetched window starts, so loadAlbumInfo can number entries
                    // and showPrevImageView can tell whether earlier images remain.
                    mStartSequenceIndex = offset;
                    requestAlbumInfo(mUserId, mAlbumId, offset, MAX_REQUEST_LIMIT);
                } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
                    // Mood posts have no edit action. The image list comes from requestMoodInfo's
                    // response.
                    mMoodId = jsonObject.getString("mood_id");
                    requestMoodInfo(mUserId, mMoodId);
                    mOverlayEditButton.setVisibility(View.GONE);
                } else if (mImageType.equals(IMAGE_TYPE_PHOTO)) {
                    // Photo mode needs no request: the URL itself becomes the only entry. The top
                    // overlay starts visible, without the index label or the bottom bar.
                    mImageUrl = jsonObject.getString("url");
                    mIsShownOverlay = true;
                    mStartSequenceIndex = 0;
                    mSequenceCount = jsonObject.getInt("sequence_count");
                    mOverlayTopLayout.setVisibility(View.VISIBLE);
                    mOverlayBottomLayout.setVisibility(View.GONE);
                    mOverlayIndexTextView.setVisibility(View.GONE);
                    mOverlayEditButton.setVisibility(View.GONE);
                    loadPhotoInfo(mImageUrl);
                }
            } catch (JSONException e) {
                GLog.printStackTrace(LOG_TAG, e);
                showErrorDialogDefault();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsShownActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag from pause onward makes later load failures skip showErrorDialog
        // rather than raise a dialog over a hidden activity.
        mIsShownActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsShownActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsShownActivity = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait and landscape both fall through to the reset, which refits the current image to
        // the new screen shape; other values do nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: // Portrait orientation
            case Configuration.ORIENTATION_LANDSCAPE: // Landscape orientation
                OnlineImageView imageView = getCurrentImageView();
                if (imageView != null) {
                    imageView.resetTransform();
                }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant saves the image straight away. On a denial, a true rationale flag shows a plain
        // error; otherwise the settings dialog is offered, since the system will no longer prompt.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveCurrentImage();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.greeapp_error_alert_title)
                        .setMessage(R.string.greeapp_external_storege_permission_can_not_save)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                } else {
                    showConfirmLaunchSettingApp(getString(R.string.greeapp_external_storege_permission_required_save_image));
                }
            }
        }
    }

    /**
     * Builds a URN for the current image and returns view "stream_permalink" to the caller. Album
     * URNs put the photo id before the user id, and mood URNs put the user id first. For other
     * types the params object stays empty.
     */
    private void finishAndLoadPermalink() {
        ImageData imageData = getCurrentImageData();
        JSONObject jsonObject = new JSONObject();
        try {
            if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
                jsonObject.put("urn", "urn:gree:photo:" + imageData.mId + "_" + mUserId);
            } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
                jsonObject.put("urn", "mood:md:" + mUserId + "_" + imageData.mId);
            }
            
            Intent intent = new Intent();
            intent.putExtra("view", "stream_permalink");
            intent.putExtra("params", jsonObject.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            GLog.printStackTrace(LOG_TAG, e);
        }
    }

    /**
     * The rotate animation repeats indefinitely until hideLoadingIndicator clears it.
     */
    private void showLoadingIndicator() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.gree_rotate);
        anim.setRepeatCount(Animation.INFINITE);
        mLoadingIndicator.startAnimation(anim);
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Only the OK button starts the system permission request; dismissing the dialog otherwise
     * leaves the permission unrequested.
     */
    public void showPermissionError() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.greeapp_external_storage_permission_has_not_granted)
            .setMessage(R.string.greeapp_external_storage_permission_request_access)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(
                            ImageViewActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
            }).show();
    }

    /**
     * OK opens this app's system details screen so the user can grant storage access; Cancel shows
     * a second dialog saying the image cannot be saved.
     */
    public void showConfirmLaunchSettingApp(String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.greeapp_external_storage_permission_launch_setting_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(ImageViewActivity.this)
                                .setTitle(R.string.greeapp_error_alert_title)
                                .setMessage(R.string.greeapp_external_storege_permission_can_not_save)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }).show();
    }

    private void hideLoadingIndicator() {
        mLoadingIndicator.clearAnimation();
        mLoadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Callers must not be on a placeholder slot (mCurrentOffset -1 or equal to the list size),
     * where get throws IndexOutOfBoundsException.
     */
    private ImageData getCurrentImageData() {
        return mImageDataList.get(mCurrentOffset);
    }

    /**
     * Fills the overlay from the current ImageData. Albums show "index / total" (for example "121
     * / 300") and the title; moods show the post text and no index; photos hide the bottom bar and
     * title. It then syncs counts and the like box state.
     */
    private void resetOverlayInfo() {
        ImageData imageData = getCurrentImageData();
        if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
            mOverlayIndexTextView.setText(imageData.mIndex + " / " + mSequenceCount);
            // Strips uppercase hexadecimal character references and any angle-bracket tags, so an
            // escape such as '&#x1F64F;' or a '<br/>' does not appear as raw text. The title row
            // hides when nothing is left.
            String title = imageData.mTitle
                    .replaceAll("&#x[A-F0-9]+;", "") // Remove escaped sequence like '&#x1F64F;'                    
                    .replaceAll("<[^>]+>", ""); // Remove HTML tag like '<br/>'
            mOverlayTitleTextView.setText(title);
            if (TextUtils.isEmpty(title)) {
                mOverlayTitleLayout.setVisibility(View.GONE);
            } else {
                mOverlayTitleLayout.setVisibility(View.VISIBLE);
            }
        } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
            mOverlayIndexTextView.setText(null);
            // Mood entries keep the post text in mText, with mTitle null, so the text is cleaned
            // here instead of the title.
            String title = imageData.mText
                    .replaceAll("&#x[A-F0-9]+;", "") // remove escaped sequence like '&#x1F64F;'                    
                    .replaceAll("<[^>]+>", ""); // remove HTML tag like '<br/>'
            if (TextUtils.isEmpty(title)) {
                mOverlayTitleLayout.setVisibility(View.GONE);
            } else {
                mOverlayTitleLayout.setVisibility(View.VISIBLE);
                mOverlayTitleTextView.setText(title);
            }
        } else {
            mOverlayBottomLayout.setVisibility(View.GONE);
            mOverlayTitleLayout.setVisibility(View.GONE);
        }
        setOverlayLikesCommentsLabel();
        setLikeChecked(imageData.mIsLiked);
        setLikeEnabled();
    }

    /**
     * Example: 1500 likes shows "999+", 42 shows "42 ", and 0 or below clears the label. Comments
     * follow the same rule.
     */
    private void setOverlayLikesCommentsLabel() {
        ImageData imageData = getCurrentImageData();

        if (imageData.mLikeNum >= MAX_DISPLAY_LIKE_COMMENT_NUMBER) {
            mOverlayLikeCountTextView.setText(MAX_DISPLAY_LIKE_COMMENT_NUMBER - 1 + "+");
        } else if (imageData.mLikeNum > 0) {
            mOverlayLikeCountTextView.setText(imageData.mLikeNum + " ");
        } else {
            mOverlayLikeCountTextView.setText(null);
        }

        if (imageData.mCommentNum >= MAX_DISPLAY_LIKE_COMMENT_NUMBER) {
            mOverlayCommentCountTextView.setText(MAX_DISPLAY_LIKE_COMMENT_NUMBER - 1 + "+");
        } else if (imageData.mCommentNum > 0) {
            mOverlayCommentCountTextView.setText(imageData.mCommentNum + " ");
        } else {
            mOverlayCommentCountTextView.setText(null);
        }
    }

    /**
     * Detaching the listener first keeps this change made in code, such as a rollback after a
     * failed request, from sending a new like or unlike request.
     */
    private void setLikeChecked(boolean checked) {
        mOverlayLikeCheckBox.setOnCheckedChangeListener(null);
        mOverlayLikeCheckBox.setChecked(checked);
        mOverlayLikeCheckBox.setOnCheckedChangeListener(mOnLikeCheckedChangeListener);
    }

    /**
     * The box stays disabled while the current image has a like request pending, which prevents
     * overlapping requests for it.
     */
    private void setLikeEnabled() {
        ImageData imageData = getCurrentImageData();
        mOverlayLikeCheckBox.setEnabled(!imageData.mIsRequestingLikes);
    }

    /**
     * True when mCurrentOffset points just outside the list, which is where the placeholder child
     * sits during a page load.
     */
    private boolean isShowDummyDisplayedChild() {
        return mCurrentOffset < 0 || mCurrentOffset >= mImageDataList.size(); 
    }

    /**
     * Does nothing on a placeholder slot or when the current view shows a load error, so a tap
     * then leaves the overlay hidden.
     */
    private void showOverlayImageInfo() {
        if (mImageDataList == null || isShowDummyDisplayedChild()) {
            return;
        }
        
        if (isShownError()) {
            return;
        }
        
        resetOverlayInfo();

        mOverlayTopLayout.setVisibility(View.VISIBLE);
        if (!mImageType.equals(IMAGE_TYPE_PHOTO)) {
            mOverlayBottomLayout.setVisibility(View.VISIBLE);
        }
        mIsShownOverlay = true;
        // Without pinch scaling the zoom buttons are the only way to zoom, so they appear exactly
        // when the overlay hides and hide when it appears.
        if (!mGestureDetector.isScaleGestureAvailable()) {
            mImageZoomControl.setVisibility(View.GONE);
        }
    }

    private void hideOverlayImageInfo() {
        mOverlayTopLayout.setVisibility(View.GONE);
        mOverlayBottomLayout.setVisibility(View.GONE);
        mOverlayIndexTextView.setText(null);
        mOverlayTitleTextView.setText(null);
        mOverlayLikeCountTextView.setText(null);
        mOverlayCommentCountTextView.setText(null);
        mIsShownOverlay = false;
        if (!mGestureDetector.isScaleGestureAvailable()) {
            mImageZoomControl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pressing OK finishes the activity, so this dialog is only used for failures that leave
     * nothing to show.
     */
    private void showErrorDialog(int message) {
        if (!mIsShownActivity) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.create().show();
    }

    private void showErrorDialogDefault() {
        showErrorDialog(R.string.gree_image_view_failed_to_download_the_photo);
    }

    /**
     * The response body goes to loadAlbumInfo; any failure status ends in the default error
     * dialog.
     */
    private void requestAlbumInfo(String userId, String albumId, int offset, int limit) {
        mPhoto.getAlbumInfo(userId, albumId, offset, limit, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                loadAlbumInfo(body);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                showErrorDialogDefault();
            }
        });
    }

    private void requestMoodInfo(String userId, String moodId) {
        mMood.getInfo(userId, moodId, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                loadMoodInfo(body);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                showErrorDialogDefault();
            }
        });
    }

    /**
     * Marks the request as pending before sending. On success the captured entry's flag and count
     * change, and the labels refresh from whichever image is current at that time. On failure the
     * box is unchecked without a new request, and a toast appears.
     */
    private void requestLikePhoto(final ImageData imageData) {
        imageData.mIsRequestingLikes = true;
        mLike.likePhoto(mUserId, imageData.mId, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsLiked = true;
                imageData.mLikeNum++;
                imageData.mIsRequestingLikes = false;
                setOverlayLikesCommentsLabel();
                setLikeEnabled();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsRequestingLikes = false;
                setLikeChecked(false);
                setLikeEnabled();
                Toast.makeText(ImageViewActivity.this, R.string.gree_image_view_failed_to_like_the_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirror of requestLikePhoto: success decrements the count, and failure puts the check back.
     */
    private void requestUnlikePhoto(final ImageData imageData) {
        imageData.mIsRequestingLikes = true;
        mLike.unlikePhoto(mUserId, imageData.mId, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsLiked = false;
                imageData.mLikeNum--;
                imageData.mIsRequestingLikes = false;
                setOverlayLikesCommentsLabel();
                setLikeEnabled();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsRequestingLikes = false;
                setLikeChecked(true);
                setLikeEnabled();
                Toast.makeText(ImageViewActivity.this, R.string.gree_image_view_failed_to_unlike_the_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The request targets mMoodId rather than the image's own id, because every image of a mood
     * carries the same post.
     */
    private void requestLikeMood(final ImageData imageData) {
        imageData.mIsRequestingLikes = true;
        mLike.likeMood(mUserId, mMoodId, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsLiked = true;
                imageData.mLikeNum++;
                imageData.mIsRequestingLikes = false;
                setOverlayLikesCommentsLabel();
                setLikeEnabled();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsRequestingLikes = false;
                setLikeChecked(false);
                setLikeEnabled();
                Toast.makeText(ImageViewActivity.this, R.string.gree_image_view_failed_to_like_the_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestUnlikeMood(final ImageData imageData) {
        imageData.mIsRequestingLikes = true;
        mLike.unlikeMood(mUserId, mMoodId, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsLiked = false;
                imageData.mLikeNum--;
                imageData.mIsRequestingLikes = false;
                setOverlayLikesCommentsLabel();
                setLikeEnabled();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                imageData.mIsRequestingLikes = false;
                setLikeChecked(true);
                setLikeEnabled();
                Toast.makeText(ImageViewActivity.this, R.string.gree_image_view_failed_to_unlike_the_photo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * "id", "title", "text", "like_num", "comment_num" and the "640" entry of "photo_url" are
     * required, and a missing one aborts the whole page parse. A missing "is_like_user" counts as
     * not liked.
     */
    private ImageData convertToImageData(int index, JSONObject entry) throws JSONException {
        JSONObject photoUrlObject = entry.getJSONObject("photo_url");
        String photoId = entry.getString("id");
        String url = photoUrlObject.getString("640");
        String title = entry.getString("title");
        String text = entry.getString("text");
        int likeNum = entry.getInt("like_num");
        int commentNum = entry.getInt("comment_num");
        boolean isLiked = entry.optInt("is_like_user", 0) == 1;

        return new ImageData(index, photoId, url, title, text, likeNum, commentNum, isLiked);
    }

    /**
     * Photo mode entry: only index and URL are set, with zero counts and no id, title or text.
     */
    private ImageData convertToImageData(int index, String imageUrl) throws JSONException {
        return new ImageData(index, null, imageUrl, null, null, 0, 0, false);
    }

    /**
     * Builds the first album page, adds one child per entry up to ten, then shows child 0 loaded
     * with the entry at mCurrentOffset. A parse failure shows the error dialog, which finishes the
     * activity.
     */
    private void loadAlbumInfo(String data) {
        try {
            JSONArray entry = new JSONObject(data).getJSONArray("entry");
            mImageDataList = new ArrayList<>();
            for (int i = 0; i < entry.length(); i++) {
                JSONObject entryObject = entry.getJSONObject(i);
                // Entries are numbered from one. With mStartSequenceIndex 71 they get mIndex 72,
                // 73 and so on, matching the "index / total" label.
                mImageDataList.add(convertToImageData(mStartSequenceIndex + i + 1, entryObject));
            }

            // An empty page gives zero children, so getCurrentImageView returns null and the
            // view-based handlers do nothing.
            mMaxImageViewSize = Math.min(entry.length(), DEFAULT_MAX_IMAGE_VIEW_SIZE);
            for (int i = 0; i < mMaxImageViewSize; i++) {
                addImageView(i);
            }

            hideLoadingIndicator();
            
            mCurrentVirtualOffset = 0;
            setCurrentVirtualOffset(mCurrentVirtualOffset);

            // resize image when the scale is same as mininum zoom scale.
            mImageFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {                
                @Override
                public void onGlobalLayout() {
                    OnlineImageView imageView = getCurrentImageView();
                    if (imageView != null) {
                        // This refit only runs while the image is at or near its fitted scale, so
                        // layout changes refit unzoomed images but keep a user's zoom.
                        if (imageView.getCurrentScale() <= RESET_SCALE_ON_GLOBAL_LAYOUT) {
                            imageView.resetTransform();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            GLog.printStackTrace(LOG_TAG, e);
            showErrorDialogDefault();
        }
    }

    /**
     * Every attached image becomes an entry carrying the post's shared id, text, counts and like
     * state, with one child view per image and no ten-view cap. With no attachments the list stays
     * null and the error dialog is shown.
     */
    private void loadMoodInfo(String data) {
        mCurrentOffset = 0;
        mCurrentVirtualOffset = 0;
        try {
            JSONObject entryObject = new JSONObject(data).getJSONObject("entry");
            JSONArray attachImageList = entryObject.getJSONArray("attach_image_list");
            // Entries are numbered from one, and each gets its own flipper child at the same
            // position, so data offset and child index match here.
            if (attachImageList != null && attachImageList.length() > 0) {
                mImageDataList = new ArrayList<>(attachImageList.length());
                String id = entryObject.getString("id");
                String text = entryObject.getString("text");
                int likeNum = entryObject.getInt("like_num");
                int commentNum = entryObject.getInt("comment_num");
                boolean isLiked = entryObject.optInt("is_like_user", 0) == 1;

                int index = 0;
                for (int i = 0; i < attachImageList.length(); i++) {
                    String imageUrl = attachImageList.getJSONObject(i).getString("640");
                    mImageDataList.add(new ImageData(++index, id, imageUrl, text, likeNum, commentNum, isLiked));
                    addImageView(i);
                }
            }

            hideLoadingIndicator();
            if (mImageDataList == null) {
                showErrorDialogDefault();
                return;
            }
            // Starts on the first attachment; mCurrentVirtualOffset was already set to 0 to match
            // child 0.
            setCurrentOffset(mCurrentOffset);

            // resize image when the scale is same as mininum zoom scale.
            mImageFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {                
                @Override
                public void onGlobalLayout() {
                    OnlineImageView imageView = getCurrentImageView();
                    if (imageView != null) {
                        if (imageView.getCurrentScale() <= RESET_SCALE_ON_GLOBAL_LAYOUT) {
                            imageView.resetTransform();
                        }
                    }
                }
            });

        } catch (JSONException e) {
            GLog.printStackTrace(LOG_TAG, e);
            showErrorDialogDefault();
        }
    }

    /**
     * The data argument is the image URL itself. The single entry gets mIndex
     * mStartSequenceIndex+1, which is 1 since onCreate set the start to 0.
     */
    private void loadPhotoInfo(String data) {
        try {
            mImageDataList = new ArrayList<>();
            mImageDataList.add(convertToImageData(mStartSequenceIndex + 1, data));
            addImageView(0);

            hideLoadingIndicator();

            mCurrentVirtualOffset = 0;
            setCurrentVirtualOffset(mCurrentVirtualOffset);

            // resize image when the scale is same as mininum zoom scale.
            mImageFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    OnlineImageView imageView = getCurrentImageView();
                    if (imageView != null) {
                        if (imageView.getCurrentScale() <= RESET_SCALE_ON_GLOBAL_LAYOUT) {
                            imageView.resetTransform();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            GLog.printStackTrace(LOG_TAG, e);
            showErrorDialogDefault();
        }
    }

    /**
     * Returning false leaves the tap unconsumed from the listener's point of view; the flipper's
     * touch listener already returns true regardless.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!mIsShownOverlay) {
            showOverlayImageInfo();
        } else {
            hideOverlayImageInfo();
        }
        return false;
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.scale(scaleFactor);
        }
    }

    /**
     * The image moves opposite to the reported scroll distance, so the content follows the finger.
     */
    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.translate(-distanceX, -distanceY);
        }
        return true;
    }

    /**
     * Mood images never flip. A mostly vertical fling is ignored. A leftward fling (negative X
     * velocity) goes forward and a rightward one goes back, under lockObject.
     */
    @Override
    public boolean onFling(float velocityX, float velocityY) {
        if (mImageType.equals(IMAGE_TYPE_MOOD)) {
            return false;
        } else if (Math.abs(velocityY) > Math.abs(velocityX)) {
            return false;
        } else if (velocityX < 0) {
            setCurrentOffset(true);
        } else if (velocityX > 0) {
            setCurrentOffset(false);
        }
        return true;
    }

    @Override
    public void onScaleBegin(float scaleFactor, float focusX, float focusY) {
        // nop
    }

    @Override
    public void onScaleEnd(float scaleFactor, float focusX, float focusY) {
        // nop
    }

    /**
     * Children fill the flipper. The index sets their order, so child i is what
     * setDisplayedChild(i) shows.
     */
    private OnlineImageView addImageView(int index) {
        OnlineImageView imageView = new OnlineImageView(this);
        mImageFlipper.addView(imageView, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return imageView;
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * A swipe counts as a page turn only when the current image is panned to its right edge (or,
     * in landscape, is taller than the screen). Otherwise it is taken as a drag, and nothing
     * flips.
     */
    private void showNextImageView() {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView == null) {
            return;
        }

        switch (getOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (!imageView.isFitRight() || mCurrentVirtualOffset > mSequenceCount - 1) {
                    return;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Check whether swipe horizontally right to left or not.
                if ((imageView.isFitRight() || imageView.isOutOfDisplayHeight())
                        && mCurrentVirtualOffset <= mSequenceCount - 1) {
                    // Differentiate swipe or drag.
                    break;
                }
                return;
            default:
                // nop
                break;
        }

        // At the last loaded entry, a further page is requested from the last entry's mIndex, but
        // only when the sequence has more. A placeholder child then shows a spinner until the page
        // arrives.
        int currentDataSize = mImageDataList.size(); 
        if (mCurrentOffset + 1 >= currentDataSize) {
            ImageData lastImageData = mImageDataList.get(mImageDataList.size() - 1);
            if (mSequenceCount > lastImageData.mIndex) {
                // Already on the placeholder with a load pending, so another swipe has nowhere to
                // go. Elsewhere, the new handler's handleMessage returns early on the busy flag.
                if (mIsLoadingNextImages && mCurrentOffset == currentDataSize) {
                    return;
                }

                // Posting through a Handler runs the request on a later turn of the calling
                // thread's looper, after this gesture has been handled.
                ImageDataRequestHandler handler = new ImageDataRequestHandler(ImageDataRequestHandler.DIRECTION_NEXT,
                        lastImageData.mIndex, MAX_REQUEST_LIMIT);
                handler.sendEmptyMessage(0);

                hideOverlayImageInfo();
                // Moves one past the end of the list (mCurrentOffset equals size) onto the next
                // ring child, which is cleared and shows a spinner instead of an image.
                setNextDummyDisplayedChild();
                mLoadingNextImageView = getCurrentImageView();
                if (mLoadingNextImageView != null) {
                    mLoadingNextImageView.clearImage();
                    mLoadingNextImageView.showLoadingIndicator();
                }
            }
        } else {
            // Forgetting the backward placeholder means a late backward response will not load
            // into a child that has been reused.
            moveNext();
            mLoadingPrevImageView = null;
        }
    }

    /**
     * A page turn needs the image panned to its left edge (or, in landscape, taller than the
     * screen). At the front of the list it fetches the previous page unless the window already
     * starts at zero.
     */
    private void showPrevImageView() {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView == null) {
            return;
        }

        switch (getOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (!imageView.isFitLeft()) {
                    return;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE: // Landscape
                // Check whether swipe horizontally left to right or not.
                if (imageView.isFitLeft() || imageView.isOutOfDisplayHeight()) {
                    // Differentiate swipe or drag.
                    break;
                }
                return;
            default:
                // nop
                break;
        }

        if (mCurrentOffset <= 0) {
            if (mStartSequenceIndex == 0) {
                return;
            }

            // While a backward load is pending, a placeholder already at -1 stops further moves.
            // At offset 0 the view still moves to the placeholder without a second request.
            if (mIsLoadingPrevImages) {
                if (mCurrentOffset == -1) { // wait for failed to load 
                    return;
                }
            } else {
                // Example: with mStartSequenceIndex 71 the request is offset 0 limit 71; with 250
                // it is offset 150 limit 100, covering entries 151..250.
                if (mStartSequenceIndex <= MAX_REQUEST_LIMIT) {
                    ImageDataRequestHandler handler = new ImageDataRequestHandler(ImageDataRequestHandler.DIRECTION_PREV,
                            0, mStartSequenceIndex);
                    handler.sendEmptyMessage(0);
                } else {
                    ImageDataRequestHandler handler = new ImageDataRequestHandler(ImageDataRequestHandler.DIRECTION_PREV,
                            mStartSequenceIndex - MAX_REQUEST_LIMIT, MAX_REQUEST_LIMIT);
                    handler.sendEmptyMessage(0);
                }
            }

            hideOverlayImageInfo();
            // Leaves mCurrentOffset at -1, just before the list, until insertImageData shifts it
            // onto the newly inserted entry.
            setPrevDummyDisplayedChild();
            mLoadingPrevImageView = getCurrentImageView();
            if (mLoadingPrevImageView != null) {
                mLoadingPrevImageView.clearImage();
                mLoadingPrevImageView.showLoadingIndicator();
            }
        } else {
            movePrev();
            mLoadingNextImageView = null;
        }
    }

    private void setNextAnimation() {
        mImageFlipper.setInAnimation(this, R.anim.gree_image_view_slide_in_right);
        mImageFlipper.setOutAnimation(this, R.anim.gree_image_view_slide_out_left);
    }

    private void setPrevAnimation() {
        mImageFlipper.setInAnimation(this, R.anim.gree_image_view_slide_in_left);
        mImageFlipper.setOutAnimation(this, R.anim.gree_image_view_slide_out_right);
    }

    /**
     * Wraps from the last child to 0. For example, with ten children, offset 9 goes to 0.
     */
    private void setNextVirtualOffset() {
        if (mCurrentVirtualOffset + 1 >= mMaxImageViewSize) {
            mCurrentVirtualOffset = 0;
        } else {
            mCurrentVirtualOffset++;
        }
    }

    /**
     * Wraps from 0 to the last child. The final clamp keeps the offset at 0 when there are no
     * children, where the wrap would give -1.
     */
    private void setPrevVirtualOffset() {
        if (mCurrentVirtualOffset <= 0) {
            mCurrentVirtualOffset = mMaxImageViewSize - 1;
        } else {
            mCurrentVirtualOffset--;
        }
        if (mCurrentVirtualOffset < 0) {
            mCurrentVirtualOffset = 0;
        }
    }

    /**
     * Moves to the next child without loading anything, since there is no data entry yet for the
     * new offset.
     */
    private void setNextDummyDisplayedChild() {
        mCurrentOffset++;
        setNextAnimation();
        setNextVirtualOffset();
        mImageFlipper.setDisplayedChild(mCurrentVirtualOffset);
    }
    
    private void setPrevDummyDisplayedChild() {
        mCurrentOffset--;
        setPrevAnimation();
        setPrevVirtualOffset();
        mImageFlipper.setDisplayedChild(mCurrentVirtualOffset);
    }

    /**
     * Data offset, ring child and sequence index all step together. setCurrentVirtualOffset loads
     * the new entry's URL into the reused child before the overlay refreshes.
     */
    private void moveNext() {
        mCurrentOffset++;
        setNextAnimation();
        setNextVirtualOffset();
        setCurrentVirtualOffset(mCurrentVirtualOffset);
        mCurrentSequenceIndex++;
        resetOverlayInfo();
    }

    private void movePrev() {
        mCurrentOffset--;
        setPrevAnimation();
        setPrevVirtualOffset();
        setCurrentVirtualOffset(mCurrentVirtualOffset);
        mCurrentSequenceIndex--;
        resetOverlayInfo();
    }

    /**
     * Reports the current child's own error state, and false when no child exists.
     */
    private boolean isShownError() {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView != null) {
            return imageView.isShownError();
        }
        return false;
    }

    /**
     * Holds lockObject so a page response cannot change the list or offsets while navigation reads
     * them.
     */
    private void setCurrentOffset(boolean isNextImage) {
        synchronized (lockObject) {
            if (isNextImage) {
                showNextImageView();
            } else {
                showPrevImageView();
            }
        }
    }

    /**
     * Used only when data offset and child index are the same, as with mood images, each of which
     * has its own child.
     */
    private void setCurrentOffset(int offset) {
        mImageFlipper.setDisplayedChild(offset);
        mCurrentOffset = offset;
        loadCurrentImage();
    }

    private void setCurrentVirtualOffset(int virtualOffset) {
        mImageFlipper.setDisplayedChild(virtualOffset);
        loadCurrentImage();
    }

    /**
     * Loads the current entry's URL into the current child, so mCurrentOffset must point into the
     * list when this is called.
     */
    private void loadCurrentImage() {
        OnlineImageView imageView = getCurrentImageView();
        ImageData imageData = getCurrentImageData();

        if (imageView != null) {
            imageView.load(imageData.mUrl);
        }
    }

    /**
     * The save is delegated to the current child. The event is then logged under a type-specific
     * id, with the source view or, if none, the source service.
     */
    private void saveCurrentImage() {
        OnlineImageView imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.save();
        }

        String recordId = null;

        if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
            recordId = "save_album";
        } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
            recordId = "save_mood";
        } else if (mImageType.equals(IMAGE_TYPE_PHOTO)) {
            recordId = "save_photo";
        }

        if (recordId != null) {
            GLog.d(LOG_TAG, "Save photo by " + recordId + " from " + (mFromView == null ? mFromService : mFromView));
            Logger.recordLog("evt", recordId, (mFromView == null ? mFromService : mFromView), null);
        }
    }

    /**
     * Returns null when the flipper has no child at the virtual offset, for example when no
     * children were created.
     */
    private OnlineImageView getCurrentImageView() {
        return (OnlineImageView) mImageFlipper.getChildAt(mCurrentVirtualOffset);
    }

    /**
     * Holds one image's display data and like state. mIndex is its one-based position in the whole
     * sequence, which is used both in the overlay label and when requesting further pages.
     */
    private class ImageData {
        int mIndex = 0;
        String mId = null;
        String mUrl = null;
        String mTitle = null;
        String mText = null;
        int mLikeNum = 0;
        int mCommentNum = 0;
        boolean mIsLiked = false;
        /**
         * Set while a like or unlike request for this entry is pending; setLikeEnabled reads it to
         * disable the box.
         */
        boolean mIsRequestingLikes = false;

        ImageData(int index, String photoId, String url, String title, String text, int likeNum, int commentNum, boolean isLiked) {
            mIndex = index;
            mId = photoId;
            mUrl = url;
            mTitle = title;
            mText = text;
            mLikeNum = likeNum;
            mCommentNum = commentNum;
            mIsLiked = isLiked;
        }

        /**
         * Mood form: stores the text without a title.
         */
        ImageData(int index, String photoId, String url, String text, int likeNum, int commentNum, boolean isLiked) {
            this(index, photoId, url, null, text, likeNum, commentNum, isLiked);
        }
    }

    /**
     * Appends a forward page numbered from offset+1. The page is dropped when that number is not
     * beyond the last held entry, so a repeated response is not appended twice. Example: last
     * mIndex 171 and offset 171 give new entries 172, 173 and so on.
     */
    private void addImageData(int offset, String data) throws JSONException {
        ImageData lastImageData = mImageDataList.get(mImageDataList.size() - 1);
        JSONArray entry = new JSONObject(data).getJSONArray("entry");
        int index = offset + 1;
        if (index <= lastImageData.mIndex) {
            return;
        }
        for (int i = 0; i < entry.length(); i++) {
            JSONObject entryObject = entry.getJSONObject(i);
            mImageDataList.add(convertToImageData(index, entryObject));
            index = index + 1;
        }
    }

    /**
     * Inserts a backward page in front, numbering downward from mStartSequenceIndex.
     * mCurrentOffset shifts by the page size so it keeps pointing at the same image. Example:
     * start 71 and 71 entries give indices 1..71, a new start of 0, and a placeholder offset of -1
     * that becomes 70 (mIndex 71).
     */
    private void insertImageData(int offset, String data) throws JSONException {
        JSONArray entry = new JSONObject(data).getJSONArray("entry");
        int index = mStartSequenceIndex;
        for (int i = entry.length() - 1; i >= 0; i--) {
            JSONObject entryObject = entry.getJSONObject(i);
            mImageDataList.add(0, convertToImageData(index, entryObject));
            index = index - 1;
        }
        mStartSequenceIndex = index;
        mCurrentOffset += entry.length();
    }

    /**
     * Carries one page request in one direction. handleMessage sets the busy flag and sends the
     * album request, and the response extends the list and loads any waiting placeholder, or rolls
     * it back on failure.
     */
    private class ImageDataRequestHandler extends Handler {
        public static final int DIRECTION_NEXT = 0;
        public static final int DIRECTION_PREV = 1;

        private int mDirection = -1;
        private int mOffset = 0;
        private int mLimit = MAX_REQUEST_LIMIT;

        public ImageDataRequestHandler(int direction, int offset, int limit) {
            mDirection = direction;
            mOffset = offset;
            mLimit = limit;
        }

        @Override
        public void handleMessage(Message msg) {
            // A request already in flight in the same direction makes this one a no-op; otherwise
            // the flag is claimed before sending.
            switch (mDirection) {
                case DIRECTION_NEXT:
                    if (mIsLoadingNextImages) {
                        return;
                    }
                    mIsLoadingNextImages = true;
                    break;
                case DIRECTION_PREV:
                    if (mIsLoadingPrevImages) {
                        return;
                    }
                    mIsLoadingPrevImages = true;
                    break;
                default:
                    // nop
                    break;
            }

            mPhoto.getAlbumInfo(mUserId, mAlbumId, mOffset, mLimit, new OnResponseCallbackInternal<String>() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                    synchronized (lockObject) {
                        try {
                            switch (mDirection) {
                                case DIRECTION_NEXT:
                                    // After appending, the placeholder at offset size-before-load
                                    // now maps to the first new entry, so its image can be loaded.
                                    addImageData(mOffset, body);
                                    mIsLoadingNextImages = false;
                                    // if current virtual index is same as loaded one, load it.
                                    if (mLoadingNextImageView != null) {
                                        ImageData imageData = getCurrentImageData();
                                        mLoadingNextImageView.load(imageData.mUrl);
                                        mLoadingNextImageView = null;
                                    }
                                    break;
                                case DIRECTION_PREV:
                                    // insertImageData has already shifted mCurrentOffset, so
                                    // getCurrentImageData returns the entry just before the
                                    // earlier first one.
                                    insertImageData(mOffset, body);
                                    mIsLoadingPrevImages = false;
                                    // if current virtual index is same as loaded one, load it.
                                    if (mLoadingPrevImageView != null) {
                                        ImageData imageData = getCurrentImageData();
                                        mLoadingPrevImageView.load(imageData.mUrl);
                                        mLoadingPrevImageView = null;
                                    }
                                    break;
                                default:
                                    // nop
                                    break;
                            }
                        } catch (JSONException e) {
                            GLog.printStackTrace(LOG_TAG, e);
                            showRequestFailedDialog();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, String body) {
                    synchronized (lockObject) {
                        showRequestFailedDialog();
                    }
                }
            });
        }

        /**
         * Clears the busy flag, then moves a waiting placeholder back toward the loaded images: a
         * forward placeholder goes back with movePrev, and a backward one goes forward with
         * moveNext. A dialog reports the failure but leaves the viewer open.
         */
        private void showRequestFailedDialog() {
            switch (mDirection) {
                case DIRECTION_NEXT:
                    mIsLoadingNextImages = false;
                    if (mLoadingNextImageView != null) {
                        mLoadingNextImageView.hideViews();
                        movePrev();
                        mLoadingNextImageView = null;
                    }
                    break;
                case DIRECTION_PREV:
                    mIsLoadingPrevImages = false;
                    if (mLoadingPrevImageView != null) {
                        mLoadingPrevImageView.hideViews();
                        moveNext();
                        mLoadingPrevImageView = null;
                    }
                    break;
                default:
                    break;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(ImageViewActivity.this);
            alert.setMessage(R.string.gree_image_view_failed_to_download_the_photo);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.create().show();
        }
    }

    /**
     * Disables the box until the request finishes. Checking likes and unchecking unlikes the
     * current image, through the photo API for albums and the mood API for moods; other types send
     * nothing.
     */
    private class OnLikeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mOverlayLikeCheckBox.setEnabled(false);

            ImageData imageData = getCurrentImageData();
            if (isChecked) {
                if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
                    requestLikePhoto(imageData);
                } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
                    requestLikeMood(imageData);
                }
            } else {
                if (mImageType.equals(IMAGE_TYPE_ALBUM)) {
                    requestUnlikePhoto(imageData);
                } else if (mImageType.equals(IMAGE_TYPE_MOOD)) {
                    requestUnlikeMood(imageData);
                }
            }
        }
    }

    /**
     * Every comment or count control ends the viewer and asks the caller to open the current
     * image's permalink.
     */
    private class OnCommentButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishAndLoadPermalink();

        }
    }
}
