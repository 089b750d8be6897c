/*
 * Connects as an RFCOMM client to a peer's Bluetooth address and reads its frames on a thread of
 * its own, passing messages and file bytes to the callback. sendMessage writes message frames from
 * the caller's thread. start() must come before connect(), because the read loop runs only while
 * running is set. close() clears that flag, so the thread ends without a failure report; cancel()
 * only closes the socket, so the blocked read fails and onServiceFailed is reported.
 */
package com.iqiyi.amoeba.sdk.bluetooth2.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.config.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * RFCOMM client that pulls a file from a peer's BluetoothNetwork: it sends message frames and
 * receives data frames. A frame is an int command, an int length and the bytes (command 0 a
 * message, 1 file data; length -1 ends the file).
 */
public class BluetoothClient {
    private static final String TAG = "AMB_SDK_BtClient";
    /** The longest frame a peer sends: a message of the 12-byte head and two strings of at most 2 MiB each. */
    private static final int MAX_FRAME_LENGTH = 12 + 2 * (4 + 2 * 1024 * 1024);
    private BluetoothCallback callback;
    private BluetoothSocket socket;
    private DataOutputStream out;
    private Thread thread;
    private volatile boolean running = false;

    public BluetoothClient(BluetoothCallback callback) {
        this.callback = callback;
    }

    public void setCallback(BluetoothCallback callback) {
        this.callback = callback;
    }

    public void start() {
        running = true;
    }

    public void connect(String address) {
        // Each call starts a new reading thread. The socket and out fields are overwritten by
        // whichever thread connects last.
        thread = new Thread(() -> run(address), "AmbBtClient");
        thread.start();
    }

    private void run(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null) {
                throw new IOException("no bluetooth adapter");
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createInsecureRfcommSocketToServiceRecord(AppConfig.serviceUuid);
            // Blocks this thread until the peer's service accepts. A refusal or an unreachable
            // address throws IOException into the catch below.
            socket.connect();
            // out is set before onConnected, so the callback can already send a message frame.
            out = new DataOutputStream(socket.getOutputStream());
            callback.onConnected();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] buffer = new byte[4096];
            while (running) {
                int cmd = in.readInt();
                int len = in.readInt();
                // A negative length carries no payload. It is the end-of-file mark, and the
                // callback gets size -1 with the shared buffer.
                if (len < 0) {
                    callback.onDataReceived(buffer, -1, cmd);
                    continue;
                }
                if (len > MAX_FRAME_LENGTH) {
                    throw new IOException("frame too long: " + len);
                }
                // Frames of up to 4096 bytes reuse one buffer. The array handed to the callback is
                // overwritten by the next frame, so the callback must copy or consume it before
                // returning.
                byte[] data = len > buffer.length ? new byte[len] : buffer;
                in.readFully(data, 0, len);
                if (cmd == 0) {
                    // Command 0 is decoded as text with the platform charset. Every other command
                    // is handed over as raw bytes with its command number.
                    callback.onMessageReceived(new String(data, 0, len));
                } else {
                    callback.onDataReceived(data, len, cmd);
                }
            }
        } catch (IOException | RuntimeException e) {
            AlogLogger.info(TAG, "connection ended: " + e);
            // After close() running is false, so an expected shutdown is only logged. A drop while
            // running, or a too-long frame, reports status -1.
            if (running) {
                callback.onServiceFailed(-1, 0);
            }
        }
    }

    /**
     * Synchronized, so frames written from several threads never interleave their head and
     * payload. Working on a local copy of out means a concurrent closeSocket cannot null the
     * stream mid-write; a write to the closed socket then fails and returns false.
     */
    public synchronized boolean sendMessage(byte[] data) {
        DataOutputStream stream = out;
        if (stream == null) {
            return false;
        }
        try {
            stream.writeInt(0);
            stream.writeInt(data.length);
            stream.write(data);
            stream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops the transfer in progress; the client can connect again.
     */
    public void cancel() {
        closeSocket();
    }

    public void close() {
        running = false;
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // With out cleared, sendMessage returns false until a new connect succeeds.
        socket = null;
        out = null;
    }
}
