/*
 * Drives the transfer-records screen under Robolectric against the real preference, file and
 * transfer-record stores initialised in setUp. Records are seeded through
 * TransferRecordManager.saveTransferTask and files through FileDbManager, and the screen is read
 * back by collecting the text of visible views. Most steps idle the main looper, since lists,
 * dialogs, tab switches and count updates arrive as queued work. The tests cover deleting one
 * record, deleting a device's whole history from its detail page and the result handed back, and
 * the received tab's per-type counts and its opening of ReceiveActivity.
 */
package com.iqiyi.amoeba.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSendRecordsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        FileDbManager.getInstance().init(app);
        TransferRecordManager.getInstance().initDatabase(app);
    }

    /** A received list as the transfer engine saves it when its last file is done. */
    private static void recordReceivedList(String peerId, String peerName, String fileName, long size) {
        ShareRequest request = new ShareRequest();
        // nanoTime makes each session ID unique, so two calls for the same peer save two separate
        // lists.
        request.sessionId = "list" + System.nanoTime();
        request.clientId = peerId;
        request.senderName = peerName;
        request.transferSource = "app";
        request.isReceive = true;
        ResourceData data = new ResourceData();
        data.displayName = fileName;
        data.type = "file";
        data.pathName = "/sdcard/Download/" + fileName;
        data.length = size;
        // downloadedBytes equal to length makes the one file count as fully received.
        data.downloadedBytes = size;
        request.resources.add(data);
        AmoebaDevice peer = new AmoebaDevice();
        peer.setDeviceId(peerId);
        peer.setName(peerName);
        TransferRecordManager.getInstance().saveTransferTask(request, peer);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // isShown is false for a hidden view or one under a hidden parent, so text left in views
        // that were hidden is not collected.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Lets the screen lay the view out on its window, as the next frame does. */
    private static void layout(View v) {
        // Idling for 100 ms runs the layout pass queued on the main looper so the list has bound
        // its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The user taps the page's tab; the pager slides to it over the next frames the screen draws. */
    private static void showPage(FragmentActivity activity, int page) {
        LoopbackEngine.tap(((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(page).view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out;
        // createBitmap rejects a zero width or height.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        screen.draw(frame);
        // Idling after drawing runs any work the draws queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the app's message dialog shown under the given tag. */
    private static void confirm(FragmentActivity activity, String tag) {
        // The first idle lets the dialog opened by the preceding tap commit so the tag lookup
        // finds it; the second runs what the confirm tap left queued.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        LoopbackEngine.tap(dialog.getDialog().findViewById(R.id.ensure));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedTransferShowsARowAndDeletingItRemovesIt() {
        recordReceivedList("peer0001", "Peer phone", "report.pdf", 2048);
        ReceiveSendRecordsActivity activity = Robolectric.buildActivity(ReceiveSendRecordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view_records);
        layout(list);
        assertTrue(texts(list).contains("report.pdf"));

        // With one record, the first avatar_del found in the list belongs to that row.
        LoopbackEngine.tap(list.findViewById(R.id.avatar_del));
        confirm(activity, "DeleteRecordClickDialog");

        layout(list);
        assertFalse(texts(list).contains("report.pdf"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // An empty view shown and an empty store check that the deletion reached the database, not
        // just the adapter.
        assertTrue(TransferRecordManager.getInstance().listFileLists().isEmpty());
    }

    @Test
    public void deviceTabOpensItsHistoryWhichDeletesAllOfItsRecords() {
        recordReceivedList("peer0002", "Tablet", "song.mp3", 4096);
        recordReceivedList("peer0002", "Tablet", "clip.mp4", 8192);
        ReceiveSendRecordsActivity activity = Robolectric.buildActivity(ReceiveSendRecordsActivity.class).setup().get();
        showPage(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = activity.findViewById(R.id.recycler_view);
        layout(devices);
        // Two lists from one peer are expected to show as one device, found by its name.
        assertTrue(texts(devices).contains("Tablet"));

        LoopbackEngine.tap(devices.getChildAt(0));
        // The detail page is started for result, which the records screen later receives.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("peer0002", opened.getStringExtra("deviceId"));
        ConnectedDetailActivity detail = Robolectric.buildActivity(ConnectedDetailActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView history = detail.findViewById(R.id.recycler_view_records);
        layout(history);
        assertTrue(texts(history).containsAll(Arrays.asList("song.mp3", "clip.mp4")));

        LoopbackEngine.tap(detail.findViewById(R.id.button_delete));
        confirm(detail, "DeleteRecordsDialog");
        // Back finishes the detail page with result code 32; the two activities are built
        // separately, so the test hands that code to the records screen itself.
        detail.onBackPressed();

        assertEquals(32, shadowOf(detail).getResultCode());
        assertNull(TransferRecordManager.getInstance().findDevice("peer0002"));
        assertTrue(TransferRecordManager.getInstance().listFileLists().isEmpty());
        shadowOf(activity).receiveResult(opened, 32, null);
        shadowOf(Looper.getMainLooper()).idle();
        // the result of the detail page reloads the device tab and the full list
        assertEquals(View.GONE, devices.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view_records).getVisibility());
    }

    @Test
    public void receivedTabCountsReceivedVideosAndOpensTheVideoPage() throws Exception {
        File received = new File(StoragePaths.getReceivePath(), "clip.mp4");
        received.getParentFile().mkdirs();
        Files.write(received.toPath(), new byte[16]);
        DownloadTask task = new DownloadTask();
        task.setName(received.getName());
        task.setPath(received.getAbsolutePath());
        task.setType(5);
        FileDbManager.getInstance().saveFile(task);
        // Starting from page position 0 shows that the later tap on videos sets it to 1.
        AppPreferences.getInstance().setReceivePagePosition(0);
        ReceiveSendRecordsActivity activity = Robolectric.buildActivity(ReceiveSendRecordsActivity.class).setup().get();
        showPage(activity, 2);
        View videos = activity.findViewById(R.id.files_video);
        TextView count = videos.findViewById(R.id.file_count);
        TextView audioCount = activity.findViewById(R.id.files_audio).findViewById(R.id.file_count);
        // the counts are queried on a worker thread and shown on the main thread
        for (int i = 0; i < 200 && (count.length() == 0 || audioCount.length() == 0); i++) {
            // Up to 200 rounds of 10 ms stop once both counts have text; if they never do, the
            // asserts below fail on the empty text.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1", count.getText().toString());
        // No audio file was saved, so the audio count must read "0" rather than stay empty.
        assertEquals("0", audioCount.getText().toString());

        LoopbackEngine.tap(videos);
        assertEquals(ReceiveActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppPreferences.getInstance().getReceivePagePosition());
    }
}
