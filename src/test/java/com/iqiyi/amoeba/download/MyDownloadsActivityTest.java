/*
 * Drives the downloads screen end to end under Robolectric. A body is served by a loopback web
 * server and fetched through the download manager into a folder under the app's files directory.
 * MyDownloadsActivity then lists it, and the test deletes it through the list's selection and
 * confirm dialog. setUp initialises preferences and the file database before any download runs. It
 * also points FileStorage.saveDir at the test folder, so the final file check looks where the
 * download landed.
 */
package com.iqiyi.amoeba.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.download.manager.DownloadListener;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsActivityTest {
    private LoopbackWebServer server;
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
        server = LoopbackWebServer.startAndPointSettings();
        saveDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        // The trailing separator is added here, so a download named trip.mp4 ends up as the folder
        // plus the name, the same File(saveDir, name) the test checks at the end.
        FileStorage.saveDir = saveDir.getAbsolutePath() + File.separator;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the condition for up to 10 seconds, running pending main-looper tasks and sleeping 20
     * ms between checks so results posted from background work get delivered; on timeout it
     * returns quietly and the caller's next assertion fails instead.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Serves the body under /media/name, starts a download of it and blocks until this entry
     * reports status 7, failing the test if that takes more than 15 seconds.
     */
    private void download(String name, byte[] body) throws InterruptedException {
        server.put("/media/" + name, "video/mp4", body);
        FileEntry entry = new FileEntry(server.getBaseUrl() + "/watch.html", server.getBaseUrl() + "/media/" + name, name, 1, System.currentTimeMillis());
        // The expected byte count is stored on the entry through setAccessTime, the same value
        // DownloadManagerTest reads back from the database after a download.
        entry.setAccessTime(body.length);
        CountDownLatch done = new CountDownLatch(1);
        DownloadListener listener = e -> {
            // Compared by identity, so only events for this very entry count down the latch, not
            // other downloads reported by the shared manager.
            if (e == entry && e.getStatus() == 7) {
                done.countDown();
            }
        };
        DownloadManager.getInstance().addListener(listener);
        DownloadManager.getInstance().startDownload(entry);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // The manager is a singleton shared by all tests, so the listener is taken off again once
        // its latch has fired.
        DownloadManager.getInstance().removeListener(listener);
    }

    /** The row as the list draws it on the screen. */
    private static View row(RecyclerView list, int position) {
        // The looper is idled first so the list has laid out and bound its rows;
        // findViewHolderForAdapterPosition gives null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aFinishedDownloadIsListedAndCanBeDeletedFromThere() throws Exception {
        download("trip.mp4", new byte[64 * 1024]);
        MyDownloadsActivity activity = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyler);
        // The list may fill after setup returns, so the test waits for at least one item before
        // asserting there is exactly one.
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.tv_name)).getText().toString().contains("trip"));

        // After the long click the looper is idled and row 0 is looked up again, so the checkbox
        // tapped comes from the view as it is drawn after the click.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoopbackEngine.tap(row(list, 0).findViewById(R.id.cb_select));
        LoopbackEngine.tap(activity.findViewById(R.id.delete));
        // The delete button shows a confirmation dialog, found by its fragment tag; its ensure
        // button carries out the deletion.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MultiDeleteDialog");
        LoopbackEngine.tap(confirm.getView().findViewById(R.id.ensure));
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // Deleting from the list must also remove the file from the save folder.
        assertFalse(new File(saveDir, "trip.mp4").exists());
    }
}
