/*
 * Robolectric shadow standing in for the native publisher libraries (qyrtmppublish, livenetpublish,
 * soundtouch) behind net.butterflytv.rtmp_client.RTMPMuxer. It keeps the Java side's contract: open()
 * takes the rtmp URL, connectServer() opens a TCP connection to its host:port (default 1935) and sends
 * one header line "PUBLISH <path> <mediaInfo>", each writeAudio/writeVideo sends a frame
 * "A|V <timestamp> <length>\n" followed by the bytes, close() closes the connection. The loopback
 * stand-in server (standin.rtmp.LoopbackRtmpServer) reads this framing. Logging goes to stdout;
 * mixing/resampling pass the primary PCM through unchanged.
 */
package net.butterflytv.shadow;

import net.butterflytv.rtmp_client.RTMPMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(RTMPMuxer.class)
public class ShadowRTMPMuxer {
    private static final Map<String, String> publishInfo = new ConcurrentHashMap<>();
    private static final StringBuilder log = new StringBuilder();
    private String url;
    private Socket socket;
    private OutputStream out;

    @Implementation
    protected int open(String rtmpUrl, int isPublishMode, int width, int height) {
        if (rtmpUrl == null || !rtmpUrl.startsWith("rtmp://")) {
            return -1;
        }
        url = rtmpUrl;
        return 0;
    }

    @Implementation
    protected int connectServer(String chunkConfig, String publish, String biConfig, String mediaInfo) {
        if (url == null) {
            return -1;
        }
        try {
            URI uri = URI.create(url.replace("rtmp://", "http://"));
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            out = s.getOutputStream();
            socket = s;
            String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            out.write(("PUBLISH " + path + " " + (mediaInfo == null ? "" : mediaInfo.replace('\n', ' ')) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            socket = null;
            return -2;
        }
    }

    private synchronized int send(char kind, byte[] data, int offset, int length, int timestamp) {
        if (out == null) {
            return -1;
        }
        try {
            out.write((kind + " " + timestamp + " " + length + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data, offset, length);
            out.flush();
            return length;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    @Implementation
    protected int writeAudio(byte[] data, int offset, int length, int timestamp) {
        return send('A', data, offset, length, timestamp);
    }

    @Implementation
    protected int writeVideo(byte[] data, int offset, int length, int timestamp, int naluType) {
        return send('V', data, offset, length, timestamp);
    }

    @Implementation
    protected int isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed() ? 1 : 0;
    }

    @Implementation
    protected synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }

    @Implementation
    protected static byte[] getAudioMixed(byte[] primary, int primarySize, byte[] secondary, int secondarySize, int volume) {
        // The secondary buffer and the volume are ignored. The result is a copy of the first
        // primarySize bytes of primary, with nothing mixed in.
        byte[] outBytes = new byte[primarySize];
        System.arraycopy(primary, 0, outBytes, 0, primarySize);
        return outBytes;
    }

    @Implementation
    protected static byte[] audioResample(byte[] data, int format, int sampleRate, int channel, int outSampleRate,
                                          int outChannel, int outFormat, float vol) {
        // The input array itself comes back unconverted, whatever output rate, channel count,
        // format or volume is asked for.
        return data;
    }

    /**
     * The adaptive-bitrate calls have empty bodies and AdaptLoop returns 0, so no status reported
     * to them changes anything in this stub.
     */
    @Implementation
    protected static void AdaptReset(long l1, long l2, int n1, int n2, boolean b) {
    }

    @Implementation
    protected static int AdaptLoop(long l1, int n1, boolean b1, int n2, int n3) {
        return 0;
    }

    @Implementation
    protected static void AdaptRtmpStatus(int bufferTime, long ackDiff, int discardFrames) {
    }

    @Implementation
    protected static void AdaptBpsStatus(long timeMs, int uploadBitrate) {
    }

    @Implementation
    protected static void AdaptRtcStatus(int targetBitrate, int rtcFractionLost, int rtcNackRateBps, int rtcVideoRateBps, int rtcFecRateBps, int rtcRoundTripTime) {
    }

    @Implementation
    protected static void SdkCLog(int level, String msg) {
        synchronized (log) {
            log.append(level).append(' ').append(msg).append('\n');
        }
    }

    @Implementation
    protected static String GetSdkCLog() {
        synchronized (log) {
            return log.toString();
        }
    }

    @Implementation
    protected static void setLivePublishInfo(String key, String value) {
        publishInfo.put(key, value);
    }

    @Implementation
    protected static String getLivePublishInfo(String key) {
        return publishInfo.getOrDefault(key, "");
    }

    @Implementation
    protected static void setLoggerOpen(long flag) {
    }
}
