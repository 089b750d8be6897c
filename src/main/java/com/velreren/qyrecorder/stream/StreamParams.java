/*
 * Keeps streaming configuration and run state in static fields, so all subclass instances share
 * the encoder settings, QoS thresholds, connection flags, counters and timestamps; only the render
 * frame count and key-frame flag are per instance. Many setters clamp or filter their argument and
 * return the value in force, leaving the field alone on a negative or out-of-range argument, so
 * the same call also reads. setVideoBitrate and setVideoFps derive the bitrate bounds and 2G/3G
 * fps floors, which videoOutputBitrateThrehold narrows and, when no QoS thresholds exist yet,
 * copies into them. The connected, started and stopped flags share one lock.
 */
package com.velreren.qyrecorder.stream;

import android.os.SystemClock;

import com.velreren.qyrecorder.IStream;
import com.velreren.qyrecorder.IStreamListener;

import java.io.File;

import net.butterflytv.rtmp_client.RTMPMuxer;

@SuppressWarnings("WeakerAccess")
public abstract class StreamParams implements IStream, IStreamListener, RecordController {

    private static volatile int rotation = 90;
    private static int encodeWidth = 1280;
    private static int encodeHeight = 720;
    /**
     * Default 1,536,000 bits per second; setVideoBitrate divides the value by 3000 and 4000 to
     * derive the kbit bounds below.
     */
    private static int videoBitrate = 512 * 3000;
    private static int videoFps = 30;

    public static boolean audioStereo = true;
    /**
     * Stored in bits per second: setAudioCodecParams takes kbit and multiplies the chosen step by
     * 1024.
     */
    public static int audioBitrate = 64 * 1024;

    private static volatile long lastTimestamp;

    /**
     * Protected so subclasses can see them, but the accessors here only touch them while holding
     * stateLock.
     */
    protected static volatile boolean started;
    protected static volatile boolean stopped = true;
    protected static volatile boolean connected;
    private static Object stateLock = new Object();

    private static long baseTime = 0;

    /**
     * These bitrate and fps bounds are recomputed by setVideoBitrate and setVideoFps and then
     * narrowed by videoOutputBitrateThrehold.
     */
    public static int minBitrateKbps = 256;
    public static float minFps2G = 2;
    public static int maxBitrateKbps = 500;
    public static float minFps3G = 4;

    private static volatile int errorCount;
    private static volatile int sentCount = 0;

    public static volatile long debugModules = 1;

    /**
     * -1 marks "no QoS thresholds set yet"; videoOutputBitrateThrehold only fills the three QoS
     * fields while this is still -1.
     */
    static int qosMinBitrate = -1;  //QOS Kbit
    static float qosMinFps = 5;
    static int qosContinueSeconds = -1;

    public static String qtpPath = "";
    public static String curlPath = "";
    public static String appInfo = "";
    public static String roomId = "";
    /**
     * Compared against the URL in checkKeyExpiry; only a key equal to this one gets a non-zero
     * result.
     */
    public static String lastKey;
    public static int retryLimit;
    public static boolean rtmpMode = true;
    private static int startMode = 0;
    private static boolean rtcEnabled = false;

    private static int targetBitrate = 0;
    private static volatile long videoTimestamp = 0;
    private static volatile long audioTimestamp = 0;
    private static volatile boolean needReconnect;

    /**
     * set encode resolution
     *
     * @param encodeWidth
     * @param encodeHight
     */
    public static void setEncodeSize(int encodeWidth, int encodeHight) {
        // No checks here; setVideoCodecParams masks both sides to multiples of 8 before calling.
        StreamParams.encodeWidth = encodeWidth;
        StreamParams.encodeHeight = encodeHight;
    }

    /**
     * @param timestamp set if valid
     * @return
     */
    public synchronized static long setLastTimestamp(long timestamp) {

        // A negative timestamp only reads; the method lock keeps the check and the read together.
        if (timestamp >= 0) {
            lastTimestamp = timestamp;
        }
        return lastTimestamp;
    }

