/*
 * Reads framed messages from a connected Bluetooth socket on its own thread and passes each one to
 * its BluetoothMessenger. The PeerMessage header is parsed first, and its type picks which class
 * reads the rest from the same stream: 8 for JsonMessage, 1 for ShareMessage, 7 for
 * FileListMessage; any other type is only logged. A read failure ends the thread and, unless
 * cancel was called first, posts the messenger's connection notice.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothReceiver extends Thread {
    private static final String TAG = "AMB_SDK_BtRecv";

    private BluetoothMessenger messenger;
    private BluetoothSocket socket;
    private boolean stopped = false;

    BluetoothReceiver(BluetoothMessenger messenger, BluetoothSocket socket) {
        this.messenger = messenger;
        this.socket = socket;
        super.setName("AmbBtRecv");
    }

    /**
     * Only sets the flag. A read that is blocked is released when the socket closes, which
     * BluetoothMessenger.close does right after calling this.
     */
    public void cancel() {
        stopped = true;
    }

    @Override
    public void run() {
        AlogLogger.info(TAG, "thread start");
        while (!stopped) {
            try {
                InputStream is = socket.getInputStream();

                // Reads only the header; the typed constructors below read the body from the same
                // stream, right after it.
                PeerMessage packet = new PeerMessage(is);
                if (packet.type == 8) {
                    JsonMessage json = new JsonMessage(packet, is);
                    messenger.dispatchAsync(json);
                } else if (packet.type == 1) {
                    ShareMessage ack = new ShareMessage(packet, is);
                    messenger.dispatchAsync(ack);
                } else if (packet.type == 7) {
                    FileListMessage shares = new FileListMessage(packet, is);
                    messenger.dispatchAsync(shares);
                } else {
                    AlogLogger.info(TAG, "TODO handle type: " + packet.type);
                }
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                    messenger.notifyConnectedAsync();
                }
                break;
            }
        }
        AlogLogger.info(TAG, "thread finished");
    }
}
