/*
 * Drives the share zone end to end inside Robolectric against a scripted peer on a real loopback
 * socket. Each test starts from setUp, which starts the usage-event collector and the engine,
 * connects as the peer, sends a hello, starts a daemon reader and then waits until the device
 * manager lists exactly one connected device. Tests then open ShareZoneActivity or
 * DeviceShareListActivity. openAndAnswer blocks on the queue that the reader fills with the page's
 * JSON query, then writes the peer's file list back. Every file the peer offers is a real temp
 * file registered with the app's content service, so playing, downloading and share records all go
 * through the app's own HTTP server.
 */
package com.iqiyi.amoeba.sharezone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.persistent.TransferFile;
import com.iqiyi.amoeba.sdk.persistent.TransferFileList;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.wlanplay.R;

import org.json.JSONObject;
import org.velreren.android.pingback.stub.LoopbackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The share zone against a peer phone on loopback: the peer is played by the app's own peer
 * messages on the TCP channel (9455); the files it shares are served by the app's web server (23333).
 */
@RunWith(RobolectricTestRunner.class)
// the manifest's application: the share zone page calls into it on resume
public class ShareZoneLoopbackTest {
    /**
     * The peer uses this one identifier as message sender and as client id. Pages receive it as
     * the "id" extra, and share records are expected to store it as the device key.
     */
    private static final String PEER_ID = "peer0001";

