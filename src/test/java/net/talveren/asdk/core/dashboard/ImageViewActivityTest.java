package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.talveren.android.app.R;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.CommunityRpc;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
    private StandInServer mServer;
    private String mMe;
    private DashboardActivity mDashboard;
    /**
     * Kept so a test can feed the viewer's result back to the dashboard through this same launch.
     */
    private ShadowActivity.IntentForResult mOpened;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.initPlatform(RuntimeEnvironment.getApplication(), mServer).awaitInitialized(5, TimeUnit.SECONDS);
        mMe = mServer.store().addUser("7", "member", 2).id;
        TestSupport.signIn(mServer.store().issueAccessToken(mMe));
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /** Puts user 42's album of n photos "album-i" into the store, each titled "photo album-i". */
    private void album(String album, int n) {
        // Every photo in the album points at one shared file, so n photos need only one upload.
        mServer.store().putFile("photo.png", CommunityRpc.PNG, "image/png");
        for (int i = 0; i < n; i++) {
            mServer.store().addPhoto("42", album, album + "-" + i, "photo " + album + "-" + i, "", "photo.png");
        }
    }

    /** Opens the viewer as the page command show_photo_view does and waits for the first image. */
    private ImageViewActivity open(JSONObject params) throws Exception {
        mDashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DashboardWebContentFragment) mDashboard.getGreeAppFragment()).getCommandInterface()
                .dispatchCommand("show_photo_view", params.put("user_id", "42"));
        mOpened = shadowOf(mDashboard).getNextStartedActivityForResult();
        ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, mOpened.intent).setup().get();
        // Returns only after the first photo is visible, so overlay checks never see an empty
        // viewer.
        awaitShown(v, 2);
        return v;
    }

    /** Waits until the shown OnlineImageView shows its child: 0 the error image, 2 the photo. */
    private static void awaitShown(ImageViewActivity v, int child) {
        TestSupport.await(() -> {
            View shown = ((DashboardViewFlipper) v.findViewById(R.id.gree_image_flipper)).getCurrentView();
            return shown != null && ((OnlineImageView) shown).getChildAt(child).getVisibility() == View.VISIBLE;
        }, 5000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A 20 ms down, move and up at y=200; moving from 400 to 100 goes leftwards, which
        // advances to the next photo.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void albumSwipesLikesAndOpensThePermalinkInTheDashboard() throws Exception {
        album("a", 3);
        ImageViewActivity v = open(new JSONObject().put("type", "album").put("album_id", "a")
                .put("is_editable", false).put("sequence_index", 0).put("sequence_count", 3));
        // The tap shows the overlay; with sequence_index 0 and sequence_count 3 its index reads "1
        // / 3".
        v.onSingleTapUp(null);
        assertEquals("1 / 3", text(v, R.id.gree_overlay_index));
        assertEquals("photo a-0", text(v, R.id.gree_overlay_title));

        swipe(v.findViewById(R.id.gree_image_flipper), 400, 100);
        assertEquals("2 / 3", text(v, R.id.gree_overlay_index));

        // The store records a like as photo/owner/photo id/liker, so this key belongs to the
        // second photo and the signed-in user.
        String like = "photo/42/a-1/" + mMe;
        v.findViewById(R.id.gree_overlay_like).performClick();
        // The count text carries a trailing space, "1 ".
        TestSupport.await(() -> "1 ".equals(text(v, R.id.gree_overlay_like_count)), 5000);
        assertTrue(mServer.store().likes.contains(like));
        v.findViewById(R.id.gree_overlay_like).performClick();
        TestSupport.await(() -> !mServer.store().likes.contains(like), 5000);

        v.findViewById(R.id.gree_overlay_comment).performClick();
        assertTrue(v.isFinishing());
        Intent result = shadowOf(v).getResultIntent();
        // The comment button finishes the viewer with a URN for the current photo, and the
        // dashboard turns it into a stream_permalink page.
        assertEquals("{\"urn\":\"urn:gree:photo:a-1_42\"}", result.getStringExtra("params"));
        shadowOf(mDashboard).receiveResult(mOpened.intent, Activity.RESULT_OK, result);
        TestSupport.await(() -> mDashboard.getSupportFragmentManager().getBackStackEntryCount() == 2, 5000);
        String url = shadowOf(((DashboardWebContentFragment) mDashboard.getGreeAppFragment()).getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("view=stream_permalink"));
    }

    @Test
    public void albumPagesBackBeforeTheLoadedWindow() throws Exception {
        album("b", 250);
        ImageViewActivity v = open(new JSONObject().put("type", "album").put("album_id", "b")
                .put("is_editable", true).put("sequence_index", 150).put("sequence_count", 250));
        v.onSingleTapUp(null);
        assertEquals("151 / 250", text(v, R.id.gree_overlay_index));
        for (int i = 0; i < 50; i++) {
            // Each fling with positive velocity moves back by one: 151 minus 50 gives "101 / 250",
            // which is photo b-100.
            v.onFling(1000, 0);
        }
        // The loop keeps tapping until the overlay index has text again, so the assertions below
        // never read an empty label.
        TestSupport.await(() -> v.onSingleTapUp(null) || !text(v, R.id.gree_overlay_index).isEmpty(), 5000);
        assertEquals("101 / 250", text(v, R.id.gree_overlay_index));
        assertEquals("photo b-100", text(v, R.id.gree_overlay_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // compress checks for a recycled bitmap
    public void moodIsLikedAndSavedToTheGallery() throws Exception {
        // The save to the gallery needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes an 8x8 JPEG on the JVM, so the mood has real image bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String mood = mServer.store().share.addMood("42", "at the sea", jpeg.toByteArray()).id;
        ImageViewActivity v = open(new JSONObject().put("type", "mood").put("mood_id", mood).put("from_view", "mood"));
        v.onSingleTapUp(null);
        assertEquals("at the sea", text(v, R.id.gree_overlay_title));
        v.findViewById(R.id.gree_overlay_like).performClick();
        TestSupport.await(() -> mServer.store().likes.contains("mood/42/" + mood + "/" + mMe), 5000);

        // A load that clears the image while the save still waits for a pool thread leaves the save whole.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            // Both tasks block on the latch and hold the executor, so the save queued by the
            // download click has to wait.
            TaskExecutorFactory.getTaskExecutor(2).execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        }
        v.findViewById(R.id.gree_overlay_download).performClick();
        ((OnlineImageView) ((DashboardViewFlipper) v.findViewById(R.id.gree_image_flipper)).getCurrentView()).clearImage();
        busy.countDown();
        NotificationManager nm = (NotificationManager) v.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification reports the saved photo with the expected text and title.
        TestSupport.await(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("The photo was saved.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Talveren", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void moodWithoutPhotosShowsTheErrorDialog() throws Exception {
        // A mood with empty image bytes leads to an error dialog rather than an image.
        String mood = mServer.store().share.addMood("42", "no photo", new byte[0]).id;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("params",
                new JSONObject().put("type", "mood").put("user_id", "42").put("mood_id", mood).toString());
        Robolectric.buildActivity(ImageViewActivity.class, open).setup();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
    }

    @Test
    public void photoThatFailsToLoadShowsTheRetryImage() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("params",
                new JSONObject().put("type", "photo").put("user_id", "42").put("sequence_count", 1)
                        .put("url", mServer.baseUrl() + "/missing/x.png").toString());
        ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
        // The overlay is already visible when the viewer opens, before the failed load switches to
        // the error child.
        assertEquals(View.VISIBLE, v.findViewById(R.id.gree_overlay_top_layout).getVisibility());
        awaitShown(v, 0);
    }
}
