/*
 * Control surface of the streamer: callers set video and audio codec parameters, attach
 * IStreamListener info and error callbacks, tune the RTMP buffer and QoS thresholds, then poll
 * state flags, frame and bit counters and diagnostic strings.
 */
package com.velreren.qyrecorder;

public interface IStream {
	/**
	 * Interface fields are implicitly public static final, so K_BITRATE is a compile-time constant
	 * shared by every implementation.
	 */
	final int K_BITRATE = 1024;

    int getStreamBitrate();

    void setVideoCodecParams(int videoKbits, int fps, int wide, int height);
    void setAudioCodecParams(int channelNum, int bitrate);

    void setOnInfoListener(IStreamListener.OnInfoListener listener);

    void setOnErrorListener(IStreamListener.OnErrorListener listener);

    int getEncodeVideoWide();

    int getEncodeVideoHeight();

    void maxRtmpBufferMillisecond(int millisecond);

    void videoOutputBitrateThrehold(int minBitrateKbits, float min2gFps, int maxBitrateKbits, float min3gFps);

    void setQosParamsAcceptable(int minBitrateKbit, float minFps, int continuousSeconds);

    String getStreamTimeDelay();

    String getRecordSdkLog();

    long getRenderFrameCount();

    long getStreamVideoFrames();

    boolean isStarted();

    boolean isStoped();

    boolean isConnected();

    String getVersionRecorderSdk();

    long getStreamOutBits();

    void setModuleDebug(long option);

    String getLivePublishInfo(String type);

    void info2Recorder(String key, String value);

    void appVersion2livepublish(String appVersion);
}
