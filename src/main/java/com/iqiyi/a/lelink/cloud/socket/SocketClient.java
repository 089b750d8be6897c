/*
 * Concrete socket client that forwards each received message to an optional listener and only logs
 * heartbeats, auth success and disconnects.
 */
package com.iqiyi.a.lelink.cloud.socket;

import android.util.Log;

public class SocketClient extends BlockingClient {
    private final String tag = SocketClient.class.getSimpleName();
    private MessageListener listener;

    public SocketClient(String host, int port, String localUid, String uid, String nickName) {
        // localUid becomes the auth uid, uid becomes deviceName and nickName becomes appKey; no
        // session token is passed.
        super(host, port, localUid, null, uid, nickName);
    }

    protected void onMessage(long opt, String message) {
        Log.d(tag, "messageReceived opt: " + opt + "  msg: " + message);
        if (listener != null) listener.onMessage(opt,message);
    }

    protected void onHeartBeat() {
        Log.d(tag, "heartBeatReceived");
    }

    protected void onAuthSuccess() {
        Log.i(tag, "authSuccess");
    }

    protected void onDisconnected() {
        Log.i(tag, "disconnected");
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
