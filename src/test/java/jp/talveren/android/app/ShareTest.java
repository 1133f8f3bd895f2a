/*
 * Drives the share flow against a StandInServer. Each test resolves an ACTION_SEND intent through
 * the manifest and waits for the dialog fragment. It then checks what the dialog shows, posts,
 * runs the upload service and compares its result notification with what ShareRpc recorded. setUp
 * starts the server, initialises the platform, adds user 7 and signs them in with a fresh access
 * token. The tests cover an image post, link previews with and without image or title, a repeated
 * link, the sign-in prompt when signed out, and the penalty notice.
 */
package jp.talveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.core.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CommunityRpc;
import standin.ShareRpc;
import standin.StandInServer;
import standin.Store;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private ShareRpc mRpc;
    /**
     * Kept so a test that signs out can sign the same user back in.
     */
    private Store.Token mToken;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mRpc = mServer.store().share;
        TestSupport.initPlatform(app, mServer).awaitInitialized(5, TimeUnit.SECONDS);
        mToken = mServer.store().issueAccessToken(mServer.store().addUser("7", "member", 2).id);
        TestSupport.signIn(mToken);
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /** Resolves the share intent through the manifest and opens the dialog it shows. */
    private <A extends FragmentActivity> ActivityController<A> open(Intent share) throws Exception {
        // The first activity the package manager resolves for the intent is used. Because the cast
        // is unchecked, a mismatched A fails only where the caller uses the activity.
        String name = app.getPackageManager().resolveActivity(share, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<A> type = (Class<A>) Class.forName(name);
        return Robolectric.buildActivity(type, share).setup();
    }

    private static View dialogView(FragmentActivity a) {
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("tag_dialog_fragment") != null, 3000);
        // The fragment is looked up again after the wait because await keeps no result.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag_dialog_fragment")).getView();
    }

    private static void post(FragmentActivity a, View dialog, String text) {
        // Waits for the post button to be enabled before typing and clicking. A successful post
        // must finish the share activity at once.
        TestSupport.await(() -> dialog.findViewById(R.id.gree_postButton).isEnabled(), 3000);
        ((TextView) dialog.findViewById(R.id.gree_mood)).setText(text);
        dialog.findViewById(R.id.gree_postButton).performClick();
        assertTrue(a.isFinishing());
    }

    /** Runs the upload service the activity started and waits for its result notification. */
    private String upload(FragmentActivity a, Class<? extends Service> service, int id, int uploading) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all notifications first lets the count check see only this upload's
        // notification.
        nm.cancelAll();
        // Robolectric only records the service intent the activity started. Building the service
        // from that intent and calling startCommand runs the upload inside the test.
        Robolectric.buildService(service, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        String uploadingText = app.getString(uploading);
        // The wait ends once the single notification under this id no longer shows the uploading
        // text, meaning the result has replaced the progress message.
        TestSupport.await(() -> nm.getActiveNotifications().length == 1 && !uploadingText.equals(shadowOf(
                shadowOf(nm).getNotification(id)).getContentText()), 5000);
        assertEquals(GreeFCMUtil.NOTIFICATION_CHANNEL_ID_GENERAL, shadowOf(nm).getNotification(id).getChannelId());
        return shadowOf(shadowOf(nm).getNotification(id)).getContentText().toString();
    }

    @Test
    public void sharedImageIsPostedAsMoodWithItsPhoto() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://gallery/images/1");
        // A blank 64x48 PNG is served for a content URI through the shadow ContentResolver,
        // standing in for a gallery image.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        FragmentActivity a = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).get();
        View dialog = dialogView(a);
        assertTrue(((ImageView) dialog.findViewById(R.id.gree_thumb_imageView)).getDrawable() instanceof BitmapDrawable);
        post(a, dialog, "my photo");

        // Id 101 and the uploading text identify the image upload's notification.
        String result = upload(a, ImageUploadService.class, 101, R.string.greeapp_uploading_image);
        assertEquals(app.getString(R.string.greeapp_post_success_image), result);
        ShareRpc.Mood mood = mRpc.moods.get(0);
        assertEquals("7", mood.userId);
        assertEquals("my photo", mood.text);
        // Decoding the stored photo checks that its 64x48 size reached the server unchanged.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(mood.photo));
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());
    }

    @Test
    public void sharedLinkShowsPreviewAndIsLikedOnce() throws Exception {
        String page = mServer.baseUrl() + "/external/article";
        // Maps the shared page to a stored image file, so the preview can fetch a thumbnail from
        // the server.
        mRpc.pageImages.put(page, "article.png");
        mServer.store().putFile("article.png", CommunityRpc.PNG, "image/png");
        ActivityController<FragmentActivity> c = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Read this: " + page + " !"));
        FragmentActivity a = c.get();
        View dialog = dialogView(a);
        // The hidden WebView loads nothing under Robolectric: the page's finish is reported as its client would.
        WebView web = dialog.findViewById(R.id.dummy_webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        TestSupport.await(() -> dialog.findViewById(R.id.web_summary).getVisibility() == View.VISIBLE, 5000);
        // The URL line shows only the host, without scheme, port or path.
        assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.web_url)).getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.web_thumb)).getDrawable();
        float dp = app.getResources().getDisplayMetrics().density;
        // The thumbnail is scaled to 120x90 dp: at density 1.5 that is 180x135 px, and (int)
        // truncates fractional sizes.
        assertEquals((int) (120 * dp), thumb.getBitmap().getWidth());
        assertEquals((int) (90 * dp), thumb.getBitmap().getHeight());
        post(a, dialog, "worth it");

        assertEquals(app.getString(R.string.greeapp_post_success_url), upload(a, URLUploadService.class, 102, R.string.greeapp_uploading_url));
        // Likes are keyed by user id, a space and the page URL, and each stores the posted
        // comment.
        assertEquals("worth it", mRpc.externalLikes.get("7 " + page));

        // The same page shared again: the server answers 409.
        FragmentActivity again = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page)).get();
        // An empty comment is still accepted for posting.
        post(again, dialogView(again), "");
        assertEquals(app.getString(R.string.greeapp_page_already_shared), upload(again, URLUploadService.class, 102, R.string.greeapp_uploading_url));
    }

    @Test
    public void linkSummaryShowsWithoutItsImageOrTitle() throws Exception {
        String page = mServer.baseUrl() + "/external/b";
        // gone.png is never put into the store, so fetching the preview image fails.
        mRpc.pageImages.put(page, "gone.png");
        FragmentActivity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page)).get();
        View dialog = dialogView(a);
        WebView web = dialog.findViewById(R.id.dummy_webView);
        // The shadow's title is its current entry: an empty one stands for a page without a title.
        shadowOf(web).pushEntryToHistory("");
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        TestSupport.await(() -> dialog.findViewById(R.id.web_summary).getVisibility() == View.VISIBLE, 5000);
        // The summary still shows, with an empty title, no thumbnail and no progress bar, even
        // though the image failed.
        assertEquals("", ((TextView) dialog.findViewById(R.id.web_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.web_thumb).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void signedOutUserIsSentToMainActivityAndSharesOnReturn() throws Exception {
        // Passing null signs the user out before the share opens.
        TestSupport.signIn(null);
        ActivityController<FragmentActivity> c = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, mServer.baseUrl() + "/external/a"));
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.greeapp_please_auth), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the MainActivity intent has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The sign-in screen is started in a new task.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        TestSupport.signIn(mToken);
        // Pausing and resuming the share activity makes it see the restored sign-in, so the dialog
        // appears again and the post succeeds.
        c.pause().resume();
        post(c.get(), dialogView(c.get()), "after sign-in");
    }

    @Test
    public void penalizedUserCannotPostAndIsShownTheRules() throws Exception {
        // Marking user 7 as penalized makes the server report the penalty when the dialog opens.
        mRpc.penalized.add("7");
        FragmentActivity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, mServer.baseUrl() + "/external/a")).get();
        View dialog = dialogView(a);
        View notice = dialog.findViewById(R.id.intent_share_penalty_text);
        TestSupport.await(() -> notice.getVisibility() == View.VISIBLE, 3000);
        // Both the post button and the text field are disabled while the notice shows.
        assertFalse(dialog.findViewById(R.id.gree_postButton).isEnabled());
        assertFalse(dialog.findViewById(R.id.gree_mood).isEnabled());
        notice.performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), help.getComponent().getClassName());
        // Clicking the notice opens the dashboard on the penalty help page, whose name appears in
        // the intent URI.
        assertTrue(help.toUri(0).contains("help_penalty"));
    }
}
