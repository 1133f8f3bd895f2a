/*
 * Checks that FileDownloadManager downloads a zip file once, keeps it, and decodes PNG entries
 * from it. The zip is built in memory and served by a local server that is stopped before any
 * image is read. The reads can therefore only succeed from the stored copy.
 */
package net.talveren.asdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fj.data.Option;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadManagerTest {

    @Test
    public void archiveIsDownloadedOnceAndEntriesDecodeToBitmaps() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Writes one entry, a 6 by 4 PNG, under the path that is loaded later.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tutorial/p1.png"));
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StandInServer server = new StandInServer();
        server.start();
        server.store().putFile("tutorial.zip", zip.toByteArray(), "application/zip");
        String url = server.baseUrl() + "/files/tutorial.zip";
        FileDownloadManager dm = new FileDownloadManager(RuntimeEnvironment.getApplication());
        // A URL the server does not serve gives false.
        assertFalse(dm.fileExistsOrDownload(server.baseUrl() + "/files/missing.zip"));
        assertTrue(dm.fileExistsOrDownload(url));
        // With the server stopped, the loads below must use the file downloaded just before.
        server.stop();

        Option<Bitmap> image = dm.loadBitmapFromZipArchive(url, "tutorial/p1.png").claim();
        assertEquals(6, image.some().getWidth());
        // A missing entry gives an empty Option, not an exception.
        assertTrue(dm.loadBitmapFromZipArchive(url, "tutorial/p2.png").claim().isNone());
    }
}
