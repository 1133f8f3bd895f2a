package net.talveren.asdk.core.dashboard;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.util.Util;

/**
 * A view which downloads an image and shows it with pan and zoom support.
 */
public class OnlineImageView extends LinearLayout {

	private static final String LOG_TAG = "OnlineImageView";

	private static final float MAX_SCALE = 5.0f;

	// Image loading components
	private String mPreUrl = null;
	private ImageView mImageView = null;
	private ProgressBar mLoadingIndicator = null;
	private ImageView mErrorLoadingImageView = null;
	private ITaskExecutor mTaskExecutor;

	/**
	 * Downloaded image.
	 */
	private Bitmap mBitmap = null;

	private float mInitialScale = 1.0f;

	private float mInitialX = 0.0f;

	private float mInitialY = 0.0f;

	private float mCurrentScale = 1.0f;

	private float mCurrentX = 0.0f;

	private float mCurrentY = 0.0f;

	private boolean mIsFitLeft = false;

	private boolean mIsFitRight = false;

	private boolean mIsOutOfViewHeight = false;

	/**
	 * The constructor.
	 *
	 * @param context
	 */
	public OnlineImageView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * The constructor.
	 *
	 * @param context
	 * @param attrs
	 */
	public OnlineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Returns scale.
	 *
	 * @return scale.
	 */
	public float getCurrentScale() {
		return mCurrentScale;
	}

	/**
	 * Load image.
	 *
	 * @param url
	 */
	public void load(final String url) {
		if (url == null) {
			return;
		}

		// A repeat load of the same URL with a bitmap still held skips the download and only
		// restores the fitted, centred view.
		if ((mPreUrl != null) && mPreUrl.equals(url) && (mBitmap != null)) {
			resetTransform();
		} else {
			mTaskExecutor.execute(new ImageDownloadTask(), new String[]{url});
		}
		// Recorded even when a download is started, so the error view's tap handler retries this
		// URL.
		mPreUrl = url;
	}

	/**
	 * Save the lastly downloaded image to the external storage.<br>
	 */
	public void save() {
		// The task keeps a copy of the bitmap current at this call, so a load that recycles mBitmap
		// meanwhile cannot break the save. If nothing has loaded, its save() returns false and a
		// failure notification is posted.
		mTaskExecutor.execute(new ImageSaveTask(mBitmap == null ? null : mBitmap.copy(mBitmap.getConfig(), false)));
	}

