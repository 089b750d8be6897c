/*
 * Encodes raw PCM bytes into AAC, or Opus when forced, with a hardware MediaCodec encoder and
 * pushes every non-empty encoded output as a Packet into a PacketQueue. The constructor picks the
 * format, sample rate and frame size, builds an AudioTimeStamp and calls initCodec(), which finds
 * the first encoder for that format and starts it. Each encode() call first feeds the input
 * buffers, then drains all output that is ready. Packet timestamps come from the AudioTimeStamp
 * frame counter, not from the codec's presentation time. stop() sets the volatile stopped flag,
 * which ends encode()'s loops, and releases the codec once.
 */
package com.velreren.qyrecorder.encoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.queue.Packet;
import com.velreren.qyrecorder.queue.PacketQueue;
import com.velreren.qyrecorder.stream.RtmpStreamer;
import com.velreren.qyrecorder.stream.StreamParams;

import java.nio.ByteBuffer;

import net.butterflytv.rtmp_client.RTMPMuxer;

@SuppressLint("NewApi")
public class AudioEncoder{
	/**
	 * Read once and shared by all instances; encode() uses it to choose between the pre-21 buffer
	 * arrays and the per-index buffer getters.
	 */
	private static final int sdkInt = RtmpStreamer.getAndroidSdkInt();
	private  MediaCodec mediaCodec;
	private  boolean logEnabled=true;
	private  String codecName;
	private boolean useOpus=false;
	private String mimeType="audio/mp4a-latm";
	private int sampleRate=44100;
	/**
	 * Starts true and stays true until initCodec() finishes; stop() sets it again, and encode()
	 * checks it before it touches each buffer.
	 */
	private volatile boolean stopped=true;
	private AudioTimeStamp timeStamp=null;
	/**
	 * Elapsed-realtime microseconds of the first encode() call, used as the base of the input
	 * presentation times; 0 means it is not yet set.
	 */
	private long firstInputTime=0;

