/*
 * Tests the image fetcher's caching and the IOCache eviction rule. The first test fetches through
 * an InternalImageFetcher against a local server, then stops the server. A repeated URL is still
 * served to the same fetcher and to a new one, while a URL never fetched fails. Each fetch waits
 * for its single callback and reports the bitmap size and whether the callback ran on the main
 * thread.
 */
package net.talveren.asdk.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Looper;

import jp.talveren.android.app.InternalImageFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.CommunityRpc;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    private static String fetch(ImageFetcher fetcher, String url) throws Exception {
        List<String> got = new ArrayList<>();
        fetcher.loadImage(url, new CachedIconLoadListener() {
            public void onSuccess(Bitmap bm) {
                got.add(bm.getWidth() + "x" + bm.getHeight() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onFailure(int status, Map<String, List<String>> headers, String body) {
                got.add("failure " + status);
            }
        });
        TestSupport.await(() -> !got.isEmpty(), 5000);
        return got.get(0);
    }

    @Test
    public void imageFromServerIsCachedInMemoryAndOnDisk() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        server.store().putFile("icon.png", CommunityRpc.PNG, "image/png");
        String url = server.baseUrl() + "/images/icon.png";
        InternalImageFetcher fetcher = new InternalImageFetcher(RuntimeEnvironment.getApplication());
        // A missing file passes the server's 404 status to onFailure.
        assertEquals("failure 404", fetch(fetcher, server.baseUrl() + "/images/nothing.png"));
        assertEquals("4x4 true", fetch(fetcher, url));
        server.stop();
        // After stop, the same fetcher still returns the image, and so does a new fetcher, which
        // has no memory of its own and has to read what was stored on disk.
        assertEquals("4x4 true", fetch(fetcher, url));
        assertEquals("4x4 true", fetch(new InternalImageFetcher(RuntimeEnvironment.getApplication()), url));
        // With the server gone and nothing cached, the failure status is 0.
        assertEquals("failure 0", fetch(fetcher, server.baseUrl() + "/images/other.png"));
    }

    @Test
    public void ioCacheEvictsTheOldestStreamOverItsLimit() {
        IOCache cache = new IOCache();
        // With a limit of 1000, the two 600-byte streams total 1200, so putting b evicts the older
        // a.
        cache.setLimit(1000);
        cache.put("a", new ByteArrayInputStream(new byte[600]));
        cache.put("b", new ByteArrayInputStream(new byte[600]));
        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
    }
}
