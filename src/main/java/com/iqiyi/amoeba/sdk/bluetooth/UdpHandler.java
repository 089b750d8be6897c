/*
 * Runs a UDP thread that binds a fixed listen port, receives datagrams of up to 15000 bytes and
 * posts each to AmoebaService, where dispatch() reads the PeerMessage header and routes it by type
 * to a handler that adds or updates AmoebaDevice entries in WifiDirectManager's device map.
 * isServer swaps the listen and send ports and decides who sends hellos: a client sends a
 * ShareMessage to remoteAddress after binding and after each receive timeout, the server never
 * does. maintain(), called from outside, expires stale LAN entries on the server, periodically
 * disconnects the LAN client and broadcasts a DeviceInfoMessage about the self device.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.message.AckMessage;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.PingMessage;
import com.iqiyi.amoeba.sdk.message.ShareListMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDP通信管理
 *
 */
public class UdpHandler extends Thread {
    private DatagramSocket socket = null;
    private InetAddress remoteAddress;
    private boolean isServer;

    private boolean running = true;
    private WifiDirectManager manager;

    private int listenPort;
    private int sendPort;
    /**
     * Read once from the self device; used as the sender id of hellos and broadcasts and to skip
     * this device in sync lists.
     */
    private String localId = "";
    /**
     * Both start at 0, so the first maintain() call runs the cleanup and the broadcast at once.
     */
    private long lastBroadcast = 0;
    private long lastCleanup = 0;

    public UdpHandler(boolean isServer, InetAddress remoteAddress) {
        this.isServer = isServer;
        this.remoteAddress = remoteAddress;
        manager = WifiDirectManager.getInstance();
        // The two sides use mirrored ports: a server listens on 8989 and sends to 8988, a client
        // the reverse, so each side's send port is the other's listen port.
        if (isServer) {
            listenPort = 8989;
            sendPort = 8988;
        } else {
            listenPort = 8988;
            sendPort = 8989;
        }
        localId = manager.getSelfDevice().getDeviceId();
        super.setName("AmbUdp");
    }

