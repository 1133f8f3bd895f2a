/*
 * Builds and shows an input bar, inflated from one of two layouts, and forwards taps on its text
 * area and user thumbnail to a listener. Callers chain the setters, then call setUp(), which
 * inflates the chosen layout, applies the placeholder, enabled and photo-icon state, and clears
 * the set-up flag. show() refuses to run until that flag is clear; it then puts a default user
 * image in the thumbnail and asks the injected ImageFetcher to load the profile image at the size
 * computed in setUp(). hide() sets the flag again, so setUp() must run again before the next
 * show().
 */
package net.talveren.asdk.core.dashboard.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.cache.ImageFetcher;

/**
 * Input View for Mood / Comment
 */
public class InputWindowView extends FrameLayout {
    private static final String TAG = InputWindowView.class.getSimpleName();

    /** Thumbnail size */
    private static final int THUMBNAIL_SIZE_MOOD = 160;
    private static final int THUMBNAIL_SIZE_COMMENT = 160;

    /** Need to call setup param */
    private volatile boolean mNeedSetUp = true;

    /**
     * Only the exact string "mood" selects the mood layout; any other value, null included,
     * selects the comment layout in setUp().
     */
    private String mType = "mood"; // (mood|comment) default : mood
    private String mCallback;
    private boolean mEnable = true;
    private String mPlaceHolder;
    private String mProfileImageUrl;
    private boolean mShowPhotoIcon = false;

    private LinearLayout mLayout;

    /**
     * May stay null, in which case both click handlers do nothing.
     */
    private OnInputEventListener mOnInputEventListener = null;
    /**
     * Pixel edge of the thumbnail, 0 until setUp() computes it; show() passes it as both width and
     * height to the image loader.
     */
    private int mImageSize = 0;

    public InputWindowView(Context context) {
        super(context);
    }

    public InputWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnInputEventListener {
        public void onInputWindowClick(String callback, boolean enable);

        public void onThumbnailClick(String callback);
    }

    /**
     * Replaces any previous listener; the click handlers read this field when a tap happens, so a
     * listener set after setUp() still receives events.
     */
    public void setOnInputEventLister(OnInputEventListener listener) {
        this.mOnInputEventListener = listener;
    }

    /**
     * Setters only store values and return this for chaining; none of them changes the screen
     * until setUp() runs.
     */
    public InputWindowView setType(String type) {
        this.mType = type;
        return this;
    }

    public InputWindowView setCallback(String callback) {
        this.mCallback = callback;
        return this;
    }

    public InputWindowView setEnable(boolean enable) {
        this.mEnable = enable;
        return this;
    }

    public InputWindowView setShowPhotoIcon(boolean showPhotoIcon) {
        this.mShowPhotoIcon = showPhotoIcon;
        return this;
    }

    public InputWindowView setPlaceHolder(String text) {
        this.mPlaceHolder = text;
        return this;
    }

    public InputWindowView setProfileImageUrl(String url) {
        this.mProfileImageUrl = url;
        return this;
    }

    /**
     * Set up view
     * 
     * @return this view
     */
    public InputWindowView setUp() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Removing the previous layout first keeps repeated setUp() calls from stacking several
        // input bars inside this frame.
        if (mLayout != null) {
            removeView(mLayout);
        }
        if ("mood".equals(mType)) {
            mLayout = (LinearLayout) inflater.inflate(R.layout.gree_dashboard_input_mood_layout, null);
        } else {
            mLayout = (LinearLayout) inflater.inflate(R.layout.gree_dashboard_input_comment_layout, null);
        }

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The display density turns 144dp into pixels: at density 2.0 the size is 288; the int
        // cast truncates, so at 1.5 it is 216.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // thumbnail is drawn at 90% of its 160dp size
        mImageSize = (int) (144 * outMetrics.density);

        // A null or empty placeholder leaves whatever text the inflated layout already has, and
        // the disabled text color is applied only when a placeholder was set.
        if (!TextUtils.isEmpty(mPlaceHolder)) {
            TextView postedit = (TextView) mLayout.findViewById(R.id.gree_dashboard_mood_post_placeholder);
            postedit.setText(mPlaceHolder);
            if (!mEnable) {
                postedit.setTextColor(getResources().getColor(R.color.gree_dashboard_mood_post_text_background_disabled));
            }
        }

        ImageView photoIcon = (ImageView) mLayout.findViewById(R.id.gree_dashboard_mood_post_icon_camera);
        // The camera icon shows only when both flags are true; disabling the view hides it even if
        // setShowPhotoIcon(true) was called.
        if (mShowPhotoIcon && mEnable) {
            photoIcon.setVisibility(View.VISIBLE);
        } else {
            photoIcon.setVisibility(View.GONE);
        }

        // mood input line
        View linearLayout = mLayout.findViewById(R.id.gree_dashboard_mood_post_text_area);
        linearLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnInputEventListener != null) {
                    // mCallback and mEnable are read at tap time, so the listener gets their
                    // current values even if they were changed after setUp().
                    mOnInputEventListener.onInputWindowClick(mCallback, mEnable);
                }
            }
        });
        // thumbnail
        View userIcon = mLayout.findViewById(R.id.gree_dashboard_input_window_user_thumbnail);
        userIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnInputEventListener != null) {
                    mOnInputEventListener.onThumbnailClick(mCallback);
                }
            }
        });
        // Only the disabled state swaps drawables; the enabled look comes from the inflated layout
        // itself.
        if (!mEnable) {
            ImageView arrow = (ImageView) mLayout.findViewById(R.id.gree_dashboard_mood_post_input_arrow);
            ImageView shape = (ImageView) mLayout.findViewById(R.id.gree_dashboard_mood_post_input_balloon);
            arrow.setBackgroundResource(R.drawable.gree_dashboard_mood_post_input_arrow_disable);
            shape.setBackgroundResource(R.drawable.gree_dashboard_mood_post_input_shape_disabled);
        }

        addView(mLayout);
        // Cleared after addView(), so show() can rely on finding the thumbnail view in this frame.
        mNeedSetUp = false;
        GLog.d(TAG, "setup : " + toString());

        return this;
    }

    /**
     * Need to set up later
     * 
     * @return true if setUp() must be called before show()
     */
    public boolean needSetUp() {
        return mNeedSetUp;
    }

    /**
     * View Show
     */
    public boolean show() {
        // Returns false without changing visibility when setUp() has not run, or has not run again
        // since hide().
        if (mNeedSetUp) {
            GLog.e(TAG, "need to call setup");
            return false;
        }

        ImageView userIcon = (ImageView) findViewById(R.id.gree_dashboard_input_window_user_thumbnail);
        // The default image is set first so the thumbnail is not empty while the fetcher loads the
        // profile image; the same resource is also passed to the fetcher as its fallback.
        userIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                jp.talveren.android.app.R.drawable.gree_notification_user_default));

        // load user image
        ImageFetcher loader = Injector.getInstance(ImageFetcher.class);
        loader.loadImage(mProfileImageUrl, userIcon, jp.talveren.android.app.R.drawable.gree_notification_user_default,
                mImageSize, mImageSize);
        setVisibility(View.VISIBLE);
        GLog.d(TAG, "show");
        return true;
    }

    /**
     * View remove
     */
    public void hide() {
        GLog.d(TAG, "hide");
        // Setting the flag first makes any show() call fail until setUp() inflates a layout again.
        mNeedSetUp = true;
        // Removes the child found by this id, not the mLayout field, and then hides the frame.
        removeView((LinearLayout)findViewById(R.id.gree_dashboard_content_layout));
        setVisibility(View.GONE);
    }
    
}
