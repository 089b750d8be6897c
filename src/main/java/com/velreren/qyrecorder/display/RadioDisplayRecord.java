/*
 * Streams an externally supplied GL texture as video, together with captured audio, to an address.
 * startRecord validates the address and the shared state, resolves the address, sets stream
 * parameters, then starts an audio capture thread feeding the StreamFactory output and the shared
 * video encoder. While the encoder runs, newframeAvailable forwards each frame texture to it, and
 * stopRecord stops audio before video. recording and the encoder are static, so all instances
 * share one recording state. The first non-zero frame also publishes device details through
 * StreamConfig.
 */
package com.velreren.qyrecorder.display;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;

import com.velreren.qyrecorder.ICameraRecord;
import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.audio.Recorder;
import com.velreren.qyrecorder.audio.RecorderFactory;
import com.velreren.qyrecorder.stream.StreamParams;
import com.velreren.qyrecorder.stream.UrlResolver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import static net.butterflytv.rtmp_client.RTMPMuxer.SdkCLog;

public class RadioDisplayRecord implements ICameraRecord {
	/**
	 * Static defaults reported as the GL size in getDeviceInfo; no code here changes them.
	 */
	private static int width = 1280;
	private static int height = 720;
	private String url;
	private AudioCaptureThread audioRecorder = null;
	/**
	 * A single encoder is created at class load and shared by all instances; it is never replaced,
	 * so its running state carries over between recordings.
	 */
	private static Recorder videoEncoder = RecorderFactory.createRecorder();
	private static volatile boolean recording = false;
	private static boolean debugLog = false;

	public RadioDisplayRecord(Context context) {
		Context applicationContext = context.getApplicationContext();
		new WeakReference<>(applicationContext);
		debugLog = false;
		if (StreamFactory.getInstance().isDebugEnabled("display")) {
			debugLog = true;
		}
		StreamFactory.getInstance().setAudioActive(1);
	}

	private void stopVideo() {
		// Cleared before the encoder is stopped, so a startRecord arriving while the encoder is
		// still winding down passes the recording check and gets -4 instead of -3.
		recording = false;
		if (videoEncoder != null && videoEncoder.isRunning()) {
			if (debugLog)
				SdkCLog(1, "qysdk.RadioDisplay  stopRecord, stop video Encoder");
			videoEncoder.stopRecording();
		}

	}

	private void startAudio() {
		if (audioRecorder == null) {
			// When StreamParams.setRtcMode(-2) returns true, no capture thread is started;
			// audioRecorder stays null, so a later call tries again.
			if (StreamParams.setRtcMode(-2))
				return;
			if (debugLog)
				SdkCLog(1, "qysdk.RadioDisplay handleStartCapture,start AudioRecord");
			audioRecorder = new AudioCaptureThread();
			audioRecorder.setName("audio_render");
			audioRecorder.setSink(StreamFactory.getInstance().getOutput());
			audioRecorder.start();
		}
	}

	private void stopAudio() {

		if (audioRecorder != null) {
			if (debugLog)
				SdkCLog(1, "qysdk.RadioDisplay  stopRecord, stop audio");
			// The sink is detached and the reference dropped right after the stop request, so the
			// next startAudio creates a fresh thread.
			audioRecorder.requestStop();
			audioRecorder.setSink(null);
			audioRecorder = null;
		}
	}

	/**
	 * Kept per instance, so getDeviceInfo runs once for the first non-zero texture each
	 * RadioDisplayRecord receives.
	 */
	private boolean frameReported = false;

