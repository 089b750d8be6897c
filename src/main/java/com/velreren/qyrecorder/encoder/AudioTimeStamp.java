/*
 * Produces millisecond timestamps for encoded audio by counting frames: the frame count times the
 * frame duration, plus the gap between a start tick and the first data frame. start() takes that
 * start tick from StreamParams.setLastTimestamp(-1), the same call TextureEncoder uses as its
 * video time base. getDelay() compares the timestamp with elapsed real time. Once enough frames
 * have passed, it adds one extra frame whenever the audio keeps lagging.
 */
package com.velreren.qyrecorder.encoder;

import android.os.SystemClock;

import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.stream.StreamParams;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class AudioTimeStamp {
	private boolean debug=true;
	long startTick=0;
	long firstFrameDelay=0;
	int frameCount=0;
	int slowCount=0;
	int lateCount=0;
	int sampleRate=44100;
	int samplesPerFrame=1024;
	/**
	 * frameInNprecision is the number of samples per encoded frame.
	 */
	public AudioTimeStamp(int rate, int frameInNprecision) {
		sampleRate=rate;
		samplesPerFrame=frameInNprecision;
		startTick=firstFrameDelay=frameCount = slowCount = lateCount =0;
	}
	/**
	 * A positive counter adds frames, 0 resets the count, and a negative value leaves it
	 * unchanged; the log fires when the count was 0 before the call.
	 */
	public   synchronized int addFrames(int counter) {
    	int delta = frameCount;
    	if(counter>0) frameCount += counter;
    	if(counter==0) frameCount=0;
    	
    	if(delta==0 &&(debug ||firstFrameDelay>0)) { 
    		RTMPMuxer.SdkCLog(1,"qysdk.AudioTimeStamp audio first frame TickCount:"  + (firstFrameDelay+startTick) + ",firstframe_DiffTickCount:" + firstFrameDelay);
    	}
    	return frameCount;
    }
	public long getStartTick() {
		return startTick;
	}
	public void start() {
		debug=StreamFactory.getInstance().isDebugEnabled("audio");
		startTick=StreamParams.setLastTimestamp(-1);
		long diff=SystemClock.elapsedRealtime()-startTick;
		if(diff>0) {
			firstFrameDelay=diff;
		}
		frameCount=0;
	}
	public  synchronized long getTimestamp() {
		// With AAC (1024 samples, 44100 Hz), 100 frames give 100*10*1024/441 = 2321 ms plus
		// firstFrameDelay; with Opus (960, 48000), they give 2000 ms.
		return (frameCount*10L*samplesPerFrame /( sampleRate/100L)) + (firstFrameDelay);
	}
	public synchronized int getDelay() {
		long intervalMS=getTimestamp();
		int cnt=StreamConfig.getPacketCount();
		long t_DiffTickCount=SystemClock.elapsedRealtime()-startTick;
		if(frameCount%100==1 && debug) {
			RTMPMuxer.SdkCLog(1,"qysdk.AudioTimeStamp audio encoded timestamp:" + intervalMS + " VS " + t_DiffTickCount + " realtime");
		}
		// A positive diff means the timestamps trail real time.
		int diff=(int)( t_DiffTickCount - intervalMS);
		// No correction for the first 2608 frames (about 60.5 s of AAC).
		if(frameCount>2608) {
			if(intervalMS+150<t_DiffTickCount) {
				if(intervalMS+300+23<t_DiffTickCount) {
					slowCount++;
					RTMPMuxer.SdkCLog(3,"qysdk.AudioTimeStamp audio Accumulated timestamp=" + intervalMS+" VS "+t_DiffTickCount+"=elapsedRealtime milliSeconds");
				}
				lateCount++;
			}else {
				if(intervalMS+300+23>=t_DiffTickCount) slowCount=0;
				lateCount=0;
			}
			// timestamps lag behind real time for too long: skip one frame of timestamp
			if(slowCount>cnt || lateCount>=cnt+5) {
				RTMPMuxer.SdkCLog(3,"qysdk.AudioTimeStamp audio Accumulated timestamp=" + intervalMS+" VS "+t_DiffTickCount+"=elapsedRealtime milliSeconds,Ts_milliSecond_diff300:"+slowCount + ",Ts_milliSecond_diff200:"+lateCount);
				
				frameCount+=1;
				slowCount=lateCount=0;
			}
		}
		return diff;
	}
}
