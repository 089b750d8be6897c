package com.iqiyi.dlna.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.dlna.lelink.common.controlpoint.DeviceType;
import com.iqiyi.dlna.lelink.common.controlpoint.MediaControlPoint;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrKey;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.dlna.LoopbackRenderer;

/**
 * The DLNA command layer: a JSON command sent through the control point becomes UPnP actions on the
 * renderer found through the "cast.renderers" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRequestHandlerTest {
    private LoopbackRenderer renderer;
    private MediaControlPoint controlPoint;
    private Device device;

    @Before
    public void setUp() throws Exception {
        renderer = new LoopbackRenderer("Living room TV").start();
        System.setProperty(MediaControlPoint.RENDERERS_SETTING, renderer.getDescriptionUrl());
        controlPoint = new MediaControlPoint();
        controlPoint.setFindDeviceType(DeviceType.MEDIA_RENDERER);
        CountDownLatch found = new CountDownLatch(1);
        AtomicReference<Device> ref = new AtomicReference<>();
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device dev) {
                ref.set(dev);
                found.countDown();
            }

            @Override
            public void deviceRemoved(Device dev) {
            }

            @Override
            public void deviceUpdated(Device dev) {
            }
        });
        controlPoint.start();
        assertTrue(found.await(10, TimeUnit.SECONDS));
        device = ref.get();
        controlPoint.setDevice(device, true);
    }

    @After
    public void tearDown() {
        controlPoint.stop();
        renderer.stop();
        System.clearProperty(MediaControlPoint.RENDERERS_SETTING);
    }

    private JSONObject send(DmrFunction function, Hashtable<DmrKey, String> args) throws Exception {
        String reply = controlPoint.sendCommand(DmrFunction.buildCommand(function, args), true);
        assertNotNull(reply);
        return new JSONObject(reply);
    }

    @Test
    public void pushPlaySeekAndVolumeReachTheRenderer() throws Exception {
        assertEquals("Living room TV", device.getFriendlyName());
        Hashtable<DmrKey, String> push = new Hashtable<>();
        push.put(DmrKey.Path, "http://127.0.0.1:1/video.mp4");
        push.put(DmrKey.Title, "video");
        push.put(DmrKey.MediaType, "VIDEO");
        assertEquals(0, send(DmrFunction.PUSHURL, push).getInt("mErrorCode"));
        assertEquals(0, send(DmrFunction.PLAY, null).getInt("mErrorCode"));
        assertEquals("PLAYING", renderer.getState());
        assertEquals("http://127.0.0.1:1/video.mp4", renderer.getUri());

        Hashtable<DmrKey, String> seek = new Hashtable<>();
        seek.put(DmrKey.PositionInSecond, "90");
        assertEquals(0, send(DmrFunction.SEEK, seek).getInt("mErrorCode"));
        String position = send(DmrFunction.GETPOSITION, null).getString("mResultStr");
        assertTrue(position, position.startsWith("00:01:3"));

        Hashtable<DmrKey, String> volume = new Hashtable<>();
        volume.put(DmrKey.Percentage, "30");
        assertEquals(0, send(DmrFunction.SETVOLUME, volume).getInt("mErrorCode"));
        assertEquals(30, renderer.getVolume());
        assertEquals("30", send(DmrFunction.GETVOLUME, null).getString("mResultStr"));

        assertEquals(0, send(DmrFunction.PAUSE, null).getInt("mErrorCode"));
        assertEquals("PAUSED_PLAYBACK", send(DmrFunction.GETTRANSPORTSTATE, null).getString("mResultStr"));
        assertEquals(0, send(DmrFunction.STOP, null).getInt("mErrorCode"));
        assertEquals("STOPPED", renderer.getState());
    }

    @Test
    public void invalidRequestsAreRejectedBeforeTheRenderer() throws Exception {
        Hashtable<DmrKey, String> volume = new Hashtable<>();
        volume.put(DmrKey.Percentage, "101");
        assertEquals(200011, send(DmrFunction.SETVOLUME, volume).getInt("mErrorCode"));

        ActionResult unknown = DlnaRequestHandler.handle(device, "{\"Flavor\":\"DLNA\",\"Content\":{\"Action\":\"FLY\"}}");
        assertEquals(200014, unknown.getErrorCode());
        assertEquals(200015, DlnaRequestHandler.handle(device, "{\"Flavor\":\"OTHER\",\"Content\":{}}").getErrorCode());
        assertEquals(200010, send(DmrFunction.PUSHURL, new Hashtable<>()).getInt("mErrorCode"));
        assertTrue(renderer.getActions().isEmpty());
    }

    @Test
    public void playWithoutMediaReportsTheRendererError() throws Exception {
        JSONObject reply = send(DmrFunction.PLAY, null);
        assertEquals(701, reply.getInt("mErrorCode"));
    }
}
