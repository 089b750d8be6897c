/*
 * Finds other peers on the local /24 subnet by opening non-blocking TCP connects to port 9455 on
 * every other address in it. startScan builds the address queue and starts this thread; run keeps
 * at most AppConfig.maxConnectingPeers connects in flight, completes or times them out, and posts
 * each success to AmoebaService. sendLanMessage then queues a device-info message on a TcpSender
 * thread and records the socket. onSocketError and markPeerFound later look that socket up, close
 * its sender and drop it, and markPeerFound also keeps it as verified. connectingPeers and
 * connectStartTimes are used only by run; the other maps are filled by posted tasks.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth.TcpSender;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 扫描本地网络中的其它amoeba用户
 */
public class PeerScanner extends Thread {
    private static String logTag = "AMB_SDK_PeerScanner";
    /**
     * Staging list only: startScan copies it into scanQueue and clears it.
     */
    private ArrayList<Integer> pendingAddresses = new ArrayList<>();
    /**
     * Filled in descending order and consumed from the tail, so addresses are probed from .0
     * upward.
     */
    private Deque<Integer> scanQueue = new ArrayDeque<>();

    private int scanIndex = 0;
    /**
     * Connects still in flight, mapped to their big-endian int address; its size is the
     * concurrency cap checked in run.
     */
    private Map<SocketChannel, Integer> connectingPeers = new HashMap<>();
    /**
     * Millisecond start time of each in-flight connect, used by the timeout sweep in run.
     */
    private Map<SocketChannel, Long> connectStartTimes = new HashMap<>();
    /**
     * Sockets whose info message was sent but which are neither failed nor found yet.
     */
    private Map<Socket, SocketChannel> socketChannels = new HashMap<>();
    private Map<SocketChannel, Integer> channelAddresses = new HashMap<>();
    private Map<SocketChannel, TcpSender> channelHandlers = new HashMap<>();
    /**
     * Sockets moved here by markPeerFound, so a repeat call still returns true.
     */
    private Map<Socket, SocketChannel> verifiedSockets = new HashMap<>();

    /**
     * Volatile so a stopScan call from another thread is seen; the loop checks it once per pass,
     * roughly every 500 ms select.
     */
    private volatile boolean running = true;

    /**
     * Expects an IPv4 literal; on a parse failure it logs and returns without starting the thread.
     * It must run only once, because Thread.start throws on a second call.
     */
    public void startScan(String lanip) {
        super.setName("PeerScan");
        int selfAddr = 0;
        int subMask = 0;
        try {
            InetAddress inetAddr = InetAddress.getByName(lanip);
            byte[] addrArray = inetAddr.getAddress();
            selfAddr = ByteBuffer.wrap(addrArray).getInt();
            subMask = floorDivide(selfAddr, 256);
        } catch (UnknownHostException e) {
            AlogLogger.error(logTag, "lanip format wrong");
            e.printStackTrace();
            return;
        }
        int scanStart = subMask * 256;
        int count = 256;
        AlogLogger.debug(logTag, "scanning " + toIpString(scanStart) + " count " + count);
        AlogLogger.debug(logTag, "scanning ignore self " + toIpString(selfAddr));
        int addressInt = scanStart + count;
        // Counts down from .255 to .0, skipping our own address, so normally 255 addresses are
        // queued, the network and broadcast addresses included.
        for (int i = 0; i < 256; i++) {
            --addressInt;
            if (addressInt == selfAddr) {
                continue;
            }
            pendingAddresses.add(addressInt);
        }
        scanQueue.addAll(pendingAddresses);
        pendingAddresses.clear();
        super.start();
    }

    public void stopScan() {
        running = false;
    }

    /**
     * Does nothing for a socket that is unknown or already moved to verifiedSockets.
     */
    public void onSocketError(Socket s) {
        SocketChannel channel = socketChannels.get(s);
        if (channel != null) {
            Integer addrint = channelAddresses.get(channel);
            if (addrint != null) {
                AlogLogger.debug(logTag, "socket error: " + toIpString(addrint));
            }
            TcpSender handler = channelHandlers.get(channel);
            if (handler != null) {
                handler.close();
            }
            socketChannels.remove(s);
            channelAddresses.remove(channel);
            channelHandlers.remove(channel);
        }
    }

