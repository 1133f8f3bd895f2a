/*
 * Starts a gallery pick through the fragment when one was given, else through the activity, then
 * turns the returned Intent or the stored camera Uri into a JSON result for the page callback
 * named by setCallbackId. The activity is held weakly, so every entry point does nothing once it
 * has been collected. setCallbackId, and setPhotoUri for a camera shot, must come before the
 * upload methods. ImageData is a separate path that rotates by an EXIF code passed in by the
 * caller.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.nativeinput.ImageUtil;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks photos from the gallery and sends a picked or taken photo to a page callback as a base64
 * JPEG: {"result":"success","image":"..."} or {"result":"error"}.
 */
public class ImageUploader {
    private static final String TAG = ImageUploader.class.getSimpleName();

    /**
     * Held weakly so this object does not keep the activity from being garbage-collected.
     */
    private final WeakReference<Activity> mActivity;
    private final Fragment mFragment;
    private Uri mPhotoUri;
    private String mCallbackId;

    public ImageUploader(Activity activity) {
        this(activity, null);
    }

    public ImageUploader(Activity activity, Fragment fragment) {
        mActivity = new WeakReference<Activity>(activity);
        mFragment = fragment;
    }

    public void setPhotoUri(Uri uri) {
        mPhotoUri = uri;
    }

    public Uri getTakenPhotoUri() {
        return mPhotoUri;
    }

    public void setCallbackId(String callbackId) {
        mCallbackId = callbackId;
    }

    public void startImageGallery(boolean usePreview) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // usePreview chooses between two request codes, so the result handler can tell the two
        // flows apart; the fragment route delivers the result to the fragment's onActivityResult.
        int requestCode = activity.getResources().getInteger(usePreview
                ? R.integer.gree_request_code_get_image_with_preview : R.integer.gree_request_code_get_image);
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void uploadUri(CommandInterface ci, Intent data) {
        // Uses only the returned data Uri; with no data the page gets an error result.
        upload(ci, data != null ? data.getData() : null);
    }

    public void uploadImage(CommandInterface ci, Intent data) {
        // Prefers the picked Uri and falls back to mPhotoUri when the Intent or its Uri is null,
        // as after a camera shot.
        upload(ci, (data != null && data.getData() != null) ? data.getData() : mPhotoUri);
    }

    /** Reads the photo now (the caller may delete the file right after) and sends it. */
    private void upload(CommandInterface ci, Uri uri) {
        Activity activity = mActivity.get();
        // Without a callback id, CommandInterface or live activity, nothing is sent at all, not
        // even an error.
        if (mCallbackId == null || ci == null || activity == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            Bitmap bitmap = null;
            if (uri != null) {
                ImageUtil imageUtil = new ImageUtil();
                bitmap = imageUtil.loadByUri(uri, activity);
                if (bitmap != null) {
                    bitmap = ImageUtil.rotateImageIfRequired(bitmap, activity, uri);
                }
                // Checked again because the rotation step can also yield null.
                if (bitmap != null) {
                    result.put("result", "success");
                    result.put("image", imageUtil.getBase64String(bitmap, 0));
                }
            }
            // Covers a null Uri, a failed load and a failed rotation.
            if (bitmap == null) {
                result.put("result", "error");
            }
        } catch (JSONException e) {
            // After a JSONException the partly filled result is still sent.
            GLog.printStackTrace(TAG, e);
        }
        ci.executeCallback(mCallbackId, result);
    }

    /** A photo decoded to the maximum edge and turned by its EXIF orientation code. */
    public class ImageData {
        public Bitmap mBitmap;

        /**
         * mBitmap stays null when the activity is gone, the Uri is null or loading fails.
         * ORIENTATION_ROTATE_90 turns the image 90 degrees; every other code, flips included,
         * leaves it as loaded.
         */
        public ImageData(Uri uri, int exifOrientationCode) {
            Activity activity = mActivity.get();
            if (activity == null || uri == null) {
                return;
            }
            Bitmap bitmap = new ImageUtil().loadByUri(uri, activity);
            int degrees = 0;
            switch (exifOrientationCode) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            if (bitmap != null && degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // A rotated copy with filtering; for 90 and 270 degrees the width and height swap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            mBitmap = bitmap;
        }
    }
}
