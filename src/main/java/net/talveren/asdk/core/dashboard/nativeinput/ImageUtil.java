/*
 * Loads pictures that a camera or gallery app hands back and prepares them for sending as text.
 * startCameraFromFragment or startImageGalleryFromFragment launches the picker for a fragment, and
 * the caller keeps the returned camera URI. That URI, or the picked one, then goes to loadByUri
 * for a downsampled RGB_565 bitmap. Rotation is fixed either with getOrientation plus
 * getBase64String, which yields a Base64 JPEG, or with rotateImageIfRequired. The only shared
 * state is mFragment: isGrantedWriteExternalStoragePermission stores it before the permission
 * dialog's OK button uses it, so that check must come first.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.codec.Base64;
import net.talveren.asdk.core.util.Util;

/**
 * 画像に関するユーティリティ.
 */
public class ImageUtil {
    /**
     * Log tag passed to GLog whenever an exception is swallowed and only its stack trace is
     * logged.
     */
    private static final String TAG = ImageUtil.class.getName();
    /**
     * Suffix added to the package name to form the FileProvider authority;
     * deletePhotoUriFromFileProvider also searches URI strings for it to recognise files made
     * here.
     */
    private static final String FILEPROVIDER = ".fileprovider";
    /**
     * Request codes for the storage permission request; isRequestWriteExternalStoragePermission
     * accepts exactly these two values.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_WEB_CONTENT = 1;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_COMMUNITY = 16;

    /**
     * Set only when a runtime storage permission is required, and read by the OK button of the
     * permission dialog, so it stays null until that check has run.
     */
    private Fragment mFragment = null;

    /**
     * Uriで指定された画像を、Bitmapに読み込んで返す.
     *
     * @param uri 読み込む対象画像のUri
     * @param context Context
     * @return 読み込んだ画像のBitmap。取得に失敗したらnull
     */
    public Bitmap loadByUri(Uri uri, Context context) {
        Bitmap image = null;
        if (uri == null){
            return null;
        }
        try {
            // The stream is opened twice because the bounds-only decode consumes it; a second
            // stream is needed for the real decode.
            InputStream in = context.getContentResolver().openInputStream(uri);

            // 画像サイズを取得するために、一度ヘッダだけ読む.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Upper limit for the longer edge of the decoded image, read from an integer resource.
            int maxLength = context.getResources().getInteger(R.integer.gree_max_image_edge);
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight and returns
            // no bitmap.
            BitmapFactory.decodeStream(in, null, opt);
            opt.inJustDecodeBounds = false;

            // サンプルサイズを決める. 元画像のサイズが maxLength を下回るまで 1/2 する.
            opt.inSampleSize = 1;
            int origLength = Math.max(opt.outWidth, opt.outHeight);
            if (origLength > maxLength){
                // The exponent is log base 2 of origLength/maxLength, rounded to the nearest
                // integer. For 4000 against 1000 it is exactly 2, giving sample size 4 and a
                // 1000-pixel edge. For 3000 it is about 1.58, which rounds to 2, giving 750. For
                // 1400 it is about 0.49, which rounds to 0, so sample size stays 1 and the edge
                // stays 1400.
                double sampleExponentFloat = Math.log((double)maxLength / origLength) / Math.log(0.5);
                int sampleExponentFixedPoint = (int)Math.round(sampleExponentFloat);
                opt.inSampleSize = (int)Math.pow(2, sampleExponentFixedPoint);
            }

            // RGB_565 で読み込む.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;

            in.close();

            in = context.getContentResolver().openInputStream(uri);
            // Stays null if the content cannot be decoded as an image; the same null is returned
            // when opening or closing fails.
            image = BitmapFactory.decodeStream(in, null, opt);
            in.close();
        } catch (FileNotFoundException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        }
        return image;
    }


