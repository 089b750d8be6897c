/*
 * Carries one statistics sample from the publishing library, filled by Gson from JSON, with RTMP
 * counters in private fields and RTC fields public. compareWith ranks a newer sample against this
 * one, one metric at a time. In RTMP mode it checks ack difference, buffer time, video frames and
 * audio frames, each with a tolerance; in RTC mode it checks loss, NACK share, REMB and round-trip
 * time. The first metric outside tolerance decides: 1 if the other is larger, -1 if smaller. With
 * none, any discarded frames in the other sample give 1, else 0.
 */
package net.butterflytv.rtmp_client;

import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.encoder.FrameRateController;
import com.velreren.qyrecorder.stream.StreamParams;

public class RtmpInformation {
	private int audio_frames;
	private int buffer_time;
	private int video_frames;
	private int discard_Vframes;
	private int discard_Aframes;
	private int uploadBitrate;
	private long sendPacketSizeTotal;
	private long sendVideoNumTotal;
	private int sendCost;
	/**
	 * May be replaced by the normalized value through setAckSizeDiff after parsing.
	 */
	private long ackSizeDiff;
	private int targetBitrate;

	public int rtcFractionLost;
	public int rtcFecRateBps;
	public int rtcNackRateBps;
	public int rtcVideoRateBps;
	public int rtcRembBps;
	public int rtcRoundTripTime;

	/**
	 * All-zero defaults let a fresh instance serve as the baseline for compareWith.
	 */
	public RtmpInformation()
	{
		audio_frames = 0;
		buffer_time = 0;
		discard_Aframes = 0;
		discard_Vframes = 0;
		video_frames = 0;
		uploadBitrate = 0;
		sendPacketSizeTotal = 0;
		sendVideoNumTotal = 0;
		sendCost = 0;
		ackSizeDiff = 0;
		targetBitrate = 0;

		rtcFractionLost = 0;
		rtcFecRateBps = 0;
		rtcNackRateBps = 0;
		rtcVideoRateBps = 0;
		rtcRembBps = 0;
		rtcRoundTripTime = 0;
	}
    public long getAckSizeDiff() {
		return ackSizeDiff;
	}
	public long getSendPacketSizeTotal() {
		return sendPacketSizeTotal;
	}
	public long getSendVideoNumTotal() {
		return sendVideoNumTotal;
	}
	public int getAudioFrames() {
		return audio_frames;
	}
	public int getBufferTime() {
		return buffer_time;
	}
	public int getDiscardAframes() {
		return discard_Aframes;
	}
	public int getDiscardVframes() {
		return discard_Vframes;
	}
	public int getTargetBitrate() {
		return targetBitrate;
	}
	/**
	 * A zero or negative bitrate is reported as 0.
	 */
	public int getUploadBitrate() {
		if (uploadBitrate>0)
			return uploadBitrate;
    	return 0;
	}
	public int getVideoFrames() {
		return video_frames;
	}

	public void setAckSizeDiff(long ackSizeDiff) {
		this.ackSizeDiff = ackSizeDiff;
	}
	
	public int compareWith(RtmpInformation otherInfo)
	{
		float targetFps = FrameRateController.getTargetFps();
		if (StreamParams.setRtmpMode(-1))
		{
			// Tolerances: buffer time from StreamConfig, one video frame when target fps is above
			// 10 (else none), and bufferTime/23.22 audio frames, e.g. 500 ms gives 21.
			int bufferTimeDiff = StreamConfig.getBufferTime();
			int videoFramesDiff = targetFps>10?1:0;
			int audioFramesDiff = (int)(bufferTimeDiff/23.22f);
			// Ack difference must move by more than 1000 to count.
			if (otherInfo.ackSizeDiff > ackSizeDiff+1000)
				return 1;
			else if (otherInfo.ackSizeDiff + 1000 < ackSizeDiff)
				return -1;
			if (otherInfo.getBufferTime() > (buffer_time+bufferTimeDiff))
				return 1;
			else if (otherInfo.getBufferTime() + bufferTimeDiff < buffer_time)
				return -1;
			if (otherInfo.getVideoFrames() > (video_frames+videoFramesDiff))
				return 1;
			else if (otherInfo.getVideoFrames() + videoFramesDiff < video_frames)
				return -1;
			if (otherInfo.getAudioFrames() > (audio_frames+audioFramesDiff))
				return 1;
			else if (otherInfo.getAudioFrames() + audioFramesDiff < audio_frames)
				return -1;
		}
		else
		{
			if (otherInfo.rtcFractionLost != rtcFractionLost)
			{
				return (otherInfo.rtcFractionLost > rtcFractionLost)?1:-1;
			}
			// NACK share is nack/(fec+nack+video), left at 0 when the sum is 1 or less, e.g.
			// 100/(100+100+800) = 0.1, compared as 100 after rounding to thousandths.
			double dNackRate = 0.0;
			if ((otherInfo.rtcFecRateBps+otherInfo.rtcNackRateBps+otherInfo.rtcVideoRateBps) > 1.0)
		    	dNackRate = (float)otherInfo.rtcNackRateBps/(double)(otherInfo.rtcFecRateBps+otherInfo.rtcNackRateBps+otherInfo.rtcVideoRateBps);
			double dMyNackRate = 0.0;
		    if ((rtcFecRateBps + rtcNackRateBps + rtcVideoRateBps)>1.0)
		    	dMyNackRate = rtcNackRateBps/(double)(rtcFecRateBps + rtcNackRateBps + rtcVideoRateBps);
			if (Math.round(dNackRate*1000.0) != Math.round(dMyNackRate*1000.0))
				return (dNackRate>dMyNackRate)?1:-1;
		    // REMB counts only beyond a 0.1% margin, e.g. 1000 against 1002 returns 1.
		    if (rtcRembBps > otherInfo.rtcRembBps*1.001
			|| rtcRembBps*1.001 < otherInfo.rtcRembBps)
		    {
		    	return (otherInfo.rtcRembBps > rtcRembBps*1.001)?1:-1;
		    }
		    if (rtcRoundTripTime > otherInfo.rtcRoundTripTime+1
		    || rtcRoundTripTime+1 < otherInfo.rtcRoundTripTime)
		    {
		    	return (otherInfo.rtcRoundTripTime > rtcRoundTripTime+1)?1:-1;
		    }
		}
	    // Reached only when no metric differed enough.
	    if (otherInfo.getDiscardAframes()!=0 || otherInfo.getDiscardVframes()!=0)
			return 1;
		return 0;
	}
}
