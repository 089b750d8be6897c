/*
 * Runs one Bluetooth peer connection on its own thread: it either dials a given device or adopts a
 * socket that is already connected, then starts a BluetoothReceiver for incoming data and drains
 * an outgoing message queue onto the socket. Other threads add messages with enqueue, and the run
 * loop waits on a condition with a 500 ms timeout so it also notices close and a cleared socket.
 * Incoming messages and disconnect notices reach the network handler through
 * AmoebaService.postTask, not on the reading thread. close tears down the receiver and socket, and
 * can be called from run or from outside.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.sdk.bluetooth2.BluetoothNetwork;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * single bluetooth socket handler
 */

public class BluetoothMessenger extends Thread {

    private static final String TAG = "AMB_SDK_BtMsg";

    /**
     * Empty until known: set at construction for an accepted socket, or after a successful connect
     * for a dialed device, and it stays empty if dialing never succeeds.
     */
    private String remoteAddress = "";
    private BluetoothNetwork handler;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BluetoothReceiver receiver;

    /**
     * Outgoing side: run dials this device before it starts sending.
     */
    public BluetoothMessenger(BluetoothNetwork handler, BluetoothDevice device) {
        this.handler = handler;
        this.device = device;
        super.setName("AmbBtMsg");
    }

    /**
     * Incoming side: the socket is already connected, so run skips dialing.
     */
    public BluetoothMessenger(BluetoothNetwork handler, BluetoothSocket socket) {
        this.handler = handler;
        this.socket = socket;
        this.remoteAddress = socket.getRemoteDevice().getAddress();
        super.setName("AmbBtMsg");
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Set by close; the dial and send loops stop on it, and run uses it to tell a deliberate close
     * from a failing socket.
     */
    private boolean closed = false;

    /**
     * Shared between enqueue callers and the send loop, and every access holds lock. A message
     * stays at the head until its bytes have been written and is removed only after the write
     * returns.
     */
    private List<PeerMessage> queue = new ArrayList<>();
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    /**
     * The signal wakes a send loop that is waiting in its 500 ms await, so the message goes out
     * without waiting for the timeout.
     */
    public void enqueue(PeerMessage message) {
        lock.lock();
        queue.add(message);
        condition.signal();
        lock.unlock();
    }

    /**
     * run calls this from both its catch and its finally; a repeated call cancels the receiver
     * again but skips the socket, which the first call already cleared.
     */
    public void close() {
        AlogLogger.debug(TAG, "close called");
        closed = true;
        if(receiver != null){
            receiver.cancel();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
        device = null;
    }

    @Override
    public void run() {
        AlogLogger.info(TAG, "thread start");
        try {
            if (!closed) {
                if (device != null) {
                    int failCount = 0;
                    // Up to five attempts. From the third failure on, each one also records a
                    // failed-connect tracking entry; if all five fail (failCount 0 to 4), entries
                    // are written for counts 2, 3 and 4. Each failure waits 1000 ms and closes the
                    // socket that was half made.
                    while (!closed && failCount < 5) {
                        try {
                            AlogLogger.info(TAG, "connecting " + device);
                            socket = createSocket(device, AppConfig.serviceUuid);
                            socket.connect();
                        } catch (IOException e) {
                            AlogLogger.info(TAG, "connect fail");
                            if (failCount > 1) {
                                WifiDirectManager.getInstance().saveTransInfo(TrackingKeys.failBtConnect);
                            }
                            try {
                                sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ignored) {
                                }
                            }
                            socket = null;
                            failCount++;
                            continue;
                        }
                        AlogLogger.info(TAG, "connected to " + device);
                        remoteAddress = device.getAddress();
                        break;
                    }
                    // Cleared whether or not dialing succeeded; after a failure socket is null, so
                    // no receiver starts and the send loop exits on its first pass.
                    device = null;
                }

                // The receiver reads from this same socket while this thread writes to it.
                if (socket != null) {
                    receiver = new BluetoothReceiver(this, socket);
                    receiver.start();
                }
            }
            while (!closed) {
                // Local copy, because close on another thread can null the field during an
                // iteration; a null here ends the loop.
                BluetoothSocket currentSocket = socket;
                if (currentSocket == null) {
                    AlogLogger.debug(TAG, "run: socket is closed.");
                    break;
                }

                PeerMessage packet = null;
                lock.lock();
                // Waits up to 500 ms for enqueue's signal. The head is only peeked, not removed,
                // so it stays queued if the write throws.
                if (queue.isEmpty()) {
                    try {
                        condition.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    if (!queue.isEmpty()) {
                        packet = queue.get(0);
                    }
                }
                if (!queue.isEmpty()) {
                    packet = queue.get(0);
                }
                lock.unlock();

                // The write happens outside the lock, so enqueue callers are not blocked by a slow
                // socket.
                if (packet != null) {
                    OutputStream os = currentSocket.getOutputStream();
                    byte[] data = packet.toBytes();
                    AlogLogger.debug(TAG, "send: " + packet);
                    os.write(data);
                    lock.lock();
                    queue.remove(packet);
                    lock.unlock();
                }
            }
        } catch (IOException e) {
            // Only a failure that happens before close reports the disconnect to the handler; a
            // failure after close ends quietly.
            if (!closed) {
                e.printStackTrace();
                close();
                AmoebaService.postTask(() -> notifyDisconnected());
            }
        } finally {
            close();
        }
        AlogLogger.info(TAG, "thread end");
    }

    private void notifyDisconnected() {
        handler.onConnectionClosed(this);
    }

    private void dispatch(JsonMessage message) {
        handler.onJsonMsg(this, message);
    }

    public void dispatchAsync(JsonMessage json) {
        AmoebaService.postTask(() -> dispatch(json));
    }

    private void dispatch(ShareMessage message) {
        handler.onAck(this, message);
    }

    public void dispatchAsync(ShareMessage ack) {
        AmoebaService.postTask(() -> dispatch(ack));
    }


    private void dispatch(FileListMessage message) {
        handler.onShare(this, message);
    }

    public void dispatchAsync(FileListMessage shares) {
        AmoebaService.postTask(() -> dispatch(shares));
    }


    /**
     * Posts handler.onConnectionClosed, the same call notifyDisconnected makes; BluetoothReceiver
     * calls notifyConnectedAsync when a read fails.
     */
    private void notifyConnected() {
        handler.onConnectionClosed(this);
    }

    public void notifyConnectedAsync() {
        AmoebaService.postTask(() -> notifyConnected());
    }


    /**
     * Looks up createInsecureRfcommSocketToServiceRecord by reflection and invokes it. If the
     * lookup or the call throws, it logs and calls the same public method directly, and any
     * IOException from that goes to the dial loop.
     */
    private BluetoothSocket createSocket(BluetoothDevice device, UUID serviceUuid) throws IOException {
        try {
            Method method = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            return (BluetoothSocket) method.invoke(device, serviceUuid);
        } catch (Exception e) {
            AlogLogger.errorWithThrowable(TAG, "Could not create Insecure RFComm Connection", e);
        }
        return device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
    }

}
