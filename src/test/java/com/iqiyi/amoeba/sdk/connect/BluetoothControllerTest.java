/*
 * Starts the service and the singleton BluetoothController with Bluetooth on, and makes this phone
 * discoverable under a device named Bob. It then pauses and resumes the controller and checks that
 * the adapter's name is Bob again.
 */
package com.iqiyi.amoeba.sdk.connect;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The Bluetooth side of the engine: a pause takes this phone out of sight, a resume brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    @Test
    public void resumeMakesThePhoneDiscoverableAgainAfterPause() {
        ServiceController<AmoebaService> service = Robolectric.buildService(AmoebaService.class).create();
        service.get().onBind(null);
        // Bluetooth is on
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothController bluetooth = BluetoothController.getInstance();
        bluetooth.start();
        AmoebaDevice peer = new AmoebaDevice();
        peer.setName("Bob");
        bluetooth.makeDiscoverable(peer);
        try {
            bluetooth.pause();
            bluetooth.resume();

            assertEquals("Bob", bluetooth.getAdapter().getName());
        } finally {
            // The controller is a singleton, so it is paused and stopped and the service destroyed
            // even when the assertion fails, leaving a clean state for later tests.
            bluetooth.pause();
            bluetooth.stop();
            service.destroy();
        }
    }
}
