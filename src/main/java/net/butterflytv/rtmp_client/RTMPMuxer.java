/*
 * Bridges Java and a native RTMP/RTC publishing library: it declares the native calls for
 * connecting, writing audio and video, closing and adaptation, and receives the library's
 * callbacks. Buffer statistics arrive as JSON in OnRtmpBufferInfoNotify and are parsed into
 * RtmpInformation. Each sample is compared with the previous one to set adaptState, passed to the
 * native adaptation calls, and used to set or clear the reconnect request in StreamParams.
 * Connection callbacks set connectState, which later chooses the error category sent to
 * StreamFactory listeners. Statistics state is guarded by the static lock, and connect resets it
 * before the native connect.
 */
package net.butterflytv.rtmp_client;

import com.google.gson.Gson;

import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.encoder.FloatToIntMapper;
import com.velreren.qyrecorder.encoder.FrameRateController;
import com.velreren.qyrecorder.stream.StreamParams;

public class RTMPMuxer {

    private native int connectServer(String rtmpUrl,
    		                     String OwnerUidd,String deviceID,String stream_name);

    public native int open(String rtmpUrl, int isPublishMode, int width, int height);
    public native int writeAudio(byte[] data, int offset, int length, int timestamp);
    public native int writeVideo(byte[] data, int offset, int length, int timestamp, int nalu_type);
    public native int isConnected();
    public native void close();
    public static native byte[] getAudioMixed(byte[] primary, int primarySize, byte[] secondary, int secondarySize, int volume);
    public static native byte[] audioResample(byte[] data, int format, int sample_rate, int channel, int outSampleRate, int outChannel, int out_format, float vol);
    public static native void AdaptReset(long lParam1,long lParam2,int nParam1,int nParam2,boolean bParam);
    public static native int AdaptLoop(long lParam1,int nParam1,boolean bParam1,int nParam2,int nParam3);
    public static native void AdaptRtmpStatus(int nBufferTime, long lAckDiff, int nDiscardFrames);
    public static native void AdaptBpsStatus(long lParam1, int nParam1);
    public static native void AdaptRtcStatus(int nTargetBitrate,int nRtcFractionLost,int nRtcNackRateBps,int nRtcVideoRateBps,int nRtcFecRateBps,int nRtcRoundTripTime);
    public static native void SdkCLog(int level, String tmsg);
    public static native String GetSdkCLog();
    public static native void setLivePublishInfo(String key, String value);
    public static native String getLivePublishInfo(String key);
    /**
     * lastInfo is the previous sample that compareWith measures against, and currentInfo is what
     * getCurrentInfo hands out; both are replaced under lock.
     */
    private static RtmpInformation lastInfo = new RtmpInformation();
    private static RtmpInformation currentInfo = new RtmpInformation();
	/**
	 * Both flags stay false until initLogger runs; loggerOpen gates error logging and videoEnabled
	 * gates the periodic statistics logging.
	 */
	private static boolean loggerOpen = false;
	private static boolean videoEnabled = false;
    private static native void setLoggerOpen(long lFlag);
    /**
     * Reads the debug switches from StreamFactory before passing id to the native logger, so the
     * Java flags and native logging are set together.
     */
    public static void initLogger(long id)
    {
    	loggerOpen = (StreamFactory.getInstance().isDebugEnabled("video") || StreamFactory.getInstance().isDebugEnabled("stream") ) ;
    	videoEnabled = StreamFactory.getInstance().isDebugEnabled("video") ;
    	setLoggerOpen(id);
    }

