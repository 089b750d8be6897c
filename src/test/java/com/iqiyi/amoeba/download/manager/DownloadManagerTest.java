/*
 * Exercises the download manager against a loopback server. Each test registers a media body,
 * builds a FileEntry for its URL, starts the download and waits for a status from the shared
 * listener. That listener is added in setUp and removed in tearDown, and it pushes every status it
 * sees into one queue that awaitStatus drains. The tests cover a complete download, a paused
 * download resumed with a Range request for the missing bytes, and a link with nothing behind it
 * that leaves no file. The looper runs in PAUSED mode and saves go to a folder under the app's
 * files directory.
 */
package com.iqiyi.amoeba.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadManagerTest {
    private LoopbackWebServer server;
    private File saveDir;
    /**
     * Statuses are added while the test thread blocks in poll, so a thread-safe blocking queue
     * holds them in the order they were reported.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private final DownloadListener listener = entry -> statuses.add(entry.getStatus());

    @Before
    public void setUp() throws Exception {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
        server = LoopbackWebServer.startAndPointSettings();
        saveDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        FileStorage.saveDir = saveDir.getAbsolutePath() + File.separator;
        DownloadManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().removeListener(listener);
        server.stop();
    }

    /**
     * The fixed seed 7 gives the same non-zero bytes on every run, so a resumed download that
     * writes at the wrong offset shows up as a byte mismatch.
     */
    private static byte[] video(int size) {
        byte[] body = new byte[size];
        new Random(7).nextBytes(body);
        return body;
    }

    /**
     * Builds an entry for a path on the server, storing the expected length through setAccessTime.
     */
    private FileEntry entry(String path, String name, long length) {
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/watch.html", server.getBaseUrl() + path, name, 1, System.currentTimeMillis());
        entry.setAccessTime(length);
        return entry;
    }

    /**
     * Takes statuses off the queue until the wanted one appears, skipping others reported before
     * it. Each poll waits only for what is left of 20 seconds; once that runs out poll returns
     * null, the loop ends and an AssertionError is thrown.
     */
    private void awaitStatus(int wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Integer s;
        while ((s = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (s == wanted) {
                return;
            }
        }
        throw new AssertionError("status " + wanted + " never reported");
    }

    @Test
    public void aVideoLinkIsDownloadedIntoTheSaveFolder() throws Exception {
        byte[] body = video(200 * 1024);
        server.put("/media/clip.mp4", "video/mp4", body);
        FileEntry entry = entry("/media/clip.mp4", "clip.mp4", body.length);

        DownloadManager.getInstance().startDownload(entry);
        awaitStatus(7);

        File saved = new File(saveDir, "clip.mp4");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // After success, getType on the entry is expected to return the saved file's full path.
        assertEquals(saved.getPath(), entry.getType());
        // The database record found by the entry's path keeps the expected length in accessTime.
        assertEquals(body.length, FileDbManager.getInstance().getDownloadFile(entry.getPath()).getAccessTime());
    }

    @Test
    public void aPausedDownloadResumesWhereItStoppedAndCompletes() throws Exception {
        byte[] body = video(400 * 1024);
        // Served through putSlow so the transfer is still under way when it is paused.
        server.putSlow("/media/long.mp4", "video/mp4", body, 200 * 1024);
        FileEntry entry = entry("/media/long.mp4", "long.mp4", body.length);

        DownloadManager.getInstance().startDownload(entry);
        File part = new File(saveDir, "long.mp4");
        // Waits up to 10 seconds for at least 50 KB on disk, so the pause falls mid-transfer: for
        // example, 60 KB kept out of 400 KB.
        long end = System.currentTimeMillis() + 10000;
        while (part.length() < 50 * 1024 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        DownloadManager.getInstance().pauseDownload(entry);
        awaitStatus(4);
        // The partial size is read after status 4 arrives, so it is what the paused download left
        // behind.
        long kept = part.length();
        assertTrue(kept > 0 && kept < body.length);

        // Cleared so the wait that follows reads only statuses of the resumed run.
        statuses.clear();
        DownloadManager.getInstance().startDownload(entry);
        awaitStatus(7);

        assertArrayEquals(body, Files.readAllBytes(part.toPath()));
        // The resumed request starts at the kept length: with 61440 bytes kept, the Range header
        // must read bytes=61440-.
        assertEquals("bytes=" + kept + "-", lastRange());
    }

    @Test
    public void aVideoLinkThatIsGoneFailsAndSavesNoFile() throws Exception {
        // Nothing is registered for this path on the server, though the entry still claims 1000
        // bytes.
        FileEntry entry = entry("/media/gone.mp4", "gone.mp4", 1000);

        DownloadManager.getInstance().startDownload(entry);
        awaitStatus(8);

        assertFalse(new File(saveDir, "gone.mp4").exists());
    }

    private String lastRange() {
        // the resumed request asked only for the bytes that were still missing
        java.util.List<LoopbackWebServer.Received> requests = server.getReceived("/media/long.mp4");
        // The last recorded request for the path is the resumed one; its Range header is read
        // under the lower-case name.
        return requests.get(requests.size() - 1).headers.get("range");
    }
}
