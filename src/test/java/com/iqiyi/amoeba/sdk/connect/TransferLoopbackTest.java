/*
 * Runs the transfer engine inside AmoebaService and plays the other phone by hand: the test opens
 * a socket to the channel port, writes the app's own ShareMessage and JsonMessage frames, and
 * reads the frames the app writes back. Offered files are registered on the app's web server and
 * their URIs point back at it, so a download fetches from the same process. Listener callbacks
 * land in a blocking queue that nextEvent polls while idling the main looper, and waitFor polls
 * conditions the same way. setUp starts the engine and the web server and waits for both ports;
 * tearDown stops the engine and waits for it before destroying the service.
 */
package com.iqiyi.amoeba.sdk.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Transfer jobs over loopback: the other phone is played by the app's own peer messages on the
 * TCP channel (9455) and by the app's own web server (23333), all on 127.0.0.1. The manifest's
 * application sets up the record database, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferLoopbackTest {
    /**
     * Device id the fake peer uses as the sender of its frames; the saved transfer record's device
     * key must equal it.
     */
    private static final String PEER_ID = "peer0001";

    private ServiceController<AmoebaService> service;
    /**
     * Each entry starts with a kind tag, "offer", "progress" or "complete", followed by the
     * request and then the byte counts or the result; listener threads add entries and nextEvent
     * takes them.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * The one socket playing the other phone; opened by connectPeer or sendPeerList and closed in
     * tearDown.
     */
    private Socket peer;

    private final EventListener2 listener = new EventListener2() {
        @Override
        public void onDeviceUpdate(ShareRequest request) {
            events.add(new Object[]{"offer", request});
        }

        @Override
        public void onProgress(Object source, ShareRequest request, long already, long total, int speed) {
            // Index 2 holds the bytes so far and index 3 the total, which one test compares with
            // the file size.
            events.add(new Object[]{"progress", request, already, total});
        }

        @Override
        public void onComplete(Object source, ShareRequest request, ResourceResult2 result) {
            events.add(new Object[]{"complete", request, result});
        }
    };

    @Before
    public void setUp() throws Exception {
        // no UDP broadcast and no LAN /24 scan: everything stays on loopback
        AppConfig.udpEnabled = false;
        AppConfig.discoveryEnabled = false;
        Context context = RuntimeEnvironment.getApplication();
        // Creates the shadow external storage directory before the service starts.
        Environment.getExternalStorageDirectory().mkdirs();
        Intent start = new Intent(context, AmoebaService.class).setAction("com.iqiyi.amoeba.sdk.service.START");
        // Delivers the START intent with flags 0 and start id 1.
        service = Robolectric.buildService(AmoebaService.class, start).create().startCommand(0, 1);
        AmoebaClient.getInstance().addEventListener(listener);
        waitFor(WifiDirectManager::isStarted);
        // once started, the registration runs at once; a marker task after it shows it is done
        AmoebaClient.getInstance().addEventListener(listener);
        java.util.concurrent.CountDownLatch registered = new java.util.concurrent.CountDownLatch(1);
        AmoebaService.postTask(registered::countDown);
        waitFor(() -> registered.getCount() == 0);
        AppService.getInstance().startWebServer();
        // canConnect opens and closes a real connection, so by the end of setUp both servers have
        // accepted one.
        waitFor(() -> canConnect(9455) && canConnect(23333));
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        AmoebaClient.getInstance().removeEventListener(listener);
        // The stop is posted to the service's task queue rather than called here, so the loop
        // below waits up to 30 seconds for isStarted to turn false, idling the main looper
        // meanwhile.
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().stop());
        // the next test restarts the engine; a stop still running then is not this test's result
        long end = System.currentTimeMillis() + 30000;
        while (WifiDirectManager.isStarted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // the service ends with the process: a later test's app starts its own
        service.destroy();
    }

    @Test
    public void offeredListIsAcceptedDownloadedAndRecorded() throws Exception {
        // 204,800 bytes, seeded by their length, so every run offers the same content.
        byte[] content = randomBytes(200 * 1024);
        ShareRequest offer = offerFile("movie.mp4", content);

        AmoebaClient.getInstance().downloadFileList(offer);

        // Skips any progress events that arrive first; index 2 holds the ResourceResult2.
        Object[] done = nextEvent("complete");
        assertEquals(EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS, done[2]);
        ShareRequest received = (ShareRequest) done[1];
        // The first resource's pathName is where the app wrote the download.
        File written = new File(received.resources.get(0).pathName);
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
        // The accepted list is also saved as a transfer record keyed by the peer's id.
        assertTrue(TransferRecordManager.getInstance().listFileLists().size() > 0);
        assertEquals(PEER_ID, TransferRecordManager.getInstance().listFileLists().get(0).getDeviceKey());
    }

    @Test
    public void transferNotificationEndsWithTheResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShareRequest offer = offerFile("clip.mp4", randomBytes(16 * 1024));
        // Started before the download; after completion the last foreground notification must
        // carry the success text.
        AmoebaClient.getInstance().startTransferNotification(new Intent(context, AmoebaService.class));

        AmoebaClient.getInstance().downloadFileList(offer);

        nextEvent("complete");
        android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(context.getString(com.iqiyi.wlanplay.R.string.notify_transmit_success),
                shadowOf(shown).getContentText().toString());
    }

    @Test
    public void offeredListReportsProgressWhileDownloading() throws Exception {
        // 65,536 bytes; the first progress event must already report this as its total, which
        // comes from the offered filesize.
        byte[] content = randomBytes(64 * 1024);
        ShareRequest offer = offerFile("song.mp3", content);

        AmoebaClient.getInstance().downloadFileList(offer);

        Object[] progress = nextEvent("progress");
        // progress[3] is the total; the double cast unboxes the Long so the long overload of
        // assertEquals is used.
        assertEquals((long) content.length, (long) (Long) progress[3]);
        nextEvent("complete");
    }

    @Test
    public void rejectedListWritesNothing() throws Exception {
        ShareRequest offer = offerFile("photo.jpg", randomBytes(1024));
        String target = offer.resources.get(0).pathName;

        // Rejects straight from the offer, without calling downloadFileList.
        AmoebaClient.getInstance().cancelFileList(offer.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_USER_REJECT);

        Object[] done = nextEvent("complete");
        assertEquals(EventListener2.ResourceResult2.RESOURCE_RESULT_USER_REJECT, done[2]);
        assertFalse(new File(target).exists());
        // Neither the final file nor its partial .ambtemp copy may exist.
        assertFalse(new File(target + ".ambtemp").exists());
    }

    @Test
    public void listLargerThanFreeSpaceIsRefused() throws Exception {
        File source = tempFile("big.bin", new byte[16]);
        String shareId = registerShare(source);
        // The real file has 16 bytes but the list claims Long.MAX_VALUE / 2, about 4.6 * 10^18
        // bytes, more than any free space, so the offer completes with the free-space failure.
        sendPeerList("big.bin", shareId, Long.MAX_VALUE / 2);

        Object[] done = nextEvent("complete");
        assertEquals(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FREE_SPACE, done[2]);
    }

    @Test
    public void sentListReachesThePeerAndItsFileDownloads() throws Exception {
        byte[] content = randomBytes(48 * 1024);
        File source = tempFile("notes.pdf", content);
        // Connects and waits until the app lists the peer as its only connected device, so
        // sendFileList can find PEER_ID.
        connectPeer();
        java.util.List<MediaItem> list = new java.util.ArrayList<>();
        list.add(new MediaItem("file", source.getName(), source.length(), source.getAbsolutePath(), null));

        String listId = AmoebaClient.getInstance().sendFileList(list, PEER_ID, "see you", "Forward");

        // Skips ShareMessage frames until the JSON list frame arrives, within the socket's
        // 15-second read timeout.
        JSONObject offer = readPeerList(peer.getInputStream());
        assertEquals(listId, offer.getString("listId"));
        assertEquals("see you", offer.getString("message"));
        JSONObject file = offer.getJSONArray("files").getJSONObject(0);
        assertEquals("notes.pdf", file.getString("filename"));
        // Fetches the URI the app advertised and expects the exact file bytes.
        assertArrayEquals(content, httpGet(file.getString("uri")));
    }

    @Test
    public void sentListCancelledBySenderTellsThePeer() throws Exception {
        File source = tempFile("report.pdf", randomBytes(1024));
        connectPeer();
        java.util.List<MediaItem> list = new java.util.ArrayList<>();
        list.add(new MediaItem("file", source.getName(), source.length(), source.getAbsolutePath(), null));
        String listId = AmoebaClient.getInstance().sendFileList(list, PEER_ID, "", "Forward");
        // The list must reach the peer before the sender cancels it.
        readPeerList(peer.getInputStream());

        // the sender cancels the list it sent, as the send screen's cancel does
        AmoebaClient.getInstance().cancelFileList(listId, EventListener2.ResourceResult2.RESOURCE_RESULT_USER_CANCEL);

        JSONObject fail = readPeerJson(peer.getInputStream(), "list_fail");
        assertEquals(listId, fail.getString("listId"));
        // The reason travels as the enum constant's name.
        assertEquals(EventListener2.ResourceResult2.RESOURCE_RESULT_USER_CANCEL.name(), fail.getString("reason"));
    }

    // reads the peer messages the app sends until a JSON message of the given type arrives
    private static JSONObject readPeerJson(InputStream in, String type) throws Exception {
        while (true) {
            // Reads one frame header; the body after it is consumed according to its type, so the
            // stream stays aligned for the next header.
            com.iqiyi.amoeba.sdk.message.PeerMessage head = new com.iqiyi.amoeba.sdk.message.PeerMessage(in);
            // Type 8 carries a JSON body whose "type" field names the message; JSON messages of
            // other types are read and dropped.
            if (head.type == 8) {
                JSONObject body = new JSONObject(new JsonMessage(head, in).msg);
                if (type.equals(body.getString("type"))) {
                    return body;
                }
            } else if (head.type == 1) {
                // Type 1 is a ShareMessage; constructing it consumes its body, which is then
                // ignored.
                new ShareMessage(head, in);
            } else {
                // Any other frame type fails the test at once.
                throw new AssertionError("unexpected message type " + head.type);
            }
        }
    }

    // reads the peer messages the app sends until its file list arrives
    private static JSONObject readPeerList(InputStream in) throws Exception {
        while (true) {
            com.iqiyi.amoeba.sdk.message.PeerMessage head = new com.iqiyi.amoeba.sdk.message.PeerMessage(in);
            if (head.type == 8) {
                JsonMessage json = new JsonMessage(head, in);
                JSONObject body = new JSONObject(json.msg);
                // Same frame handling as readPeerJson, fixed to the "list" type.
                if ("list".equals(body.getString("type"))) {
                    return body;
                }
            } else if (head.type == 1) {
                new ShareMessage(head, in);
            } else {
                throw new AssertionError("unexpected message type " + head.type);
            }
        }
    }

    @Test
    public void webSharePageListsSharedFilesAndServesThem() throws Exception {
        byte[] content = randomBytes(32 * 1024);
        File source = tempFile("holiday.jpg", content);
        MediaItem item = new MediaItem("image", source.getName(), source.length(), source.getAbsolutePath(), null);
        java.util.List<MediaItem> shared = new java.util.ArrayList<>();
        shared.add(item);

        AmoebaClient.getInstance().shareFileNearby(shared);
        // shareFileNearby fills in the item's shareId; until then it is empty and no URL can be
        // built.
        waitFor(() -> item.shareId.length() > 0);

        // The web server's index page must name the file and link to its share path.
        String page = new String(httpGet("http://127.0.0.1:23333/"), "UTF-8");
        assertTrue(page.contains("holiday.jpg"));
        assertTrue(page.contains("/amoeba_share/" + item.shareId));
        assertArrayEquals(content, httpGet("http://127.0.0.1:23333/amoeba_share/" + item.shareId));
        // The page's script asset is served too, with a non-empty body.
        assertTrue(httpGet("http://127.0.0.1:23333/assets/res/share.js").length > 0);
    }

    @Test
    public void fileTakenOutOfTheNearbyShareIsNoLongerServed() throws Exception {
        MediaItem kept = new MediaItem("file", "kept.txt", 16, tempFile("kept.txt", randomBytes(16)).getAbsolutePath(), null);
        File droppedFile = tempFile("dropped.txt", randomBytes(16));
        MediaItem dropped = new MediaItem("file", droppedFile.getName(), droppedFile.length(), droppedFile.getAbsolutePath(), null);
        java.util.List<MediaItem> shared = new java.util.ArrayList<>();
        shared.add(kept);
        shared.add(dropped);
        AmoebaClient.getInstance().shareFileNearby(shared);
        waitFor(() -> dropped.shareId.length() > 0);
        String url = "http://127.0.0.1:23333/amoeba_share/" + dropped.shareId;
        // Confirms that the dropped file is served before it is taken out.
        assertArrayEquals(Files.readAllBytes(droppedFile.toPath()), httpGet(url));

        // the user takes one file out of the nearby share selection
        shared.remove(dropped);
        AmoebaClient.getInstance().shareFileNearby(shared);
        // A marker task posted after the second shareFileNearby; the test treats the new selection
        // as saved once the marker has run.
        java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        AmoebaService.postTask(saved::countDown);
        waitFor(() -> saved.getCount() == 0);

        // Read through getResponseCode, because httpGet's getInputStream throws on a 404 instead
        // of returning a code.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(404, c.getResponseCode());
        c.disconnect();
        // The file still selected keeps its URL and content.
        assertArrayEquals(Files.readAllBytes(new File(kept.path).toPath()),
                httpGet("http://127.0.0.1:23333/amoeba_share/" + kept.shareId));
    }

    @Test
    public void selfShareUrlReturnsTheApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package resource path names the APK file whose bytes /get must return.
        File apk = new File(context.getPackageResourcePath());

        byte[] body = httpGet("http://127.0.0.1:23333/get");

        assertArrayEquals(Files.readAllBytes(apk.toPath()), body);
    }

    @Test
    public void listToAnUnknownDeviceFails() throws Exception {
        java.util.List<MediaItem> list = new java.util.ArrayList<>();
        list.add(new MediaItem("file", "a.txt", 1, tempFile("a.txt", new byte[1]).getAbsolutePath(), null));

        // nobody00 never connected, so the list cannot be delivered and completes with a network
        // failure.
        AmoebaClient.getInstance().sendFileList(list, "nobody00", "", "Forward");

        Object[] done = nextEvent("complete");
        assertEquals(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK, done[2]);
    }

    @Test
    public void channelListensOnAnotherPortWhenItsOwnIsTaken() throws Exception {
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().stop());
        // Waits until the engine has stopped and nothing accepts on 9455, so the ServerSocket
        // below can bind that port.
        waitFor(() -> !WifiDirectManager.isStarted() && !canConnect(9455));
        // another program holds the channel's port when the engine starts again
        try (java.net.ServerSocket other = new java.net.ServerSocket(9455)) {
            AmoebaService.postTask(() -> WifiDirectManager.getInstance().start(false));
            waitFor(WifiDirectManager::isStarted);

            // The restarted engine must have picked another TCP port for itself, and that port
            // must accept connections; the try block frees 9455 again at its end.
            waitFor(() -> WifiDirectManager.getInstance().getSelfDevice().getTcpPort() != 9455);
            assertTrue(canConnect(WifiDirectManager.getInstance().getSelfDevice().getTcpPort()));
        }
    }

    @Test
    public void liveRequestIsAcceptedAgainOnceTheEngineHasRestarted() throws Exception {
        connectPeer();
        // Sends a live request; the app must answer with a livereply whose result is 1.
        sendPeerLive();
        assertEquals(1, readPeerJson(peer.getInputStream(), "livereply").getInt("result"));

        // the transfer engine stops, as when the service ends, and later starts again
        peer.close();
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().stop());
        waitFor(() -> !WifiDirectManager.isStarted() && !canConnect(9455));
        // The wait checks both the started flag and the listening port before the peer reconnects.
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().start(false));
        waitFor(() -> WifiDirectManager.isStarted() && canConnect(9455));
        // A fresh connection to the restarted engine repeats the same exchange.
        connectPeer();
        sendPeerLive();

        assertEquals(1, readPeerJson(peer.getInputStream(), "livereply").getInt("result"));
    }

    private void sendPeerLive() throws Exception {
        // Addressed from PEER_ID to the app's own device id; the body is
        // {"type":"live","result":1}.
        JsonMessage msg = new JsonMessage(PEER_ID);
        msg.to = WifiDirectManager.getInstance().getSelfDevice().getDeviceId();
        msg.msg = new JSONObject().put("type", "live").put("result", 1).toString();
        peer.getOutputStream().write(msg.toBytes());
        peer.getOutputStream().flush();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The peer shares a file on the web server and offers it over the TCP channel; returns the
     * offer the app shows to its listeners.
     */
    private ShareRequest offerFile(String name, byte[] content) throws Exception {
        File source = tempFile(name, content);
        String shareId = registerShare(source);
        sendPeerList(name, shareId, content.length);
        // Blocks until the app reports the offer, skipping other events, and returns its
        // ShareRequest.
        return (ShareRequest) nextEvent("offer")[1];
    }

    private String registerShare(File source) {
        MediaItem item = new MediaItem("file", source.getName(), source.length(), source.getAbsolutePath(), null);
        // Registers the file on the app's web server; the returned id forms its /amoeba_share/
        // URL.
        String shareId = AppService.getInstance().registerContent(item, false);
        assertNotNull(shareId);
        return shareId;
    }

    /** The peer phone connects and says hello; the app then lists it as connected. */
    private void connectPeer() throws Exception {
        peer = new Socket("127.0.0.1", 9455);
        // A 15-second read timeout bounds every later blocking read from the app on this socket.
        peer.setSoTimeout(15000);
        ShareMessage hello = new ShareMessage(PEER_ID);
        hello.item.name = "Peer phone";
        peer.getOutputStream().write(hello.toBytes());
        // Waits until the app lists exactly one connected device, which shows it has read the
        // hello.
        waitFor(() -> WifiDirectManager.getInstance().getConnectedDevices().size() == 1);
    }

    private void sendPeerList(String name, String shareId, long size) throws Exception {
        // Opens a connection only if none exists; unlike connectPeer it sets no read timeout and
        // hands the app's replies to a drain thread, so nothing else here reads them.
        if (peer == null) {
            peer = new Socket("127.0.0.1", 9455);
            ShareMessage hello = new ShareMessage(PEER_ID);
            hello.item.name = "Peer phone";
            hello.clientId = PEER_ID;
            peer.getOutputStream().write(hello.toBytes());
            drain(peer);
        }
        JSONObject file = new JSONObject();
        file.put("shareId", shareId);
        // nanoTime makes the resource and list ids differ between calls.
        file.put("resourceId", "res" + System.nanoTime());
        file.put("filename", name);
        // The claimed size need not match the file; the free-space test relies on that.
        file.put("filesize", size);
        // The URI points at the app's own web server, so accepting the list downloads from this
        // process.
        file.put("uri", "http://127.0.0.1:23333/amoeba_share/" + shareId);
        file.put("type", "file");
        JSONObject list = new JSONObject();
        list.put("type", "list");
        list.put("listId", "list" + System.nanoTime());
        list.put("needConnect", false);
        list.put("fromName", "Peer phone");
        list.put("files", new JSONArray().put(file));
        JsonMessage msg = new JsonMessage(PEER_ID);
        // Addressed to the app's own device id, read from the running engine.
        msg.to = WifiDirectManager.getInstance().getSelfDevice().getDeviceId();
        msg.msg = list.toString();
        OutputStream out = peer.getOutputStream();
        out.write(msg.toBytes());
        out.flush();
    }

    // the app answers with progress and results; the peer reads and drops them
    private static void drain(Socket socket) {
        // A daemon thread, so one still blocked on the socket does not keep the JVM alive; it ends
        // at end of stream or when read throws after the socket closes.
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                while (in.read(buf) >= 0) {
                    // discard
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private Object[] nextEvent(String kind) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass runs 50 ms of main-looper work and then waits up to 50 ms for an event;
            // events of another kind are taken and dropped, so waiting for "complete" discards
            // earlier progress events.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Object[] e = events.poll(50, TimeUnit.MILLISECONDS);
            if (e != null && kind.equals(e[0])) {
                return e;
            }
        }
        throw new AssertionError("no " + kind + " event");
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Default timeout of 10 seconds.
        waitFor(condition, 10000);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any idling, so one that is already true returns at once;
        // the timeout is checked only after a false result.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static boolean canConnect(int port) {
        // Each check opens a real connection and closes it at once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so a given length always yields the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    static File tempFile(String name, byte[] content) throws Exception {
        // A fresh temporary directory per call, so the same file name used in different tests
        // never collides.
        File dir = Files.createTempDirectory("share").toFile();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    static byte[] httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns -1; a 4xx or 5xx status makes getInputStream throw before
            // this loop is reached.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
