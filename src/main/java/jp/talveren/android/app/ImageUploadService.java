/*
 * Uploads an image with optional text as a post, on the worker thread of an IntentService, and
 * reports progress through one status-bar notification. onHandleIntent shows an uploading notice,
 * decodes the image at KEY_IMAGE_URI down to a bounded size, encodes it as Base64 JPEG through
 * getBase64String and sends a JSON-RPC Mood.add request through SnsApi. Its callbacks cancel the
 * uploading notice and post success or failure. Every notice uses NOTIFICATION_ID_SHARE_IMAGE, so
 * each one replaces the previous.
 */
package jp.talveren.android.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.codec.Base64;
import net.talveren.asdk.core.dashboard.SnsApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadService extends IntentService {

    private static final int NOTIFICATION_ID_SHARE_IMAGE = 101;

    private static final String TAG = ImageUploadService.class.getName();
    /**
     * Assigned at the start of onHandleIntent; notifyString and the SnsApi callbacks rely on it
     * being set first.
     */
    private NotificationManager mNotificationManager;

    public static final String KEY_TEXT = "key_text";
    public static final String KEY_IMAGE_URI = "key_image_uri";

    public ImageUploadService() {
        super(ImageUploadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is set up before the first notifyString call, which posts on GreeFCMUtil's
        // general channel.
        GreeFCMUtil.setupNotificationChannel(this, mNotificationManager);

        Resources resources = getResources();
        notifyString(resources.getString(R.string.greeapp_upload_title_image),
                resources.getString(R.string.greeapp_uploading_image));

        SnsApi snsApi = new SnsApi();

        String snsText = intent.getStringExtra(KEY_TEXT);
        Uri image = intent.getParcelableExtra(KEY_IMAGE_URI);

        InputStream snsImageIS;
        Bitmap snsImage = null;
        String snsImageString = null;
        try {
            snsImageIS = getContentResolver().openInputStream(image);
            int rotate = 0;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions; the stream is then closed and reopened,
            // because this pass has consumed it.
            options.inJustDecodeBounds = true;

            // 最大辺を取得
            float maxSize = getResources().getInteger(R.integer.gree_max_image_edge);

            BitmapFactory.decodeStream(snsImageIS, null, options);

            options.inJustDecodeBounds = false;

            // サイズを求める
            options.inSampleSize = 1;
            // The sample size is 2 raised to the rounded base-2 log of longest side over the
            // limit. With a limit of 1024, a 4000 px side gives about 1.97, rounded to 2, so
            // inSampleSize is 4 and the side becomes 1000; a 2500 px side rounds 1.29 to 1, giving
            // 2 and 1250, so the result can still exceed the limit.
            if (options.outWidth > maxSize || options.outHeight > maxSize) {
                options.inSampleSize = (int)Math.pow(2.0,
                        (int)Math.round(Math.log(maxSize
                                / (double)Math.max(options.outWidth, options.outHeight))
                                / Math.log(0.5)));
            }
            // 設定
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            snsImageIS.close();

            // 再度開き、画像を取得
            snsImageIS = getContentResolver().openInputStream(image);
            // The second decode applies the sample size and RGB_565, two bytes per pixel with no
            // alpha; a null result becomes an empty string in getBase64String and is reported as a
            // failure below.
            snsImage = BitmapFactory.decodeStream(snsImageIS, null, options);

            snsImageIS.close();

            // Base64文字列を作る
            snsImageString = getBase64String(snsImage, rotate);

        } catch (FileNotFoundException e) {
            GLog.printStackTrace(TAG, e);
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        }
        if (snsImageString == null || snsImageString.isEmpty()) {
            // The image could not be opened or decoded: nothing is posted and the failure is shown.
            notifyString(resources.getString(R.string.greeapp_post_failure_image),
                    resources.getString(R.string.greeapp_post_failure_image));
            return;
        }

        try {
            // The envelope is parsed from a fixed JSON-RPC 2.0 string, then given a params object
            // holding the text and the Base64 photo.
            String snsJSON = "{\"jsonrpc\":\"2.0\",\"method\":\"Mood.add\"}";

            JSONObject jsonObj = new JSONObject(snsJSON);

            // パラメータ作成
            JSONObject params = new JSONObject();
            params.put("text", snsText);
            // A null text makes put remove that key.
            params.put("photo", snsImageString);

            // パラメータを付加
            jsonObj.put("params", params);
            // Both callbacks cancel the uploading notice before posting the outcome; on failure
            // the response body is also logged.
            snsApi.request(jsonObj, new SnsApi.SnsApiListener() {
                @Override
                public void onSuccess(int httpStatusCode, Map<String, List<String>> headers,
                        String body) {
                    Resources resources = getResources();
                    mNotificationManager.cancel(NOTIFICATION_ID_SHARE_IMAGE);
                    notifyString(resources.getString(R.string.greeapp_post_success_image),
                            resources.getString(R.string.greeapp_post_success_image));
                }

                @Override
                public void onFailure(int httpStatusCode, Map<String, List<String>> headers,
                        String body) {
                    Resources resources = getResources();
                    mNotificationManager.cancel(NOTIFICATION_ID_SHARE_IMAGE);
                    notifyString(resources.getString(R.string.greeapp_post_failure_image),
                            resources.getString(R.string.greeapp_post_failure_image));
                    GLog.w(TAG, body);
                }
            });
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * The content intent wraps an empty Intent, and setAutoCancel removes the notice when tapped.
     * The title argument appears only as ticker text; the shown title is always the app name.
     */
    private void notifyString(String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setTicker(title)
                .setContentTitle(getResources().getString(R.string.greeapp_app_name))
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.gree_notification_icon)
                .setAutoCancel(true);

        Notification notification = builder.build();

        mNotificationManager.notify(NOTIFICATION_ID_SHARE_IMAGE, notification);
    }

    /**
     * Return image data based Base64 format
     * 
     * @param bitmap
     * @param rotate degrees to rotate the image by
     * @return Base64 encoded JPEG, or an empty string if bitmap is null
     */
    private String getBase64String(Bitmap bitmap, int rotate) throws IOException {
        // A null bitmap, from a failed decode, yields an empty string, which onHandleIntent treats
        // as a failure.
        if (bitmap == null) {
            return "";
        }
        // 回転があれば、Matrixで回す
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        // jpegに変換（最高画質で）
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG bytes at quality 100 go through the Base64 encoder into the byte buffer, which is
        // read into the returned string only after the encoder is closed.
        Base64.OutputStream base64 = new Base64.OutputStream(byteArrayOutputStream);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, base64);
        base64.close();
        return new String(byteArrayOutputStream.toByteArray());
    }
}
