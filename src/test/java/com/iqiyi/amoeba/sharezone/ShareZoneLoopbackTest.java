package com.iqiyi.amoeba.sharezone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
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
    private static final String PEER_ID = "peer0001";

    private Socket peer;
    private LoopbackServer collector;
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // the pages' usage events go to the loopback collector
        collector = LoopbackServer.startAndPointSettings();
        System.setProperty("wlanplay.qos.url", collector.getBaseUrl() + "/qos");
        LoopbackEngine.start();
        peer = new Socket("127.0.0.1", 9455);
        ShareMessage hello = new ShareMessage(PEER_ID);
        hello.item.name = "Peer phone";
        hello.clientId = PEER_ID;
        peer.getOutputStream().write(hello.toBytes());
        readPeerMessages();
        LoopbackEngine.waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().size() == 1);
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        LoopbackEngine.stop();
        collector.stop();
    }

    @Test
    public void nearbyDeviceSharingFilesIsListedAndOpensItsShareList() throws Exception {
        // the peer announces one shared video, as its device info does
        DeviceInfoMessage info = new DeviceInfoMessage(PEER_ID);
        info.type = 9;
        info.item.name = "Peer phone";
        info.json = new JSONObject().put("nearbyShare", "1,0,0,1")
                .put("preview", Base64.encodeToString("clip.mp4".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ",")
                .toString();
        peer.getOutputStream().write(info.toBytes());
        LoopbackEngine.waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().get(0).totalCount == 1);

        ShareZoneActivity zone = Robolectric.buildActivity(ShareZoneActivity.class).setup().get();
        View list = zone.findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> texts(laidOut(list)).contains("Peer phone"));
        assertTrue(texts(list).contains("clip.mp4"));

        ((ViewGroup) list).getChildAt(0).performClick();
        Intent opened = shadowOf(zone).getNextStartedActivity();
        assertEquals(DeviceShareListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PEER_ID, opened.getStringExtra("id"));
        assertEquals("Peer phone", opened.getStringExtra("name"));
    }

    @Test
    public void peersShareListArrivesAndItsVideoStreamsFromThePeer() throws Exception {
        byte[] content = new byte[32 * 1024];
        new java.util.Random(7).nextBytes(content);
        File dir = Files.createTempDirectory("peer").toFile();
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), content);
        // the peer's web server: here the app's own, which serves what is registered on it
        MediaItem shared = new MediaItem("video", "clip.mp4", content.length, video.getAbsolutePath(), null);
        shared.shareId = AppService.getInstance().registerContent(shared, false);

        MediaItem item = new MediaItem("video", "clip.mp4", content.length, "", null);
        item.shareId = shared.shareId;
        item.clientId = "/amoeba_share/" + shared.shareId;
        DeviceShareListActivity page = openAndAnswer(item);

        View list = page.findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> texts(laidOut(list)).contains("clip.mp4"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.content).getVisibility());

        rowOf(list, "clip.mp4").performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(content, httpGet(play.getStringExtra("http_path")));
    }

    @Test
    public void peerSharingNothingShowsTheEmptyTip() throws Exception {
        DeviceShareListActivity page = openAndAnswer();

        LoopbackEngine.waitFor(() -> page.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(page.getString(R.string.share_zone_shared_empty),
                ((TextView) page.findViewById(R.id.tv_shared_tips)).getText().toString());
    }

    /** Opens the peer's page as the share zone does; the peer answers the page's query with these files. */
    private DeviceShareListActivity openAndAnswer(MediaItem... files) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceShareListActivity.class)
                .putExtra("id", PEER_ID).putExtra("name", "Peer phone");
        DeviceShareListActivity page = Robolectric.buildActivity(DeviceShareListActivity.class, intent).setup().get();
        String query = queries.poll(15, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("queryFileByIp", new JSONObject(query).getString("type"));
        FileListMessage answer = new FileListMessage(PEER_ID);
        answer.files.addAll(java.util.Arrays.asList(files));
        peer.getOutputStream().write(answer.toBytes());
        return page;
    }

    // the app's messages to the peer: hellos and info are dropped, JSON commands are queued
    private void readPeerMessages() {
        Thread t = new Thread(() -> {
            try {
                InputStream in = peer.getInputStream();
                while (true) {
                    PeerMessage head = new PeerMessage(in);
                    if (head.type == 8) {
                        queries.add(new JsonMessage(head, in).msg);
                    } else if (head.type == 1) {
                        new ShareMessage(head, in);
                    } else if (head.type == 9) {
                        new DeviceInfoMessage(head, in);
                    } else if (head.type == 7) {
                        new FileListMessage(head, in);
                    } else {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static View laidOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return v;
    }

    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The clickable row of the list that shows the given name. */
    private static View rowOf(View root, String name) {
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) {
            View v = root;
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
        return null;
    }

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
