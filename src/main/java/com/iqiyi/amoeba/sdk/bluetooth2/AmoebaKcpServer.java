/*
 * Echoes each buffer received on a KCP session back to the same session, then releases it.
 * Exceptions and session closes are only logged.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.kcp.KcpServerBase;
import com.iqiyi.amoeba.sdk.bluetooth2.kcp.KcpSession;
import io.netty.buffer.ByteBuf;

public class AmoebaKcpServer extends KcpServerBase {
    private static String TAG = "AMB_SDK_AmoebaKcpServer";
    private long lastSpeedCheckTime = 0L;
    private int byteCount = 0;

    public AmoebaKcpServer(int listenPort, int backlog) {
        super(listenPort, backlog);
    }

    @Override
    public void onReceive(ByteBuf buf, KcpSession session) {
        session.send(buf);
        // Called after send, so this handler's reference to the received buffer is dropped once it
        // has been queued for echo.
        buf.release();
    }

    @Override
    public void onException(Throwable throwable, KcpSession session) {
        AlogLogger.info(TAG, "handleException");
    }

    @Override
    public void onClose(KcpSession session) {
        AlogLogger.info(TAG, "handleClose");
    }
}