    /**
     * Returns true when the socket was pending (it is moved to verifiedSockets) or was already
     * verified, and false for a socket this scanner never recorded.
     */
    public boolean markPeerFound(Socket s) {
        SocketChannel channel = socketChannels.get(s);
        if (channel != null) {
            Integer addrint = channelAddresses.get(channel);
            if (addrint != null) {
                AlogLogger.debug(logTag, "peer found: " + toIpString(addrint));
            }
            TcpSender handler = channelHandlers.get(channel);
            if (handler != null) {
                handler.close();
            }

            verifiedSockets.put(s, channel);
            socketChannels.remove(s);
            channelAddresses.remove(channel);
            channelHandlers.remove(channel);
        } else {
            SocketChannel chn = verifiedSockets.get(s);
            if (chn != null) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        AlogLogger.debug(logTag, "begin scan");
        long startTime = System.currentTimeMillis();
        Selector selector = null;
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            while (running) {
                // Tops up in-flight connects; an address whose connect cannot even be started is
                // dropped, not retried.
                while ((connectingPeers.size() < AppConfig.maxConnectingPeers) && scanQueue.size() > 0) {
                    Integer intAddr = scanQueue.getLast();
                    SocketChannel channel = openConnection(intAddr);
                    if (channel == null) {
                        // fail
                        scanQueue.removeLast();
                        continue;
                    }
                    scanQueue.removeLast();
                    connectingPeers.put(channel, intAddr);
                    connectStartTimes.put(channel, System.currentTimeMillis());
                    // Registers for every op the channel supports, and any key selected below is
                    // treated as a connect result.
                    channel.register(selector, channel.validOps(), null);
                }
                // The 500 ms timeout lets the timeout sweep and the running flag run even when no
                // channel becomes ready.
                int readyChannels = selector.select(500);
                if (readyChannels > 0) {
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                    while (keyIterator.hasNext()) {
                        SelectionKey key = keyIterator.next();
                        SocketChannel channel = (SocketChannel) key.channel();
                        final Integer addrint = connectingPeers.get(channel);
                        boolean done = false;
                        try {
                            // finishConnect returns true once connected, false while still
                            // pending, and throws on refusal or unreachable hosts; false is closed
                            // below the same as a failure.
                            done = channel.finishConnect();
                            if (done) {
                                if (addrint != null) {
                                    AlogLogger.info(logTag, "connect peer success: " + toIpString(addrint));
                                    // A channel still registered with a selector cannot be put in
                                    // blocking mode, which sendLanMessage needs.
                                    key.cancel();
                                    // The blocking handshake runs off this thread so the select
                                    // loop keeps going.
                                    AmoebaService.postTask(() -> onConnected(addrint, channel));
                                }
                                connectingPeers.remove(channel);
                                connectStartTimes.remove(channel);
                            }
                        } catch (IOException e) {
                            done = false;
                        }

                        if (!done) {
                            // Closing the channel also cancels its selection key.
                            channel.close();
                            connectingPeers.remove(channel);
                            connectStartTimes.remove(channel);
                        }
                    }
                }

                long now = System.currentTimeMillis();
                Iterator<Map.Entry<SocketChannel, Long>> iterator = connectStartTimes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<SocketChannel, Long> entry = iterator.next();
                    long sst = entry.getValue();
                    long elapse = now - sst;
                    // Connects pending longer than AppConfig.connectTimeout are closed, dropped
                    // from tracking and their keys cancelled.
                    if (elapse > AppConfig.connectTimeout) {
                        final Integer addrint = connectingPeers.get(entry.getKey());
                        SelectionKey key = entry.getKey().keyFor(selector);
                        if (key != null) {
                            key.cancel();
                        }
                        try {
                            entry.getKey().close();
                        } catch (IOException ignored) {
                        }
                        // Removing through the iterator keeps the sweep free of
                        // ConcurrentModificationException.
                        iterator.remove();
                        connectingPeers.remove(entry.getKey());
                        connectStartTimes.remove(entry.getKey());
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CancelledKeyException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Only connects still pending are closed; channels already handed to onConnected are
            // no longer tracked here and stay open.
            for (SocketChannel pending : connectingPeers.keySet()) {
                try {
                    pending.close();
                } catch (IOException ignored) {
                }
            }
            connectingPeers.clear();
            connectStartTimes.clear();
            try {
                // selector is non-null here, since a failed open returns before this try.
                selector.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onConnected(final Integer addrint, final SocketChannel channel) {
        sendLanMessage(addrint, channel);
    }

    /**
     * Rounds toward negative infinity: for -7 and 2, Java's -7 / 2 gives -3, the remainder is
     * nonzero and the signs differ, so -4 is returned.
     */
    private int floorDivide(int x, int y) {
        if ((x % y == 0) || x > 0 && y > 0 || x < 0 && y < 0) {
            return x / y;
        } else {
            return x / y - 1;
        }
    }

    private String toIpString(int addr) {
        try {
            return InetAddress.getByAddress(BigInteger.valueOf(addr).toByteArray()).getHostAddress();
        } catch (UnknownHostException e) {
            return "0.0.0.0";
        }
    }

    /**
     * The connect starts without blocking; completion is reported through the selector in run. On
     * any IOException, including an address that cannot be converted, the channel is closed and
     * null returned.
     */
    private SocketChannel openConnection(int addr) {
        SocketChannel clientChannel = null;
        try {
            clientChannel = SocketChannel.open();
            InetAddress targetAddr = InetAddress.getByAddress(BigInteger.valueOf(addr).toByteArray());
            clientChannel.configureBlocking(false);
            // port the peers listen on
            clientChannel.connect(new InetSocketAddress(targetAddr, 9455));
            return clientChannel;
        } catch (IOException e) {
            if (clientChannel != null) {
                try {
                    clientChannel.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }


    /**
     * Runs as a task posted from run, after the channel's selection key was cancelled.
     */
    private void sendLanMessage(final int ip, SocketChannel channel) {
        try {
            Socket socket = channel.socket();
            // The socket goes back to blocking mode before it is handed to TcpSender.
            channel.configureBlocking(true);
            final TcpSender sender = new TcpSender("scanner", new Random().nextInt(), socket);
            final AmoebaDevice self = WifiDirectManager.getInstance().getSelfDevice();
            DeviceInfoMessage info = new DeviceInfoMessage(self.getDeviceId());
            info.fill(self);
            info.type = 9;
            sender.enqueue(info);
            Thread senderThread = new Thread(sender);
            senderThread.setName("AmbTcp");
            senderThread.start();

            // These maps are what onSocketError and markPeerFound look up by socket; if an
            // IOException occurs first, nothing is recorded.
            socketChannels.put(socket, channel);
            channelAddresses.put(channel, ip);
            this.channelHandlers.put(channel, sender);
        } catch (IOException e) {
            AlogLogger.debug(logTag, "SendLanMessage exception: " + e);
        }
    }
}
