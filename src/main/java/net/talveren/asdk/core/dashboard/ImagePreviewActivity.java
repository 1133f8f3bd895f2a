/*
 * Previews one image passed as a Uri under the uri extra and lets the user confirm or cancel. OK
 * returns the same Uri as result data with RESULT_OK, cancel returns RESULT_CANCELED, and OK is
 * hidden when no Uri was given. Each onStart reads the EXIF orientation and decodes the image
 * through ImageUploader.ImageData.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;

import jp.talveren.android.app.R;

public class ImagePreviewActivity extends Activity {

    private ImageView mImageView = null;
    private Uri mUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gree_image_preview);

        mImageView = (ImageView) findViewById(R.id.gree_image_preview);

        ImageButton btnOk = (ImageButton) findViewById(R.id.gree_button_ok);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(mUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ImageButton btnCancel = (ImageButton) findViewById(R.id.gree_button_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // With no intent or no uri extra only cancel stays usable, and mUri remains null, so
        // onStart shows nothing.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("uri")) {
                mUri = (Uri) intent.getParcelableExtra("uri");
            } else {
                btnOk.setVisibility(View.GONE);
            }
        } else {
            btnOk.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mUri != null) {
            int rotate = 0;
            try {
                // The Uri's path is used as a file name; an IOException or a non-numeric tag
                // leaves rotate at 0.
                ExifInterface exif = new ExifInterface(mUri.getPath());
                String exifAttr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (exifAttr != null) {
                    // rotate holds the raw EXIF orientation value, not an angle, and is passed
                    // unconverted to ImageData.
                    rotate = Integer.parseInt(exifAttr);
                }
            } catch (IOException e) {
                // なにもしない
            } catch (NumberFormatException e) {
                // なにもしない
            }

            // ImageData is an inner class, so it needs an ImageUploader instance; this runs on
            // every onStart, decoding the image again each time the activity becomes visible.
            ImageUploader.ImageData imageData = new ImageUploader(this).new ImageData(mUri, rotate);
            mImageView.setImageBitmap(imageData.mBitmap);
        }
    }

}