    /**
     * The loopback connection that plays the peer phone. Tests write peer messages to it, and the
     * reader thread consumes what the app sends back. It is closed in tearDown.
     */
    private Socket peer;
    private LoopbackServer collector;
    /**
     * Holds the JSON commands the app sends to the peer. The reader thread fills it and
     * openAndAnswer drains it. Being a blocking queue, it lets the test thread wait across
     * threads.
     */
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // the pages' usage events go to the loopback collector
        collector = LoopbackServer.startAndPointSettings();
        // The QoS reports are pointed at the same collector through a system property, so they
        // also stay on loopback.
        System.setProperty("wlanplay.qos.url", collector.getBaseUrl() + "/qos");
        LoopbackEngine.start();
        // Connecting needs a listener on the peer port, so this comes after LoopbackEngine.start.
        peer = new Socket("127.0.0.1", 9455);
        ShareMessage hello = new ShareMessage(PEER_ID);
        hello.item.name = "Peer phone";
        hello.clientId = PEER_ID;
        // The wait below expects this hello to make the peer a connected device.
        peer.getOutputStream().write(hello.toBytes());
        // The reader starts before the wait, so the app's replies are drained and its JSON
        // commands queued from the first message on.
        readPeerMessages();
        // The tests index getConnectedDevices().get(0), so setup insists on exactly one device.
        LoopbackEngine.waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().size() == 1);
    }

    @After
    public void tearDown() throws Exception {
        // The socket is closed first, so the reader's blocked read ends with an exception it
        // swallows. Then the engine and the collector are stopped.
        peer.close();
        LoopbackEngine.stop();
        collector.stop();
    }

    @Test
    public void nearbyDeviceSharingFilesIsListedAndOpensItsShareList() throws Exception {
        // the peer announces one shared video, as its device info does
        DeviceInfoMessage info = new DeviceInfoMessage(PEER_ID);
        // Type 9 is the same head type the reader parses as a DeviceInfoMessage.
        info.type = 9;
        info.item.name = "Peer phone";
        // The preview value is the file name in URL-safe Base64 without line breaks, followed by a
        // comma. The list is expected to show "clip.mp4" from it.
        info.json = new JSONObject().put("nearbyShare", "1,0,0,1")
                .put("preview", Base64.encodeToString("clip.mp4".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ",")
                .toString();
        peer.getOutputStream().write(info.toBytes());
        // The page is built only after the device record reports one file, so the list does not
        // race the socket.
        LoopbackEngine.waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().get(0).totalCount == 1);

        ShareZoneActivity zone = Robolectric.buildActivity(ShareZoneActivity.class).setup().get();
        View list = zone.findViewById(R.id.recyler);
        // The row appears asynchronously, so the test polls for the device name, then checks that
        // the same list shows the preview name.
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(list).contains("Peer phone"));
        assertTrue(LoopbackEngine.texts(list).contains("clip.mp4"));

        // Tapping the first child relies on the peer being the list's only row.
        LoopbackEngine.tap(((ViewGroup) list).getChildAt(0));
        Intent opened = shadowOf(zone).getNextStartedActivity();
        assertEquals(DeviceShareListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PEER_ID, opened.getStringExtra("id"));
        assertEquals("Peer phone", opened.getStringExtra("name"));
    }

    @Test
    public void peersShareListArrivesAndItsVideoStreamsFromThePeer() throws Exception {
        // Seed 7 gives the same 32768 bytes on each run. The array comparison below catches any
        // truncation or reordering of the stream.
        byte[] content = new byte[32 * 1024];
        new java.util.Random(7).nextBytes(content);
        DeviceShareListActivity page = openAndAnswer(peerShares("clip.mp4", content));

        View list = page.findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(list).contains("clip.mp4"));
        // The content area must be visible once the list has arrived.
        assertEquals(View.VISIBLE, page.findViewById(R.id.content).getVisibility());

        LoopbackEngine.tap(rowOf(list, "clip.mp4"));
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player's http_path must point at the peer's file on the app's web server. Fetching
        // it and comparing every byte proves the stream comes from the registered file.
        assertArrayEquals(content, httpGet(play.getStringExtra("http_path")));
    }

    /** Checked and downloaded: the file is fetched from the peer, the progress panel counts it and its bytes, the list is recorded. */
    @Test
    public void checkedFileDownloadsFromThePeerWithProgressAndRecord() throws Exception {
        byte[] content = new byte[48 * 1024];
        new java.util.Random(11).nextBytes(content);
        DeviceShareListActivity page = openAndAnswer(peerShares("movie.mp4", content));
        View list = page.findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(list).contains("movie.mp4"));

        // Only the row's select view is tapped, not the row itself, which opens the player as in
        // the previous test.
        LoopbackEngine.tap(rowOf(list, "movie.mp4").findViewById(R.id.iv_select));
        LoopbackEngine.tap(page.findViewById(R.id.action_download));

        // the engine records the received list (what the records screen lists) once the file is complete on disk
        TransferFile[] got = new TransferFile[1];
        // A lambda cannot assign a local variable, so the match is kept in the one-element array
        // and read after the wait. Only received lists are searched, and the file is matched by
        // name.
        LoopbackEngine.waitFor(() -> (got[0] = TransferRecordManager.getInstance().listFileLists().stream()
                .filter(TransferFileList::getIsReceive).flatMap(l -> l.getFiles().stream())
                .filter(f -> "movie.mp4".equals(f.getFileName())).findFirst().orElse(null)) != null);
        // Both the recorded byte count and the file on disk must equal the 49152 bytes served.
        assertEquals(content.length, (long) got[0].getByteCount());
        assertArrayEquals(content, Files.readAllBytes(new File(got[0].getFilePath()).toPath()));
        // The panel is looked up by its fragment tag. Its texts change asynchronously, so the
        // count and size lines are polled rather than asserted once.
        Fragment panel = page.getSupportFragmentManager().findFragmentByTag("download_progress_fragment_tag");
        String done = page.getString(R.string.transmit_file_count, 1, 1);
        String size = MediaFileUtils.formatFileSize(content.length);
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(panel.getView()).contains(done)
                && LoopbackEngine.texts(panel.getView()).contains(page.getString(R.string.transmit_file_size, size, size)));
    }

    @Test
    public void peerSharingNothingShowsTheEmptyTip() throws Exception {
        // With no files passed, the peer answers with an empty list.
        DeviceShareListActivity page = openAndAnswer();

        // Both conditions are polled together, so the tip is checked only after loading has ended.
        LoopbackEngine.waitFor(() -> page.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(page.getString(R.string.share_zone_shared_empty),
                ((TextView) page.findViewById(R.id.tv_shared_tips)).getText().toString());
    }

    @Test
    public void backWithNoDownloadRunningLeavesThePeersPageAtOnce() throws Exception {
        // 1024 zero bytes are enough, since only the name is needed for the row.
        DeviceShareListActivity page = openAndAnswer(peerShares("clip.mp4", new byte[1024]));
        View list = page.findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> LoopbackEngine.texts(list).contains("clip.mp4"));

        LoopbackEngine.tap(page.findViewById(R.id.button_back));
        LoopbackEngine.idle();

        // Nothing is downloading, so no stop-download dialog may appear and the page must finish
        // straight away.
        assertNull(page.getSupportFragmentManager().findFragmentByTag("ShareZoneStopDownloadDialog"));
        assertTrue(page.isFinishing());
    }

    /** Opens the peer's page as the share zone does; the peer answers the page's query with these files. */
    private DeviceShareListActivity openAndAnswer(MediaItem... files) throws Exception {
        // These are the same id and name extras that the share zone's tap is shown to send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceShareListActivity.class)
                .putExtra("id", PEER_ID).putExtra("name", "Peer phone");
        DeviceShareListActivity page = Robolectric.buildActivity(DeviceShareListActivity.class, intent).setup().get();
        // Waits up to 15 seconds for the page's first JSON command. A timeout returns null, so the
        // test fails instead of waiting forever.
        String query = queries.poll(15, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("queryFileByIp", new JSONObject(query).getString("type"));
        // The answer is written only after the query has arrived. With no arguments the list is
        // empty.
        FileListMessage answer = new FileListMessage(PEER_ID);
        answer.files.addAll(java.util.Arrays.asList(files));
        peer.getOutputStream().write(answer.toBytes());
        return page;
    }

    @Test
    public void aPeerDownloadingFromMyShareZoneIsRecordedAsAShare() throws Exception {
        // A file of this device's own share zone: it is registered with the app's server, and its
        // clientId holds the server path.
        MediaItem mine = peerShares("song.mp3", new byte[]{1, 2, 3, 4});
        // The URL is the server root plus the path from clientId, for example /amoeba_share/
        // followed by the share id.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:23333" + mine.clientId).openConnection();
        // what the peer's download task sends for a share-zone file
        c.setRequestProperty("resourceid", "r-song");
        // The record check below expects the clientid header to become the record's device key.
        c.setRequestProperty("clientid", PEER_ID);
        // The header name is used as it stands.
        c.setRequestProperty("nearybyshare", "1");
        try (InputStream in = c.getInputStream()) {
            // All 4 bytes are read, which completes the download before the record is awaited.
            assertEquals(4, in.readAllBytes().length);
        }
        // The record must be a sent list (not received), with transfer source "share", keyed by
        // the peer and holding the file by name.
        LoopbackEngine.waitFor(() -> TransferRecordManager.getInstance().listFileLists().stream().anyMatch(l ->
                "share".equals(l.getTransferSource()) && !l.getIsReceive() && PEER_ID.equals(l.getDeviceKey())
                        && "song.mp3".equals(l.getFiles().get(0).getFileName())));
    }

    /** A file of the peer as its share list names it; served by the app's own web server, where it is registered. */
    private static MediaItem peerShares(String name, byte[] content) throws Exception {
        // A fresh temp directory on each call keeps same-named files from different tests apart.
        File file = new File(Files.createTempDirectory("peer").toFile(), name);
        Files.write(file.toPath(), content);
        MediaItem shared = new MediaItem("video", name, content.length, file.getAbsolutePath(), null);
        // The copy with the real path is the one registered, and it yields the shareId the server
        // serves it under.
        shared.shareId = AppService.getInstance().registerContent(shared, false);
        // The item sent to the page has an empty path, so the page can reach the content only
        // through shareId and the server path in clientId.
        MediaItem item = new MediaItem("video", name, content.length, "", null);
        item.shareId = shared.shareId;
        item.clientId = "/amoeba_share/" + shared.shareId;
        return item;
    }

    // the app's messages to the peer: hellos and info are dropped, JSON commands are queued
    private void readPeerMessages() {
        Thread t = new Thread(() -> {
            try {
                InputStream in = peer.getInputStream();
                while (true) {
                    // Each message starts with a head whose type selects the body class. The body
                    // is read in full so that the next head starts at the right byte.
                    PeerMessage head = new PeerMessage(in);
                    if (head.type == 8) {
                        // Type 8 carries a JSON command. Its text is queued for openAndAnswer.
                        queries.add(new JsonMessage(head, in).msg);
                    } else if (head.type == 1) {
                        new ShareMessage(head, in);
                    } else if (head.type == 9) {
                        new DeviceInfoMessage(head, in);
                    } else if (head.type == 7) {
                        new FileListMessage(head, in);
                    } else {
                        // An unrecognised type ends the thread, and no later message is read.
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // Being a daemon, a reader blocked on the socket cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** The clickable row of the list that shows the given name. */
    private static View rowOf(View root, String name) {
        // Searches depth first for a TextView whose text equals the name exactly.
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) {
            View v = root;
            // Climbs to the nearest ancestor that has a click listener, so the tap reaches the row
            // rather than the label. If none has one, the topmost View is returned.
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no TextView under this root matches.
        return null;
    }

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole body to its end, so the caller can compare every byte.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