	/**
	 * Deletes the image.
	 */
	public void clearImage() {
		// The view is detached from the bitmap before it is recycled, so it never draws recycled
		// pixels.
		mImageView.setImageBitmap(null);

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Reset the transform.
	 */
	public void resetTransform() {
		if (mBitmap == null) {
			return;
		}

		mCurrentScale = 1.0f;
		mCurrentX = 0.0f;
		mCurrentY = 0.0f;

		// Initialize initial position and scale
		float width = getWidth();
		float height = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();

		// The smaller ratio fits the whole image inside the view. For a 1080x1920 view and a
		// 540x540 bitmap, the ratios are 2.0 and about 3.56, so the initial scale is 2.0.
		float horizontalScale = width / bitmapWidth;
		float verticalScale = height / bitmapHeight;

		if (horizontalScale < verticalScale) {
			mInitialScale = horizontalScale;
		} else {
			mInitialScale = verticalScale;
		}

		// This centres the unscaled bitmap. applyCurrentTransform then scales about the bitmap's
		// centre, so it stays centred. With width 1080 and bitmap width 540, this gives 270.
		mInitialX = (width - bitmapWidth) * 0.5f;
		mInitialY = (height - bitmapHeight) * 0.5f;

		// Initialize flags
		mIsFitLeft = true;
		mIsFitRight = true;

		// Apply initial transform
		applyCurrentTransform();
	}

	/**
	 * Translate
	 *
	 * @param x from -1.0 to 1.0
	 * @param y from -1.0 to 1.0
	 */
	public void translate(float x, float y) {
		if (mBitmap == null) {
			return;
		}

		// Calculate the max/min threshold.
		float lateralThreshold = ((mBitmap.getWidth() * mInitialScale * mCurrentScale) - getWidth()) * 0.5f;

		// Calculate the current x position.
		if (lateralThreshold > 0) {
			mCurrentX += x;
			// The positive bound aligns the image's left edge with the view's left edge, and the
			// negative bound does the same for the right edge. translate only sets these flags;
			// scale() above 1.0 clears them.
			if (mCurrentX > lateralThreshold) {
				mCurrentX = lateralThreshold;
				mIsFitLeft = true;
			} else if (mCurrentX < -lateralThreshold) {
				mCurrentX = -lateralThreshold;
				mIsFitRight = true;
			}
		} else {
			// When the image is no wider than the view, it stays horizontally centred.
			mCurrentX = 0.0f;
		}

		// Calculate the max/min threshold.
		float verticalThreshold = ((mBitmap.getHeight() * mInitialScale * mCurrentScale) - getHeight()) * 0.5f;

		// Calculate the current y position.
		if (verticalThreshold > 0) {
			mCurrentY += y;
			// The flag is set only when y moves within range. A clamped move leaves it unchanged,
			// and it is reset when the image fits vertically or the scale returns to 1.0.
			if (mCurrentY > verticalThreshold) {
				mCurrentY = verticalThreshold;
			} else if (mCurrentY < -verticalThreshold) {
				mCurrentY = -verticalThreshold;
			} else {
				mIsOutOfViewHeight = true;
			}
		} else {
			mCurrentY = 0.0f;
			mIsOutOfViewHeight = false;
		}

		applyCurrentTransform();
	}

	/**
	 * Scale the current image.
	 *
	 * @param scaleFactor
	 */
	public void scale(float scaleFactor) {
		if (mBitmap == null) {
			return;
		}

		// Calculate the current scale.
		mCurrentScale *= scaleFactor;
		// The user scale is kept in [1.0, MAX_SCALE]. Any product at or below 1.0, including from
		// a zero or negative factor, snaps back to the fitted state.
		if (mCurrentScale > 1.0f) {
			mIsFitLeft = false;
			mIsFitRight = false;
			if (mCurrentScale > MAX_SCALE) {
				mCurrentScale = MAX_SCALE;
			}
		} else {
			mCurrentScale = 1.0f;
			mIsFitLeft = true;
			mIsFitRight = true;
			mIsOutOfViewHeight = false;
		}

		applyCurrentTransform();
	}

	/**
	 * Checks if the image is out of view height.
	 *
	 * @return true if out of view height.
	 */
	public boolean isOutOfDisplayHeight() {
		return mIsOutOfViewHeight;
	}

	/**
	 * Checks if the left is fit.
	 *
	 * @return true if the left is fit.
	 */
	public boolean isFitLeft() {
		if (mBitmap == null) {
			return true;
		}
		return mIsFitLeft;
	}

	/**
	 * Checks if the right is fit.
	 *
	 * @return true if the right is fit.
	 */
	public boolean isFitRight() {
		if (mBitmap == null) {
			return true;
		}
		return mIsFitRight;
	}

	/**
	 * Checks if the image loading error was occurred.
	 *
	 * @return true if error view is shown.
	 */
	public boolean isShownError() {
		// Error state is read from the error view's visibility, not from a separate flag.
		return (mErrorLoadingImageView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Show the loading indicator.
	 */
	public void showLoadingIndicator() {

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.gree_rotate);
		// The spinner repeats until hideLoadingIndicator clears the animation.
		animation.setRepeatCount(Animation.INFINITE);
		mLoadingIndicator.startAnimation(animation);

		mLoadingIndicator.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
		mErrorLoadingImageView.setVisibility(View.GONE);
	}

	/**
	 * Hide the loading indicator. (stop animation)
	 */
	public void hideLoadingIndicator() {
		mLoadingIndicator.setVisibility(View.GONE);
		mLoadingIndicator.clearAnimation();
	}

	/**
	 * Hides all view.
	 */
	public void hideViews() {
		hideLoadingIndicator();
		mImageView.setVisibility(View.GONE);
		mErrorLoadingImageView.setVisibility(View.GONE);
	}

	/**
	 * Show the image view.
	 */
	public void showImageView() {
		hideLoadingIndicator();
		mImageView.setVisibility(View.VISIBLE);
		mErrorLoadingImageView.setVisibility(View.GONE);
	}

	/**
	 * Show the error message view.
	 *
	 * @param resId
	 */
	public void showErrorMessage(int resId) {
		hideLoadingIndicator();
		mImageView.setVisibility(View.GONE);
		mErrorLoadingImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Initialize OnlineImageView.
	 */
	private void initialize() {
		Context context = getContext();

		// Set layout.
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		// Set error message view.
		mErrorLoadingImageView = new ImageView(context);

		// Set Image.
		mErrorLoadingImageView.setImageResource(R.drawable.gree_spinner);

		// Set layout param.
		mErrorLoadingImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Set tap listener.
		mErrorLoadingImageView.setOnClickListener(new OnClickListener() {
			/**
			 * Callback when tapped the error image view.<br>
			 *
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 * @param view
			 */
			@Override
			public void onClick(final View view) {
				mImageView.setVisibility(View.VISIBLE);
				mErrorLoadingImageView.setVisibility(View.GONE);
				// The retry reuses the last URL given to load().
				mTaskExecutor.execute(new ImageDownloadTask(), new String[]{mPreUrl});
			}
		});

		// resize error image
		BitmapFactory.Options option = new BitmapFactory.Options();
		// This reads only the drawable's dimensions, without allocating pixels. They serve as the
		// pivot for the 0.7 scale below.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.gree_spinner, option);

		mErrorLoadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
		final float defaultImageScale = 0.7f;
		Matrix matrix = new Matrix();
		// The pivot is (outWidth, outHeight), the drawable's bottom-right corner.
		matrix.postScale(defaultImageScale, defaultImageScale, option.outWidth, option.outHeight);
		mErrorLoadingImageView.setImageMatrix(matrix);

		// Add the error image view.
		addView(mErrorLoadingImageView);

		// Hide the error image view at the first.
		mErrorLoadingImageView.setVisibility(View.GONE);

		// Set loading indicator.
		mLoadingIndicator = new ProgressBar(context);
		Drawable spinnerDrawable = getContext().getResources().getDrawable(R.drawable.gree_spinner);
		mLoadingIndicator.setIndeterminateDrawable(spinnerDrawable);

		// Set layout param.
		mLoadingIndicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// Add the indicator.
		addView(mLoadingIndicator);

		// Hide at the first.
		mLoadingIndicator.setVisibility(View.GONE);

		// Set image view.
		mImageView = new ImageView(context);

		// Set layout param.
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// set scale type
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);

		// Add image view.
		addView(mImageView);

		// Hide image view at the first.
		mImageView.setVisibility(View.GONE);

		// Show loading indicator.
		showLoadingIndicator();

		// init transform
		mImageView.setImageMatrix(new Matrix());

		// Create task executor
		mTaskExecutor = TaskExecutorFactory.getTaskExecutor(2);
	}

	/**
	 * Apply current transform.
	 */
	private void applyCurrentTransform() {
		if (mBitmap == null) {
			return;
		}

		// Get current image matrix.
		Matrix imageMatrix = mImageView.getImageMatrix();
		// A fresh matrix is the fallback when the view reports none.
		if (imageMatrix == null) {
			imageMatrix = new Matrix();
		}

		// Set initial transform
		float finalX = mInitialX + mCurrentX;
		float finalY = mInitialY + mCurrentY;
		// Translate first, then scale about the translated bitmap centre. The centre stays where
		// resetTransform put it: a 540-wide bitmap at x 270 has its centre at 540, the middle of a
		// 1080-wide view.
		imageMatrix.setTranslate(finalX, finalY);
		float finalScale = mInitialScale * mCurrentScale;
		imageMatrix
				.postScale(finalScale, finalScale, finalX + (mBitmap.getWidth() * 0.5f), finalY + (mBitmap.getHeight() * 0.5f));

		// set current transform
		mImageView.setImageMatrix(imageMatrix);

		// refresh UI
		mImageView.invalidate();
	}

	/**
	 * Image download task.
	 */
	private class ImageDownloadTask extends Task<String, Void, Bitmap> {
		/**
		 * Callback method which is executed before Asynchronous processing.
		 *
		 * @see net.talveren.asdk.core.concurrent.Task#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The previous bitmap is released before the new download starts.
			showLoadingIndicator();
			clearImage();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see net.talveren.asdk.core.concurrent.Task#doInBackground(Params[])
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			URL downloadUrl;
			HttpURLConnection httpConnection = null;
			try {
				downloadUrl = new URL(params[0]);
				httpConnection = (HttpURLConnection)downloadUrl.openConnection();

				// Set Http Request
				httpConnection.setRequestMethod("GET");

				// access
				httpConnection.connect();

				// Http Response Code
				int responseCode = httpConnection.getResponseCode();

				// Success
				if (responseCode < HttpURLConnection.HTTP_NOT_FOUND) {
					// Download the image
					InputStream in = httpConnection.getInputStream();
					// decodeStream returns null for data it cannot decode, and onPostExecute shows
					// the error view for that.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				}

			} catch (MalformedURLException e) {

				// Not loaded properly.
				GLog.printStackTrace(LOG_TAG, e);

			} catch (UnknownServiceException e) {
				// Not loaded properly.
				GLog.printStackTrace(LOG_TAG, e);

			} catch (IOException e) {
				// Not loaded properly.
				GLog.printStackTrace(LOG_TAG, e);
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				showErrorMessage(R.string.gree_image_view_failed_to_download_the_photo);
			} else {
				// mBitmap must be set before resetTransform, which returns early while it is null.
				mBitmap = result;
				mImageView.setImageBitmap(mBitmap);
				showImageView();
				resetTransform();
			}
		}
	}

	/**
	 * Save current image to the external storage.
	 */
	private class ImageSaveTask implements Runnable {
		/**
		 * This shadows the outer mBitmap with a copy of it, so a later clearImage() neither changes
		 * nor recycles what this task holds.
		 */
		private Bitmap mBitmap = null;

		private static final int CONTENT_VALUES_SIZE = 5;

		/**
		 * Compress quality
		 */
		private static final int COMPRESS_QUALITY = 100;

		/**
		 * The constructor.
		 *
		 * @param bitmap
		 */
		public ImageSaveTask(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		/**
		 * Save the lastly downloaded image and notify the result.
		 */
		@Override
		public void run() {
			// Obtain Context.
			Context context = getContext();

			// Get notification manager.
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			// If the notification was displayed, hide it.
			notificationManager
					.cancel(getResources().getInteger(R.integer.gree_notification_id_downloaded));

			// Create the download result message.
			boolean result = save();
			String message;
			if (result) {
				message = context.getResources().getString(R.string.gree_image_view_download_complete_message);
			} else {
				message = context.getResources().getString(R.string.gree_image_view_download_failure_message);
			}

			// notification builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
			builder.setAutoCancel(true);
			builder.setContentTitle(context.getString(R.string.greeapp_app_name));
			builder.setContentText(message);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.gree_stat_sys_download_anim0);
			// The empty intent only satisfies the content-intent slot. FLAG_IMMUTABLE is required
			// for PendingIntents on API 31+.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

			// Show the notification.
			GreeFCMUtil.setupNotificationChannel(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
			notificationManager.notify(getResources().getInteger(R.integer.gree_notification_id_downloaded), builder.build());
		}

		/**
		 * Save loaded image to db.<br>
		 *
		 * @return true if saved.
		 */
		private boolean save() {
			if (mBitmap == null) {
				return false;
			}

			// Check the external storage status.
			if (!Util.externalStorageIsMounted()) {
				return false;
			}

			// Save to the gallery
			long now = System.currentTimeMillis();
			final String DATE_TIME_FORMAT = "yyyy-MM-dd_kk.mm.ss";
			// The name comes from the current time to the second, so two saves within the same
			// second get the same display name.
			String desc = DateFormat.format(DATE_TIME_FORMAT, now) + ".jpg";

			// Set Photo parameters.
			ContentValues v = new ContentValues(CONTENT_VALUES_SIZE);
			v.put(MediaStore.Images.Media.DISPLAY_NAME, desc);
			v.put(MediaStore.Images.Media.TITLE, desc);
			// DATE_ADDED is in seconds and DATE_TAKEN in milliseconds.
			v.put(MediaStore.Images.Media.DATE_ADDED, Long.valueOf(now / 1000));
			v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			v.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(now));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On API 29+ the entry stays pending, hidden from other apps, until the write
				// below finishes and the flag is cleared.
				v.put(MediaStore.Images.Media.IS_PENDING, 1);
			}

			ContentResolver resolver = getContext().getApplicationContext().getContentResolver();
			Uri uri = resolver.insert(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
			if (uri == null) {
				return false;
			}

			String fileName = null;
			String[] columns = { MediaStore.Images.Media.DATA };
			// If the provider reports a file path for the new entry, its parent directory is
			// created before writing.
			Cursor cursor = getContext().getApplicationContext().getContentResolver().query(uri, columns, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fileName = cursor.getString(0);
				}
				cursor.close();
			}

			if (fileName != null) {
				GLog.d(LOG_TAG, fileName);
				(new File(fileName)).getParentFile().mkdirs();
			}

			try {
				ParcelFileDescriptor pf = resolver.openFileDescriptor(uri, "w");
				// Closing this stream also closes the file descriptor.
				FileOutputStream outStream = new ParcelFileDescriptor.AutoCloseOutputStream(pf);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, outStream);
				outStream.flush();
				outStream.close();

				// Clear the pending flag so the image becomes visible to others.
				v.clear();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					v.put(MediaStore.Images.Media.IS_PENDING, 0);
					resolver.update(uri, v, null, null);
				}

				return true;
			} catch (IOException e) {
				GLog.printStackTrace(LOG_TAG, e);
				return false;
			}
		}

	}
}
