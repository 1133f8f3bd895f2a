/*
 * Builds a screen for sharing a web link that arrives inside free text: onCreate pulls the first
 * http(s) link out of the argument text, and onCreateView loads it in a hidden WebView so the page
 * title can be read. onAuth then asks SnsApi for the page's image URLs, and a loader downloads one
 * of them as a thumbnail. The title step and the thumbnail step finish independently, and each
 * sets its own flag, mTitleLoaded or mThumbLoaded. turnOnWebSummary swaps the spinner for the
 * summary only after both flags are set, whatever order they finish in. Posting stays disabled
 * until onPermissionChecked allows it, and onPostButton passes the comment and link to mCallback.
 */
package jp.talveren.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.SnsApi;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputFragmentBase;
import net.talveren.asdk.core.request.GreeHttpURLConnectionUtil;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

public class URLShareFragment extends NativeInputFragmentBase implements LoaderManager.LoaderCallbacks<Bitmap>{

    private static final String TAG = URLShareFragment.class.getName();
	private static final int SAMPLE_THRESHOLD = 512;
	/**
	 * Width in dp; setBitmapToThumb multiplies it by screen density, so at density 2 the thumbnail
	 * is 240 px wide and 180 px high.
	 */
	private static final int THUMB_WIDTH = 120;//DP
	/**
	 * The same id is used by restartLoader and destroyLoader, so both calls act on one download
	 * loader.
	 */
	private static final int DOWNLOAD_TASK_ID = 1;
	/**
	 * Holds the raw shared text in the fragment arguments, and holds the extracted link in the
	 * bundle built by onPostButton.
	 */
	public static final String KEY_URL = "key_url";
	/**
	 * One static handler serves every instance. Each message carries its fragment in msg.obj, so
	 * the handler updates whichever fragment's WebView finished loading. It is bound to the looper
	 * of the thread that initializes the class.
	 */
	private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            URLShareFragment dialog = (URLShareFragment) msg.obj;
            if (dialog != null) {
                TextView urlTextView = (TextView) dialog.mRootView.findViewById(R.id.web_url);
                // When the link has a host, only the host is shown. A link without a host falls
                // back to the full URI string.
                if (isValidUri(dialog.mUri)) {
                    String urlStr = dialog.mUri.toString();
                    String host = dialog.mUri.getHost();
                    if (host != null)
                    	urlTextView.setText(host);
                    else
                    	urlTextView.setText(urlStr);
                }
                TextView webTitle = (TextView) dialog.mRootView.findViewById(R.id.web_title);
                String pageTitle = dialog.mWebView.getTitle();
                // The title is written only once. Later onPageFinished calls, for example from
                // redirects, cannot overwrite it, and neither can the failure text set by
                // webInfoFailed. A page without a title still settles the title step.
                if (pageTitle != null && !pageTitle.equals("") && webTitle.length() == 0) {
                    webTitle.setText(pageTitle);
                }
                // The flag is set even when the page has no title, so a title-less page cannot
                // hold back the summary forever.
                dialog.mTitleLoaded = true;

                dialog.turnOnWebSummary();
            }
        }
    };

    /**
     * The first http(s) link found in the argument text, or null when none is found; every use
     * goes through isValidUri first.
     */
    private Uri mUri;
    private WebView mWebView;
    private boolean mTitleLoaded = false;
    /**
     * Set when the thumbnail step ends in any of these ways: image shown, no image URL, download
     * returned null, or failure path.
     */
    private boolean mThumbLoaded = false;
    /**
     * Only onPermissionChecked sets this to true, and only when posting is allowed with no
     * penalty; isPostEnableState reports it.
     */
    private boolean mPostEnabled = false;
    private View mRootView;
    private View mWebSummary;
    private ProgressBar mProgressBar;
    private TextView mPenaltyTextView;
    /**
     * Cached by getRotationAnimation, so the spinner reuses one animation object.
     */
    private Animation mRotation;

    /**
     * The text stored here may contain words around the link, because onCreate extracts the link
     * itself. The arguments also set key_enable_emoji to true.
     */
    public static URLShareFragment newInstance(String url) {
        URLShareFragment f = new URLShareFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putBoolean("key_enable_emoji", true);

        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the text holds no http(s) link, or is null, mUri stays null and later steps take
        // their invalid-link paths.
        String url = getArguments().getString(KEY_URL);
        mUri = URLShareFragment.getSharedUri(url);
        // The cast requires the host activity to be an IntentShareActivityBase; any other host
        // throws ClassCastException here.
        IntentShareActivityBase parentActivity = (IntentShareActivityBase) getActivity();
        parentActivity.onDialogBuilt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.gree_spinner);
        mProgressBar.setIndeterminateDrawable(drawable);
        // The spinner keeps running until turnOnWebSummary sees both load flags set.
        showLoadingIndicator();

        mPenaltyTextView = (TextView) rootView.findViewById(R.id.intent_share_penalty_text);
        mPenaltyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 規約違反履歴画面の表示
                JSONObject json = new JSONObject();
                try {
                    json.put("view", "help_penalty");
                    String urlStr = CommandInterface.makeViewUrl(Url.getSnsUrl(), json);
                    DashboardActivity.show(getActivity(), urlStr, false);
                    GLog.v(TAG, "PushView(Penalty):" + json.toString());
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }    
            }
        });

        mWebSummary = rootView.findViewById(R.id.web_summary);
        // Kept hidden until both the title step and the thumbnail step have settled.
        mWebSummary.setVisibility(View.GONE);

        mWebView = (WebView) rootView.findViewById(R.id.dummy_webView);
        // onPageFinished can fire more than once for one load, for example after redirects. Each
        // call posts a message, and the handler's write-once title check keeps the first title.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Message msg = new Message();
                msg.obj = URLShareFragment.this;
                mHandler.sendMessageDelayed(msg, 0);
            }
        });
        TextView title = (TextView) rootView.findViewById(R.id.gree_title);
        title.setText(R.string.greeapp_share_url);
        // mRootView is stored before loading starts, because the handler, webInfoFailed and the
        // thumbnail code all look up views through it.
        mRootView = rootView;
        // With an invalid link nothing is loaded, so the title step can settle only through
        // webInfoFailed.
        if (isValidUri(mUri)) {
            mWebView.loadUrl(mUri.toString());
        }
        rootView.findViewById(R.id.gree_spotButton).setVisibility(View.GONE);

        return rootView;
    }
    
    /**
     * Sends a Metadata.getImageUrls JSON-RPC request for the link. On success the reply goes to
     * downloadThumbnail; on failure webInfoFailed settles both steps. With an invalid link no
     * request is sent. Instead, on the UI thread, it marks the page info as failed and shows a
     * non-cancelable alert whose OK button dismisses the fragment and reports a cancel.
     */
    public void onAuth() {
        if (isValidUri(mUri)) {
            SnsApi api = new SnsApi();

            try {
                JSONObject request = new JSONObject("{\"jsonrpc\":\"2.0\",\"method\":\"Metadata.getImageUrls\"}");
                JSONObject params = new JSONObject();
                params.put("url", mUri.toString());
                request.put("params", params);
                api.request(request, new SnsApi.SnsApiListener() {
                    @Override
                    public void onSuccess(int responseCode, Map<String, List<String>> headers, String result) {
                        downloadThumbnail(result);
                        GLog.v(TAG, "responseCode:" + responseCode + " result:" + result);
                    }

                    @Override
                    public void onFailure(int responseCode, Map<String, List<String>> headers, String result) {
                        webInfoFailed();
                        GLog.w(TAG, "responseCode:" + responseCode + " result:" + result);
                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        } else {
            GLog.w(TAG, "Invalid uri detected. uri is :" + (mUri != null ? mUri.toString() : "null"));
            Core.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webInfoFailed();
                    Activity ctx = getActivity();
                    if (ctx != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(R.string.greeapp_cannot_get_webpage_info)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                    Bundle args = new Bundle();
                                    mCallback.onCancel(args);
                                }
                            })
                            .setCancelable(false)
                            .show(); 
                    }
                }
            });
        }
    }
    /**
     * Has three outcomes. Allowed with no penalty enables posting. Allowed with a penalty disables
     * input and reveals the penalty link. Not allowed disables input only.
     */
    public void onPermissionChecked(boolean result, boolean penalty){
        if(result){
            if(penalty){
                modifyPostableLayout(false);
                if(mPenaltyTextView != null){
                    mPenaltyTextView.setVisibility(View.VISIBLE);
                }
            }else{
                mPostEnabled = true;
                modifyPostableLayout(true);
            }
        }else{
            modifyPostableLayout(false);
        }
    }
    private void modifyPostableLayout(boolean isPostable){
        if(isPostable){
            // mPostEnabled is already true when this branch runs, so isPostEnableState enables the
            // button.
            mPostBtn.setEnabled(isPostEnableState());
        }else{
            // Each view is null-checked, so this can run before onCreateView has set up the views.
            if(mRootView != null){
                mRootView.findViewById(R.id.gree_emojiButton).setVisibility(View.GONE);
            }
            if(mEmojiPalette != null){
                mEmojiPalette.setVisibility(View.GONE);
            }
            if(mEditText != null){
                mEditText.setFocusable(false);
                mEditText.setEnabled(false);
            }
        }
    }
    @Override
    protected void onPostButton() {
        // The bundle always holds the comment under "text". The link is added only when it is
        // valid, so the receiver may get a bundle without KEY_URL.
        Bundle args = new Bundle();
        args.putString("text", mEditText.getText().toString());
        if (isValidUri(mUri)) {
            args.putString(KEY_URL, mUri.toString());
        }
        mCallback.onPost(args);
    }

    @Override
    protected int getLayout() {
        return R.layout.share_url;
    }

    /**
     * Writes the failure message into the title, even over a title that was already shown. It sets
     * both flags and hides the thumbnail, so the summary appears in its failure form. A detached
     * fragment returns early with nothing changed.
     */
    private void webInfoFailed() {
        Activity ctx = getActivity();
        if (ctx == null) {
            return;
        }
        Resources rsrc = ctx.getResources();
        TextView webTitle = (TextView) mRootView.findViewById(R.id.web_title);
        webTitle.setText(rsrc.getString(R.string.greeapp_cannot_get_webpage_info));
        mThumbLoaded = true;
        mTitleLoaded = true;
        mRootView.findViewById(R.id.web_thumb).setVisibility(View.GONE);
        turnOnWebSummary();
    }

    /**
     * Expects a reply shaped like result.image_urls and takes the first non-null entry of
     * image_url0, image_url1, small_image_url0, small_image_url1. For example, if image_url0 is
     * null and image_url1 is set, image_url1 is used. If "result" is missing, the JSONException is
     * caught and thumbUri stays null, which ends the thumbnail step with the image hidden.
     */
    private void downloadThumbnail(String result) {
        Uri thumbUri = null;
        try {

            JSONObject info = new JSONObject(result);

            if (!info.getJSONObject("result").isNull("image_urls")) {
                JSONObject imageUrls = info.getJSONObject("result").getJSONObject("image_urls");
                if (imageUrls.has("image_url0") && !imageUrls.isNull("image_url0")) {
                    thumbUri = Uri.parse(imageUrls.getString("image_url0"));
                } else if (imageUrls.has("image_url1") && !imageUrls.isNull("image_url1")) {
                    thumbUri = Uri.parse(imageUrls.getString("image_url1"));
                } else if (imageUrls.has("small_image_url0") && !imageUrls.isNull("small_image_url0")) {
                    thumbUri = Uri.parse(imageUrls.getString("small_image_url0"));
                } else if (imageUrls.has("small_image_url1") && !imageUrls.isNull("small_image_url1")) {
                    thumbUri = Uri.parse(imageUrls.getString("small_image_url1"));
                }
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }

        if (!isValidUri(thumbUri)) {
            mThumbLoaded = true;
            mRootView.findViewById(R.id.web_thumb).setVisibility(View.GONE);
            turnOnWebSummary();
        } else {
            Bundle args = new Bundle();
            args.putString("url", thumbUri.toString());
            try {
                // restartLoader replaces any earlier download with this id. Its result arrives in
                // onLoadFinished.
                getActivity().getSupportLoaderManager().restartLoader(DOWNLOAD_TASK_ID, args, this);
            } catch (NullPointerException e) {
                GLog.printStackTrace(TAG, e);
                turnOnWebSummary();
            }
        }
    }

    /**
     * Crops from the top-left corner: the crop width is the shorter side and the crop height is
     * three quarters of that width. An 800x600 image gives a 600x450 crop, and a 400x1000 image
     * gives a 400x300 crop. The crop is then scaled to 120x90 dp.
     */
    private void setBitmapToThumb(Bitmap orgBitmap) {
        Bitmap croppedBitmap;
        if (orgBitmap.getWidth() > orgBitmap.getHeight()) {
             croppedBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getHeight(), orgBitmap.getHeight() * 3 / 4);
        } else {
             croppedBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getWidth() * 3 / 4);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        final Activity ctx = getActivity();
        // A detached fragment leaves here before mThumbLoaded is set, so the summary stays hidden.
        if (ctx == null) {
            return;
        }
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final float thumbWidth = THUMB_WIDTH * metrics.density;
        // THUMB_WIDTH * 3 / 4 is integer math, giving 90, which is then multiplied by density;
        // density 1.5 gives 135 px.
        final float thumbHeight = THUMB_WIDTH * 3 / 4 * metrics.density;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, (int)thumbWidth, (int)thumbHeight, true);
        ImageView thumb = (ImageView) mRootView.findViewById(R.id.web_thumb);
        thumb.setImageBitmap(scaledBitmap);
        mThumbLoaded = true;

        turnOnWebSummary();
    }

    /**
     * Every completion path calls this, and the summary appears on whichever call finds both flags
     * set.
     */
    private void turnOnWebSummary() {
        if (mTitleLoaded && mThumbLoaded) {
            hideLoadingIndicator();
            mWebSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancelling the dialog reports a cancel to mCallback with an empty bundle.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = new Bundle();
        mCallback.onCancel(args);
    }


    private void showLoadingIndicator() {
        // An animation is started only when none is attached, so repeated calls do not restart the
        // spin.
        if (mProgressBar.getAnimation() == null) {
            mProgressBar.startAnimation(getRotationAnimation(getActivity()));
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private Animation getRotationAnimation(Context context){
        if(mRotation == null){
            // Loaded once and set to repeat without end, so the spinner turns until
            // hideLoadingIndicator clears it.
            mRotation = AnimationUtils.loadAnimation(context, R.anim.gree_rotate);
            mRotation.setRepeatCount(Animation.INFINITE);
        }
        return mRotation;
    }
    
    private void hideLoadingIndicator() {
        mProgressBar.clearAnimation();
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected boolean isPostEnableState() {
        return mPostEnabled;
    }

    /**
     * Asks for confirmation first. OK dismisses the fragment and reports a cancel; the cancel
     * button only closes the alert.
     */
    @Override
    public void onCancelButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(android.R.string.dialog_alert_title)
        .setMessage(R.string.gree_posting_cancel_dialog_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    Bundle args = new Bundle();
                    mCallback.onCancel(args);
                    
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Downloads and decodes one image off the UI thread. It is static, so it holds no reference to
     * the fragment.
     */
    private static class DownloadThumbnailLoader extends AsyncTaskLoader<Bitmap>{
        private String mUrl;
        public DownloadThumbnailLoader(Context context, String url) {
            super(context);
            GLog.d(TAG, "DownloadThumbnailLoader create. url:" + url);
            mUrl = url;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so each start with a non-null URL runs a new download.
            if (mUrl != null) {
                forceLoad();
            }
        }

        @Override
        public Bitmap loadInBackground() {
            GLog.d(TAG, "loadInBackground. url:" + mUrl);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setRequestMethod("GET");
                GreeHttpURLConnectionUtil urlUtil = new GreeHttpURLConnectionUtil();
                urlUtil.setHttpURLConnectionRequestPropety(conn);
                conn.connect();
                // Only codes below 404 are read; for example, 200 is decoded, while 404 or 500
                // skip to returning null.
                if (conn.getResponseCode() < HttpURLConnection.HTTP_NOT_FOUND) {
                    InputStream is = conn.getInputStream();

                    // decodeStream returns null for data it cannot decode, and onLoadFinished
                    // treats that the same as a failed download.
                    Bitmap bitmap  = BitmapFactory.decodeStream(is);
                    is.close();
                    return bitmap;
                }
            } catch (MalformedURLException e) {
                GLog.printStackTrace(TAG, e);
            } catch (UnknownServiceException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
            return null;
        }
    }
    
    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        GLog.d(TAG, "onCreateLoader. id:" + id + "  Bundle:" + (args != null ? args.toString() : "null"));
        DownloadThumbnailLoader loader = null;
        // Without args the loader is null.
        if(args != null){
            String url = args.getString("url");
            loader = new DownloadThumbnailLoader(getActivity(), url);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        GLog.d(TAG, "onLoadFinished.");
        if (bitmap != null) {
            setBitmapToThumb(bitmap);
        } else {
            mThumbLoaded = true;
            mRootView.findViewById(R.id.web_thumb).setVisibility(View.GONE);
            turnOnWebSummary();
        }
        try {
            getActivity().getSupportLoaderManager().destroyLoader(DOWNLOAD_TASK_ID);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        GLog.d(TAG, "onLoaderReset.");
    }

    private static Uri getSharedUri(String text){
        Uri uri = null;
        try {
            Pattern p = Pattern.compile("(https?://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(text);
            if (m.find()) {
                uri = Uri.parse(m.group());
            }
        } catch (PatternSyntaxException e) {
            GLog.printStackTrace(TAG, e);
        } catch (NullPointerException e) {
            GLog.printStackTrace(TAG, e);
        }
        return uri;
    }
    /**
     * Accepts a non-null URI whose scheme starts with the lowercase letters "http", which covers
     * both http and https.
     */
    private static boolean isValidUri(Uri uri) {
        return uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http");
    }
}