    /**
     * Uriで指定された画像の回転角を取得する.
     *
     * @param uri 対象画像のUri
     * @param context Context
     * @return 回転角. 取得できなければ 0.
     */
    public int getOrientation(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // Stays 0 when the query gives no cursor, no columns or no rows.
        int orientation = 0;
        if (cursor != null) {
            if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                // The media store value is in degrees, suitable as the orientation argument of
                // getBase64String.
                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Bitmapをbase64の文字列に変換して返す.
     *
     * @param bitmap Bitmap
     * @param orientation 回転角
     * @return Base64への変換結果
     */
    public String getBase64String(Bitmap bitmap, int orientation) {
        String base64String = "";
        if (bitmap == null){
            return base64String;
        }
        // Rotation is in degrees clockwise. With 90 or 270, width and height swap; with 0 the
        // bitmap is encoded as is.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64.OutputStream base64 = new Base64.OutputStream(baos);
        // JPEG at quality 100 is written through the Base64 encoder, so baos receives the encoded
        // text rather than raw JPEG bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, base64);
        try {
            // baos is read only after the encoder is closed. A close failure is only logged, and
            // whatever reached baos is still returned.
            base64.close();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        }
        base64String = new String(baos.toByteArray());
        return base64String;
    }

    /**
     * カメラに渡すためのファイル参照用のUriを作る.
     * <p>
     * 外部ストレージがマウントされていなければnullを返す.
     *
     * @param context Context
     */
    public Uri generateUriForCamera(final Context context) {
        File imageFile = null;
        Uri uri = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // The file name carries the current time to the second. A second call within the same
            // second gets the same name, and because existing files are kept, it reuses that file.
            String nowTime = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString();
            String fileName = nowTime + ".jpg";
            File storageDir = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            imageFile = new File(storageDir, fileName);

            try {
                if(!imageFile.exists()) {
                    imageFile.createNewFile();
                }
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }

            // 画像ストレージ直にはなく、FileProviderから実体を取得する.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+ImageUtil.FILEPROVIDER, imageFile);
        }
        return uri;
    }

    /**
     * カメラアプリを起動し、撮影された画像を取得する(Fragment対応).
     *
     * @param requestCode 処理コード. アプリがカメラから戻るときにそのまま伝達される
     * @param activity 呼び出し元Activity
     * @param fragment 呼び出し元Fragment
     * @return 撮影された画像へのUri。 カメラから戻る前にActivity側で保持し、戻った時にこれをloadByUri()に渡す.
     */
    public Uri startCameraFromFragment(int requestCode, Activity activity, Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        // A fresh instance is used; generateUriForCamera reads no instance state, so the result is
        // the same as with this.
        ImageUtil imageUtil = new ImageUtil();
        Uri uri = imageUtil.generateUriForCamera(activity);
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grant flags let the camera app write the picture through the content URI instead
            // of needing storage access of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Throws ClassCastException unless activity is a FragmentActivity. The result reaches the
        // fragment's onActivityResult with requestCode. If the URI is null, the camera starts
        // without EXTRA_OUTPUT and null is returned.
        FragmentActivity.class.cast(activity).startActivityFromFragment(fragment, intent, requestCode);
        return uri;
    }

    /**
     * 画像を選択するギャラリーアプリを起動する(Fragment対応).
     *
     * @param requestCode 処理コード. アプリがギャラリーから戻るときにそのまま伝達される
     * @param activity 呼び出し元Activity
     * @param fragment 呼び出し元Fragment
     */
    public void startImageGalleryFromFragment(int requestCode, Activity activity, Fragment fragment){
        Intent intent = new Intent();
        // Any image MIME type is accepted; the chosen content URI comes back in the result
        // Intent's data.
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        FragmentActivity.class.cast(activity).startActivityFromFragment(fragment, intent, requestCode);
    }

    /**
     * カメラ or ギャラリーを選択するダイアログを表示する.
     *
     * @param activity 用いるActivity. ダイアログの表示に使う.
     * @param listener ダイアログからの操作の受け手になるリスナ.
     */
    public void showSelectionDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Item order fixes the index the listener receives as which: 0 camera, 1 gallery, 2
        // cancel.
        final String[] items = {activity.getString(R.string.gree_uploader_camera),
                activity.getString(R.string.gree_uploader_gallery), activity.getString(android.R.string.cancel)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gree_uploader_selection_dialog_title)
                .setItems(items, listener)
                .show();
    }