    /**
     * set RTC, enabled if mode is 1, disabled if mode is 0
     *
     * @param mode
     */
    public static boolean setRtcMode(int mode) {
        // Any other value, e.g. 2 or -1, leaves the flag unchanged and just returns it.
        if (mode == 0 || mode == 1) {
            rtcEnabled = mode == 1;
        }
        return rtcEnabled;
    }

    /**
     * @return sent packet count
     */
    public static int getSentCount() {
        return sentCount;
    }

    /**
     * set RTMP mode: positive for RTMP, 0 for RTC
     *
     * @param rtmp
     * @return
     */
    public static boolean setRtmpMode(int rtmp) {
        // A negative value only reads; UrlResolver.resolveUrl writes 0 or 1 here once it has
        // decided between RTC and RTMP.
        if (rtmp > -1) {
            rtmpMode = rtmp > 0;
        }
        return rtmpMode;
    }

    /**
     * @param count add packet count, reset if not positive
     */
    public static void addSentCount(int count) {
        if (count > 0) {
            sentCount += count;
        } else {
            sentCount = 0;
        }
    }

    /**
     * setVideoFps,return final value
     *
     * @param fps
     * @return
     */
    public static int setVideoFps(int fps) {
        // Clamped to 10..60, e.g. 100 becomes 60 and 5 becomes 10; zero or negative only reads.
        if (fps > 0) {
            videoFps = fps > 60 ? 60 : (fps < 10 ? 10 : fps);
            // Floors scale with the frame rate: at 30 fps the 3G floor is 1.5 + 7.5 = 9 and the 2G
            // floor 1 + 6 = 7.
            minFps3G = 1.5f + videoFps * .25f;
            minFps2G = 1.0f + videoFps * .2f;
            RTMPMuxer.SdkCLog(1, "qysdk.StreamParam setVideoParams FPS:" + videoFps + ",MIN_2G_FPS:" + minFps2G + ",MIN_3G_FPS:" + minFps3G);

        }
        return videoFps;
    }

    /**
     * setVideoBitrate
     *
     * @param kbps bit per second
     * @return
     */
    public static int setVideoBitrate(int kbps) {
        // The argument is in bits per second despite its name; only values above 102,400 and up to
        // 15,360,000 are taken.
        if (kbps > 1024 * 100 && kbps <= 1024 * 1500 * 10) {
            videoBitrate = kbps;
            // Example: 1,536,000 gives a maximum of 512 and a minimum of 384 kbit.
            maxBitrateKbps = videoBitrate / 3000;
            minBitrateKbps = videoBitrate / 4000;
            RTMPMuxer.SdkCLog(1, "qysdk.StreamParam setVideoParams BPS:" + kbps + "" + minBitrateKbps + "" + maxBitrateKbps);
        } else if (kbps > 0) {
            RTMPMuxer.SdkCLog(4, "qysdk.StreamParam setVideoParams bps:" + kbps + ";bps range:102400~15360000");
        }
        return videoBitrate;
    }

    /**
     * rotation:90 / 270 ,else 0
     *
     * @param rotation
     * @return
     */
    public static int setRotation(int rotation) {
        if (rotation >= 0) {
            // Any other non-negative angle, e.g. 180, is stored as 0; negative only reads.
            StreamParams.rotation = (rotation == 90 || rotation == 270) ? rotation : 0;
        }
        return StreamParams.rotation;
    }

    @Override
    public int getEncodeVideoHeight() {
        return encodeHeight;
    }

    @Override
    public int getEncodeVideoWide() {
        return encodeWidth;
    }

    /**
     * Per instance, unlike most state here; guarded by the instance lock together with keyFrame.
     */
    private volatile long renderFrameCount = 0;

    @Override
    public synchronized long getRenderFrameCount() {
        return renderFrameCount;
    }

