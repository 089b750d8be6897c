/*
 * Listens on the app's RFCOMM service on a thread of its own, accepts one peer and reads its
 * frames in a loop. Message frames go to onBytesReceived and all others to onBytesForwarded.
 * sendChunk writes file-data frames back from the caller's thread. The loop only ends by an
 * exception: the connection is then torn down and the callback is asked to bind again, or is told
 * that Bluetooth is off.
 */
package com.iqiyi.amoeba.sdk.bluetooth2.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.config.AppConfig;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bluetooth server side of file pulls: listens on the app's RFCOMM service, hands each message
 * frame to the callback and streams file chunks back (frames as in BluetoothClient).
 */
public class ServiceConnector {
    private static final String TAG = "AMB_SDK_BtService";
    /** A peer sends one JsonMessage a frame: the 12-byte head and two strings of at most 2 MiB each. */
    private static final int MAX_FRAME_LENGTH = 12 + 2 * (4 + 2 * 1024 * 1024);
    private final BluetoothCallback callback;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private DataOutputStream out;
    /**
     * Counts endings across binds of this instance. The count is passed to onRestart.
     */
    private int restarts = 0;

    public ServiceConnector(BluetoothCallback callback) {
        this.callback = callback;
    }

    public void bind() {
        // Each bind starts a new thread that serves exactly one accepted connection.
        new Thread(this::serve, "AmbBtService").start();
    }

    private void serve() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null) {
                throw new IOException("no bluetooth adapter");
            }
            serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("AmoebaInsecure", AppConfig.serviceUuid);
            // onIdle fires once listening has started, before a peer connects.
            callback.onIdle();
            socket = serverSocket.accept();
            // Closing the listening socket after the first accept means a second peer cannot
            // connect until the next bind.
            serverSocket.close();
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int cmd = in.readInt();
                int len = in.readInt();
                // The same 4,194,324-byte limit as the client side. A longer announced length
                // throws, before a buffer of that size is allocated.
                if (len > MAX_FRAME_LENGTH) {
                    throw new IOException("frame too long: " + len);
                }
                // A negative length yields an empty array, so readFully consumes nothing and the
                // frame passes on with no payload.
                byte[] data = new byte[Math.max(len, 0)];
                in.readFully(data);
                if (cmd == 0) {
                    // Length 0 signals, under the callback contract, that the whole buffer is one
                    // peer message.
                    callback.onBytesReceived(data, 0, 0);
                } else {
                    callback.onBytesForwarded(data, 0, len);
                }
            }
        } catch (IOException | RuntimeException e) {
            AlogLogger.info(TAG, "service ended: " + e);
            // out is cleared first, so sendChunk calls from other threads return false while the
            // sockets close.
            out = null;
            closeQuietly(socket);
            closeQuietly(serverSocket);
            // With the adapter still on, onRestart gets the running count and delay 0, which asks
            // for a new bind. A missing or disabled adapter reports status -1 instead.
            if (adapter != null && adapter.isEnabled()) {
                callback.onRestart(++restarts, 0);
            } else {
                callback.onStatus(-1, 0);
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes one command-1 frame. With len 0 or below only the head is sent, and length -1 is the
     * end-of-file mark that BluetoothClient reports as size -1. Synchronized, so chunks from
     * different threads never interleave.
     */
    public synchronized boolean sendChunk(byte[] buffer, int len) {
        if (out == null) {
            return false;
        }
        try {
            out.writeInt(1);
            out.writeInt(len);
            if (len > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