    // native buffer statistics callback, errorMsg carries the JSON data
    public static void OnRtmpBufferInfoNotify(int errorCode, String errorMsg)
    {
    	// If Gson throws, the catch below logs the raw message at level 4 and no shared state
    	// changes for this sample.
    	RtmpInformation info = new RtmpInformation();
        try {
        	Gson gson = new Gson();
        	info = gson.fromJson(errorMsg, RtmpInformation.class);
        	synchronized (lock)                              //同步锁
        	{
        		// A null parse result ends the callback before anything shared is touched.
        		if (info == null)
        			return;
        		long currentTimeMillis = SystemClock.elapsedRealtime();
        		long lAckSizeDiff = info.getAckSizeDiff();
        		// Only differences above 240 MiB (251,658,240) are logged at level 3 and
        		// normalized; smaller values pass through unchanged.
        		if (lAckSizeDiff > 240*1024*1024)
        		{
	        		SdkCLog(3,"qysdk.RTMPMuxer ackSizeDiff:" + info.getAckSizeDiff()
	        				+ ";buffertime:" + info.getBufferTime()
        	    			+ ",videoframes:" + info.getVideoFrames() + ",audioframes:"
        	    			+ info.getAudioFrames() + ",uploadBps:" + info.getUploadBitrate()
        	    			+ ",discardVframes:"+ info.getDiscardVframes()+",sendSize:"+info.getSendPacketSizeTotal()
        	    			+",sendVideoNum:"+info.getSendVideoNumTotal());
	        		// Above this bound one of two offsets is subtracted, e.g. 4,026,520,500
	        		// becomes 500.
	        		if (lAckSizeDiff > 4026500000L)
                    {
                        if (lAckSizeDiff > 4026520000L)
                            lAckSizeDiff -= 4026520000L;
                        else
                            lAckSizeDiff -= 4026500000L;
                        info.setAckSizeDiff(lAckSizeDiff);
                    }
                    else
                    {
                        // Otherwise the value is reduced modulo 256 MiB and the upper half is
                        // folded down, e.g. 262,144,000 stays 262,144,000 after the modulo, is at
                        // least 128 MiB, and becomes 6,291,456.
                        lAckSizeDiff %= 256*1024*1024;
                        if (lAckSizeDiff >= 128*1024*1024)
                            lAckSizeDiff = 256*1024*1024 - lAckSizeDiff;
                        info.setAckSizeDiff(lAckSizeDiff);
                    }
        		}
        		// The new sample is compared against the old one before replacing it, so the next
        		// callback compares against this sample.
        		adaptState = lastInfo.compareWith(info);
        		lastInfo = info;
        		currentInfo = info;
        		// The value of setRtmpMode(-1) picks RTMP or rtc fields; logging happens on a
        		// state change or after 2000 ms, and both branches share lastLogTimeMs.
        		if (videoEnabled && StreamParams.setRtmpMode(-1) && (adaptState != 0 || (currentTimeMillis > lastLogTimeMs+2000)))
        		{
        			SdkCLog(1,"qysdk.RTMPMuxer ackSizeDiff:"+ info.getAckSizeDiff()
	    				+ ";buffertime:" + info.getBufferTime()
	    				+ ",videoframes:" + info.getVideoFrames() + ",audioframes:"
	    				+ info.getAudioFrames() + ",uploadBps:" + info.getUploadBitrate()
	    				+ ",discardVframes:"+ info.getDiscardVframes()+",sendSize:"+info.getSendPacketSizeTotal()
	    				+",sendVideoNum:"+info.getSendVideoNumTotal());
        			lastLogTimeMs = currentTimeMillis;
        		}
        		if (videoEnabled && !StreamParams.setRtmpMode(-1) && (adaptState != 0 || currentTimeMillis > lastLogTimeMs+2000))
        		{
        			SdkCLog(1,"qysdk.RTMPMuxer rtcRTT:"+ info.rtcRoundTripTime
    				+ ";FractionLost:" + info.rtcFractionLost
    				+ ",NackRateBps:" + info.rtcNackRateBps
    				+ ",VideoRateBps:" + info.rtcVideoRateBps
    				+ ",FecRateBps:" + info.rtcFecRateBps
    				+ ",sendSize:" + info.getSendPacketSizeTotal()
    				+ ",sendVideoNum:" + info.getSendVideoNumTotal()
    				+ ",uploadBps:" + info.getUploadBitrate()
    				+ ",targetBps:"+ info.getTargetBitrate());
        			lastLogTimeMs = currentTimeMillis;
        		}
        		// Upload bitrate is reported in both modes; only RTMP or only RTC fields follow,
        		// depending on setRtmpMode(-1).
        		AdaptBpsStatus(currentTimeMillis,info.getUploadBitrate());
	        	if (StreamParams.setRtmpMode(-1))
	        	    AdaptRtmpStatus(info.getBufferTime(), info.getAckSizeDiff(), info.getDiscardVframes());
	        	else
	        	    AdaptRtcStatus(info.getTargetBitrate(),
	        	                info.rtcFractionLost,info.rtcNackRateBps,info.rtcVideoRateBps,
	        	                info.rtcFecRateBps,info.rtcRoundTripTime);
	        	if (info.getDiscardVframes()>0)
	        		StreamParams.addSentCount(info.getDiscardVframes());
	        	long videoTimestamp = StreamParams.getTimestamp(false),audioTimestamp = StreamParams.getTimestamp(true);
	        	// targetFps is the lower of the two returned rates but never below 12, e.g. stats
	        	// 25 and preview 30 give 25, and preview 8 gives 12.
	        	float targetStatsFps = StreamParams.setVideoFps(-1),targetFps =  FrameRateController.updatePreviewFps(-1);
				if (targetFps > targetStatsFps)
				    targetFps = targetStatsFps;
                if (targetFps < 12)
                    targetFps = 12;

				// With errors counted and a reconnect already requested, a stream between 8 and 15
				// minutes old can cancel it by sending over 10 fps and over three-fifths of
				// targetFps, e.g. 12,000 frames in 600,000 ms is 20 fps against a threshold of 15
				// at target 25.
				if (StreamParams.updateErrorCount(-1) > 0 && videoTimestamp>0 && audioTimestamp > 0 && StreamParams.isNeedReconnect())
				{
					if (videoTimestamp > 8*60*1000L && videoTimestamp < 15*60*1000L && audioTimestamp > 8*60*1000L && audioTimestamp < 15*60*1000L)
					{
						float sentFps = info.getSendVideoNumTotal()*1000L/videoTimestamp;
						if (sentFps > 10 && sentFps > targetFps*3.0f/5.0f)
						{
							StreamParams.setNeedReconnect(false);
						}
					}
				}
				else if (videoTimestamp < 15*60*1000L && audioTimestamp < 15*60*1000L && videoTimestamp>0 && audioTimestamp >0)
				{
					StreamParams.retryLimit += info.getDiscardVframes()>0?info.getDiscardVframes():0;
					if (info.getBufferTime() > 2*1000
						|| StreamParams.retryLimit > targetStatsFps*2.0f)
					{
						StreamParams.setNeedReconnect(true);
					}
					else if (videoTimestamp > 3*60*1000L && audioTimestamp > 3*60*1000L)              //rtmp发送的视频帧过少
					{
						float sentFps = info.getSendVideoNumTotal()*1000L/videoTimestamp;
						if (sentFps < 9.0f && sentFps < targetFps*2.0f/5.0f)
						{
							StreamParams.setNeedReconnect(true);
						}
					}
				}
        	}
        } catch (Exception e) {
	    	SdkCLog(4,"qysdk.RTMPMuxer gson.fromJson:"+errorMsg + " ; "+e.getMessage());
		}
    }
    /**
     * 0 is set by connect, 1 after callback code 3 and 2 after code 4; it is read and written
     * outside lock, hence volatile.
     */
    public static volatile int connectState = 0;
    // librtmp connection notify->java
    // errorCode 3: connected, state=1; 4: disconnected, state=2
    public static void OnRtmpConnectInfoNotify(int errorCode, String errorMsg)
    {
    	if (errorCode==3)      //success connection
    	{
    		connectState = 1;
    		errorMsg.contains("rtmp://");
    		// Success and disconnect are forwarded as status 160 with codes 170 and 171, carrying
    		// the library's message.
    		StreamFactory.getInstance().notifyStatus(160, 170, 0, errorMsg);
    	}
    	else if (errorCode == 4)  //disconnecting
    	{
    		connectState = 2;
    		StreamFactory.getInstance().notifyStatus(160, 171, 0, errorMsg);
    	}
    }
    // librtmp error callback; 
    public static void OnRtmpErrorNotify(int errorType, int errorCode, String errorMsg)
    {
    	// error codes that do not force a reconnect
    	boolean bCanForReconnect =
    			((errorCode==1611137457)
    				||(errorCode==1073741829)
    				||(errorCode==1358954597)
    				||(errorCode==1358954598)
    					);

    	// Any error code outside the four above requests a reconnect, but only while both
    	// timestamps are under 20 minutes.
    	long videoTimestamp = StreamParams.getTimestamp(false),audioTimestamp = StreamParams.getTimestamp(true);
    	if (!bCanForReconnect && videoTimestamp < 20*60*1000 && audioTimestamp < 20*60*1000)
    		StreamParams.setNeedReconnect(true);
    	if (loggerOpen)
    	{
	    	SdkCLog(3,"qysdk.RTMPMuxer Error callback in liblivepublish; errorType:"+errorType+",errorCode:"+
    			Integer.toHexString(errorCode) + ",errorMsg:"+errorMsg);
    	}
    	// connectState picks the category: 2 gives stream-run, 1 stream-start, 0 stream-connect,
    	// and any other value live-publish.
    	if (connectState == 2)
    		StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_STREAM_RUN, 
        			errorCode, errorMsg);
    	else if (connectState == 1)
	        StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_STREAM_START, 
	        		errorCode, errorMsg);
    	else if (connectState == 0)
	        StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_STREAM_CONNECT, 
        			errorCode, errorMsg);
    	else
	        StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_LIVE_PUBLISH, 
	        		errorCode, errorMsg);
    }
    /**
     * Holds the last compareWith result (1, -1 or 0) and is written under lock.
     */
    public static volatile int adaptState = 0;
    
    /**
     * Shared by both logging branches; connect sets it to now, so the first log waits 2000 ms
     * unless adaptState is nonzero.
     */
    private static long lastLogTimeMs = 0;
    /**
     * Resets statistics under lock so the first sample is compared against an all-zero baseline,
     * marks the state as connecting, and returns the native connectServer result.
     */
    public int connect(String rtmpUrl,String OwnerUid,String deviceID,String stream_name)
    {
    	synchronized (lock)
    	{
    		lastInfo = new RtmpInformation();
    		currentInfo = new RtmpInformation();
    		adaptState = 0;
    		lastLogTimeMs = SystemClock.elapsedRealtime();
    	}
    	connectState = 0;
    	return connectServer(rtmpUrl,OwnerUid,deviceID,stream_name);
    }
    
    /**
     * Returns the very instance the callback stored, so callers share that object rather than
     * receive a snapshot.
     */
    public static synchronized RtmpInformation getCurrentInfo() {
    	synchronized (lock)                              //同步锁
    	{
    		if (currentInfo==null)
    			return null;
    		return currentInfo;
    	}
	}
	private static FloatToIntMapper adaptationListener = null;
	public static Object lock = new Object();
	/**
	 * Maps through the registered FloatToIntMapper under lock, giving -1 when none is set.
	 */
	public static int onVideoAdaptation(float value,float parameter)
    {
    	int n = -1;
    	synchronized (lock) {
    		if (adaptationListener != null)
    			n = adaptationListener.map(value, parameter);
		}
    	return n;
    }
	/**
	 * Swapping under the same lock orders the change with onVideoAdaptation calls; passing null
	 * unregisters the mapper.
	 */
	public static void setAdaptationListener(FloatToIntMapper adaptationListener) {
		synchronized (lock) {
			RTMPMuxer.adaptationListener = adaptationListener;
		}
	}
    static {
        // A load failure is logged, not rethrown, so the class still initializes and later native
        // calls would fail instead.
        try {
        	System.loadLibrary("qyrtmppublish");
            System.loadLibrary("livenetpublish");
            System.loadLibrary("soundtouch");
        } catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();
        	Log.e("qysdk.RTMPMuxer ", "loadLibrary livenetpublish+qyrtmppublish: "+e.getMessage());
        }
    }
}