    /**
     * set extra info
     *
     * @param key
     * @param value
     */
    @Override
    public void info2Recorder(String key, String value) {
        // Key and value must be non-null, since isEmpty is called on both; an empty one makes the
        // call a no-op.
        if (key.isEmpty() || value.isEmpty()) {
            return;
        }
        // The library is loaded only when the path differs from the stored one, and curlPath is
        // set only after System.load succeeds, so a failed path is tried again on the next call.
        if (key.equals("C2N_CURL_PATH") && (curlPath.isEmpty() || !value.equals(curlPath))) {
            //set curl path
            try {
                if (new File(value).exists()) {
                    System.load(value);
                    curlPath = value;
                    RTMPMuxer.SdkCLog(1, "qysdk.StreamParam info2Recorder(key:C2N_CURL_PATH,value:" + value + ")");
                } else {
                    RTMPMuxer.SdkCLog(3, "qysdk.StreamParam info2Recorder(key:C2N_CURL_PATH,value:" + value + ") file not exist");
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                RTMPMuxer.SdkCLog(4, "qysdk.StreamParam loadLibrary curl: " + e.getMessage());
            }
        } else if (key.equals("C2N_APP_INFO")) {
            //set app info
            if (value.contains("APP_TYPE") || value.contains("NET_TYPE")) {
                appInfo = value;
            }
        } else if (key.equals("C2N_ROOM_ID")) {
            //set room id
            boolean isNumber = true;
            // Character.isDigit also accepts non-ASCII decimal digits; an empty value cannot get
            // here because of the early return.
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    isNumber = false;
                    break;
                }
            }
            if (isNumber) {
                roomId = value;
            } else {
                RTMPMuxer.SdkCLog(4, "qysdk.StreamParam user ROOM ID must be digit");
            }
        } else if (key.equals("GPUFILTER_WHITEN_LUT_PATH")) {
            // The filter paths are only checked for existence and logged; nothing is stored.
            if (!new File(value).exists()) {
                RTMPMuxer.SdkCLog(4, "qysdk.StreamParam gpuFilter whiten lut picutre not exists");
            }
        } else if (key.equals("GPUFILTER_THINFACE_IMAGE_PATH")) {
            if (!new File(value).exists()) {
                RTMPMuxer.SdkCLog(4, "qysdk.StreamParam gpuFilter thin face image not exitsts!");
            }
        } else if (key.equals("") && (qtpPath.isEmpty() || !value.equals(qtpPath))) {
            //set qtp path
            try {
                if (new File(value).exists()) {
                    qtpPath = value;
                    RTMPMuxer.SdkCLog(1, "qysdk.StreamParam info2Recorder(key:C2N_QTP_PATH,value:" + value + ")");
                } else {
                    RTMPMuxer.SdkCLog(3, "qysdk.StreamParam info2Recorder(key:C2N_QTP_PATH,value:" + value + ") file not exist");
                }
            } catch (Exception e) {
                RTMPMuxer.SdkCLog(4, "qysdk.StreamParam loadLibrary qtpclient: " + e.getMessage());
            }
        }
    }

    /**
     * @return is Connect state
     */
    @Override
    public boolean isConnected() {
        // Reads take the same lock as setConnected and setStarted, so a reader never sees a
        // half-applied update.
        synchronized (stateLock) {
            return connected;
        }
    }

    /**
     * @return is input stream is ready
     */
    @Override
    public boolean isStarted() {
        synchronized (stateLock) {
            return started;
        }
    }

    /**
     * @return is stream stopped
     */
    @Override
    public boolean isStoped() {
        synchronized (stateLock) {
            return stopped;
        }
    }

    /**
     * set audio,[channelNum,bitrate kbit]
     * channelNum above 1 means stereo
     *
     * @param channelNum
     * @param bitrate
     */
    @Override
    public void setAudioCodecParams(int channelNum, int bitrate) {
        // One channel or fewer (including 0 or negative) means mono; 2 and above mean stereo.
        if (channelNum <= 1) {
            audioStereo = false;
        } else {
            audioStereo = true;
        }
        //AAC`s bitrate 16kbit~128kbit
        if (bitrate <= 16) {
            audioBitrate = 16 * 1024;
        } else if (bitrate <= 32) {
            audioBitrate = 32 * 1024;
        } else if (bitrate <= 48) {
            audioBitrate = 48 * 1024;
        } else if (bitrate <= 64) {
            audioBitrate = 64 * 1024;
        } else if (bitrate <= 96) {
            audioBitrate = 96 * 1024;
        } else {
            audioBitrate = 128 * 1024;
        }
    }

    /**
     * setModuleDebug(bits)
     * //display
     * #define SDKLOG_BIT_DISPLAY			 0X0001
     * #define SDKLOG_BIT_DISPLAY_RENDER	 0X0002
     * //input
     * #define SDKLOG_BIT_VIDEO_INPUT     0X0004
     * #define SDKLOG_BIT_AUDIO_INPUT	     0X0008
     * //filter
     * #define SDKLOG_BIT_FILTER 	         0X0040
     * //output
     * #define SDKLOG_BIT_STREAM		    0X0080
     * //print all
     * setModuleDebug(0x00FF)
     * or
     * setModuleDebug(0) close all
     *
     * @param modules
     */
    @Override
    public void setModuleDebug(long modules) {
        // Stores the mask first, so the log line reports each module through isDebugEnabled with
        // the new value.
        debugModules = modules;
        RTMPMuxer.SdkCLog(1, "setModuleDebug:" + modules + ",audio:" + isDebugEnabled("audio") + ",video:" + isDebugEnabled("video") + ",display:" + isDebugEnabled("display") + ",render:" + isDebugEnabled("render") + ",timestamp:" + isDebugEnabled("timestamp") + "" + isDebugEnabled("") + ",stream:" + isDebugEnabled("stream") + ",filter:" + isDebugEnabled("filter"));
    }

    /**
     * set acceptable QoS thresholds
     *
     * @param MIN_BITRATE_TRESHOLD_KBIT
     * @param MIN_FPS_TRESHOLD
     * @param continuousThresholeSeconds
     */
    @Override
    public void setQosParamsAcceptable(int MIN_BITRATE_TRESHOLD_KBIT, float MIN_FPS_TRESHOLD, int continuousThresholeSeconds) {
        // Clamped to 100..1200 kbit, e.g. 50 becomes 100; storing it also ends the -1 state, so
        // videoOutputBitrateThrehold no longer seeds QoS values.
        if (MIN_BITRATE_TRESHOLD_KBIT < 100) {
            MIN_BITRATE_TRESHOLD_KBIT = 100;
        } else if (MIN_BITRATE_TRESHOLD_KBIT > 1200) {
            MIN_BITRATE_TRESHOLD_KBIT = 1200;
        }
        qosMinBitrate = MIN_BITRATE_TRESHOLD_KBIT;
        // An fps outside 1..15 is ignored and the previous value stays (5 by default).
        if (MIN_FPS_TRESHOLD >= 1 && MIN_FPS_TRESHOLD <= 15) {
            qosMinFps = MIN_FPS_TRESHOLD;
        }
        // Clamped to 20..180 seconds, e.g. 300 becomes 180.
        if (continuousThresholeSeconds < 20) {
            continuousThresholeSeconds = 20;
        } else if (continuousThresholeSeconds > 180) {
            continuousThresholeSeconds = 180;
        }
        qosContinueSeconds = continuousThresholeSeconds;
        RTMPMuxer.SdkCLog(1, "qysdk.StreamParam setQosParamsAcceptable min_bitrateKbit:" + qosMinBitrate + ",min_fps:" + qosMinFps + ",continue_seconds:" + continuousThresholeSeconds);
    }

    /**
     * set bitrate,fps,width,height
     *
     * @param videoKbits
     * @param fps
     * @param wide
     * @param height
     */
    @Override
    public void setVideoCodecParams(int videoKbits, int fps, int wide, int height) {
        // Kbit becomes bits per second; a result outside setVideoBitrate's range is rejected there
        // and the old bitrate stays.
        setVideoBitrate(videoKbits * 1024);
        setVideoFps(fps);
        // Masking with 0xff8 keeps bits 3 to 11, so the size is a multiple of 8 up to 4088, e.g.
        // 1283 becomes 1280 and 722 becomes 720; the log below prints the unmasked values.
        setEncodeSize((wide & 0xff8), (height & 0xff8));
        RTMPMuxer.SdkCLog(1, "qysdk.StreamParam setVideoParams bps:" + videoKbits + "kbit,fps:" + fps + ",width:" + wide + ",heigth:" + height);
    }

    /**
     * set bitrate threhold
     *
     * @param minBitrateKbits Kbit
     * @param min2gFps        frame count
     * @param maxBitrateKbits
     * @param min3gFps
     */
    @Override
    public void videoOutputBitrateThrehold(int minBitrateKbits, float min2gFps, int maxBitrateKbits, float min3gFps) {
        // Each threshold is taken only within limits: bitrates from 200 to videoBitrate * 2 / 3000
        // (1024 kbit at the default 1,536,000), fps from 1 to 0.6 * videoFps (18 at 30 fps);
        // rejected values keep the old ones.
        if (maxBitrateKbits >= 200 && maxBitrateKbits <= videoBitrate * 2 / 3000) {
            this.maxBitrateKbps = maxBitrateKbits;
        }
        if (min3gFps >= 1 && min3gFps <= videoFps * 0.6f) {
            this.minFps3G = min3gFps;
        }
        if (minBitrateKbits >= 200 && minBitrateKbits <= videoBitrate * 2 / 3000) {
            this.minBitrateKbps = minBitrateKbits;
        }
        if (min2gFps >= 1 && min2gFps <= videoFps * 0.6f) {
            this.minFps2G = min2gFps;
        }
        // Forces the minimum below both the maximum and 40% of the encoder bitrate. Example at
        // 1,536,000 bps (600 kbit cap) with min 500 and max 400: 500 >= 400, so the cap 600 is
        // tried, which is not below 500, so 500 * 7 / 10 = 350 is used.
        int minBitrate = this.minBitrateKbps;
        if (minBitrate >= this.maxBitrateKbps || minBitrate >= videoBitrate / 1024 * 4 / 10) {
            minBitrate = videoBitrate / 1024 * 4 / 10;
            if (minBitrate >= this.minBitrateKbps) {
                minBitrate = this.minBitrateKbps * 7 / 10;
            }
        }
        this.minBitrateKbps = minBitrate;
        // Same rule for fps against the 3G floor and 40% of the frame rate: at 30 fps with 2G 8
        // and 3G 6, 8 >= 6 gives 12, which is not below 8, so 8 * 0.7 = 5.6 is used.
        float minFps = this.minFps2G;
        if (minFps >= this.minFps3G || minFps >= videoFps * 4.0f / 10) {
            minFps = videoFps * 4.0f / 10;
            if (minFps >= this.minFps2G) {
                minFps = this.minFps2G * 7f / 10;
            }
        }
        this.minFps2G = minFps;
        RTMPMuxer.SdkCLog(1, "qysdk.StreamParam setVideoThrehold [MIN_2G_FPS:" + this.minFps2G + ",MIN_3G_FPS:" + this.minFps3G + "" + this.minBitrateKbps + "" + this.maxBitrateKbps + "]");
        // Only when setQosParamsAcceptable has never run: QoS falls back to these floors with a 60
        // second window.
        if (qosMinBitrate == -1) {
            qosContinueSeconds = 60;
            qosMinBitrate = this.minBitrateKbps;
            qosMinFps = this.minFps2G;
        }

    }

    /**
     * A positive count adds one whatever its size, zero resets, and a negative count only reads.
     */
    public static int updateErrorCount(int count) {
        if (count > 0) {
            errorCount++;
        } else if (count == 0) {
            errorCount = 0;
        }
        return errorCount;
    }

    /**
     * set if Connect state
     *
     * @param connected
     */
    public void setConnected(boolean connected) {
        // Same lock as the state getters, so readers see either the old or the new flag.
        synchronized (stateLock) {
            StreamParams.connected = connected;
        }

    }

    public static long getTimestamp(boolean audio) {
        if (audio) {
            return audioTimestamp;
        } else {
            return videoTimestamp;
        }
    }

    public static boolean isNeedReconnect() {
        return needReconnect;
    }

    /**
     * Scales 1,536,000 bps at width + height 2000 and 20 fps, capped by the encoder bitrate. At
     * 1280x720 and 30 fps: 1 * 1,536,000 * 30 / 20 = 2,304,000, capped to the default 1,536,000;
     * at 640x360: 0.5 gives 1,152,000, under the cap.
     */
    public static int computeTargetBitrate() {
        int widePlusHeight = (encodeWidth + encodeHeight);
        float times = widePlusHeight / 2000f;
        int maxBitrate = setVideoBitrate(-1);
        int temBitrate = (int) (times * (768 * 2000f) * videoFps / 20f);
        if (maxBitrate < temBitrate) {
            targetBitrate = maxBitrate;
        } else {
            targetBitrate = temBitrate;
        }
        return targetBitrate;
    }

    /**
     * Zero or negative only reads; the class lock is the same one setLastTimestamp holds.
     */
    public static synchronized long setBaseTime(long baseTime) {
        if (baseTime > 0) {
            StreamParams.baseTime = baseTime;
        }
        return StreamParams.baseTime;
    }

    public static void setNeedReconnect(boolean flag) {
        needReconnect = flag;
    }

    public static int getRetryCount() {
        return 5;
    }

    /**
     * Writes started and its complement under one lock, so the two flags are never both true
     * through this method.
     */
    public void setStarted(boolean used) {
        synchronized (stateLock) {
            started = used;
            stopped = !used;
        }
    }

    /**
     * A rendered frame counts up; any other call resets the count and records whether it came with
     * a key frame.
     */
    public synchronized void updateRenderState(boolean renderframe, boolean keyFrame) {
        if (renderframe) {
            renderFrameCount++;
        } else {
            renderFrameCount = 0;
            this.keyFrame = keyFrame;
        }
    }

    private boolean keyFrame = false;

    public boolean getKeyFrame() {
        return keyFrame;
    }

    public static int setStartMode(int start) {
        // Only modes 0, 1 and 2 are taken; any other value just returns the current mode.
        if (start == 0 || start == 1 || start == 2) {
            startMode = start;
        }
        return startMode;
    }

    public boolean isDebugEnabled(String model) {
        // A mask of 0 turns every module off and 0xFF turns every module on, before any name is
        // looked at.
        if (debugModules == 0 || debugModules == 0xFF) {
            return debugModules != 0;
        }
        // Otherwise the first keyword found in the name decides, checked in this order: display,
        // render, video, audio and timestamp map to bits 0x01 up to 0x10. With mask 0x05, "video"
        // is on and "audio" is off.
        if (model.contains("display")) {
            return (debugModules & 0x01) != 0;
        }
        if (model.contains("render")) {
            return (debugModules & 0x02) != 0;
        }
        if (model.contains("video")) {
            return (debugModules & 0x04) != 0;
        }
        if (model.contains("audio")) {
            return (debugModules & 0x08) != 0;
        }
        if (model.contains("timestamp")) {
            return (debugModules & 0x10) != 0;
        }
        if (model.contains("")) {
            return (debugModules & 0x20) != 0;
        }
        if (model.contains("filter")) {
            return (debugModules & 0x40) != 0;
        }
        if (model.contains("stream")) {
            return (debugModules & 0x80) != 0;
        }
        return debugModules != 0;
    }

    /**
     * Returns errorCount only for the remembered key within five minutes of the base time;
     * otherwise 0. Key must be non-null.
     */
    public static int checkKeyExpiry(String key) {
        int res = 0;
        if (key.startsWith("")) {
            if (key.equals(lastKey)) {
                long current = SystemClock.elapsedRealtime();
                long last = setBaseTime(-1);
                // The base time is compared with SystemClock.elapsedRealtime, so it must come from
                // that clock. Example: base 10,000 ms, now 100,000 ms gives 90,000, which is
                // positive and under 300,000, so the key counts as recent.
                if (0 < last && current - last < 5 * 60 * 1000 && current - last > 0) {
                    // Clears the pending reconnect while bumping the count, so one reconnect
                    // raises errorCount once however often this is called.
                    if (needReconnect) {
                        needReconnect = false;
                        errorCount++;
                    }
                    res = errorCount;
                }
            }
        }
        return res;
    }

    public static void setTimestamp(boolean audio, long timestamp) {
        if (audio) {
            audioTimestamp = timestamp;
        } else {
            videoTimestamp = timestamp;
        }
    }

    // State shared by the displays, encoders and muxer with the streamer.
    private static volatile int audioMixMode = 0;
    private static volatile boolean externalAudio = false;
    private static volatile boolean audioModeUnrestricted = true;
    private static volatile int dropFrame = 0;
    private static volatile long lastTick = 0;
    private static volatile boolean audioActive = true;
    private static volatile boolean videoReady = false;
    private static volatile boolean screenRecord = false;

    /**
     * Mix mode of external pcm (0 = none, above 0 = mixed with the captured audio); a negative
     * value only reads it.
     */
    public static int setAudioMixMode(int mode) {
        if (mode >= 0) {
            audioMixMode = mode;
        }
        return audioMixMode;
    }

    /** 1 when the audio comes from outside (no capture thread), 0 otherwise; other values read it. */
    public static boolean setExternalAudio(int external) {
        if (external == 0 || external == 1) {
            externalAudio = external == 1;
        }
        return externalAudio;
    }

    /** 1/0 sets whether any mix mode may be used; other values read it. */
    public static boolean isAudioModeUnrestricted(int unrestricted) {
        if (unrestricted == 0 || unrestricted == 1) {
            audioModeUnrestricted = unrestricted == 1;
        }
        return audioModeUnrestricted;
    }

    /** 1 while frames are dropped until the next key frame, 0 otherwise; a negative value reads it. */
    public static int setDropFrame(int drop) {
        if (drop >= 0) {
            dropFrame = drop;
        }
        return dropFrame;
    }

    /** Tick of the last packet written; a negative value only reads it. */
    public static long setLastTick(long tick) {
        if (tick >= 0) {
            lastTick = tick;
        }
        return lastTick;
    }

    /** 0 mutes the captured audio (silence is sent), anything else sends it. */
    public void setAudioActive(int active) {
        audioActive = active != 0;
    }

    public boolean isAudioActive() {
        return audioActive;
    }

    /** Whether the video source delivers frames, and whether it is the screen. */
    public void setVideoReady(boolean ready, boolean screen) {
        videoReady = ready;
        screenRecord = screen;
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public boolean isScreenRecord() {
        return screenRecord;
    }

    /** 720p and above. */
    public boolean isHighResolutionMode() {
        // Compares pixel area, so a 960x960 frame (921,600 pixels) also counts while 1280x480 does
        // not.
        return encodeWidth * encodeHeight >= 1280 * 720;
    }

    /** The app info names a network type other than wifi. */
    public boolean isMobileNetwork() {
        // Case-sensitive; an empty appInfo gives false.
        return appInfo.contains("NET_TYPE") && !appInfo.contains("wifi");
    }

    /**
     * notifyStatus sends every code at or above LIVE_MSG_INFO here.
     */
    public abstract boolean dispatchInfo(int what, int extra, String hintMessage);

    /** Hands an error to the error listener. */
    public void reportError(int what, int extra, int ret, String message) {
        // Always takes the error path, whatever the code, unlike notifyStatus.
        dispatchError(what, extra, ret, message);
    }

    /** Error codes (below LIVE_MSG_INFO) go to the error listener, the others to the info listener. */
    public void notifyStatus(int what, int extra, int ret, String message) {
        if (what < LIVE_MSG_INFO) {
            dispatchError(what, extra, ret, message);
        } else {
            dispatchInfo(what, extra, message);
        }
    }
}
