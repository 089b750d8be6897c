/*
 * Checks the playlist downloader against a local HTTP server that serves stub files. One test
 * parses and sizes a remote playlist; two tests have M3u8Task download a playlist's segments, or
 * its key, into the default save folder. Each download test blocks on a CountDownLatch that the
 * callback from finishing counts down on completion or on error, then asserts that the captured
 * error is null. The playlist test saves the entry with saveUrlM3U8File before it starts the task.
 */
package com.iqiyi.amoeba.common.download.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.model.ProgressCallback;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.util.HttpUtils;
import com.iqiyi.amoeba.stub.LocalFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class M3u8TaskTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so every test gets its own server.
     */
    private LocalFileServer server;
    /**
     * Root URL returned by begin(); the tests append paths such as sample/index.m3u8 directly to
     * it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/www, relative to the working directory.
        server = new LocalFileServer(new File("stubs/www"));
        base = server.begin();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void remotePlaylistIsSizedFromItsSegments() {
        // seg1.ts alone is 2000 of the 3500 bytes the playlist totals; with seg0 at 1000 bytes
        // (checked in the download test), seg2 makes up the remaining 500.
        assertEquals(2000, HttpUtils.getContentLength(base + "sample/seg1.ts"));
        M3u8Info info = M3u8Utils.parseM3u8(base + "sample/index.m3u8");
        assertEquals(3, info.getSegments().size());
        assertEquals(10f, info.totalDuration, 0.001f);
        assertEquals(3500, info.totalSize);
        assertEquals(3500, info.estimatedSize);
        // firstUrl is resolved against the playlist's URL rather than left as the relative segment
        // name.
        assertEquals(base + "sample/seg0.ts", info.firstUrl);
    }

    @Test
    public void playlistIsDownloadedWithItsSegmentsAndPlaysLocally() throws Exception {
        String url = base + "sample/index.m3u8";
        FileEntry entry = new FileEntry("index", url, "video.m3u8", 0, 0);
        M3u8Utils.saveUrlM3U8File(entry);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Returns without waiting; the latch is what holds the test until the task reports back.
        new M3u8Task("video.m3u8").start(url, finishing(done, error));
        // False if neither onComplete nor onError arrived within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(error.get());

        // The task writes the playlist as video.m3u8.ambtemp and the segments into video_m3u8,
        // with the dot in each segment name turned into an underscore, so seg0.ts becomes seg0_ts.
        File playlist = new File(FileCategory.DEFAULT_SAVE_DIR, "video.m3u8.ambtemp");
        assertTrue(playlist.isFile());
        assertEquals(1000, new File(FileCategory.DEFAULT_SAVE_DIR, "video_m3u8/seg0_ts").length());
        // Reading the written playlist back gives the same three segments and the same 3500-byte
        // total as the remote one.
        M3u8Info local = M3u8Utils.getLocalSize(playlist.getPath());
        assertEquals(3, local.getSegments().size());
        assertEquals(3500, local.estimatedSize);
    }

    @Test
    public void keyWithAnIvIsDownloadedBesideTheSegments() throws Exception {
        File root = Files.createTempDirectory("m3u8").toFile();
        // The playlist declares an AES-128 key by a relative URI with an explicit IV, followed by
        // a single 4-second segment.
        Files.write(new File(root, "index.m3u8").toPath(), ("#EXTM3U\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\",IV=0x00000000000000000000000000000001\n"
                + "#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        Files.write(new File(root, "k.key").toPath(), new byte[16]);
        Files.write(new File(root, "seg.ts").toPath(), new byte[100]);
        LocalFileServer encrypted = new LocalFileServer(root);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Stopping the server in finally keeps it from outliving a timed-out await; the error is
        // checked only after the server is stopped.
        try {
            new M3u8Task("enc.m3u8").start(encrypted.begin() + "index.m3u8", finishing(done, error));
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            encrypted.stop();
        }
        assertNull(error.get());
        // The key is saved as k_key beside the segments, at the 16 bytes it was served with.
        assertEquals(16, new File(FileCategory.DEFAULT_SAVE_DIR, "enc_m3u8/k_key").length());
    }

    /** A callback that counts done down once the download completes or fails, keeping the error. */
    private static ProgressCallback finishing(CountDownLatch done, AtomicReference<Throwable> error) {
        return new ProgressCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long current) {
            }

            @Override
            public void onSegmentProgress(long current, int segIndex, int totalSegments, long totalBytes) {
            }

            @Override
            public void onError(Throwable throwable) {
                // Set before countDown, so the test thread sees the error as soon as await
                // returns.
                error.set(throwable);
                done.countDown();
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        };
    }
}
