/*
 * Tests the recorder's RTMP streamer under Robolectric, with ShadowRTMPMuxer standing in for the
 * RTMP client package, against a LoopbackRtmpServer started before and stopped after each test.
 * One test preloads a PacketQueue, streams it to the server's URL, and checks delivery and
 * disconnection after stopRecord. The other checks how a full PacketQueue counts its packets.
 */
package com.velreren.qyrecorder.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.queue.PacketQueue;

import net.butterflytv.shadow.ShadowRTMPMuxer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.rtmp.LoopbackRtmpServer;

/**
 * The recorder's streamer publishes encoded frames to the RTMP server named by the URL and stops
 * publishing on stopRecord.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRTMPMuxer.class,
        instrumentedPackages = "net.butterflytv.rtmp_client")
public class RtmpStreamerTest {
    private LoopbackRtmpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackRtmpServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 50 ms for up to 10 seconds and returns either way; the assertions that follow
     * each call decide the outcome.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void encodedVideoReachesTheServerUntilStopped() throws Exception {
        StreamParams streamer = StreamFactory.getInstance();
        int fps = StreamParams.setVideoFps(-1);
        int backlog = StreamParams.getRetryCount() * fps;
        PacketQueue video = new PacketQueue(backlog + 10);
        byte[] frame = new byte[1000];
        for (int i = 0; i < backlog; i++) {
            // Frame i is stamped i * 1000 / fps ms, e.g. 66 for i = 1 at 15 fps; only the first
            // frame passes 1 as the fifth argument, the rest pass 3.
            video.put(frame, 0, frame.length, i * 1000 / fps, i == 0 ? 1 : 3, 0);
        }
        streamer.startRecord(server.url("/live/cast42"), video);

        waitFor(() -> server.framesReceived("/live/cast42") > 0);
        assertTrue(server.framesReceived("/live/cast42") > 0);
        // The byte total must be a multiple of 1000, so the server received only whole frames.
        assertEquals(0, server.bytesReceived("/live/cast42") % frame.length);
        assertTrue(streamer.isConnected());

        assertEquals(0, streamer.stopRecord());
        waitFor(() -> server.openConnections() == 0);
        assertEquals(0, server.openConnections());
    }

    @Test
    public void aFullQueueCountsOnlyThePacketsItHolds() {
        PacketQueue video = new PacketQueue(2);
        byte[] frame = new byte[100];
        for (int i = 0; i < 3; i++) {
            video.put(frame, 0, frame.length, i * 40, 3, 0);
        }
        // Three puts into a capacity-2 queue leave two packets; getCount(1) reports those two,
        // then one after a poll.
        assertEquals(2, video.size());
        assertEquals(2, video.getCount(1));
        video.poll();
        assertEquals(1, video.getCount(1));
    }
}
