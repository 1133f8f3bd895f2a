/*
 * Drives the dashboard's native input commands end to end under Robolectric. Each test dispatches
 * a command through the page's CommandInterface, acts on the form, inline bar, trigger or preview
 * activity that appears, and then reads the JavaScript last evaluated in the page's WebView to see
 * what was sent back. setUp must run first: it starts the server, initialises the platform, signs
 * a user in and builds the dashboard, and every test shares mController, mDashboard, mPage and
 * mCi. Gallery and camera picks are simulated by answering the started activity-for-result intent
 * with a file the test writes itself. The main looper is idled after each step so that posted work
 * has run before anything is asserted.
 */
package net.talveren.asdk.core.dashboard.nativeinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.system.Os;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.ImagePreviewActivity;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;
import standin.TestSupport;

/**
 * ShadowOsDup is installed for every test in the class, not only for the orientation test that
 * reads Exif data through a descriptor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeInputTest.ShadowOsDup.class)
public class NativeInputTest {
    /** Robolectric's Os.dup gives null, so ExifInterface could not read a photo by its descriptor. */
    @Implements(Os.class)
    public static class ShadowOsDup {
        /**
         * Hands back the very descriptor it was given rather than a duplicate, so closing the
         * result also closes the descriptor passed in.
         */
        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            return fd;
        }
    }

    /**
     * Kept so that the orientation test can recreate the activity; mDashboard must be reassigned
     * after that, because recreate yields a new activity instance.
     */
    private ActivityController<DashboardActivity> mController;
    private DashboardActivity mDashboard;
    /**
     * This fragment's WebView receives the callback scripts that lastScript reads.
     */
    private DashboardWebContentFragment mPage;
    private CommandInterface mCi;

    @Before
    public void setUp() throws Exception {
        // The platform is given up to five seconds to initialise against this server before a user
        // is added and signed in with a freshly issued access token.
        StandInServer server = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), server).awaitInitialized(5, TimeUnit.SECONDS);
        String me = server.store().addUser("7", "member", 2).id;
        TestSupport.signIn(server.store().issueAccessToken(me));
        // setup() takes the activity through create, start and resume, so its content fragment and
        // command interface already exist when they are looked up below.
        mController = Robolectric.buildActivity(DashboardActivity.class).setup();
        mDashboard = mController.get();
        mPage = (DashboardWebContentFragment) mDashboard.getGreeAppFragment();
        mCi = mPage.getCommandInterface();
        // Every command the tests send is dispatched after this one, which carries an empty
        // payload.
        mCi.dispatchCommand("contents_ready", new JSONObject());
        idle();
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * Runs every task queued on the main looper, so that view updates posted by the code under
     * test have happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that the picker dialog opened by the preceding click is showing, then clicks
     * the given item; in these tests item 0 starts the camera (ACTION_IMAGE_CAPTURE) and item 1
     * the gallery (ACTION_GET_CONTENT).
     */
    private static void choose(int item) {
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Presses the positive button of the most recent dialog; the cancel test uses it to confirm
     * discarding the form.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Writes a 40 by 30 all-black RGB PNG and closes the stream even if writing fails, so callers
     * pass in an open stream and must not close it themselves.
     */
    private static void writePng(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    /**
     * Idles before reading because the callback script is evaluated after the click that triggers
     * it; only the most recently evaluated script is returned, so earlier scripts cannot be
     * checked.
     */
    private String lastScript() {
        idle();
        return shadowOf(mPage.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Opens the full-screen form with a five-character limit and both emoji and photo enabled; the
     * dashboard container being GONE confirms the form has taken its place.
     */
    private View openForm() throws Exception {
        mCi.dispatchCommand("show_input_view", new JSONObject().put("callback", "cb").put("title", "Mood")
                .put("limit", 5).put("useEmoji", true).put("usePhoto", true));
        idle();
        View form = mDashboard.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment").getView();
        assertEquals(View.GONE, mDashboard.findViewById(R.id.gree_dashboard_container).getVisibility());
        return form;
    }

    /**
     * Covers the whole form path: the counter and post button follow the limit, the emoji palette
     * opens, a gallery photo shows a thumbnail, and posting calls the page callback and closes the
     * form.
     */
    @Test
    public void formPostsTextAndAGalleryPhotoToThePageCallback() throws Exception {
        View form = openForm();
        EditText text = (EditText) form.findViewById(R.id.gree_mood);
        View post = form.findViewById(R.id.gree_postButton);
        // "hello!" has six characters against a limit of 5, so the counter reads "6/5" and posting
        // stays disabled.
        text.setText("hello!");
        assertEquals("6/5", ((TextView) form.findViewById(R.id.gree_mood_letter_count)).getText().toString());
        assertFalse(post.isEnabled());
        form.findViewById(R.id.gree_emojiButton).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.gree_emoji_palette_view).getVisibility());
        // The emoji tag counts as a single character: 1 for the tag plus 3 for "hey" gives 4,
        // which is within the limit, so posting is enabled and the counter switches to the spaced
        // "4 / 5" form.
        text.setText("<emoji id=\"4\">hey");
        assertEquals("4 / 5", ((TextView) form.findViewById(R.id.gree_mood_letter_count)).getText().toString());
        assertTrue(post.isEnabled());

        form.findViewById(R.id.gree_imageButton).performClick();
        choose(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mDashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File png = File.createTempFile("pick", ".png");
        writePng(new java.io.FileOutputStream(png));
        // The gallery request is answered with the file URI of the temporary PNG, just as a
        // gallery app would return it in the result intent's data.
        shadowOf(mDashboard).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.gree_thumb_imageView).getVisibility());

        post.performClick();
        String js = lastScript();
        // Quotes and slashes appear escaped because the payload is serialised by JSONObject, which
        // writes a quote as \" and a slash as \/; image0 is the key the photo is sent under.
        assertTrue(js, js.contains("window[\"cb\"]") && js.contains("<emoji id=\\\"4\\\">hey") && js.contains("\"image0\":\"\\/9j\\/"));
        assertNull(mDashboard.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment"));
    }

    /**
     * Checks that the thumbnail honours the Exif orientation, both right after the pick and after
     * the activity is recreated, and that a media row without orientation counts as unrotated.
     */
    @Test
    public void formShowsAPhotoTurnedByItsExifOrientationAlsoWhenRecreated() throws Exception {
        View form = openForm();
        form.findViewById(R.id.gree_imageButton).performClick();
        choose(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mDashboard).getNextStartedActivityForResult();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File turned = File.createTempFile("turned", ".jpg");
        try (OutputStream o = new FileOutputStream(turned)) {
            // SOI, then an Exif segment whose only entry is Orientation 6 (rotate 90).
            o.write(new byte[] {-1, -40, -1, -31, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0});
            // The encoder's own first two bytes are skipped because the header above already
            // starts the file, so the result has exactly one start marker, followed by the Exif
            // segment and then the rest of the image.
            o.write(jpg.toByteArray(), 2, jpg.size() - 2);
        }
        shadowOf(mDashboard).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(turned)));
        idle();
        ImageView thumb = form.findViewById(R.id.gree_thumb_imageView);
        // The source image is 40 wide and 30 high, so a width of 30 shows that the image was
        // turned by a quarter turn, swapping width and height.
        assertEquals(30, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // After recreation the form is looked up again by its tag, because the old view belongs to
        // the destroyed activity; the same 30-pixel width shows that the turned photo was
        // restored.
        mDashboard = mController.recreate().get();
        idle();
        form = mDashboard.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment").getView();
        thumb = form.findViewById(R.id.gree_thumb_imageView);
        assertEquals(30, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // A photo the gallery no longer lists has no orientation row: it is taken as not turned.
        Uri gone = Uri.parse("content://media/external/images/media/9");
        // The cursor registered for this URI has an ORIENTATION column but no rows, which is how a
        // photo missing from the media store looks to getOrientation.
        RoboCursor none = new RoboCursor();
        none.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.ORIENTATION));
        none.setResults(new Object[0][]);
        shadowOf(mDashboard.getContentResolver()).setCursor(gone, none);
        assertEquals(0, new ImageUtil().getOrientation(gone, mDashboard));
    }

    /**
     * Covers the camera path: a cancelled capture deletes its prepared output file, a completed
     * one shows a thumbnail, and cancelling the form after confirmation removes it and shows the
     * dashboard again.
     */
    @Test
    public void formTakesACameraPhotoDropsACancelledOneAndCancels() throws Exception {
        // The camera output file is expected in the app's external Pictures directory, so external
        // storage is reported as mounted before the form is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View form = openForm();
        form.findViewById(R.id.gree_imageButton).performClick();
        choose(0);
        ShadowActivity.IntentForResult camera = shadowOf(mDashboard).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file exists as soon as the camera is started, before any result comes back,
        // which is why the cancelled result has a file to delete.
        File file = new File(mDashboard.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        assertTrue(out.toString(), file.exists());
        shadowOf(mDashboard).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(file.exists());

        form.findViewById(R.id.gree_imageButton).performClick();
        choose(0);
        camera = shadowOf(mDashboard).getNextStartedActivityForResult();
        out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written through the content resolver to the EXTRA_OUTPUT URI, and the OK
        // result carries no intent, so the image must be read from that location rather than from
        // result data.
        writePng(mDashboard.getContentResolver().openOutputStream(out));
        shadowOf(mDashboard).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.gree_thumb_imageView).getVisibility());

        form.findViewById(R.id.gree_cancelButton).performClick();
        idle();
        confirm();
        assertNull(mDashboard.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment"));
        assertEquals(View.VISIBLE, mDashboard.findViewById(R.id.gree_dashboard_container).getVisibility());
    }

    /**
     * With usePreview, a gallery pick first opens ImagePreviewActivity; the photo reaches the page
     * only when that activity returns OK.
     */
    @Test
    public void previewedGalleryPhotoIsSentToThePageOnOk() throws Exception {
        mCi.dispatchCommand("take_photo", new JSONObject().put("callback", "photo").put("usePreview", true));
        // No idle is needed between the dispatch and this call, because choose idles before it
        // clicks.
        choose(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mDashboard).getNextStartedActivityForResult();
        File png = File.createTempFile("pick", ".png");
        writePng(new java.io.FileOutputStream(png));
        shadowOf(mDashboard).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The next started activity-for-result is the preview, started instead of sending the
        // photo straight to the page.
        ShadowActivity.IntentForResult preview = shadowOf(mDashboard).getNextStartedActivityForResult();

        ImagePreviewActivity cancelled = Robolectric.buildActivity(ImagePreviewActivity.class, preview.intent).setup().get();
        cancelled.findViewById(R.id.gree_button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // A second preview instance is built from the same intent, since the cancelled one has
        // already finished; its result code and intent are then fed back to the dashboard as the
        // preview's result.
        ImagePreviewActivity p = Robolectric.buildActivity(ImagePreviewActivity.class, preview.intent).setup().get();
        assertNotNull(((ImageView) p.findViewById(R.id.gree_image_preview)).getDrawable());
        p.findViewById(R.id.gree_button_ok).performClick();
        assertTrue(p.isFinishing());
        shadowOf(mDashboard).receiveResult(preview.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        String js = lastScript();
        assertTrue(js, js.contains("window[\"photo\"]") && js.contains("\"result\":\"success\""));
    }

    /**
     * The caller supplies the feature flags, and the callback name, title and a ten-character
     * limit are added to the same object before it is dispatched.
     */
    private View inline(JSONObject params) throws Exception {
        mCi.dispatchCommand("show_inline_input_view", params.put("callback", "cb").put("title", "Topic").put("limit", 10));
        idle();
        return mDashboard.findViewById(R.id.gree_dashboard_inline_input_view);
    }

    /**
     * Covers the inline bar: submit is enabled only once there is text, a gallery photo appears on
     * the image button itself, and submitting sends text and image to the callback and clears the
     * field.
     */
    @Test
    public void inlineBarPostsTextAndGalleryPhotoToThePageCallback() throws Exception {
        View bar = inline(new JSONObject().put("useEmoji", true).put("usePhoto", true));
        EditText edit = (EditText) bar.findViewById(R.id.gree_inline_edit);
        View submit = bar.findViewById(R.id.gree_inline_submit);
        assertFalse(submit.isEnabled());
        // Two characters against a limit of 10 give the counter "2 / 10" and enable submit, which
        // was disabled while the field was empty.
        edit.setText("hi");
        assertEquals("2 / 10", ((TextView) bar.findViewById(R.id.gree_mood_letter_count)).getText().toString());
        assertTrue(submit.isEnabled());

        bar.findViewById(R.id.gree_imageButton).performClick();
        choose(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mDashboard).getNextStartedActivityForResult();
        File png = File.createTempFile("pick", ".png");
        writePng(new java.io.FileOutputStream(png));
        shadowOf(mDashboard).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertNotNull(((ImageView) bar.findViewById(R.id.gree_imageButton)).getDrawable());

        submit.performClick();
        String js = lastScript();
        assertTrue(js, js.contains("window[\"cb\"]") && js.contains("\"text\":\"hi\"") && js.contains("\"image0\""));
        assertEquals("", edit.getText().toString());
    }

    /**
     * Text moves between the inline bar and the editor fragment tagged "expanded_input" in both
     * directions, and posting from the editor sends whatever text is current.
     */
    @Test
    public void expandedEditorWithoutEmojiShrinksBackAndPosts() throws Exception {
        View bar = inline(new JSONObject().put("useEmoji", false));
        EditText edit = (EditText) bar.findViewById(R.id.gree_inline_edit);
        edit.setText("abc");
        bar.findViewById(R.id.gree_btn_expand).performClick();
        idle();
        View editor = mDashboard.getSupportFragmentManager().findFragmentByTag("expanded_input").getView();
        EditText big = (EditText) editor.findViewById(R.id.gree_mood);
        assertEquals("abc", big.getText().toString());
        big.setText("abcd");
        editor.findViewById(R.id.gree_btn_shrink).performClick();
        idle();
        assertEquals("abcd", edit.getText().toString());
        // With useEmoji false the emoji palette stays hidden after shrinking back.
        assertEquals(View.GONE, bar.findViewById(R.id.gree_emoji_palette_view).getVisibility());

        // Re-expanding carries "abcd" into the editor again, so the posted text is the one last
        // edited in the expanded view.
        bar.findViewById(R.id.gree_btn_expand).performClick();
        idle();
        editor = mDashboard.getSupportFragmentManager().findFragmentByTag("expanded_input").getView();
        editor.findViewById(R.id.gree_postButton).performClick();
        String js = lastScript();
        assertTrue(js, js.contains("window[\"cb\"]") && js.contains("\"text\":\"abcd\""));
    }

    /**
     * The trigger shows the placeholder and, because showPhotoIcon is set, a camera icon; taps on
     * the text area and on the user thumbnail call the "tr" callback with different callbackType
     * values.
     */
    @Test
    public void inputTriggerTellsThePageOfTaps() throws Exception {
        mCi.dispatchCommand("show_input_trigger", new JSONObject().put("type", "mood").put("callback", "tr")
                .put("enable", true).put("showPhotoIcon", true).put("placeholder", "Say"));
        idle();
        View head = mDashboard.findViewById(R.id.gree_dashboard_input_window_head);
        assertEquals("Say", ((TextView) head.findViewById(R.id.gree_dashboard_mood_post_placeholder)).getText().toString());
        assertEquals(View.VISIBLE, head.findViewById(R.id.gree_dashboard_mood_post_icon_camera).getVisibility());
        head.findViewById(R.id.gree_dashboard_mood_post_text_area).performClick();
        // lastScript is called twice here; the second call idles again and reads the same most
        // recent script.
        assertTrue(lastScript().contains("window[\"tr\"]);") && lastScript().contains("\"callbackType\":\"input\""));
        head.findViewById(R.id.gree_dashboard_input_window_user_thumbnail).performClick();
        assertTrue(lastScript().contains("\"callbackType\":\"profile\""));
    }
}
