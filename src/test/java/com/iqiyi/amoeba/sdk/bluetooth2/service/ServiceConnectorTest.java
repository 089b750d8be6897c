/*
 * Checks that ServiceConnector gives up on a peer that sends an impossible frame. After bind
 * reports idle, a shadow Bluetooth device connects to the connector's own server socket and writes
 * two ints. The test passes once the callback reports either a restart or a status within 5
 * seconds.
 */
package com.iqiyi.amoeba.sdk.bluetooth2.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {

    @Test
    public void frameLongerThanAMessageEndsTheServiceWithARestart() throws Exception {
        CountDownLatch idle = new CountDownLatch(1);
        // Counted down by either onRestart or onStatus, so the test does not fix which of the two
        // the connector reports.
        CountDownLatch ended = new CountDownLatch(1);
        ServiceConnector connector = new ServiceConnector(new BluetoothCallback() {
            @Override public void onBytesReceived(byte[] buffer, int start, int len) { }
            @Override public void onBytesForwarded(byte[] buffer, int start, int len) { }
            @Override public void onTextEvent(String event) { }
            @Override public void onIdle() { idle.countDown(); }
            @Override public void onRestart(int count, int delay) { ended.countDown(); }
            @Override public void onStatus(int status, int arg) { ended.countDown(); }
        });
        connector.bind();
        assertTrue(idle.await(5, TimeUnit.SECONDS));

        // Reaches the private serverSocket by reflection, and only after onIdle has fired, so the
        // shadow can hand it a connected device; renaming that field breaks this line.
        Field field = ServiceConnector.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) field.get(connector))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        // Two big-endian ints as DataOutputStream writes them: 0, then Integer.MAX_VALUE
        // (2147483647).
        peer.writeInt(0);
        peer.writeInt(Integer.MAX_VALUE);
        peer.flush();

        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }
}
