/*
 * Keeps the static list of running loopback renderers and mirrors it into the system properties
 * read by MediaControlPoint and HostInterface. This way the app's controller finds exactly these
 * devices on 127.0.0.1. startAndConnect followed by cast brings a test to a connected renderer
 * that is already playing a video. stopAll empties the list, clears the renderer setting and
 * detaches the controller's connect listener. The list lasts across tests until stopAll runs.
 */
package com.iqiyi.amoeba.cast;

import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.CastDispatcher;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.dlna.lelink.common.controlpoint.MediaControlPoint;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.dlna.LoopbackRenderer;

/** Test helper: loopback renderers named by the "cast.renderers" setting. */
public final class TestRenderers {
    private static final List<LoopbackRenderer> running = new ArrayList<>();

    private TestRenderers() {
    }

    /**
     * Rebuilds the setting from the whole list each time. Two renderers give "urlA,urlB"; an empty
     * list gives an empty string.
     */
    private static void publish() {
        StringBuilder sb = new StringBuilder();
        for (LoopbackRenderer r : running) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r.getDescriptionUrl());
        }
        System.setProperty(MediaControlPoint.RENDERERS_SETTING, sb.toString());
        System.setProperty(HostInterface.HOST_SETTING, "127.0.0.1");
    }

    public static LoopbackRenderer add(String name) throws Exception {
        LoopbackRenderer r = new LoopbackRenderer(name).start();
        running.add(r);
        publish();
        return r;
    }

    /**
     * Polls the controller's device list for up to 10 s, matching on friendly name. Each round
     * copies the list, so the loop reads a snapshot while discovery may still be adding devices.
     */
    public static Device find(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Device d : new ArrayList<>(DlnaInfoProvider.getInstance().getDevices())) {
                if (name.equals(d.getFriendlyName())) return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("renderer not found: " + name);
    }

    /** Starts a renderer, lets the controller discover it and connects it as the current device. */
    public static LoopbackRenderer startAndConnect(String name) throws Exception {
        LoopbackRenderer r = add(name);
        // Drops the current device and any devices left from earlier tests before discovery runs
        // again, so find matches a device from this start.
        DlnaInfoProvider.getInstance().clearCurrentDevice();
        DlnaInfoProvider.getInstance().clearDevices();
        DlnaController.getInstance().start();
        Device d = find(name);
        DlnaInfoProvider.getInstance().setCurrentDevice(d);
        DlnaController.getInstance().connectDevice(d, null, true);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for transport info as the sign that the connection is live. On timeout
        // it returns anyway, and the test's own later waits fail instead.
        while (DlnaController.getInstance().getTransportInfo() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return r;
    }

    /** The video cast to the connected renderer as the app casts it: pushed, then played. */
    public static void cast(CastVideo video) throws InterruptedException {
        CastSession.getInstance().setDevice(video, 0);
        // A capacity of 2 holds both completion signals. Each poll waits up to 10 s and its result
        // is not checked, so a missing signal only slows the test down.
        BlockingQueue<Object> done = new ArrayBlockingQueue<>(2);
        CastDispatcher.getInstance().pushVideo(video, done::add, "mp4");
        done.poll(10, TimeUnit.SECONDS);
        CastDispatcher.getInstance().play(done::add);
        done.poll(10, TimeUnit.SECONDS);
        CastActivity.resetPlayState();
    }

    public static void stopAll() {
        for (LoopbackRenderer r : running) r.stop();
        running.clear();
        // the controller outlives the test: a picker's connection listener must not see later connections
        DlnaController.getInstance().setConnectListener(null);
        System.clearProperty(MediaControlPoint.RENDERERS_SETTING);
    }
}
