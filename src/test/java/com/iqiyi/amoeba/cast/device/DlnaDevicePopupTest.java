/*
 * Checks the DLNA device picker end to end: two loopback renderers are registered with one already
 * connected, and the popup is shown over a bare activity. Picking the second renderer must fire
 * the select listener and report a successful connection. It must also make that renderer the
 * current device in both DlnaInfoProvider and DlnaController, and close the popup.
 */
package com.iqiyi.amoeba.cast.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.iqiyi.amoeba.cast.TestRenderers;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device picker lists the renderers found and picking one makes it the connected device.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaDevicePopupTest {
    @After
    public void tearDown() {
        // Runs after each test so the renderers started here do not outlive it.
        TestRenderers.stopAll();
    }

    @Test
    public void pickingARendererSwitchesTheCastToIt() throws Exception {
        TestRenderers.startAndConnect("TV A");
        TestRenderers.add("TV B");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DlnaDevicePopup popup = new DlnaDevicePopup(activity, false);
        // Each queue holds one callback value; the timed poll below waits for it, whichever thread
        // delivers it.
        BlockingQueue<Boolean> connected = new ArrayBlockingQueue<>(1);
        BlockingQueue<String> selected = new ArrayBlockingQueue<>(1);
        popup.setDeviceSelectListener(() -> selected.add("selected"));
        View anchor = activity.getWindow().getDecorView();
        popup.showDevicePopup(anchor, false, connected::add, true);
        Device tvB = TestRenderers.find("TV B");

        TestRenderers.find("TV A");
        // Drains pending main-looper tasks so the popup is shown and the device list updated
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isShowing());
        assertEquals(2, DlnaInfoProvider.getInstance().getDevices().size());

        // Selecting TV B while TV A is connected must switch the cast, which the three checks
        // below read from the listener, the provider and the controller.
        popup.selectDevice(tvB);
        assertEquals("selected", selected.poll(10, TimeUnit.SECONDS));
        assertSame(Boolean.TRUE, connected.poll(10, TimeUnit.SECONDS));
        assertSame(tvB, DlnaInfoProvider.getInstance().getCurrentDevice());
        assertEquals("TV B", DlnaController.getInstance().getCurrentDevice().getFriendlyName());
        assertTrue(!popup.isShowing());
    }
}
