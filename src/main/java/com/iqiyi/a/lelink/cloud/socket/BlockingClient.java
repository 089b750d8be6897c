/*
 * Runs one TCP session against a message server: connect, send an auth frame, then read frames
 * until stopped or a read fails, handing each to a subclass hook. Each frame has a 16-byte header,
 * whose first four bytes give the total length including the header and whose bytes 8 to 11 give
 * the operation code, followed by the body. run() blocks for the whole session, so it belongs on a
 * worker thread. stop() from another thread sets the shared state to STOPPED and closes the socket
 * to break the blocking read. A heartbeat thread starts once the server confirms auth.
 */
package com.iqiyi.a.lelink.cloud.socket;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BlockingClient extends Observable implements Runnable {
    private static short DEFAULT_BUFFER_SIZE = 4096;
    private final String tag;
    /**
     * Read by the run loop and the heartbeat thread and written by stop(), so it is held
     * atomically.
     */
    private final AtomicReference<ConnectionState> state;
    protected final String host;
    protected final int port;
    protected String uid;
    protected String sessionToken;
    protected String deviceName;
    private final int bufferSize;
    private Thread heartBeatThread;
    private int heartBeatInterval;
    private int soTimeout;
    private final AtomicReference<DataOutputStream> output;
    private final AtomicReference<DataInputStream> input;
    Socket socket;
    protected String appKey;

    public BlockingClient(String host, int port, String uid, String sessionToken, String deviceName, String appKey, int bufferSize) {
        this.tag = "AbstractBlockingClient";
        this.state = new AtomicReference(BlockingClient.ConnectionState.STOPPED);
        // Heartbeats go every 50 seconds; a read with no data for 180 seconds throws
        // SocketTimeoutException and ends the session through the failure path.
        this.heartBeatInterval = 50000;
        this.soTimeout = 180000;
        this.output = new AtomicReference();
        this.input = new AtomicReference();
        this.socket = null;
        this.host = host;
        this.port = port;
        this.uid = uid;
        this.sessionToken = sessionToken;
        this.deviceName = deviceName;
        this.bufferSize = bufferSize;
        this.appKey = appKey;
        this.state.set(BlockingClient.ConnectionState.STOPPED);
    }

    public BlockingClient(String host, int port, String uid, String sessionToken, String deviceName, String appKey) {
        this(host, port, uid, sessionToken, deviceName, appKey, DEFAULT_BUFFER_SIZE);
    }

    public void run() {
        Log.i("AbstractBlockingClient", "run");
        this.socket = null;
        // Marks whether this call moved the state to RUNNING; the failure path uses it to tell a
        // caller's stop from a lost connection.
        boolean started = false;

        try {
            this.socket = new Socket(this.host, this.port);
            this.socket.setSoTimeout(this.soTimeout);
            Log.d("imserver", "start connect im IP " + this.host + "  " + this.port);
            this.output.set(new DataOutputStream(this.socket.getOutputStream()));
            this.input.set(new DataInputStream(this.socket.getInputStream()));
            // Only a STOPPED client may start; otherwise run returns before authenticating.
            if (!this.state.compareAndSet(BlockingClient.ConnectionState.STOPPED, BlockingClient.ConnectionState.RUNNING)) {
                return;
            }
            started = true;

            // sendAuth returns true or throws, so the connected message is sent as soon as the
            // auth frame is written, before the server answers.
            if (this.sendAuth().booleanValue()) {
                onMessage(33556479L,"connected");
            }

            while(this.state.get() == BlockingClient.ConnectionState.RUNNING) {
                byte[] bytes = new byte[16];
                // Blocks until all 16 header bytes arrive, and throws EOFException if the stream
                // ends first.
                this.input.get().readFully(bytes);
                // Body length is the total minus the header: a total of 41 leaves a 25-byte body.
                byte[] msgBytes = new byte[(int) (ByteUtil.readNumber(bytes, 0, 4) - 16)];
                this.input.get().readFully(msgBytes);
                    Long opt = ByteUtil.readNumber(bytes, 8, 4);
                    // Operation 3 is a heartbeat reply and 8 is the server's auth confirmation,
                    // which starts heartbeats; any other code is parsed as text.
                    if (3L == opt) {
                        onHeartBeat();
                    } else if (8L == opt) {
                        Log.i("AbstractBlockingClient", "run operation: " + opt);
                        this.onAuthSuccess();
                        this.startHeartBeat();
                    } else {
                        String message = new String(msgBytes);
                        String[] params = message.split(",");
                        Log.i("AbstractBlockingClient", "run operation: " + message);

                        // Text bodies are a hex action, a comma, then a payload up to the last
                        // closing brace: '1a,{"k":1}' gives action 26 and payload {"k":1}. A
                        // non-hex action or a body with no brace throws here, is logged, and the
                        // loop goes on.
                        try {
                            long action = Long.valueOf(params[0], 16).longValue();
                            Log.i("AbstractBlockingClient", "msg  action: " + action);
                            this.onMessage(action,message.substring(params[0].length() + 1, message.lastIndexOf("}") + 1));
                        } catch (Exception e) {
                            Log.w("AbstractBlockingClient", e);
                        }
                    }

                Thread.sleep(500L);
            }
        } catch (Exception e) {
            // True only if this run had started and the state has since left RUNNING, as stop()
            // does; a failed connect leaves started false and goes on to the retry wait.
            boolean stoppedByCaller = started && this.state.get() != BlockingClient.ConnectionState.RUNNING;
            Log.w("AbstractBlockingClient", e);
            Log.i("AbstractBlockingClient", "Client failure: " + e.getMessage());

            try {
                // Each failure, including one caused by stop(), resets the state, closes the
                // socket and calls onDisconnected.
                this.state.set(BlockingClient.ConnectionState.STOPPED);
                if (this.socket != null) {
                    this.socket.close();
                }

                this.onDisconnected();
            } catch (Exception closeError) {
                Log.w("AbstractBlockingClient", closeError);
            }

            if (stoppedByCaller) {
                return;
            }

            try {
                // A lost session, unlike a stopped one, waits one minute before reconnect().
                Thread.sleep(60000L);
            } catch (Exception sleepError) {
                Log.w("AbstractBlockingClient", sleepError);
            }

            this.reconnect();
        }
        Log.i("AbstractBlockingClient", "run end");
    }

    /**
     * Opens no socket itself: it sends operation 100000 with text reConnect through onMessage and
     * interrupts any heartbeat thread.
     */
    public void reconnect() {
        onMessage(100000L,"reConnect");
        if (this.heartBeatThread != null) {
            try {
                this.heartBeatThread.interrupt();
            } catch (Exception e) {
                Log.w("AbstractBlockingClient", e);
            }
        }

    }

    /**
     * Setting STOPPED before the close lets both loops exit, and the close makes the blocked read
     * throw, so run returns early. Returns false in every case.
     */
    public boolean stop() {
        Log.d("imserver", "stop");
        this.state.set(BlockingClient.ConnectionState.STOPPED);
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException e) {
                Log.w("AbstractBlockingClient", e);
            }
        }

        if (this.input != null && this.input.get() != null) {
            try {
                this.input.get().close();
            } catch (IOException e) {
                Log.w("AbstractBlockingClient", e);
            }
        }

        try {
            if (this.heartBeatThread != null) {
                this.heartBeatThread.interrupt();
            }
        } catch (Exception e) {
            Log.w("AbstractBlockingClient", e);
        }
        return false;
    }

    /**
     * Shares this object's lock with sendHeartBeat, so frames from the run and heartbeat threads
     * never interleave. The body is uid;;deviceName;appKey: uid 123, device tv and key k give the
     * 9-byte body 123;;tv;k and a total length of 25.
     */
    public synchronized Boolean sendAuth() throws IOException {
        String authMessage = this.uid + ";" + ";" + this.deviceName + ";" + this.appKey;
        Log.d("AbstractBlockingClient", "auth parm " + authMessage);
        int messageLength = authMessage.getBytes().length + 16;
        // 16字节包头 + 消息体
        byte[] authByte = new byte[16];
        // Big-endian header: 4-byte total length, 2-byte value 16, 2-byte value 1, 4-byte
        // operation 7, 4-byte value 1.
        int offset = ByteUtil.writeNumber(authByte, messageLength, 0, 4);
        offset = ByteUtil.writeNumber(authByte, 16L, offset, 2);
        offset = ByteUtil.writeNumber(authByte, 1L, offset, 2);
        offset = ByteUtil.writeNumber(authByte, 7L, offset, 4);
        ByteUtil.writeNumber(authByte, 1L, offset, 4);
        authByte = ByteUtil.concat(authByte, authMessage.getBytes());
        this.output.get().write(authByte);
        this.output.get().flush();
        return true;
    }

    /**
     * Same header as sendAuth but with operation 2; the body is the uid alone.
     */
    public synchronized Boolean sendHeartBeat() throws IOException {
        Log.d("AbstractBlockingClient", "heartBeatWrite");
        String authMessage = this.uid;
        int messageLength = authMessage.getBytes().length + 16;
        byte[] authByte = new byte[16];
        int offset = ByteUtil.writeNumber(authByte, messageLength, 0, 4);
        offset = ByteUtil.writeNumber(authByte, 16L, offset, 2);
        offset = ByteUtil.writeNumber(authByte, 1L, offset, 2);
        offset = ByteUtil.writeNumber(authByte, 2L, offset, 4);
        ByteUtil.writeNumber(authByte, 1L, offset, 4);
        authByte = ByteUtil.concat(authByte, authMessage.getBytes());
        this.output.get().write(authByte);
        this.output.get().flush();
        return true;
    }

    /**
     * Heartbeats run on their own thread, not the shared pool.
     */
    private void startHeartBeat() {
        Log.i("AbstractBlockingClient", "heartBeat");
        this.heartBeatThread = new Thread(new HeartBeatRunnable());
        this.heartBeatThread.start();
    }

    protected abstract void onMessage(long operation, String message);

    protected abstract void onHeartBeat();

    protected abstract void onAuthSuccess();

    protected abstract void onDisconnected();

    class HeartBeatRunnable implements Runnable {
        HeartBeatRunnable() {
        }

        public void run() {
            // The state is checked once per interval, so the thread can outlive stop() by up to
            // one sleep; a failed send is logged and the loop continues.
            while(BlockingClient.this.state.get() == BlockingClient.ConnectionState.RUNNING) {
                try {
                    Thread.sleep((long)BlockingClient.this.heartBeatInterval);
                } catch (Exception e) {
                    Log.w("AbstractBlockingClient", e);
                }

                try {
                    BlockingClient.this.sendHeartBeat();
                } catch (Exception e) {
                    Log.w("AbstractBlockingClient", e);
                }
            }

        }
    }

    private static enum ConnectionState {
        STOPPED,
        STOPPING,
        RUNNING;

        private ConnectionState() {
        }
    }
}
