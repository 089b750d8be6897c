/*
 * Runs a listener thread that binds a TCP server socket on the first free port from 9455 to 9465,
 * publishes that port on the self device, and passes each accepted connection to WifiDirectManager
 * through an AmoebaService task. run() keeps calling listen() and pauses one second after each
 * false return, which means no port could be bound or accept failed. shutdown() clears running and
 * closes the shared serverSocket, which unblocks accept() so the thread can exit.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP监听，等其它节点来连接
 *
 *
 */
public class TcpListener extends Thread {
    /**
     * Kept across listen() calls: it rises by one on each bind failure and wraps back to 9455 once
     * it passes 9465. Example: with 9455 and 9456 taken, the socket binds on 9457.
     */
    private int port = 9455;
    private volatile boolean running = true;
    private volatile ServerSocket serverSocket = null;

    public TcpListener() {
        super.setName("AmbTcpListen");
    }

    public void shutdown() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
            }
        }
        AlogLogger.info("AMB_SDK_TcpListen", "stop");
    }

    @Override
    public void run() {
        while (running) {
            if (!listen()) {
                AlogLogger.info("AMB_SDK_TcpListen", "tcp: will retry...");
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private boolean listen() {
        // use another port to avoid port conflict
        boolean started = false;
        ServerSocket listenSocket = null;
        while (running && !started) {
            try {
                // The local copy keeps accept() working on this socket even after shutdown() sets
                // the field to null.
                listenSocket = serverSocket = new ServerSocket(port);
                started = true;
            } catch (IOException e) {
                port++;
                if (port > 9465) {
                    port = 9455;
                    AlogLogger.info("AMB_SDK_TcpListen", "tcp: start fail");
                    return false;
                }
            }
        }
        AlogLogger.info("AMB_SDK_TcpListen", "listening to: " + port);

        // publish self port
        AmoebaService.postTask(() -> publishPort());

        while (running) {
            Socket client;
            try {
                // Blocks until a peer connects; a close from shutdown() makes it throw, so
                // listen() returns false and run() stops after its pause.
                client = listenSocket.accept();
                AlogLogger.info("AMB_SDK_TcpListen", "socket accept " + client);
            } catch (IOException e) {
                AlogLogger.info("AMB_SDK_TcpListen", "broken");
                try {
                    listenSocket.close();
                } catch (IOException ignored) {
                }
                return false;
            }

            // 提交给AmoebaService处理
            AmoebaService.postTask(() -> handleSocket(client));
        }

        if (serverSocket != null) {
            shutdown();
        }

        return true;
    }

    private void publishPort() {
        WifiDirectManager.getInstance().getSelfDevice().setTcpPort(port);
    }

    private static void handleSocket(Socket socket) {
        WifiDirectManager.getInstance().onLanSocketConnected(socket);
    }
}