    /**
     * Closing the socket makes a blocked receive() throw; run() then sees running is false and
     * leaves its loop.
     */
    public void shutdown() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        AlogLogger.info("AMB_SDK_UdpHandler", "udp: stop ");
    }

    public void send(DatagramPacket packet) throws IOException {
        // Every outgoing packet goes to sendPort whatever port the caller set; if the socket is
        // not yet bound the packet is not sent and no error is raised.
        packet.setPort(sendPort);
        new String(packet.getData());
        if (socket != null) {
            socket.send(packet);
        }
    }

    @Override
    public void run() {
        bindSocket();

        AlogLogger.info("AMB_SDK_UdpHandler", "udp: listening port: " + listenPort);
        while (running) {
            DatagramPacket packet;
            try {
                // A fresh buffer per packet is needed because the packet is handed to another
                // thread; reusing one would let the next receive() overwrite data not yet parsed.
                byte[] receive = new byte[15000];
                packet = new DatagramPacket(receive, receive.length);
                socket.receive(packet);
            } catch (IOException e) {
                // This includes the timeout from the one-second SO_TIMEOUT, so an idle client
                // repeats its hello about once a second.
                if (running) {
                    sendHello();
                    continue;
                } else {
                    break;
                }
            }
            AmoebaService.postTask(() -> onReceive(packet));
        }
        AlogLogger.info("AMB_SDK_UdpHandler", "udp: exit listening: " + listenPort);
        if (socket != null) {
            socket.close();
        }
    }

    private void onReceive(DatagramPacket packet) {
        dispatch(packet);
    }

    /**
     * Retries once a second until the port is bound or running turns false. The socket is created
     * unbound so SO_REUSEADDR can be set before bind(), where it takes effect; the one-second
     * timeout keeps receive() from blocking forever so running is rechecked.
     */
    private void bindSocket() {
        while (running) {
            try {
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                boolean reuse = socket.getReuseAddress();
                socket.bind(new InetSocketAddress(listenPort));
                socket.setSoTimeout(1 * 1000);
                AlogLogger.info("AMB_SDK_UdpHandler", "udp: bind port: " + listenPort + " reuse: " + reuse);
                break;
            } catch (SocketException e) {
                if (socket != null) {
                    socket.close();
                }
                if (!running) {
                    break;
                }
                AlogLogger.info("AMB_SDK_UdpHandler", "udp: bind IOException " + e.getMessage() + " port: " + listenPort);
                e.printStackTrace();
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        if (running) {
            sendHello();
        }
    }

    /**
     * Rebinds first if the socket was closed; since bindSocket() ends by calling sendHello()
     * itself, a client then sends its hello twice. The hello carries the device name, its checksum
     * in item.size and localId; sending retries each second until it succeeds or running turns
     * false.
     */
    private void sendHello() {
        if (socket.isClosed()) {
            bindSocket();
        }
        if (isServer) {
            return;
        }

        ShareMessage msg = new ShareMessage(localId);
        msg.item.name = manager.getSelfDevice().getName();
        msg.item.size = manager.getSelfDevice().getChecksum();
        msg.clientId = localId;

        byte[] buff = msg.toBytes();
        DatagramPacket packet = new DatagramPacket(buff, buff.length, remoteAddress, sendPort);

        while (running) {
            try {
                socket.send(packet);
                break;
            } catch (IOException e) {
                AlogLogger.info("AMB_SDK_UdpHandler", "udp: update IOException " + e.getMessage());
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * On the server, each entry with a non-empty lanId expires when its createTime, refreshed by
     * every online or nearby-info message, is older than 60000 ms for CONNECTED or LAN_CONNECTED
     * and 20000 ms for AVAILABLE; other states are skipped. Expiry clears lanId and, when the
     * device has neither a nearby id nor an SSID, marks it DISCONNECTED and posts markOnline().
     */
    public void maintain() {
        if (isServer) {
            // remove all timeout pending clients
            for (Map.Entry<String, AmoebaDevice> entry : manager.getDeviceMap().entrySet()) {
                AmoebaDevice client = entry.getValue();
                if (client.lanId.length() > 0) {
                    long timeout;
                    if ((client.getState() == CommonDevice.DeviceState.CONNECTED
                            || client.getState() == CommonDevice.DeviceState.LAN_CONNECTED)) {
                        timeout = 60000;
                    } else if (client.getState() == CommonDevice.DeviceState.AVAILABLE) {
                        timeout = 20000;
                    } else {
                        continue;
                    }
                    // Example: an AVAILABLE entry last heard 25000 ms ago exceeds 20000 and
                    // expires, while a CONNECTED one of the same age stays; notifyChanged() runs
                    // once per expired entry.
                    if (System.currentTimeMillis() - client.createTime > timeout) {
                        client.lanId = "";
                        notifyChanged();
                        // 如果当前不是显示在WiFi 网络下
                        if (client.hmsNearbyId.length() == 0 && client.getSsid().length() == 0) {
                            // 标记状态为离线
                            AlogLogger.info("AMB_SDK_UdpHandler", "detect session timeout: " + client.describe());
                            client.setState(CommonDevice.DeviceState.DISCONNECTED);
                            AmoebaService.postTask(() -> markOnline(client));
                        }
                    }
                }
            }
        }

        // Runs when more than 5000 ms have passed since the last run; the server also stops the
        // LAN client.
        if (System.currentTimeMillis() - lastCleanup > 5000) {
            manager.getLanClient().disconnect();
            if (isServer) {
                manager.getLanClient().stop();
            }
            lastCleanup = System.currentTimeMillis();
        }

        // broadcast self info to wifi group
        if (System.currentTimeMillis() - lastBroadcast > 2000) {
            // Every 2000 ms a DeviceInfoMessage goes out on a new broadcast-enabled socket to the
            // group broadcast address when one is known and always to a fixed broadcast address,
            // both on port 8989. Send errors are ignored and lastBroadcast is still updated, so a
            // failed round waits for the next.
            String groupId = manager.getGroupInfo().getBroadcastAddress();
            DeviceInfoMessage msg = new DeviceInfoMessage(localId);
            msg.fill(manager.getSelfDevice());

            DatagramSocket dgram = null;
            try {
                byte[] buff = msg.toBytes();
                dgram = new DatagramSocket();
                dgram.setBroadcast(true);
                // 给设备所在Wifi内的所有设备发送消息
                if (groupId != null && groupId.length() > 0) {
                    InetAddress address = InetAddress.getByName(groupId);
                    DatagramPacket packet = new DatagramPacket(buff, buff.length, address, 8989);
                    dgram.send(packet);
                }
                // 给热点内的所有设备发送消息
                InetAddress address = InetAddress.getByName("192.168.49.255");
                DatagramPacket packet = new DatagramPacket(buff, buff.length, address, 8989);
                dgram.send(packet);
            } catch (IOException e) {
            } finally {
                if (dgram != null) {
                    dgram.close();
                }
            }
            lastBroadcast = System.currentTimeMillis();
        }
    }

    /**
     * Runs on AmoebaService after the node is already DISCONNECTED; it and markOffline() differ
     * only in the boolean passed to onDeviceDisconnected().
     */
    private void markOnline(AmoebaDevice client) {
        manager.onDeviceDisconnected(client.getDeviceId(), true);
    }

    private void markOffline(AmoebaDevice client) {
        manager.onDeviceDisconnected(client.getDeviceId(), false);
    }

    /**
     * The header is parsed from the whole receive buffer, and messages whose clientId matches this
     * device's id are dropped. Type 7 goes to a handler that does nothing; unknown types are only
     * logged.
     */
    private void dispatch(DatagramPacket packet) {
        PeerMessage msg = new PeerMessage(packet.getData());
        if (msg.clientId.equals(SdkUtils.getDeviceId())) {
            return; // ignore self message
        }
        switch (msg.type) {
            case 1:
                handleOnline(packet);
                break;
            case 2:
                handleSync(packet);
                break;
            case 3:
                handleBye(packet);
                break;
            case 4:
                handleRefresh(packet);
                break;
            case 7:
                handleNoop(packet);
                break;
            case 8:
                handleNearbyInfo(packet);
                break;
            default:
                AlogLogger.info("AMB_SDK_UdpHandler", "unrecognized message: " + (int) msg.type);
        }
    }

    /**
     * Finds or creates the node for the sender's clientId. If its id, host (the sender's IP),
     * name, CLIENT role or CONNECTED state differ, all of them and the checksum are overwritten
     * and the node is stored; any change refreshes the list and calls switchBluetoothToWifi() with
     * the host.
     */
    private void handleOnline(DatagramPacket packet) {
        ShareMessage msg = new ShareMessage(packet.getData());
        if (msg.hasError()) {
            return;
        }

        boolean changed = false;
        Map<String, AmoebaDevice> clients = manager.getDeviceMap();
        AmoebaDevice node = clients.get(msg.clientId);
        if (node == null) {
            changed = true;
            node = new AmoebaDevice();
        }
        // 不管之前发现服务的方式，收到UDP消息后标记为CLIENT
        if (!node.getDeviceId().equals(msg.clientId) ||
                !node.getHost().equals(packet.getAddress().getHostAddress()) ||
                !node.getName().equals(msg.item.name) ||
                node.getRole() != CommonDevice.DeviceRole.CLIENT ||
                node.getState() != CommonDevice.DeviceState.CONNECTED) {
            changed = true;
            node.setDeviceId(msg.clientId);
            node.setHost(packet.getAddress().getHostAddress());
            node.setName(msg.item.name);
            node.setChecksum(msg.item.size);
            node.setRole(CommonDevice.DeviceRole.CLIENT);
            node.setState(CommonDevice.DeviceState.CONNECTED);
            clients.put(node.getDeviceId(), node);
        }

        if (changed) {
            notifyChanged();

            manager.switchBluetoothToWifi(node.getHost());
        }

        // Refreshed on every hello, changed or not, which keeps the entry from expiring in
        // maintain().
        node.createTime = System.currentTimeMillis();
    }

    /**
     * Item 0 is handled as the owner; every other item except this device is stored as a connected
     * CLIENT with item.path as its host. Example: items [S, A, self] give an owner update for S, a
     * client entry for A, and nothing for self.
     */
    private void handleSync(DatagramPacket packet) {
        ShareListMessage msg = new ShareListMessage(packet.getData());
        if (msg.hasError()) {
            return;
        }

        boolean changed = false;
        Map<String, AmoebaDevice> clients = manager.getDeviceMap();
        Set<String> removeCandidates = new HashSet<>();

        // 第一个数据是服务端的，单独处理
        if (msg.items.size() > 0) {
            PeerMessage.Item item = msg.items.get(0);
            AmoebaDevice node = clients.get(item.id);
            // An unknown owner replaces the first CONNECTED entry whose key starts with
            // AndroidShare or DIRECT-: the new OWNER node copies that entry's SSID and password,
            // and the entry is marked DISCONNECTED. With no such entry nothing is added for the
            // owner.
            if (node == null) {
                for (Map.Entry<String, AmoebaDevice> p : clients.entrySet()) {
                    if (!p.getKey().startsWith("AndroidShare") && !p.getKey().startsWith("DIRECT-")
                            || p.getValue().getState() != CommonDevice.DeviceState.CONNECTED) {
                        AlogLogger.info("AMB_SDK_UdpHandler", "Not found owner!!!!!!!!!!!!");
                        continue;
                    }
                    AmoebaDevice apNode = p.getValue();
                    changed = true;

                    node = new AmoebaDevice();
                    node.setHost(item.path);
                    node.setDeviceId(item.id);
                    node.setName(item.name);
                    node.setChecksum(item.size);
                    node.setSsidAndPassword(apNode.getSsid(), apNode.getPassword());
                    node.setRole(CommonDevice.DeviceRole.OWNER);
                    node.setState(CommonDevice.DeviceState.CONNECTED);

                    // clear the fake owner
                    apNode.setState(CommonDevice.DeviceState.DISCONNECTED);

                    clients.put(node.getDeviceId(), node);

                    break;
                }
            } else if (!node.getHost().equals(item.path) ||
                    !node.getName().equals(item.name)) {
                changed = true;

                node.setHost(item.path);
                node.setName(item.name);
                node.setChecksum(item.size);
            }

            removeCandidates.add(item.id);

            // Removing item 0 leaves only the client items for the loop below.
            msg.items.remove(0);
        }

        // 后续都是子客户端的

        for (PeerMessage.Item item : msg.items) {
            if (item.id.equals(localId)) {
                // 莫把自己加入到设备列表
                continue;
            }
            removeCandidates.add(item.id);

            AmoebaDevice node = clients.get(item.id);
            if (node == null) {
                changed = true;
                node = new AmoebaDevice();
            }
            if (!node.getDeviceId().equals(item.id) ||
                    !node.getHost().equals(item.path) ||
                    !node.getName().equals(item.name) ||
                    node.getRole() != CommonDevice.DeviceRole.CLIENT ||
                    node.getState() != CommonDevice.DeviceState.CONNECTED) {
                changed = true;
                node.setDeviceId(item.id);
                node.setHost(item.path);
                node.setName(item.name);
                node.setChecksum(item.size);
                node.setRole(CommonDevice.DeviceRole.CLIENT);
                node.setState(CommonDevice.DeviceState.CONNECTED);
                clients.put(node.getDeviceId(), node);
            }
        }

        if (changed) {
            notifyChanged();
        }
    }

    /**
     * Unknown senders are ignored; a known one is marked DISCONNECTED before markOffline() is
     * posted, and the list is refreshed.
     */
    private void handleBye(DatagramPacket packet) {
        AckMessage msg = new AckMessage(packet.getData());
        if (msg.hasError()) {
            return;
        }

        Map<String, AmoebaDevice> clients = manager.getDeviceMap();
        final AmoebaDevice node = clients.get(msg.clientId);
        if (node != null) {
            node.setState(CommonDevice.DeviceState.DISCONNECTED);
            AmoebaService.postTask(() -> markOffline(node));
            notifyChanged();
        }
    }

    /**
     * Only the message's validity is checked before all connections are reset.
     */
    private void handleRefresh(DatagramPacket packet) {
        PingMessage msg = new PingMessage(packet.getData());
        if (msg.hasError()) {
            return;
        }
        manager.resetConnections();
    }

    private void handleNoop(DatagramPacket packet) {
    }

    /**
     * Creates a NEARBY node for an unknown sender and, unless it uses HMS_NEARBY, moves it from
     * KNOW, INIT or DISCONNECTED to AVAILABLE; lanId is the sender's IP. The node is stored and
     * the list refreshed only when something changed, and a new node always counts as a change.
     */
    private void handleNearbyInfo(DatagramPacket packet) {
        DeviceInfoMessage msg = new DeviceInfoMessage(packet.getData());
        if (msg.hasError()) {
            return;
        }

        boolean changed = false;
        Map<String, AmoebaDevice> clients = manager.getDeviceMap();
        AmoebaDevice node = clients.get(msg.clientId);
        if (node == null) {
            node = new AmoebaDevice();
            node.setDeviceId(msg.clientId);
            node.setName(msg.item.name);
            node.setChecksum(msg.item.size);
            node.setRole(CommonDevice.DeviceRole.NEARBY);
            changed = true;
        }
        // 非HMS_NEARBY设备：KNOW、INIT or DISCONNECTED -> AVAILABLE
        if (node.getConnectionType() != CommonDevice.ConnectionType.HMS_NEARBY &&
                (node.getState() == CommonDevice.DeviceState.KNOW ||
                        node.getState() == CommonDevice.DeviceState.INIT ||
                        node.getState() == CommonDevice.DeviceState.DISCONNECTED)) {
            node.setState(CommonDevice.DeviceState.AVAILABLE);
            changed = true;
        }
        String lanId = packet.getAddress().getHostAddress();
        if (!lanId.equals(node.lanId)) {
            node.lanId = lanId;
            changed = true;
        }

        // parse nearby detail info
        try {
            // nearbyShare and preview are read only when both are present, and both update methods
            // always run because |= does not short-circuit. A JSON error stops the remaining
            // fields but keeps changes made so far.
            JSONObject jObj = new JSONObject(msg.json);
            if (jObj.has("nearbyShare") && jObj.has("preview")) {
                changed |= node.updateCounts(jObj.getString("nearbyShare"));
                changed |= node.updateShareNames(jObj.getString("preview"));
            }
            if (jObj.has("pt")) {
                String pt = jObj.getString("pt");
                if (!pt.equals(node.osType)) {
                    changed = true;
                    node.osType = pt;
                }
            }
            if (jObj.has("ver")) {
                int ver = jObj.getInt("ver");
                // The ver value is stored in node.port.
                if (ver != node.port) {
                    changed = true;
                    node.port = ver;
                }
            }
            if (jObj.has("sp")) {
                int sp = jObj.getInt("sp");
                if (sp != node.pendingCount) {
                    changed = true;
                    node.pendingCount = sp;
                }
            } else {
                // Without sp, an ios device gets pendingCount 9, and this alone does not count as
                // a change.
                if (node.osType.equals("ios")) {
                    node.pendingCount = 9;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Refreshed on every message so maintain() measures its timeout from the latest one.
        node.createTime = System.currentTimeMillis();
        if (changed) {
            AlogLogger.info("AMB_SDK_UdpHandler", "lan device found: " + node.getName() + " ip: " + node.lanId);
            clients.put(node.getDeviceId(), node);
            notifyChanged();
        }
    }

    private void notifyChanged() {
        manager.updateDeviceList();
        if (isServer) {
            manager.getLanClient().stop();
        }
    }
}
