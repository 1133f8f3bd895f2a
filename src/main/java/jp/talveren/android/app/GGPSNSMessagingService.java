/*
 * Receives Firebase Cloud Messaging data messages and turns them into notifications, but only once
 * GreePlatform has an instance and the injected IAuthorizer holds an OAuth access token. A numeric
 * contentType sends the payload to showNotificationForGreeApp, which posts a status-bar
 * notification, first downloading a large icon through ImageIconDownloadTask when one is given.
 * Anything else, including a missing contentType, goes to showNotificationForSDK, which fills a
 * MessageDescription from the "in-" prefixed keys and hands it to the injected MessageDispatcher.
 * Both paths drop messages whose user id differs from the OAuth user id. onNewToken passes each
 * refreshed token to GreeFCMUtil.register.
 */
package jp.talveren.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.MessageDispatcher;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.notifications.NotificationUtil;
import net.talveren.asdk.core.notifications.RelayActivity;
import net.talveren.asdk.core.notifications.ui.NotificationStatusView;
import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.ui.RoundCornerImage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public class GGPSNSMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GGPSNSMessagingService";

    // Notification message content field keys
    private static final String KEY_EXTRA_TYPE = "contentType";
    /**
     * Keys read from the data payload of server-originated messages; the SDK-originated path in
     * showNotificationForSDK reads literal "in-" keys instead.
     */
    private static final String KEY_EXTRA_USER_ID = "uid";
    private static final String KEY_EXTRA_REQUEST_ID = "rid";
    private static final String KEY_EXTRA_APP_ID = "aid";
    private static final String KEY_EXTRA_TEXT = "contentText";
    private static final String KEY_EXTRA_MESSAGE = "message";
    private static final String KEY_EXTRA_ICON = "icon";
    private static final String KEY_EXTRA_NTYPE = "ntype";
    private static final String KEY_EXTRA_PERMALINK = "permalink";
    private static final String KEY_EXTRA_SOUND = "sound";

    // Icon flag constants
    private static final int FLAG_USE_GREE_ICON = 0x000;
    /**
     * Values of the "in-iflag" field that pick the icon in showNotificationForSDK; an absent or
     * non-numeric flag leaves iFlag at 0, which is the default-logo case.
     */
    private static final int FLAG_USE_APP_ICON = 0x001;
    private static final int FLAG_USE_SHORT_URL_DOWNLOAD_ICON = 0x002;

    /**
     * Built once when the class is initialised, from the notification board URL and the current
     * app id.
     */
    private static final String SNS_NOTIFICATION_LIST_URL = Url
            .getNotificationBoardUrl() + "sns&from_push=" + Core.getAppId();

    // 1s=1000ms
    private static final int THOUSANDFOLD = 1000;

    /**
     * Only messages with a data payload are handled; for any other message only the sender is
     * logged. The checks run in order and each returns early, so nothing is built before the SDK
     * instance exists and the user holds an access token.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        GLog.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            GLog.d(TAG, "Message data payload: " + remoteMessage.getData());

            // CheckPoint1: Check SDK initialize.
            if (GreePlatform.instance() == null) {
                GLog.e(TAG, "SDK not initialized.");
                return;
            }
            // GREE SDK is already initialized.
            // CheckPoint2: If user never logged in, notification are dropped.
            IAuthorizer authorizer = Injector
                    .getInstance(IAuthorizer.class);
            if (!authorizer.hasOAuthAccessToken()) {
                GLog.i(TAG, "Not authorized.");
                return;
            }
            // GREE SDK is already authorized.
            // CheckPoint3: Judge notification type.
            // If contentType is numeric->That notification is from server.
            // Else->It is sent from cgp.
            try {
                // Server
                Integer.parseInt(remoteMessage.getData().get(KEY_EXTRA_TYPE));
                // Reached only when parseInt succeeded; a missing contentType makes parseInt(null)
                // throw NumberFormatException, so such messages take the SDK path in the catch
                // block.
                showNotificationForGreeApp(getApplicationContext(), remoteMessage.getData());
            } catch (NumberFormatException e) {

                // Client
                showNotificationForSDK(getApplicationContext(), remoteMessage.getData());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        GLog.d(TAG, "Refreshed token: " + token);

        // Each refreshed token is registered through GreeFCMUtil with the application context.
        GreeFCMUtil.register(this.getApplicationContext(), token);
    }

    /**
     * Builds a status-bar notification from a server payload. Callers must already know that
     * contentType parses as an int, since it is parsed again here without a catch. A missing uid
     * is accepted; only a uid that differs from the OAuth user id drops the message.
     */
    public void showNotificationForGreeApp(Context context, Map<String, String> data) {
        IAuthorizer authorizer = Injector
                .getInstance(IAuthorizer.class);

        // CheckPoint4: Check UserId
        // Compare UserId from cgp's data to this app's UserId.
        final int contentType = Integer.parseInt(data.get(KEY_EXTRA_TYPE));
        String uid = data.get(KEY_EXTRA_USER_ID);
        if (uid != null && !uid.equals(authorizer.getOAuthUserId())) {
            GLog.i(TAG, "Invalid User Id.[" + uid + "]  dropping notification message.");
            return;
        }
        final String message = data.get(KEY_EXTRA_MESSAGE);

        // An explicit ntype wins, and a non-numeric one such as "x" falls back to NTYPE_SNS;
        // without the key, chat content types map to NTYPE_CHAT and every other type to NTYPE_SNS.
        int ntype;
        if (data.containsKey(KEY_EXTRA_NTYPE)) {
            try {
                ntype = Integer.parseInt(data.get(KEY_EXTRA_NTYPE));
            } catch (NumberFormatException exception) {
                ntype = NotificationUtil.NTYPE_SNS;
            }
        } else {
            if (NotificationUtil.isChatNotification(contentType)) {
                ntype = NotificationUtil.NTYPE_CHAT;
            } else {
                ntype = NotificationUtil.NTYPE_SNS;
            }
        }

        final String appId = data.get(KEY_EXTRA_APP_ID);

        String tickerText = data.get(KEY_EXTRA_TEXT);

        // Sound is played only if the sound key is present.
        final boolean isSoundEnabled = data.containsKey(KEY_EXTRA_SOUND);

        // True only if neither a permalink nor a request id was sent.
        boolean noPermalink = false;
        // CheckPoint6: Permalink value is judged.
        // null="null" -> Notification shows the following after tapping notification->
        // SNSNotificationList

        // If permalink isn't null, check
        // permalink is valid.
        String permalink;
        // Three sources in priority order: an explicit permalink, where the literal string "null"
        // means none and any other value gets "&from_push=" plus the app id appended; otherwise a
        // request id turned into a request detail URL; otherwise no link, the only case that sets
        // noPermalink.
        if (data.containsKey(KEY_EXTRA_PERMALINK)) {
            // Permalink generation
            permalink = data.get(KEY_EXTRA_PERMALINK);
            if (permalink.equals("null")) {
                // If it equals to "null", it should be parsing as null.
                permalink = null;
            } else if (permalink != null) {
                permalink += "&from_push=" + Core.getAppId();
            }
        } else {
            if (data.containsKey(KEY_EXTRA_REQUEST_ID)) {
                String requestId = data.get(KEY_EXTRA_REQUEST_ID);
                permalink = generateRequestUrl(requestId);
                GLog.d(TAG, "Create RequestUrl:" + permalink);
            } else {
                permalink = null;
                noPermalink = true;
            }
        }
        GLog.d(TAG, "Permalink:" + permalink);

        // A link without an http scheme is discarded here while noPermalink keeps its earlier
        // value, so an invalid link behaves like an explicit "null" rather than like an absent
        // link.
        if (permalink != null) {
            if (!isValidUrl(permalink)) {
                // If permalink is invalid, show
                // SNSNotificationList.
                GLog.w(TAG, "permalink is invalid.");
                permalink = null;
            }
        }

        // CheckPoint7: If icon is valid, icon is
        // displayed. Else greeicon is displayed.
        // If icon isn't valid or it is null->gree logo.
        String largeIcon = null;
        // The icon is used only when it is present, is not the literal "null" and has an http
        // scheme; any other case posts the notification with the bundled icon and no large image.
        if (data.containsKey(KEY_EXTRA_ICON)) {
            largeIcon = data.get(KEY_EXTRA_ICON);
            if ("null".equals(largeIcon)) {
                largeIcon = null;
            } else if (!isValidUrl(largeIcon)) {
                largeIcon = null;
            }
        }
        GLog.d(TAG, "largeIcon:" + largeIcon);

        // CheckPoint8: Notification is issued.
        if (largeIcon != null) {
            // With an icon URL the notification is posted later, from
            // ImageIconDownloadTask.onPostExecute, once the download finishes or fails;
            // AsyncParams carries every value that post needs.
            AsyncParams params = new AsyncParams();
            params.context = context;
            params.tickerText = tickerText;
            params.contentType = contentType;
            params.message = message;
            params.permalink = permalink;
            params.isSoundEnabled = isSoundEnabled;
            params.imageUrl = largeIcon;
            params.nType = ntype;
            params.appId = appId;
            params.openPopupWindow = noPermalink;

            new ImageIconDownloadTask().execute(params);
            GLog.i(TAG, "AsyncTask start for download notification icon.");
        } else {
            // Without an icon the notification is posted at once with a null bitmap; the final
            // argument receives noPermalink.
            NotificationStatusView.notifyByStatusbar(context,
                    R.mipmap.gree_notification_icon, tickerText, contentType,
                    ntype, appId, message, permalink, isSoundEnabled, null,
                    noPermalink);
        }
        // The receive log and the NotificationDownloader run on both branches and do not wait for
        // the icon download.
        NotificationUtil.recordNotificationLog("evt", "push_notification_received", appId, ntype);

        NotificationDownloader downloader = new NotificationDownloader(context);
        downloader.execute(null);
    }

    /**
     * Handles SDK-originated payloads. The message is dropped unless "in-uid" is present and
     * equals the OAuth user id; badge counts are refreshed before the usePushNotification setting
     * is read, so counts update even when that setting is "false" (in any case) and nothing is
     * shown.
     */
    public void showNotificationForSDK(Context context, Map<String, String> data) {
        IAuthorizer authorizer = Injector
                .getInstance(IAuthorizer.class);
        MessageDispatcher dispatcher = Injector
                .getInstance(MessageDispatcher.class);

        // CheckPoint5: Uid is judged.
        // If Uid isn't equal to self-device's id or it isn't
        // exist, notification is discarded.
        final String uid = data.get("in-uid");
        if (uid == null) {
            // Dropped by no uid field.
            GLog.i(TAG, "Not found Uid in message. dropping notification message.");
            return;
        }

        if (!uid.equals(authorizer.getOAuthUserId())) {
            // Dropped by different uid.
            GLog.i(TAG, "Invalid Uid. dropping notification message.");
            return;
        }

        // CheckPoint6: Update badgecounts.
        Injector
                .getInstance(NotificationCounts.class)
                .updateCounts();

        // CheckPoint7: If content isn't needed for application,
        // notification is done.
        if ("false".equalsIgnoreCase(CoreData.get("usePushNotification"))) {
            return;
        }

        // CheckPoint8: Contents are retrieved to view, and
        // these are input by layout(here notification layout).
        final String typeString = data.get("in-type");
        // A missing or non-numeric "in-type" makes Integer.valueOf throw NumberFormatException,
        // and the message is dropped.
        int type = 0;
        try {
            type = Integer.valueOf(typeString);
        } catch (NumberFormatException e) {
            GLog.e(TAG, "Unknown notification type.");
            return;
        }

        MessageDescription description = new MessageDescription(null, null);

        description.setType(type);
        description.setMessage(data.get("in-title"));
        description.setUid(uid);
        String viewType = data.get("in-contentType");
        if (!TextUtils.isEmpty(viewType)) {
            description.setContentType(viewType);
        }

        // in-timer is in seconds and becomes milliseconds, e.g. "5" gives a duration of 5000. The
        // displayTimeForInGameNotification setting is read only when in-timer is empty or absent;
        // a non-numeric in-timer is logged and leaves the duration unset, with no fallback.
        String displayTimeForInGame = data.get("in-timer");
        if (!TextUtils.isEmpty(displayTimeForInGame)) {
            try {
                int time = Integer.valueOf(displayTimeForInGame);
                description.setDuration(time * THOUSANDFOLD);
            } catch (NumberFormatException e) {
                GLog.w(TAG, "Unknown notification display time format.");
            }
        } else {
            if (CoreData.containsKey("displayTimeForInGameNotification")) {
                displayTimeForInGame = CoreData
                        .get("displayTimeForInGameNotification");
                if (!TextUtils.isEmpty(displayTimeForInGame)) {
                    try {
                        int time = Integer.valueOf(displayTimeForInGame);
                        description.setDuration(time * THOUSANDFOLD);
                    } catch (NumberFormatException e) {
                        GLog.w(TAG, "Unknown notification display time format.");
                    }
                }
            }
        }

        // The optional integer fields below share one pattern: empty or absent values are skipped,
        // and unparseable ones are logged and leave the description's own value.
        String defaults = data.get("in-default");
        if (!TextUtils.isEmpty(defaults)) {
            try {
                description.setDefaultFlag(Integer.valueOf(defaults));
            } catch (NumberFormatException e) {
                GLog.w(TAG, "Unknown notification default flags.");
            }
        }

        String badge = data.get("in-badge");
        if (!TextUtils.isEmpty(badge)) {
            try {
                description.setBadge(Integer.valueOf(badge));
            } catch (NumberFormatException e) {
                GLog.w(TAG, "Unknown notification badge counts.");
            }
        }

        String soundFlag = data.get("in-sflag");
        if (!TextUtils.isEmpty(soundFlag)) {
            try {
                description.setSoundFlag(Integer.valueOf(soundFlag));
            } catch (NumberFormatException e) {
                GLog.w(TAG, "Unknown notification sound flags.");
            }
        }

        // Only types 4, 0x100, 0x200, 0x400 and 0x800 go on to be enqueued; 1, 2 and any other
        // value return without a notification. Types 0x100 and 0x200 also carry the "in-infokey"
        // value.
        switch (type) {
            case 1:
            case 2:
                GLog.w(TAG, "Not used notification type. type:" + type);
                return;
            case 4:
                break;
            case 0x100:
            case 0x200:
                description.setAdditionnalResId(data.get("in-infokey"));
                break;
            case 0x400:
            case 0x800:
                break;
            default:
                GLog.w(TAG, "Unknown notification type. type:" + type);
                return;
        }

        // Tapping the notification opens RelayActivity.
        description.setOnClickIntent(new Intent(context, RelayActivity.class));
        description.setRawSound(data.get("in-sound"));
        String iFlagString = data.get("in-iflag");
        int iFlag = 0;
        try {
            iFlag = Integer.valueOf(iFlagString);
        } catch (NumberFormatException e) {
            // set default icon(iFlag = FLAG_USE_GREE_ICON).
        }
        // Flag 2 with a token downloads the icon and returns early, so enqueueing happens in
        // downloadImage's callbacks and the debug setting below is not applied on that path. Flag
        // 2 without a token uses the default logo; an unrecognised flag sets no icon.
        switch (iFlag) {
            case FLAG_USE_SHORT_URL_DOWNLOAD_ICON: {
                String token = data.get("in-itoken");
                if (token == null) {
                    description.setIcon(RR
                            .drawable("gree_notification_logo"));
                } else {
                    // token allows to download icon in game.
                    // tokens are oauth in its urls.
                    downloadImage(context, dispatcher, token, description);
                    return;
                }
                break;
            }
            case FLAG_USE_APP_ICON:
                description
                        .setIcon(RR.drawable("app_notification_logo"));
                break;
            case FLAG_USE_GREE_ICON:
                description
                        .setIcon(RR.drawable("gree_notification_logo"));
                break;
            default:
                break;
        }

        // Boolean.valueOf gives true only for "true", ignoring case, so a missing enableLogging
        // setting leaves debug off.
        MessageDispatcher.setDebug(Boolean.valueOf((CoreData
                .get("enableLogging", "false"))));

        dispatcher.enqueue(context, description);

    }

    /**
     * For requestId "42" the result is the games URL, then
     * "service/request/detail/42/?from_push=", then the current app id. The id is appended as
     * given, without encoding.
     */
    private final String generateRequestUrl(String requestId) {
        StringBuilder sb = new StringBuilder();
        sb.append(Url.getGamesUrl());
        sb.append("service/request/detail/");
        sb.append(requestId);
        sb.append("/?from_push=");
        sb.append(Core.getAppId());
        return sb.toString();
    }

    /**
     * Accepts any URL whose scheme begins with "http", which covers both http and https; a string
     * without a scheme, such as a relative path, fails.
     */
    private boolean isValidUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null && uri.getScheme() != null
                && (uri.getScheme().startsWith("http") || uri.getScheme()
                .startsWith("https"))) {
            return true;
        }
        return false;
    }

    /**
     * Downloads the large icon off the main thread, then posts the notification from onPostExecute
     * on the main thread, with the bitmap or with null if the download failed.
     */
    private class ImageIconDownloadTask extends AsyncTask<AsyncParams, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground completes.
         */
        private AsyncParams mParams;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(AsyncParams... params) {

            HttpURLConnection http = null;
            try {
                GLog.d(TAG, "Download icon:" + params[0].imageUrl);
                mParams = params[0];
                URL url = new URL(params[0].imageUrl);
                http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.connect();

                int stat = http.getResponseCode();
                InputStream in = null;
                // Any status below 404 is read as an image, e.g. 200 is decoded while 404 or 500
                // falls through to return null; decodeStream itself gives null for data it cannot
                // decode.
                if (stat < HttpURLConnection.HTTP_NOT_FOUND) {
                    in = http.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                }
            } catch (MalformedURLException e) {
                GLog.printStackTrace(TAG, e);
            } catch (UnknownServiceException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                // Releases the connection, and its stream, on every path.
                if (http != null) {
                    http.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download still posts the notification, just without the large image.
            if (result == null) {
                GLog.w(TAG, "download failed. url:" + mParams.imageUrl);
            } else {
                GLog.i(TAG, "download success.:" + mParams.imageUrl);
            }

            NotificationStatusView.notifyByStatusbar(mParams.context,
                    R.mipmap.gree_notification_icon, mParams.tickerText, mParams.contentType,
                    mParams.nType, mParams.appId, mParams.message, mParams.permalink,
                    mParams.isSoundEnabled, result, mParams.openPopupWindow);
        }

    }

    /**
     * Carries the values gathered in showNotificationForGreeApp to ImageIconDownloadTask;
     * openPopupWindow holds noPermalink.
     */
    protected class AsyncParams {
        public Context context;
        public String tickerText;
        public int contentType;
        public String message;
        public String permalink;
        public boolean isSoundEnabled;
        public String imageUrl;
        public int nType;
        public String appId;
        public boolean openPopupWindow;
    }

    /**
     * Fetches the icon through BitmapClient using the token. On success the bitmap gets rounded
     * corners; on failure the default logo is set; in both cases the description is enqueued, so
     * the message is delivered whatever the download outcome.
     */
    private void downloadImage(final Context context, final MessageDispatcher dispatcher,
            final String token, final MessageDescription description) {

        BitmapClient client = new BitmapClient();
        client.oauth(token, 0,
                null, false,
                new OnResponseCallbackInternal<Bitmap>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                            Bitmap response) {
                        {

                            final RoundCornerImage roundImage = new RoundCornerImage(response);
                            Bitmap cornerBitmap = roundImage.getRoundedBitmap();
                            description.setBitmapIcon(cornerBitmap);
                            dispatcher.enqueue(context, description);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers,
                            String response) {
                        description
                                .setIcon(RR.drawable("gree_notification_logo"));
                        dispatcher
                                .enqueue(context, description);
                    }

                });

    }
}