    /**
     * アプリ内で作成したファイルを削除する.
     *
     * FileProviderを介したUriの場合のみ、Uriから直接削除する.
     */
    public static void deletePhotoUriFromFileProvider(Context context, Uri photoUri) {
        // A null URI and any URI whose string lacks FILEPROVIDER, such as a gallery pick, are left
        // untouched.
        if (photoUri != null && photoUri.toString().indexOf(ImageUtil.FILEPROVIDER) != -1) {
            context.getContentResolver().delete(photoUri, null, null);
        }
    }

    /** Shows a dialog that requests permission WRITE_EXTERNAL_STORAGE. */
    private void showPermissionError(Context context, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.greeapp_external_storage_permission_has_not_granted);
        builder.setMessage(R.string.greeapp_external_storage_permission_request_access_post_photo);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The outcome arrives in mFragment's onRequestPermissionsResult with this
                // requestCode, which isRequestWriteExternalStoragePermission can recognise.
                mFragment.requestPermissions(permissions, requestCode);
            }
        });
        builder.show();
    }

    /**
     * Checks if app has WRITE_EXTERNAL_STORAGE permission.
     *
     * @param context  this context
     * @param fragment the fragment to which the callback is sent.
     * @param requestCode  requestCode to differentiate from the callbacks.
     * @return true if permission is granted, false if not granted
     */
    public boolean isGrantedWriteExternalStoragePermission(
            Context context, Fragment fragment, final int requestCode) {
        // When no runtime permission is needed, true is returned at once and mFragment is not
        // changed.
        if (Util.isStorageRuntimePermissionRequired()) {
            mFragment = fragment;
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PermissionChecker.PERMISSION_GRANTED) {
                // False means the dialog is up and the caller should wait for the permission
                // result before using storage.
                showPermissionError(context, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     *  Rotates the image according to its EXIF orientation.
     *
     *  On Android 7.0+, the EXIF information is read through a file descriptor.
     */
    public static Bitmap rotateImageIfRequired(Bitmap image, Context context, Uri fileUri) {
        // try-with-resources closes the descriptor on every path. An IOException, including
        // FileNotFoundException on open, makes the method return null.
        try (ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(fileUri, "r")) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            ExifInterface exif;
            // From Android 7.0 the EXIF data is read through the open descriptor; below that, the
            // URI's path string is passed instead.
            if (Util.isVersionCodesN()) {
                exif = new ExifInterface(fileDescriptor);
            } else {
                exif = new ExifInterface(fileUri.getPath());
            }
            // A missing orientation tag counts as normal, so the bitmap comes back unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Mirrored and transposed EXIF orientations fall to the default branch and are not
            // corrected.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    image = ImageUtil.rotateImage(image, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    image = ImageUtil.rotateImage(image, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    image = ImageUtil.rotateImage(image, 270);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            GLog.printStackTrace(ImageUtil.TAG, e);
            // On failure null is returned even though the input bitmap was not recycled, so the
            // caller still owns it.
            image = null;
        }
        return image;
    }

    private static Bitmap rotateImage(Bitmap origin, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedImage = Bitmap.createBitmap(origin, 0, 0,
                origin.getWidth(), origin.getHeight(), matrix, true);
        // The input bitmap is recycled, so after any rotation the caller must use only the
        // returned bitmap.
        origin.recycle();
        return rotatedImage;
    }

    /**
     * Checks if requestCode is valid for handling in onRequestPermissionsResult(int, String[],
     * int[]).
     */
    public static boolean isRequestWriteExternalStoragePermission(int requestCode) {
        return requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_WEB_CONTENT
                || requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_COMMUNITY;
    }
}
