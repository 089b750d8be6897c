/*
 * Runs this device's IP peer networking: a UDP channel for announcements and hello packets, a TCP
 * listener, an optional scanner, a pool of TcpSender connections, and two relay servers when
 * AppConfig.relayEnabled is set. The UDP methods return early until start has created the channel,
 * and stop tears down everything except the relay servers. Outgoing connections come from
 * getOrCreateConnection or getOrCreateAddressConnection, which queue a ShareMessage with this
 * device's name and checksum and start a sender thread. Accepted sockets wait in pendingSockets
 * until onSocketConnected learns their device and moves them into tcpConnections, and
 * onSocketError closes, forwards or retries them.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.message.AckMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.PingMessage;
import com.iqiyi.amoeba.sdk.message.ShareListMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.bluetooth.TcpListener;
import com.iqiyi.amoeba.sdk.bluetooth.TcpSender;
import com.iqiyi.amoeba.sdk.bluetooth.UdpHandler;

import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class PeerNetwork {
    private static String logTag = "AMB_SDK_PeerNetwork";

    private InetAddress peerAddress;
    private boolean isServer;
    private UdpHandler udpChannel = null;
    private String localId = "";

    private TcpListener discoveryThread = null;
    private PeerScanner scanner = null;
    /**
     * Keyed by device id from getOrCreateConnection and onSocketConnected, or by the raw address
     * string from getOrCreateAddressConnection; removeConnection accepts either key.
     */
    private Map<String, TcpSender> tcpConnections = new HashMap<>();
    /**
     * Accepted sockets whose peer device is not known yet, each with its own running sender.
     */
    private Map<Socket, TcpSender> pendingSockets = new HashMap<>();
    /**
     * Incremented for every new TcpSender, so each sender gets a distinct number.
     */
    private int connectionCounter = 0;

    /**
     * Created only on the first start with relayEnabled and never reset, not even by stop, so the
     * NetworkConfig values are read only once.
     */
    AmoebaKcpServer udpServer = null;
    AmoebaKcpProxy tcpServer = null;

    private WifiDirectManager connectionManager = WifiDirectManager.getInstance();

    public PeerNetwork() {
        localId = connectionManager.getSelfDevice().getDeviceId();
    }

    public boolean start(boolean server, InetAddress address) {
        // The UDP channel exists only with udpEnabled. It is rebuilt only when the role changes,
        // so the same role with a new address keeps the old channel and peerAddress.
        if (AppConfig.udpEnabled && (udpChannel == null || isServer != server)) {
            if (udpChannel != null) udpChannel.shutdown();
            udpChannel = new UdpHandler(server, address);
            udpChannel.start();
            this.isServer = server;
            this.peerAddress = address;
        }
        // The TCP listener is started once and kept across role changes until stop.
        if (discoveryThread == null) {
            discoveryThread = new TcpListener();
            discoveryThread.start();
        }

        if (AppConfig.relayEnabled && udpServer == null) {
            InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
            udpServer = new AmoebaKcpServer(8991, 1);
            // The values come from NetworkConfig statics; changing them after the server exists
            // has no effect.
            udpServer.setTransmitParams(NetworkConfig.nextId, NetworkConfig.keepAliveSeconds, NetworkConfig.activeCount, NetworkConfig.maxRetries);
            udpServer.setPollInterval(NetworkConfig.pollIntervalMs);
            udpServer.setBufferSizes(NetworkConfig.bufferSize, NetworkConfig.bufferSize);
            udpServer.setTimeout((long) NetworkConfig.socketTimeoutMs);
            udpServer.setMtu(NetworkConfig.mtu);
            udpServer.setEnabled(NetworkConfig.enabled);
            udpServer.start();
        }
        if (AppConfig.relayEnabled && tcpServer == null) {
            tcpServer = new AmoebaKcpProxy(8992);
            tcpServer.start();
        }

        // Always reports true; failures inside the started components are not reflected here.
        return true;
    }

    public void stop() {
        if (udpChannel != null) {
            udpChannel.shutdown();
            udpChannel = null;
        }
        if (discoveryThread != null) {
            discoveryThread.shutdown();
            discoveryThread = null;
        }
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }

        // Every sender, both established and pending, is closed before the maps are cleared, so no
        // sender is left running with no map entry.
        for (Map.Entry<String, TcpSender> entry : tcpConnections.entrySet()) {
            entry.getValue().close();
        }
        tcpConnections.clear();
        for (Map.Entry<Socket, TcpSender> entry : pendingSockets.entrySet()) {
            entry.getValue().close();
        }
        pendingSockets.clear();
        
        AppService.getInstance().stopAll();
    }

    /**
     * Any previous scanner is stopped first, so only one scanner runs at a time.
     */
    public void startScanner(String id) {
        if (scanner != null) scanner.stopScan();
        this.scanner = new PeerScanner();
        this.scanner.startScan(id);
    }

    public void stopScanner() {
        if (scanner != null) {
            this.scanner.stopScan();
            this.scanner = null;
        }
    }

    /**
     * The list starts with this device and then adds each connected device, with the checksum
     * carried in the size field. With no connected devices nothing is sent, because
     * broadcastPacket only addresses connected devices.
     */
    public void broadcastAnnounce() {
        if (udpChannel == null) return;

        ShareListMessage message = new ShareListMessage(localId);

        AmoebaDevice selfDevice = connectionManager.getSelfDevice();
        PeerMessage.Item self = message.new Item();
        self.path = selfDevice.getHost();
        self.id = selfDevice.getDeviceId();
        self.name = selfDevice.getName();
        self.size = selfDevice.getChecksum();
        message.items.add(self);

        for (AmoebaDevice device : connectionManager.getConnectedDevices()) {
            PeerMessage.Item item = message.new Item();
            item.path = device.getHost();
            item.id = device.getDeviceId();
            item.name = device.getName();
            item.size = device.getChecksum();
            message.items.add(item);
        }
        byte[] data = message.toBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length);
        broadcastPacket(packet);
    }

    /**
     * Only the server side sends a Ping, and only when a UDP channel exists; send errors are
     * dropped.
     */
    public void sendHelloTo(InetAddress address) {
        if (udpChannel == null || !isServer) return;
        try {
            PingMessage message = new PingMessage(localId);
            byte[] data = message.toBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setAddress(address);
            udpChannel.send(packet);
        } catch (IOException ignored) {}
    }

    /**
     * The client counterpart: an Ack goes to the peerAddress recorded in start. Send errors are
     * dropped.
     */
    public void sendHello() {
        if (!isServer && peerAddress != null && udpChannel != null) {
            AckMessage message = new AckMessage(localId);
            try {
                byte[] data = message.toBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length);
                packet.setAddress(peerAddress);
                udpChannel.send(packet);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Needs a host or a lanId; without either it returns false without creating a connection.
     * Otherwise the message is queued on a reused or newly started sender.
     */
    public boolean sendToPeer(PeerMessage message, AmoebaDevice device) {
        if (device.getHost().length() > 0 || device.lanId.length() > 0) {
            TcpSender connection = getOrCreateConnection(device);
            if (connection != null) {
                connection.enqueue(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Pending senders are checked first, then established ones by socket identity; if several
     * match, the last one found wins.
     */
    public boolean sendToSocket(PeerMessage message, Socket socket) {
        TcpSender connection = pendingSockets.get(socket);
        if (connection == null) {
            for (Map.Entry<String, TcpSender> entry : tcpConnections.entrySet()) {
                if (entry.getValue().getSocket() == socket) connection = entry.getValue();
            }
        }

        if (connection != null) {
            connection.enqueue(message);
            return true;
        }
        return false;
    }

    public boolean sendToId(PeerMessage message, String id) {
        TcpSender connection = getOrCreateAddressConnection(id);
        if (connection != null) {
            connection.enqueue(message);
            return true;
        }
        return false;
    }

    /**
     * Returns if the socket already belongs to an established connection. Otherwise there are
     * three cases: an unknown device gets a new pending sender keyed by socket; a known device
     * with a pending socket has that sender bound to its id; a known device with no pending sender
     * gets a new sender. In both known cases, an older sender for the same id is closed and
     * replaced.
     */
    public void onSocketConnected(Socket socket, AmoebaDevice device) {
        TcpSender socketConnection = pendingSockets.get(socket);
        for (Map.Entry<String, TcpSender> entry : tcpConnections.entrySet()) {
            if (entry.getValue().getSocket() == socket) {
                AlogLogger.info(logTag, "socket exist!!!!!!!!!");
                return;
            }
        }

        if (device == null) {
            // No peer id yet; it is filled in later by setPeerId once the device is identified.
            TcpSender conn = new TcpSender(null, connectionCounter++, socket);
            Thread send = new Thread(conn);
            send.setName("AmbTcp");
            send.start();
            pendingSockets.put(socket, conn);

        } else if (socketConnection != null) {
            socketConnection.setPeerId(device.getDeviceId());
            TcpSender existing = tcpConnections.get(device.getDeviceId());
            if (existing != null) {
                AlogLogger.info(logTag, "socket exist, close local");
                existing.close();
            }
            tcpConnections.put(device.getDeviceId(), socketConnection);
            pendingSockets.remove(socket);
        } else {
            AlogLogger.info(logTag, "tcp: socket connect " + device.getDeviceId());
            TcpSender existing = tcpConnections.get(device.getDeviceId());
            if (existing != null) {
                AlogLogger.info(logTag, "socket exist, close local");
                existing.close();
            }
            TcpSender connection = new TcpSender(device.getDeviceId(), connectionCounter++, socket);
            Thread send = new Thread(connection);
            send.setName("AmbTcp");
            send.start();
            tcpConnections.put(device.getDeviceId(), connection);
            pendingSockets.remove(socket);
        }
    }

    /**
     * Reuses the stored sender unless it is missing or disconnected. The target is the device
     * address and its TCP port when lanId is empty, otherwise lanId on the fixed port 9455. For
     * example, a device with lanId empty and TCP port 8000 is reached at its address on port 8000.
     * A disconnected sender is readdressed and started again rather than replaced.
     */
    private TcpSender getOrCreateConnection(AmoebaDevice device) {
        TcpSender connection = tcpConnections.get(device.getDeviceId());

        if (connection == null || connection.isDisconnected()) {
            InetSocketAddress address;
            if (device.lanId.length() == 0) {
                address = new InetSocketAddress(device.getAddress(), device.getTcpPort());
            } else {
                address = new InetSocketAddress(device.lanId, 9455);
            }
            if (connection == null) {
                connection = new TcpSender(device.getDeviceId(), connectionCounter++, address);
            } else {
                connection.setAddress(address);
            }

            // The ShareMessage is queued before the sender thread starts, so it is already waiting
            // when the thread begins running.
            ShareMessage message = new ShareMessage(localId);
            message.item.name = connectionManager.getSelfDevice().getName();
            message.item.size = connectionManager.getSelfDevice().getChecksum();
            message.clientId = localId;
            connection.enqueue(message);

            Thread sender = new Thread(connection);
            sender.setName("AmbTcp");
            sender.start();
            tcpConnections.put(device.getDeviceId(), connection);
        }
        return connection;
    }

    /**
     * Same as getOrCreateConnection, but the id is itself the host and the port is always 9455.
     */
    private TcpSender getOrCreateAddressConnection(String address) {
        TcpSender connection = tcpConnections.get(address);

        if (connection == null || connection.isDisconnected()) {
            InetSocketAddress socketAddress = new InetSocketAddress(address, 9455);
            if (connection == null) {
                connection = new TcpSender(address, connectionCounter++, socketAddress);
            } else {
                connection.setAddress(socketAddress);
            }
            ShareMessage message = new ShareMessage(localId);
            message.item.name = connectionManager.getSelfDevice().getName();
            message.item.size = connectionManager.getSelfDevice().getChecksum();
            message.clientId = localId;
            connection.enqueue(message);

            Thread sender = new Thread(connection);
            sender.setName("AmbTcp");
            sender.start();
            tcpConnections.put(address, connection);
        }
        return connection;
    }

    /**
     * A null id means a pending socket, which is closed and dropped. "scanner" hands the socket to
     * the scanner. Any other id is looked up as a device.
     */
    public void onSocketError(String id, int type, Socket socket) {
        if (id == null) {
            TcpSender connection = pendingSockets.get(socket);
            if (connection != null) {
                connection.close();
                pendingSockets.remove(socket);
                AlogLogger.info(logTag, "close connecting socket");
            }

        } else if (id.equals("scanner")) {
            if (scanner != null) scanner.onSocketError(socket);

        } else {
            AmoebaDevice device = connectionManager.getDeviceMap().get(id);
            if (device != null && device.getState() == CommonDevice.DeviceState.CONNECTED) {
                TcpSender connection = tcpConnections.get(device.getDeviceId());
                // A retry needs all three: a CONNECTED device, a sender of the same type as the
                // failed socket, and shouldRetry returning true. Otherwise the error is only
                // logged.
                if (connection != null && connection.getType() == type && connection.shouldRetry()) {
                    AlogLogger.info(logTag, "tcp socket error, retry tcp connection");
                    // The retry runs after 1000 ms and calls getOrCreateConnection, which rebuilds
                    // only if the sender is missing or disconnected by then.
                    AmoebaService.postTaskDelayed(() -> retryConnection(device), 1000L);

                } else {
                    AlogLogger.info(logTag, "out of data tcp socket error");
                }
            }
        }
    }

    private void retryConnection(AmoebaDevice device) {
        getOrCreateConnection(device);
    }

    /**
     * Returns false when no scanner is running.
     */
    public boolean handleScannerSocket(Socket socket) {
        if (scanner != null) return scanner.markPeerFound(socket);
        return false;
    }

    /**
     * Closes the sender before removing it, so the removed entry does not keep running.
     */
    public void removeConnection(String id) {
        TcpSender connection = tcpConnections.get(id);
        if (connection != null) {
            AlogLogger.info(logTag, "tcp: remove " + id);
            connection.close();
            tcpConnections.remove(id);
        }
    }

    public void onStop() {}

    // Sends the packet to every connected device that has a known address
    private void broadcastPacket(DatagramPacket packet) {
        if (udpChannel == null) return;
        for (AmoebaDevice device : connectionManager.getConnectedDevices()) {
            InetAddress address = device.getAddress();
            if (address == null) continue;

            // The same packet object is readdressed for each device, and a failed send is printed
            // while the loop goes on to the next device.
            packet.setAddress(address);
            try {
                udpChannel.send(packet);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void pauseUdp() {
        if (udpChannel != null) udpChannel.maintain();
    }
}
