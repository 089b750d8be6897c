/*
 * Reads framed peer messages from one socket on its own thread and hands each decoded message to
 * AmoebaService's task queue, where WifiDirectManager or AppService handles it. Each pass of the
 * loop reads a PeerMessage header, posts a heartbeat update for its client id, then picks the body
 * parser by header type. The loop ends on stopReceiving, a closed socket, an IOException, or a
 * share message carrying this device's own id. Unless stopping was requested, the socket is then
 * closed and WifiDirectManager is told which host and port were lost.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class TcpMessageReceiver extends Thread {
    private Socket socket;
    private String host;
    private int port;
    /**
     * Set by stopReceiving and checked only between packets, so a read already in progress
     * continues. It also decides whether an IOException is printed and whether the close path at
     * the end of run is taken.
     */
    private boolean stopped = false;

    TcpMessageReceiver(String ip, int port, Socket socket) {
        this.host = ip;
        this.port = port;
        this.socket = socket;
        super.setName("AmbTcpRecv");
    }

    /**
     * Changes the host that notifyClosed reports to WifiDirectManager.onLanSocket when the
     * connection ends.
     */
    public void setHost(String neighborIp) {
        this.host = neighborIp;
    }

    public void stopReceiving() {
        stopped = true;
    }

    @Override
    public void run() {
        AlogLogger.info("AMB_SDK_TcpMsgRecv", "thread start");
        InputStream inputStream;
        try {
            if (socket == null) {
                AlogLogger.info("AMB_SDK_TcpMsgRecv", "socket null");
                return;
            }

            inputStream = socket.getInputStream();
            while (!stopped && !socket.isClosed()) {
                // every packet starts with a header whose type selects the body that follows
                PeerMessage msg = new PeerMessage(inputStream);
                // Posted before the body is read, so a heartbeat is recorded even if parsing the
                // body then throws.
                AmoebaService.postTask(() -> dispatchPacket(msg));
                if (msg.type == 8) {
                    JsonMessage json = new JsonMessage(msg, inputStream);
                    AmoebaService.postTask(() -> dispatchCommand(json));
                } else if (msg.type == 1) {
                    ShareMessage resp = new ShareMessage(msg, inputStream);
                    // A share message with this device's own id means the socket leads back to
                    // itself. The break ends reading, and since stopped is still false, the close
                    // path below runs.
                    if (resp.clientId.equals(SdkUtils.getDeviceId())) {
                        AlogLogger.info("AMB_SDK_TcpMsgRecv", "connect to self!!!!");
                        break;
                    }
                    AmoebaService.postTask(() -> dispatchData(resp));
                } else if (msg.type == 7) {
                    FileListMessage list = new FileListMessage(msg, inputStream);
                    AmoebaService.postTask(() -> dispatchNotify(list));
                } else if (msg.type == 9) {
                    // The header type is rewritten to 8 before the header is handed to
                    // DeviceInfoMessage.
                    msg.type = 8;
                    DeviceInfoMessage hdk = new DeviceInfoMessage(msg, inputStream);
                    AmoebaService.postTask(() -> dispatchEvent(hdk));
                } else {
                    // Unknown types are only logged, and the loop goes straight on to read the
                    // next header.
                    AlogLogger.info("AMB_SDK_TcpMsgRecv", "TODO handle type: " + msg.type);
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                e.printStackTrace();
            }
        }
        // After stopReceiving, the socket is left open and no close notice is posted. Otherwise
        // the socket is closed here and notifyClosed runs on the service thread.
        if (!stopped) {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            AmoebaService.postTask(this::notifyClosed);
        }
        AlogLogger.info("AMB_SDK_TcpMsgRecv", "thread finished");
    }

    private static void dispatchPacket(PeerMessage msg) {
        WifiDirectManager.getInstance().updateDeviceHeartbeat(msg.clientId);
    }

    private static void dispatchCommand(JsonMessage json) {
        AppService.getInstance().handleJsonPeerMsg(json, "", "");
    }

    private void dispatchData(ShareMessage resp) {
        WifiDirectManager.getInstance().onJoinGroupAck(resp, socket);
    }

    private static void dispatchNotify(FileListMessage list) {
        WifiDirectManager.getInstance().onShareBroadcast(list);
    }

    private void dispatchEvent(DeviceInfoMessage hdk) {
        WifiDirectManager.getInstance().onLanMessage(hdk, socket);
    }

    private void notifyClosed() {
        WifiDirectManager.getInstance().onLanSocket(host, port, socket);
    }
}
