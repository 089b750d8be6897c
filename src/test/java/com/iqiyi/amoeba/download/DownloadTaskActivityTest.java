/*
 * Runs downloads end to end through DownloadTaskActivity against a local web server. Each download
 * test puts a file on the server and hands a FileEntry to DownloadManager's cache the way the
 * download dialog does. It then builds the task page and watches the entry's status and the file
 * in the save folder. Rows are found in the downloading tab's RecyclerView and driven with taps on
 * their pause and cancel buttons. Two tests check the page's lifecycle instead: select mode on the
 * downloaded list after the page is recreated, and that the downloaded tab stops listening to
 * WlanReceiveManager once the page is destroyed.
 */
package com.iqiyi.amoeba.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.download.manager.DownloadAdapter;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.download.manager.OctopusDownloader;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.web.LoopbackWebServer;

/** The download task page runs what the download dialog hands it over. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskActivityTest {
    /**
     * A fresh server for each test, stopped in tearDown.
     */
    private LoopbackWebServer server;

    @Before
    public void setUp() throws Exception {
        server = LoopbackWebServer.startAndPointSettings();
        FileStorage.setSaveDir(Environment.DIRECTORY_DCIM); // the default save folder, on this test's storage
        // The save folder is created up front so that downloads have a place to write.
        new File(FileStorage.saveDir).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 750 rounds of 20 ms with the main looper idled each time, about 15 seconds in all;
        // then fails if the condition still does not hold.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Ticks the page's link in the download dialog and confirms: the task page opens and starts it. */
    private RecyclerView confirmDownload(FileEntry entry) {
        entry.setStatus(2);
        // Cached under the entry's title as a one-entry list that can still be changed, before the
        // page is built and reads it.
        DownloadManager.getInstance().putCache(entry.getTitle(), new ArrayList<>(Collections.singletonList(entry)));
        DownloadTaskActivity page = Robolectric.buildActivity(DownloadTaskActivity.class).setup().get();
        // Lets the page's fragments attach and create their views before the tabs are searched.
        ShadowLooper.idleMainLooper();
        for (Fragment tab : page.getSupportFragmentManager().getFragments()) {
            if (tab instanceof DownloadingFragment) {
                return tab.getView().findViewById(R.id.recyler);
            }
        }
        // Reached only when the page has no DownloadingFragment.
        throw new AssertionError("no downloading tab");
    }

    /** The row of the task as the list draws it on the screen. */
    private static View rowOf(RecyclerView list, FileEntry entry) {
        ShadowLooper.idleMainLooper();
        // Idling first lays out the list; the row is the view holder at the adapter's index for
        // this entry.
        return list.findViewHolderForAdapterPosition(((DownloadAdapter) list.getAdapter()).indexOf(entry)).itemView;
    }

    @Test
    public void aNetdiskFileIsFetchedIntoTheSaveFolder() throws Exception {
        // Random bytes, so the byte-for-byte comparison at the end catches any chunk written in
        // the wrong place.
        byte[] body = new byte[300 * 1024];
        new Random(7).nextBytes(body);
        server.put("/disk/lesson.mp4", "video/mp4", body);
        CloudFileInfo info = new CloudFileInfo();
        info.name = "lesson.mp4";
        info.size = body.length;
        info.url = server.getBaseUrl() + "/disk/lesson.mp4";
        info.urls.add(info.url);
        info.cookie = "BDUSS=abc123";

        // what the browser does with the cloud-drive page's download action (HomeWebFragment)
        assertTrue(OctopusDownloader.init());
        // The cloud file info is registered under the file name, which is the same name the entry
        // carries.
        DownloadManager.netdiskTasks.put(info.name, info);
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/disk.html", info.url, info.name, 1, System.currentTimeMillis());
        // setAccessTime receives the file size, as in every download test here.
        entry.setAccessTime(info.size);
        confirmDownload(entry);

        // Once status 7 is reached, the whole body must be in the save folder.
        waitFor(() -> entry.getStatus() == 7);
        assertArrayEquals(body, Files.readAllBytes(new File(FileStorage.saveDir, "lesson.mp4").toPath()));
    }

    @Test
    public void aDownloadPausedFromItsRowStopsAndResumesToTheWholeFile() throws Exception {
        byte[] body = new byte[200 * 1024];
        new Random(3).nextBytes(body);
        // Served with putSlow so that the download is still under way when the pause is tapped.
        server.putSlow("/media/trip.mp4", "video/mp4", body, 50 * 1024);
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/watch.html", server.getBaseUrl() + "/media/trip.mp4",
                "trip.mp4", 1, System.currentTimeMillis());
        entry.setAccessTime(body.length);
        RecyclerView list = confirmDownload(entry);
        File file = new File(FileStorage.saveDir, "trip.mp4");
        // Waits for bytes on disk and status 3 before pausing, so the tap hits a running download.
        waitFor(() -> file.length() > 0 && entry.getStatus() == 3);

        LoopbackEngine.tap(rowOf(list, entry).findViewById(R.id.action_pause));
        waitFor(() -> entry.getStatus() == 4);
        long paused = file.length();
        // 300 ms with no growth in the file shows that nothing is written while paused.
        Thread.sleep(300);
        assertEquals(paused, file.length());

        // The same button resumes. The finished file must equal the body, so the resumed part must
        // join the paused part with no gap or repeat.
        LoopbackEngine.tap(rowOf(list, entry).findViewById(R.id.action_pause));
        waitFor(() -> entry.getStatus() == 7);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aRecreatedPageStillEntersSelectModeOnItsDownloadedList() throws Exception {
        server.put("/media/song.mp4", "video/mp4", new byte[8 * 1024]);
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/watch.html", server.getBaseUrl() + "/media/song.mp4",
                "song.mp4", 1, System.currentTimeMillis());
        entry.setAccessTime(8 * 1024);
        confirmDownload(entry);
        waitFor(() -> entry.getStatus() == 7);

        // recreate destroys the built activity and makes a new one, so the list below belongs to
        // the recreated page.
        DownloadTaskActivity page = Robolectric.buildActivity(DownloadTaskActivity.class).setup().recreate().get();
        RecyclerView done = null;
        for (Fragment tab : page.getSupportFragmentManager().getFragments()) {
            if (tab instanceof DownloadedFragment) {
                done = tab.getView().findViewById(R.id.recyler);
            }
        }
        // done is assigned inside a loop, so it is copied into this final local for use in the
        // lambda.
        RecyclerView list = done;
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        ShadowLooper.idleMainLooper();
        // A long click on the first row enters select mode, which shows that row's checkbox.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();

        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_select).getVisibility());
    }

    @Test
    public void aClosedPageLeavesNoDownloadedListOnTheTransferState() throws Exception {
        ActivityController<DownloadTaskActivity> page = Robolectric.buildActivity(DownloadTaskActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Fragment downloaded = null;
        for (Fragment tab : page.get().getSupportFragmentManager().getFragments()) {
            if (tab instanceof DownloadedFragment) {
                downloaded = tab;
            }
        }
        WlanReceiveManager manager = WlanReceiveManager.getInstance(page.get().getApplication());
        // stateListeners is private; reflection reads the list that the downloaded tab joins
        // during setup.
        Field listeners = WlanReceiveManager.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(manager)).contains(downloaded));

        // Destroying the page must take the tab out of the listener list again.
        page.pause().stop().destroy();
        assertFalse(((List<?>) listeners.get(manager)).contains(downloaded));
    }

    @Test
    public void aCancelledDownloadLeavesNoPartialFileOrRow() throws Exception {
        server.putSlow("/media/long.mp4", "video/mp4", new byte[400 * 1024], 50 * 1024);
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/watch.html", server.getBaseUrl() + "/media/long.mp4",
                "long.mp4", 1, System.currentTimeMillis());
        entry.setAccessTime(400 * 1024);
        RecyclerView list = confirmDownload(entry);
        File part = new File(FileStorage.saveDir, "long.mp4");
        // Waits until the partial file has bytes and the database record shows status 3, so the
        // cancel hits a download in progress.
        waitFor(() -> part.length() > 0 && FileDbManager.getInstance().getDownloadFile(entry.getPath()) != null
                && FileDbManager.getInstance().getDownloadFile(entry.getPath()).getStatus() == 3);

        LoopbackEngine.tap(rowOf(list, entry).findViewById(R.id.action_cancel));

        // Checked right after the tap with no waiting, so the cancel must remove the file and the
        // database record before the tap returns.
        assertFalse(part.exists());
        assertNull(FileDbManager.getInstance().getDownloadFile(entry.getPath()));
    }
}
