/*
 * Forwards every buffer received on a KCP session to a Netty channel, and closes that channel when
 * the session fails or closes. On the way it logs throughput, summing readable bytes and reporting
 * KB/s at most about once a second.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.kcp.KcpClientBase;
import com.iqiyi.amoeba.sdk.bluetooth2.kcp.KcpSession;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public class AmoebaKcpClient extends KcpClientBase {
    private static String TAG = "AMB_SDK_AmoebaKcpClient";
    private Channel channel;
    private long lastSpeedCheckTime = 0L;
    private int byteCount = 0;

    public AmoebaKcpClient(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void onReceive(ByteBuf buf, KcpSession session) {
        long now = System.currentTimeMillis();
        // The first call only sets the window start, so the first measurement spans from the first
        // received buffer.
        if (lastSpeedCheckTime == 0L) {
            lastSpeedCheckTime = now;
        }
        // The count is taken before the write, while the buffer still has its readable bytes.
        byteCount += buf.readableBytes();
        if ((now - lastSpeedCheckTime) > 1000L) {
            double diff = now - lastSpeedCheckTime;
            // Bytes become KB and milliseconds become seconds: 2048 bytes over 1500 ms gives 2 /
            // 1.5 = 1.33 KB/s.
            double speed = ((byteCount / 1024.0) / (diff * 0.001));
            AlogLogger.info(TAG, "current speed: " + String.format("%.2f KB/s", speed));
            lastSpeedCheckTime = now;
            byteCount = 0;
        }
        // Runs on every call, whether or not a speed line was logged.
        channel.writeAndFlush(buf);
    }

    @Override
    public void onException(Throwable throwable, KcpSession session) {
        AlogLogger.info(TAG, "handleException");
        channel.close();
    }

    @Override
    public void onClose(KcpSession session) {
        AlogLogger.info(TAG, "handleClose");
        channel.close();
    }
}
