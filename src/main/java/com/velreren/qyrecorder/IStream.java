package com.velreren.qyrecorder;

public interface IStream {
	/**
	 * Interface fields are implicitly public static final, so this 1024 factor is a shared
	 * constant.
	 */
	final int K_BITRATE = 1024;

    int getStreamBitrate();

    /**
     * Width, height and bitrate here are the requested values. Read back the size actually encoded
     * with getEncodeVideoWide and getEncodeVideoHeight.
     */
    void setVideoCodecParams(int width, int height, int fps, int bitrate);
    void setAudioCodecParams(int channels, int samplingRate);

    void setOnInfoListener(IStreamListener.OnInfoListener listener);

    void setOnErrorListener(IStreamListener.OnErrorListener listener);

    int getEncodeVideoWide();

    int getEncodeVideoHeight();

    void maxRtmpBufferMillisecond(int millisecond);

    void videoOutputBitrateThrehold(int limitBps, float limitPercent, int typeFlag, float typeExParamter);

    void setQosParamsAcceptable(int videoGradeParam, float retransmitPercent, int acceptableMilliseconds);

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

    void info2Recorder(String kind, String important);

    void appVersion2livepublish(String appVersion);
}
