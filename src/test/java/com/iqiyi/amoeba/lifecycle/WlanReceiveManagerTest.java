/*
 * Plays a second phone over loopback to check sending and the progress panel. acceptedOffer opens
 * home, waits for the group to form, joins on the TCP channel and starts a reader thread that
 * queues every file list the app sends. It then has the app send a list, returns that same list to
 * the app as an offer, and accepts the offer in the dialog. The tests then check what the progress
 * panel shows, that a finished transfer ends up in the records page, and that a panel given a
 * success result disables its stop button.
 */
package com.iqiyi.amoeba.lifecycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.progress.ProgressFragment;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sending and the progress panel: a list the app sends to a phone is the list that
 * phone's app receives. The other phone is played over loopback: it joins on the TCP channel (9455)
 * and hands the app's own list back as its offer; the files come from the app's web server (23333).
 */
@RunWith(RobolectricTestRunner.class)
public class WlanReceiveManagerTest {
    /**
     * Id the fake phone uses both as its device id and as its client id.
     */
    private static final String PEER_ID = "peer0001";
    /**
     * Filled by the reader thread, drained by acceptedOffer; each entry is the JSON of one file
     * list the app sent.
     */
    private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    private Socket peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        // The socket is closed first, which also ends the reader thread blocked on it.
        LoopbackEngine.stop();
    }

    @Test
    public void listSentByTheAppIsAcceptedWithItsPanelCountingTheBytes() throws Exception {
        // 64 KiB of bytes from a fixed seed, so the file content is the same on every run.
        byte[] content = new byte[64 * 1024];
        new java.util.Random(5).nextBytes(content);
        File video = new File(Files.createTempDirectory("send").toFile(), "trip.mp4");
        Files.write(video.toPath(), content);
        List<MediaItem> list = Collections.singletonList(
                new MediaItem("video", "trip.mp4", content.length, video.getAbsolutePath(), null));

        HomeActivity home = acceptedOffer(list);

        String size = MediaFileUtils.formatFileSize(content.length);
        // The size is passed twice, so this text appears only once the counted bytes equal the
        // whole file.
        String counted = home.getString(R.string.transmit_file_size, size, size);
        // A one-slot array lets the lambda hand the panel it found back to the test.
        Fragment[] panel = new Fragment[1];
        // The panel is looked up again on each poll, because it may be added or laid out only
        // after the accept.
        LoopbackEngine.waitFor(() -> (panel[0] = home.getSupportFragmentManager()
                .findFragmentByTag("progress_fragment_tag")) != null && panel[0].getView() != null
                && LoopbackEngine.texts(LoopbackEngine.laidOut(panel[0].getView())).contains(counted));
        List<String> shown = LoopbackEngine.texts(panel[0].getView());
        assertTrue(shown.toString(), shown.contains("trip.mp4"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.transmit_status_success)));
    }

    /**
     * Home with the other phone joined, once the user accepted the offer of the list: the app sends it
     * to the phone, whose app offers it back.
     */
    private HomeActivity acceptedOffer(List<MediaItem> list) throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        LoopbackEngine.waitFor(LoopbackEngine::groupFormed);
        // Connecting is only attempted after the group has formed, which is when the channel is
        // up.
        peer = new Socket("127.0.0.1", 9455);
        ShareMessage hello = new ShareMessage(PEER_ID);
        hello.item.name = "Peer phone";
        hello.clientId = PEER_ID;
        // The hello announces the fake phone, so the app counts it as a connected device.
        peer.getOutputStream().write(hello.toBytes());
        // The reader starts before any list is sent, so nothing the app writes is missed.
        readLists();
        LoopbackEngine.waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().size() == 1);
        // The list goes to the fake phone; the reader thread queues its JSON.
        AmoebaClient.getInstance().sendFileList(list, PEER_ID, "", "Forward");
        JsonMessage offer = new JsonMessage(PEER_ID);
        // The offer is addressed to the app's own device id and carries the app's own list back as
        // its body.
        offer.to = WifiDirectManager.getInstance().getSelfDevice().getDeviceId();
        // Waits up to 15 s for the reader to queue the list.
        offer.msg = sent.poll(15, TimeUnit.SECONDS);
        peer.getOutputStream().write(offer.toBytes());
        Fragment[] alert = new Fragment[1];
        LoopbackEngine.waitFor(() -> (alert[0] = home.getSupportFragmentManager()
                .findFragmentByTag("transmit_dialog_fragment_tag")) != null && alert[0].getView() != null);
        // Pressing the dialog's positive button accepts the offer and starts the transfer.
        LoopbackEngine.tap(alert[0].getView().findViewById(R.id.positive_button));
        return home;
    }

    // the phone reads the app's messages; the file lists it is sent are queued
    private void readLists() {
        // Reads messages until the stream ends. Type 8 is read as a JSON message and queued only
        // when its type field is "list". Type 1 is read as a share message and discarded, so the
        // stream stays aligned on the next header. Any other type ends the loop. Exceptions, such
        // as a closed socket, end the thread silently.
        Thread t = new Thread(() -> {
            try {
                InputStream in = peer.getInputStream();
                while (true) {
                    PeerMessage head = new PeerMessage(in);
                    if (head.type == 8) {
                        String json = new JsonMessage(head, in).msg;
                        if ("list".equals(new JSONObject(json).getString("type"))) {
                            sent.add(json);
                        }
                    } else if (head.type == 1) {
                        new ShareMessage(head, in);
                    } else {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive if the socket never closes.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void listOfSeveralFilesAcceptedWithThePanelOpenCompletesAndIsRecorded() throws Exception {
        File folder = Files.createTempDirectory("send").toFile();
        List<MediaItem> list = new ArrayList<>();
        // Three files of different sizes, each filled from its own size as seed and named after
        // it, for example clip5000.mp4.
        for (int size : new int[]{3000000, 1500000, 5000}) {
            byte[] content = new byte[size];
            new java.util.Random(size).nextBytes(content);
            File video = Files.write(new File(folder, "clip" + size + ".mp4").toPath(), content).toFile();
            list.add(new MediaItem("video", video.getName(), size, video.getAbsolutePath(), null));
        }

        // the app on the other phone offers the list; the user accepts it and the panel shows it
        HomeActivity home = acceptedOffer(list);
        // The panel is present as soon as the offer is accepted.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("progress_fragment_tag"));

        // Waits until the transfer has been stored as a file list, before opening the records
        // page.
        LoopbackEngine.waitFor(() -> !TransferRecordManager.getInstance().listFileLists().isEmpty());
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_recordshare));
        // The records activity is captured as an intent and built by hand below.
        Intent opened = shadowOf(home).getNextStartedActivity();
        ReceiveSendRecordsActivity records = Robolectric.buildActivity(ReceiveSendRecordsActivity.class, opened).setup().get();
        View rows = records.findViewById(R.id.recycler_view_records);
        // Waiting for the smallest clip's row, then all three names are checked in the rows shown.
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(LoopbackEngine.laidOut(rows)).contains("clip5000.mp4"));
        List<String> shown = LoopbackEngine.texts(rows);
        assertTrue(shown.toString(), shown.contains("clip3000000.mp4") && shown.contains("clip1500000.mp4"));
    }

    @Test
    public void panelOfAFinishedTransferNoLongerOffersStop() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        // The panel is shown on its own, without any transfer, so only its reaction to the result
        // is tested.
        ProgressFragment panel = new ProgressFragment();
        panel.show(home.getSupportFragmentManager(), "progress_fragment_tag");
        shadowOf(Looper.getMainLooper()).idle();

        // A success result should switch the panel to its finished state.
        panel.onTransmitResult(EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.getView().findViewById(R.id.btn_stop_receiving).isEnabled());
    }
}
