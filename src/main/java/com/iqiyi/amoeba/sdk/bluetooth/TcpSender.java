/*
 * Sends queued PeerMessage objects over one TCP connection, either one it opens to a given address
 * or one already accepted. When an address is set, run() first tries to connect, then starts a
 * TcpMessageReceiver on the socket and loops in sendNext(), writing each message's bytes in queue
 * order. Other threads call enqueue(), which appends under lock and signals notEmpty. A write
 * failure while not stopped closes the sender and posts a task passing peerId, type and socket to
 * WifiDirectManager.onLanSocket().
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TCP连接的消息发送抽象
 *
 */
public class TcpSender implements Runnable {
    private TcpMessageReceiver messageReceiver;
    private Socket socket = null;
    private InetSocketAddress address = null;
    /**
     * Guarded by lock; a message is removed only after its bytes are written, so a failed write
     * leaves it at the head and shouldRetry() still sees it as pending.
     */
    private List<PeerMessage> queue = new ArrayList<>();
    private Lock lock = new ReentrantLock();
    private Condition notEmpty = lock.newCondition();
    private boolean stopped = false;
    private int retries = 0;
    private String peerId;
    private int type;

    /**
     * 连接到服务器
     *
     * @param peerId  对端ID
     * @param address 服务器地址
     */
    public TcpSender(String peerId, int type, InetSocketAddress address) {
        this.peerId = peerId;
        this.type = type;
        this.address = address;
    }

    /**
     * 从服务器侧接收连接
     *
     * @param peerId 对端ID
     * @param socket 从服务器侧接收到的连接
     */
    public TcpSender(String peerId, int type, Socket socket) {
        this.peerId = peerId;
        this.type = type;
        this.socket = socket;
    }

    /**
     * Clearing stopped lets this sender be run again to reconnect after close().
     */
    public void setAddress(InetSocketAddress address) {
        this.address = address;
        this.stopped = false;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
        if (this.messageReceiver != null) {
            this.messageReceiver.setHost(peerId);
        }
    }

    public int getType() {
        return type;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Each call counts one attempt: it returns true for the first five calls while messages are
     * still queued, and false from the sixth call on.
     */
    public boolean shouldRetry() {
        retries++;
        return queue.size() > 0 && retries <= 5;
    }

    /**
     * True once no address is left to connect to and there is no open socket; run() clears the
     * address after its connect attempts.
     */
    public boolean isDisconnected() {
        return this.address == null && (this.socket == null || this.socket.isClosed());
    }

    public void enqueue(PeerMessage msg) {
        lock.lock();
        queue.add(msg);
        notEmpty.signal();
        lock.unlock();
    }

    public void close() {
        this.stopped = true;
        if (messageReceiver != null) {
            messageReceiver.stopReceiving();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 如有地址则先连接，然后循环发送队列中的消息
     */
    @Override
    public void run() {
        AlogLogger.info("AMB_SDK_TcpMsg", "thread start");
        try {
            if (address != null) {
                // Up to five attempts, each with a 2000 ms connect timeout and a one-second pause
                // after a failure, so about 15 seconds at worst; bind(null) picks an ephemeral
                // local port.
                for (int retries = 0; !stopped && retries < 5; retries++) {
                    try {
                        AlogLogger.info("AMB_SDK_TcpMsg", "connecting " + address);
                        socket = new Socket();
                        socket.bind(null);
                        socket.connect(address, 2000);
                        AlogLogger.info("AMB_SDK_TcpMsg", "connected to " + address);
                        break;
                    } catch (IOException e) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        socket = null;
                        AlogLogger.info("AMB_SDK_TcpMsg", "connect fail");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Cleared whether or not a connection was made; with no socket the loop below exits at
            // once and finally closes.
            address = null;
            if (socket != null) {
                messageReceiver = new TcpMessageReceiver(peerId, type, socket);
                messageReceiver.start();
            }
            while (!stopped) {
                if (socket == null || socket.isClosed()) {
                    AlogLogger.debug("AMB_SDK_TcpMsg", "run: socket is closed.");
                    break;
                }
                sendNext();
            }
        } catch (IOException e) {
            // A write also fails after close() shuts the socket; only failures while not stopped
            // are reported.
            if (!stopped) {
                e.printStackTrace();
                close();
                AmoebaService.postTask(() -> notifyFailed());
            }
        } finally {
            close();
        }
        AlogLogger.info("AMB_SDK_TcpMsg", "thread finished");
    }

    private void notifyFailed() {
        WifiDirectManager.getInstance().onLanSocket(peerId, type, socket);
    }

    /**
     * Peeks at the head under the lock, waiting at most 500 ms when empty so run() rechecks
     * stopped and the socket about twice a second. The write happens outside the lock so enqueue()
     * is not held up by I/O; a message whose toBytes() is null is logged and dropped, and a write
     * exception leaves the message queued and propagates to run().
     */
    private void sendNext() throws IOException {
        PeerMessage msg = null;
        this.lock.lock();
        if (queue.isEmpty()) {
            try {
                notEmpty.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if (!queue.isEmpty()) {
                msg = this.queue.get(0);
            }
        }
        if (!queue.isEmpty()) {
            msg = this.queue.get(0);
        }
        this.lock.unlock();
        if (msg != null) {
            AlogLogger.verbose("AMB_SDK_TcpMsg", "Sending: " + msg);
            byte[] buff = msg.toBytes();
            if (buff == null) {
                AlogLogger.error("AMB_SDK_TcpMsg", "message fatal: " + msg);
            } else {
                socket.getOutputStream().write(buff);
            }

            this.lock.lock();
            queue.remove(msg);
            this.lock.unlock();
        }
    }
}
