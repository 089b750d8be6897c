/*
 * Drives the cast dispatcher against two loopback renderers. setUp starts both and points the host
 * and renderer-list system properties at them. It then clears the shared device state, starts
 * DlnaController and waits until both renderers are listed. Each test connects one renderer
 * through connect and issues dispatcher calls with results::add as callback. It reads the outcomes
 * one at a time through next and checks the state, URI and volume the renderer reports.
 */
package com.iqiyi.amoeba.cast.dlna2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.dlna.lelink.common.controlpoint.MediaControlPoint;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.dlna.LoopbackRenderer;

/**
 * The DLNA caller API: the renderer named by the "cast.renderers" setting is found, connected,
 * and the local video is pushed, played, controlled and stopped through CastDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class CastDispatcherTest {
    private LoopbackRenderer tvA;
    private LoopbackRenderer tvB;
    /**
     * Holds up to ten results; each test takes one per call through next, so a callback that never
     * fires fails the test after ten seconds instead of hanging it.
     */
    private final BlockingQueue<QimoActionBaseResult> results = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        tvA = new LoopbackRenderer("TV A").start();
        tvB = new LoopbackRenderer("TV B").start();
        // Binds the control point to the loopback interface; the next line lists both renderers'
        // description URLs, comma separated, so they are found from that list.
        System.setProperty(HostInterface.HOST_SETTING, "127.0.0.1");
        System.setProperty(MediaControlPoint.RENDERERS_SETTING, tvA.getDescriptionUrl() + "," + tvB.getDescriptionUrl());
        // The provider is a singleton, so the current device and device list left by an earlier
        // test are cleared before the controller starts.
        DlnaInfoProvider.getInstance().clearCurrentDevice();
        DlnaInfoProvider.getInstance().clearDevices();
        DlnaController.getInstance().start();
        // Blocks until both renderers are listed, so every test starts with TV A and TV B known.
        waitFor(() -> DlnaInfoProvider.getInstance().getDevices().size() == 2);
    }

    @After
    public void tearDown() {
        tvA.stop();
        tvB.stop();
        System.clearProperty(MediaControlPoint.RENDERERS_SETTING);
    }

    /**
     * Polls every 50 ms for up to ten seconds; the final assert evaluates the condition again, so
     * a timeout fails the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Finds a listed device by friendly name; an unknown name fails the test with that name as the
     * message.
     */
    private Device device(String name) {
        for (Device d : DlnaInfoProvider.getInstance().getDevices()) {
            if (name.equals(d.getFriendlyName())) return d;
        }
        throw new AssertionError(name);
    }

    private void connect(Device dev) throws InterruptedException {
        // The device is set on the provider first and then connected through the controller; a
        // non-null transport info is taken as the sign that the connection finished.
        DlnaInfoProvider.getInstance().setCurrentDevice(dev);
        DlnaController.getInstance().connectDevice(dev, null, true);
        waitFor(() -> DlnaController.getInstance().getTransportInfo() != null);
    }

    /**
     * Takes the next callback result, waiting up to ten seconds; a null means no callback came in
     * time and fails the test.
     */
    private QimoActionBaseResult next() throws InterruptedException {
        QimoActionBaseResult r = results.poll(10, TimeUnit.SECONDS);
        assertTrue(r != null);
        return r;
    }

    private CastVideo localVideo() throws Exception {
        // Writes five known bytes to a temp file and asks the controller for the URL a renderer
        // should fetch it from; the first test downloads that URL and compares the bytes.
        File file = File.createTempFile("holiday", ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        CastVideo video = new CastVideo();
        video.filePath = file.getPath();
        video.title = "holiday";
        video.url = DlnaController.getInstance().resolveUri(video.filePath);
        return video;
    }

    @Test
    public void localVideoIsPushedPlayedControlledAndStopped() throws Exception {
        connect(device("TV A"));
        CastVideo video = localVideo();
        CastSession.getInstance().setDevice(video, 0);

        // Each dispatcher call answers through results::add, and each next() below takes that
        // answer before the following call is made.
        CastDispatcher.getInstance().pushVideo(video, results::add, "mp4");
        assertSame(QimoActionBaseResult.SUCCESS, next());
        CastDispatcher.getInstance().play(results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals("PLAYING", tvA.getState());
        assertEquals(video.url, tvA.getUri());
        // the TV can fetch the phone's file from the URL it was given
        try (InputStream in = new URL(tvA.getUri()).openStream()) {
            // Reads byte by byte until -1 so the whole served file is compared, not only the first
            // chunk.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) buf.write(b);
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, buf.toByteArray());
        }

        CastDispatcher.getInstance().pause(results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals("PAUSED_PLAYBACK", tvA.getState());
        // 65000 ms is 1 min 5 s; getPosition then writes the renderer's reported position into
        // CastSession, which must equal that value.
        CastDispatcher.getInstance().seek(65000, results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        CastDispatcher.getInstance().getPosition(results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals(65000, CastSession.getInstance().getPosition());
        CastDispatcher.getInstance().setVolume(40, results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals(40, tvA.getVolume());

        CastDispatcher.getInstance().stop(results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals("STOPPED", tvA.getState());
    }

    @Test
    public void switchingDeviceMovesTheCast() throws Exception {
        connect(device("TV A"));
        CastVideo video = localVideo();
        CastDispatcher.getInstance().pushVideo(video, results::add, "mp4");
        assertSame(QimoActionBaseResult.SUCCESS, next());

        // Connecting TV B replaces TV A as the current device, so pushing the same video again
        // must land on TV B.
        connect(device("TV B"));
        CastDispatcher.getInstance().pushVideo(video, results::add, "mp4");
        assertSame(QimoActionBaseResult.SUCCESS, next());
        CastDispatcher.getInstance().play(results::add);
        assertSame(QimoActionBaseResult.SUCCESS, next());
        assertEquals("PLAYING", tvB.getState());
        assertEquals(video.url, tvB.getUri());
    }

    @Test
    public void withoutDeviceEveryActionAnswersNoDevice() throws Exception {
        // Clears the current device so every dispatcher call below takes the no-device path.
        DlnaInfoProvider.getInstance().clearCurrentDevice();
        CastDispatcher.getInstance().play(results::add);
        // Compared by identity: the dispatcher must answer with its own NO_DEVICE_RESULT constant.
        assertSame(CastDispatcher.NO_DEVICE_RESULT, next());
        CastDispatcher.getInstance().setSpeed(1.5f, results::add);
        assertSame(CastDispatcher.NO_DEVICE_RESULT, next());
    }

    @Test
    public void speedIsRefusedByAStandardRenderer() throws Exception {
        connect(device("TV A"));
        // A standard renderer offers no speed control, so setSpeed must report FAIL rather than
        // success.
        CastDispatcher.getInstance().setSpeed(1.5f, results::add);
        assertSame(QimoActionBaseResult.FAIL, next());
    }
}