	private long discardedSamples=0;
	/**
	 * Opus uses 48 kHz with 960-sample frames (960/48000 = 20 ms); AAC uses 44.1 kHz with
	 * 1024-sample frames (about 23.2 ms). initCodec() runs last because it reads mimeType and
	 * sampleRate.
	 */
	public AudioEncoder(boolean opusForced){
		logEnabled=StreamFactory.getInstance().isDebugEnabled("audio");
		useOpus=opusForced;
		if(useOpus){
			mimeType="audio/opus";
			sampleRate=48000;
			timeStamp = new AudioTimeStamp(sampleRate,960);
		}else{
			mimeType=  "audio/mp4a-latm";
			sampleRate=44100;
			timeStamp = new AudioTimeStamp(sampleRate,1024);
		}
		initCodec();
	}
	/**
	 * Returns the realtime-minus-timestamp gap in ms from AudioTimeStamp.getDelay() for the last
	 * packet queued, or -1 if no packet was produced or the input was refused.
	 */
	public int encode(byte[] b, int size,  long startTimeUs, PacketQueue packetBuffer) {
		if(firstInputTime ==0) {
			firstInputTime = SystemClock.elapsedRealtimeNanos()/1000;
			if(logEnabled) RTMPMuxer.SdkCLog(1, "qysdk.audioEncoder audio first frame INPUT time:" + SystemClock.elapsedRealtime());
		}
		int ret=-1;
		try {
			ByteBuffer[] inputBuffers=null;
			ByteBuffer[] outputBuffers=null;
			// Below API 21 the buffer arrays are fetched once per call and indexed by the dequeued
			// index.
			if (sdkInt < 21) {
				inputBuffers = mediaCodec.getInputBuffers();
			}				
			if (sdkInt < 21) {
				outputBuffers = mediaCodec.getOutputBuffers();
			}
			long encodedSamplesDurationUs;
			for (int i = 0; i < size;) {
				int inputBufIndex = mediaCodec.dequeueInputBuffer(-1);// -1 前台一直阻塞等到有buffer可用为止.数据一直压进缓冲区，所以不能丢
				if(inputBufIndex >= 0&& !stopped) {
					ByteBuffer dstBuf=null;
					try {
						if (sdkInt < 21) {
							dstBuf = inputBuffers[inputBufIndex];
						} else {
							dstBuf = mediaCodec.getInputBuffer(inputBufIndex);
						}
						final int sz = dstBuf.limit();
						dstBuf.clear();
						// The input is split to fit the buffer's limit: 4096 bytes with a
						// 2048-byte limit take two buffers, i going 0 → 2048 → 4096.
						int length = (size - i <= sz) ? (size - i) : sz;
						dstBuf.put(b, i, length);
						i += length;
						// The presentation time is the microseconds since the first input, so it
						// depends on wall-clock arrival and not on the byte count.
						encodedSamplesDurationUs = SystemClock.elapsedRealtimeNanos()/1000-firstInputTime;
						mediaCodec.queueInputBuffer(inputBufIndex, 0, dstBuf.position(), encodedSamplesDurationUs, 0);
					}catch (Exception e) {
						RTMPMuxer.SdkCLog(4, "qysdk.audioEncoder mediaCodec error" + e.getMessage());
					}
				}else {
					// The bytes not yet queued are added to the running total, and the call
					// returns -1 without draining any output.
					if(!stopped) {
						discardedSamples+=(size-i);
						RTMPMuxer.SdkCLog(3, "qysdk.audioEncoder mediaCodec.dequeueInputBuffer(-1)=="+inputBufIndex + ",audio mediaCodec input discarded samples:" + discardedSamples);
					}
					return ret;
				}
			
			}
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// The first output dequeue waits up to 2000 µs; later ones use a 0 timeout, so
			// draining stops as soon as no output is ready.
			int outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,2000);
			while (outputBufIndex >= 0&& !stopped) {
				ByteBuffer outBuf;
				if (sdkInt < 21) {
					outBuf = outputBuffers[outputBufIndex];
				} else {
					outBuf = mediaCodec.getOutputBuffer(outputBufIndex);
				}
				// The timestamp clock starts only once, on the first output longer than 2 bytes
				// with a positive presentation time; until then getStartTick() stays 0.
				if(bufferInfo.size>2 && timeStamp.getStartTick()==0 && bufferInfo.presentationTimeUs>0) {
					timeStamp.start();
					if(logEnabled) { 
						RTMPMuxer.SdkCLog(1, "qysdk.audioEncoder audio first data frame " + SystemClock.elapsedRealtime());
					}
				}
				// The timestamp is read before addFrames(1), so the first packet gets frame 0,
				// which is just firstFrameDelay.
				long ts=timeStamp.getTimestamp();
				StreamParams.setTimestamp(true, ts);
				if(bufferInfo.size > 0) {
					Packet mediaData = new Packet();
					mediaData.data = new byte[bufferInfo.size];
					outBuf.get(mediaData.data);
					mediaData.type = 0;
					mediaData.length = bufferInfo.size;
					mediaData.timestamp = (int)ts;
					// A failed offer is only logged; the frame is still counted, so later
					// timestamps keep advancing.
					boolean success = packetBuffer.offerPacket(mediaData);
					if(!success && logEnabled) RTMPMuxer.SdkCLog(3,"qysdk.audioEncoder audio packet buffer full"  + success  + "; encoded audio frame count:" + packetBuffer.size());
					timeStamp.addFrames(1);
					ret=timeStamp.getDelay();
					
				}

				mediaCodec.releaseOutputBuffer(outputBufIndex, false);
				outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
				if(ret>150) {
					// setRtmpMode(-1) is only read here to label the log line.
					String pushMode=StreamParams.setRtmpMode(-1)?"rtmp":"rtc";
					RTMPMuxer.SdkCLog(1,"qysdk.audioEncoder "+pushMode+" [timestamp:"+ts + ",diff2Realtime:"+ret +"]");
				}
			}
		} catch(  Exception e) {
			RTMPMuxer.SdkCLog(4,"qysdk.audioEncoder audio mediaCodec error:"+e.toString());
		}
		return ret;
	}

	protected void initCodec() {
		// Picks the first encoder in the list whose supported types include mimeType.
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);					
			for (String type : mci.getSupportedTypes()) {
				if (TextUtils .equals(type, mimeType) && mci.isEncoder()) {
					codecName = mci.getName();
					break;
				}
			}
			if (codecName != null) {
				break;
			}
		}
		try {
			// If no encoder matched, codecName is null, creation throws, and the catch reports
			// error code 7.
			mediaCodec = MediaCodec.createByCodecName(codecName);
			String mime;
			mime = mimeType;
			// Mono or stereo follows StreamParams.audioStereo; the bitrate comes from
			// StreamParams.audioBitrate.
			MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, StreamParams.audioStereo?2:1);
			format.setInteger(MediaFormat.KEY_BIT_RATE,  StreamParams.audioBitrate);
			
			if(useOpus==false) {//aac
				format.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			}
			mediaCodec.configure(format, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
		} catch (Exception e) {
			RTMPMuxer.SdkCLog(4,"qysdk.audioEncoder audio mediaCodec init error:"+e.toString());
			StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR ,IStreamListener.LIVE_MSG_ERROR_AUDIO,7,e.toString());
		}
		// These resets run whether setup succeeded or not, re-arming encode() and the first-input
		// clock.
		stopped=false;
		firstInputTime=0;
		discardedSamples=0;
	}
	@SuppressLint("NewApi")
	public  void stop() {
		try {
			// Only the first stop() after initCodec() acts; release() sits in finally so the codec
			// is released even if stop() throws.
			if(!stopped) {
				stopped=true;
				RTMPMuxer.SdkCLog(1,"qysdk.audioEncoder audio mediaCodec stop");
				try {
					mediaCodec.stop();
				} finally {
					mediaCodec.release();
				}
				RTMPMuxer.SdkCLog(1,"qysdk.audioEncoder audio mediaCodec released");
			}
		}catch (Exception e){
			RTMPMuxer.SdkCLog(4,"qysdk.audioEncoder audio mediaCodec stop release error:"+e.toString());
		}
	}
}