	public String getDeviceInfo() {
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("hardware", Build.HARDWARE);
		extra.put("board", Build.BOARD);
		extra.put("model", Build.MODEL);
		extra.put("manuf", Build.MANUFACTURER);
		extra.put("Android", Build.VERSION.RELEASE);
		extra.put("SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
		extra.put("product", Build.PRODUCT);
		String version = "1.0.2.79";
		extra.put("recordSdk", version);
		extra.put("Render", GLES20.glGetString(GLES20.GL_RENDERER));
		extra.put("GLSize", Integer.toString(width) + "x" + Integer.toString(height));
		extra.put("avSource", "0_camera");
		StreamConfig.setExtraParams(extra);
		String text = "Build.HARDWARE:" + Build.HARDWARE + " BOARD:" + Build.BOARD + " MODEL:" + Build.MODEL
				+ " MANUFACTURER:" + Build.MANUFACTURER + " Build.VERSION.RELEASE:" + Build.VERSION.RELEASE
				+ " VERSION.SDK_INT:" + Build.VERSION.SDK_INT + " PRODUCT:" + Build.PRODUCT + " FINGERPRINT:"
				+ Build.FINGERPRINT;
		SdkCLog(1, "qysdk.RadioDisplay " + text);
		return text;
	}

	// #ICameraRecord.java
	@Override
	public void audioRecordSilent(boolean slient) {
		StreamFactory.getInstance().setAudioActive(slient ? 0 : 1);
	}

	@Override
	public void audioDataAvailable(byte[] data, int ts, int length, int sampleRate, int channels, float G_sensor) {
	}

	@Override
	public void newframeAvailable(int textureId) {
		if (textureId != 0 && !frameReported) {
			frameReported = true;
			getDeviceInfo();
		}
		// Frames arriving before startRecord or after stopRecord are dropped; while the encoder
		// runs, each frame also marks video ready.
		if (videoEncoder != null && videoEncoder.isRunning()) {
			StreamFactory.getInstance().setVideoReady(true, false);
			videoEncoder.newframeAvailable(textureId);
		}

	}

	@Override
	public int startRecord(String addr, int autoReconnect, boolean rtcMode, int timeoutMS) {
		int errorID;
		debugLog = false;
		if (StreamFactory.getInstance().isDebugEnabled("display") || StreamFactory.getInstance().isDebugEnabled("stream")) {
			debugLog = true;
		}
		boolean streamLog = false;
		if (StreamFactory.getInstance().isDebugEnabled("stream") || StreamFactory.getInstance().isDebugEnabled("video")) {
			streamLog = true;
		}
		// Holds the raw address even when the call is rejected; on success it is replaced by the
		// resolved URL before the encoder starts.
		this.url = addr;
		// refuse to start while a previous recording is still active
		if (recording || videoEncoder.isRunning() || StreamFactory.getInstance().isStarted() || addr == null || addr.length() < 8) {
			// The checks run in order and a later match overwrites the return value: a null or
			// shorter-than-8 address gives -5, an active recording or started stream gives -3, and
			// a running encoder gives -4 after another stop request. A null address while
			// recording therefore sends the input-error notice and still returns -3.
			if (addr == null || addr.length() < 8) {
				errorID = -5;
				SdkCLog(3, "qysdk.RadioDisplay  startRecord,errorID:" + errorID + "startRecord input:"
						+ ((addr == null) ? ("addr==null") : (addr)));
				StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START, 1,
						"startRecord input:" + ((addr == null) ? ("addr==null") : (addr)));
			}
			if (recording || StreamFactory.getInstance().isStarted()) {// 再次调用时失败
				errorID = -3;
				if (streamLog) {
					SdkCLog(3, "qysdk.RadioDisplay  startRecord,errorID:" + errorID + ",mRecordStarted:" + recording
							+ ",stream.isStarted():" + (StreamFactory.getInstance().isStarted() ? "true" : "false")
							+ ",video.isRecording():" + videoEncoder.isRunning());
				}
				if (recording || StreamFactory.getInstance().isStarted()) {
					StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START, 0, "don't startRecord again before stopRecord is called");
				}

			} else if (videoEncoder.isRunning()) { // mediaCodec is stopping
				errorID = -4;
				videoEncoder.stopRecording(); // stop again to ensure stop
				if (streamLog) {
					SdkCLog(3, "qysdk.RadioDisplay  startRecord,errorID:" + errorID + ",mRecordStarted:" + recording
							+ ",stream.isStarted()" + StreamFactory.getInstance().isStarted() + ",video.isRecording():"
							+ videoEncoder.isRunning());
				}
				StreamFactory.getInstance().notifyStatus(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_INTERVAL, 0, "retry startRecord after 2 seconds, mediaCodec is stopping");

			} else {
				errorID = -5;
			}
			return errorID;
		}
		// Set before the parameters and encoder start, so any further call is refused with -3
		// until stopRecord clears it.
		recording = true;
		AudioCaptureThread.pendingVoiceComm = false; // clear the flag
		if (streamLog) {
			SdkCLog(1, "qysdk.RadioDisplay startRecord: " + addr);
		}
		this.url = new UrlResolver().resolveUrl(addr, autoReconnect, rtcMode, timeoutMS);
		StreamParams.setRtcMode(autoReconnect > 0 ? 1 : 0);
		// If setRtmpMode(-1) is false, autoReconnect above 1 gives 2 and anything else gives
		// 1. Otherwise it is clamped at 0 and kept. So 3 gives 2 or 3, and -1 gives 1 or 0.
		int startmode;
		if (!StreamParams.setRtmpMode(-1)) {
			if (autoReconnect > 1) {
				startmode = 2;
			} else {
				startmode = 1;
			}
		} else if (autoReconnect <= 0) {
			startmode = 0;
		} else {
			startmode = autoReconnect;
		}
		StreamParams.setStartMode(startmode);

		// Video is marked not ready here; newframeAvailable marks it ready once frames reach the
		// running encoder.
		StreamFactory.getInstance().setVideoReady(false, true);
		if (videoEncoder.isRunning()) {
			return -1;
		}

		startAudio();
		errorID = 0;
		videoEncoder.start(url);
		return errorID;
	}

	@Override
	public int stopRecord() {
		// This local flag shadows the static debugLog and follows the stream and video debug
		// switches rather than display.
		boolean debugLog = false;
		if (StreamFactory.getInstance().isDebugEnabled("stream") || StreamFactory.getInstance().isDebugEnabled("video")) {
			debugLog = true;
		}
		if (debugLog)
			SdkCLog(1, "qysdk.RadioDisplay  stopRecord");
		stopAudio();
		stopVideo();
		return 0;
	}

}
