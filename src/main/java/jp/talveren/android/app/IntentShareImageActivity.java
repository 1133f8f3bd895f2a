/*
 * Shares an image received in EXTRA_STREAM. On resume it decodes the image at reduced size and
 * shows it in an ImageShareFragment, all found through one tag. Posting starts ImageUploadService
 * with the typed text and the original URI, then closes the screen. Permission results from the
 * base class are passed to the fragment when it exists.
 */
package jp.talveren.android.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;

public class IntentShareImageActivity extends IntentShareActivityBase {
    private static final String TAG = IntentShareImageActivity.class.getName();
    
    /**
     * openNativeInput, dismissNativeInput and onPermissionChecked all find the one dialog through
     * this tag.
     */
    private static final String TAG_DIALOG_FRAGMENT = "tag_dialog_fragment";

    /**
     * Set in openNativeInput and read in onPost, so the service uploads from the URI and never
     * receives the decoded bitmap.
     */
    private Uri mUri;

    private Bitmap mImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.recordLog("pg", "intent_gallery", null, null);
    }

    @Override
    public void onPost(Bundle data) {
        String message = data.getString("text");
        Intent service = new Intent(this, ImageUploadService.class);
        service.putExtra("key_text", message);
        service.putExtra("key_image_uri", mUri);
        startService(service);
        Logger.recordLog("evt", "intent_gallery_submit", null, null);
        // The screen closes right after the service starts, and the upload continues in the
        // service.
        finish();
    }

    @Override
    public void onCancel(Bundle data) {
        finish();
    }
    
    @Override
    protected void dismissNativeInput() {
    	FragmentManager manager = getSupportFragmentManager();
    	ImageShareFragment prev = (ImageShareFragment) manager.findFragmentByTag(TAG_DIALOG_FRAGMENT);
    	if(prev == null){
    		return;
    	}
    	prev.dismiss();
    	manager.beginTransaction().remove(prev);
    }
    
    @Override
    protected void openNativeInput(){
    	FragmentManager manager = getSupportFragmentManager();
    	ImageShareFragment prev = (ImageShareFragment) manager.findFragmentByTag(TAG_DIALOG_FRAGMENT);
    	// An existing dialog means the image is already loaded, so a resume does not decode it
    	// again.
    	if(prev != null){
    		return;
    	}
    	//メインスレッドでBitmapを読み込み
        mUri = getIntent().getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        if (mUri == null) {
            // A share without EXTRA_STREAM has no image to show, so the screen closes.
            finish();
            return;
        }
        try {
            InputStream inputStream = getContentResolver().openInputStream(mUri);
            //はじめにサイズを取得
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the width and height and allocates no pixels; it uses up
            // the stream, which is why the stream is reopened for the second decode.
            opts.inJustDecodeBounds = true;
            
            float maxEdge = this.getResources().getInteger(R.integer.gree_max_image_edge);
            BitmapFactory.decodeStream(inputStream, null, opts);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            if(opts.outWidth > maxEdge || opts.outHeight > maxEdge){
                // The exponent equals round(log2(longest edge / maxEdge)). With maxEdge 1024 and a
                // 3000x2000 image, log2(2.93) is 1.55, which rounds to 2, so the sample size is 4
                // and the result is 750x500. A 1400-pixel edge rounds to 0 and keeps the sample
                // size at 1.
                opts.inSampleSize = (int) Math.pow(2d, (int)Math.round(Math.log(maxEdge / (double)Math.max(opts.outWidth, opts.outHeight))/Math.log(0.5)));
            }
            // RGB_565 uses two bytes per pixel and keeps no alpha channel.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            inputStream.close();
            
            //データを取得
            inputStream = getContentResolver().openInputStream(mUri);
            // The second decode applies the sample size, and the smaller bitmap goes into the
            // fragment.
            mImage = BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            
            DialogFragment newFragment = ImageShareFragment.newInstance(mImage);
            newFragment.show(getSupportFragmentManager().beginTransaction(), TAG_DIALOG_FRAGMENT);


        } catch (FileNotFoundException e) {
            // On failure the error is logged and the screen closes without a dialog.
            GLog.printStackTrace(TAG, e);
            finish();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
            finish();
        }
    }

	/**
	 * If no dialog is showing, the permission result is dropped.
	 */
	@Override
	protected void onPermissionChecked(boolean isPermitted, boolean isPenalty) {
		FragmentManager manager = getSupportFragmentManager();
		if(manager != null){
			ImageShareFragment prev = (ImageShareFragment) manager.findFragmentByTag(TAG_DIALOG_FRAGMENT);
			if(prev != null){
				prev.onPermissionChecked(isPermitted, isPenalty);
			}
		}
	}
}
