/*
 * Records microphone PCM on its own thread with android.media.AudioRecord and hands each block it
 * reads to a BufferProcessor sink, but only while StreamFactory reports the stream connected,
 * started and not stopped. run first probes 48000 and then 16000 Hz unless
 * StreamParams.setRtmpMode(-1) is true. It then loops: each pass gets a recorder, attaches echo
 * cancelling and noise suppression, and reads until a stop, an interrupt, an error or a change of
 * audio source, then tears the recorder down and builds another. While a rebuild is under way, a
 * Handler runnable writes zeroed bytes to the sink so the stream keeps advancing in time, and the
 * first real read afterwards tops that silence up to the whole switch duration. The capture thread
 * and the runnable share micTalkState, switchStartTime, compensatedSamples and nextCompensateTime,
 * mostly under the class lock, and most of this state is static, so every instance shares it.
 */
package com.velreren.qyrecorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.stream.StreamParams;

import java.util.Arrays;

import net.butterflytv.rtmp_client.RTMPMuxer;

/**
 * Other threads steer a running instance through requestStop, which ends it, and through
 * pendingVoiceComm, whose change makes it rebuild the recorder with the other audio source.
 */
public class AudioCaptureThread extends Thread {
	private BufferProcessor sink;
	/**
	 * Read again at the start of run, so a debug setting changed after construction still applies
	 * to capture.
	 */
	private boolean debugLog = false;
	private AudioRecord audioRecord = null;
	/**
	 * Starts at 44100 and is replaced only when a probed recorder really starts; the outer loop
	 * accepts only 8000, 16000, 44100 or 48000.
	 */
	private int sampleRate = 44100;
	/**
	 * Set to 1 by requestStop; the read loop checks it after each blocking read returns, and each
	 * pass checks it again before rebuilding.
	 */
	private volatile int stopRequested = 0;
	/**
	 * Byte count used for every read, for the read buffer and as the largest chunk of silence
	 * written at once; run recomputes it, so the constructor's value does not last.
	 */
	private int minBufferSize = 1000;

	private int channelConfig = StreamParams.audioStereo ? AudioFormat.CHANNEL_IN_STEREO
			: AudioFormat.CHANNEL_IN_MONO;
	// 0: no switch pending, 1: the recorder is being switched
	private volatile int micTalkState = 0;
	/**
	 * Both effects are attempted only while this is >= 0, and any effect exception sets it to -1;
	 * being static, that choice carries over to later passes and instances.
	 */
	private static int aecState = -1;
	/**
	 * The noise suppressor is created only when this is > 0, and its enabled flag is set from the
	 * same test.
	 */
	private static int nsState = -1;
	/**
	 * 1 when echo cancelling is on, 0 when off or released, -1 when the last setEnabled call
	 * failed; initAec returns this value.
	 */
	private static int aecResult = -1;
	private static int nsResult = -1;
	/**
	 * Source of the current recorder: VOICE_COMMUNICATION when true, DEFAULT otherwise; copied
	 * from pendingVoiceComm at the start of each pass.
	 */
	public volatile static boolean useVoiceComm = false;
	public volatile static boolean pendingVoiceComm = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * the silence runnable runs on that thread and not on the capture thread.
	 */
	private static Handler handler = new Handler();
    /**
     * Start time of the latest pass; a pass starting within 3000 ms of the previous one is logged
     * as a quick switch.
     */
    public static volatile long lastStartTime = 0;
    public boolean stereo = StreamParams.audioStereo;

	/**
	 * Set by failed builds and cleared by a good read, requestStop or resetFailure; if it is still
	 * set when a pass ends, run stops instead of rebuilding.
	 */
	private static boolean recordFailed = false;
	/**
	 * Return of the last sink.process call; a switch is closed out with compensation only while
	 * this is >= 0.
	 */
	private static int lastWriteResult = 0;
	private static long switchStartTime = 0;
	/**
	 * Bytes of silence the runnable has already written during the current switch, so the capture
	 * thread writes only the rest.
	 */
	private static volatile long compensatedSamples = 0;
	private static Runnable pendingRunnable = null;
	/**
	 * elapsedRealtime ms after which missing audio starts to count; each real block sent pushes it
	 * interval ms ahead, and each silence fill moves it too.
	 */
	private static long nextCompensateTime = 0;

	private AcousticEchoCanceler echoCanceler = null;
	private NoiseSuppressor noiseSuppressor = null;
	public static boolean isNoiseSuppressorAvailable() {
		return NoiseSuppressor.isAvailable();
	}

	/**
	 * Returns true only when a suppressor existed and was disabled and released without an
	 * exception.
	 */
	private boolean releaseNoiseSuppressor() {
		try {
			if (noiseSuppressor == null) {
				return false;
			}
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			noiseSuppressor = null;
			if (debugLog) {
				RTMPMuxer
						.SdkCLog(1,
								"qysdk.AudioRecord releaseNoiseSuppress success");
			}
			nsResult = 0;
		} catch (Exception ex) {
			// Because run creates a suppressor only while nsState > 0, this -1 keeps later passes
			// from trying again.
			nsState = -1;
			RTMPMuxer.SdkCLog(4,
					"qysdk.AudioRecord releaseNoiseSuppress error:"
							+ ex.getMessage());
			return false;
		}
		return true;

	}
	/**
	 * Same contract as releaseNoiseSuppressor, for the echo canceller.
	 */
	private boolean releaseAec() {
		try {
			if (echoCanceler == null) {
				return false;
			}
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
			if (debugLog) {
				RTMPMuxer.SdkCLog(1,
						"qysdk.AudioRecord releaseAEC success");
			}
			aecResult = 0;
		} catch (Exception ex) {
			// Since run attempts effects only while aecState >= 0, this -1 also stops noise
			// suppression attempts.
			aecState = -1;
			RTMPMuxer.SdkCLog(4,
					"qysdk.AudioRecord releaseAEC error:" + ex.getMessage());
			return false;
		}
		return true;

	}

	public static boolean isAecAvailable() {
		return AcousticEchoCanceler.isAvailable();
	}

	/**
	 * Returns false and changes nothing when a suppressor is already held; otherwise true only
	 * when the new effect reports itself enabled after setEnabled(nsState > 0).
	 */
	private boolean initNoiseSuppressor(int audioSession) {
		try {
			if (noiseSuppressor != null) {
				return false;
			}
			noiseSuppressor = NoiseSuppressor.create(audioSession);
			noiseSuppressor.setEnabled(nsState > 0);
			nsResult = noiseSuppressor.getEnabled() ? 1 : 0; // 1 success 0
																// failed
			return nsResult > 0;
		} catch (Exception ex) {
			// Any exception here, including one from a null effect, sets nsState to -1 and reports
			// failure.
			nsState = -1;
			RTMPMuxer.SdkCLog(4,
					"qysdk.AudioRecord initNoiseSuppress:" + ex.getMessage());
			return false;
		}

	}

	/**
	 * -1 is the sentinel the probe loop uses to skip a sample rate whose buffer query failed or
	 * gave a size of 0 or less.
	 */
	private int queryMinBufferSize(int sampleRate) {
		int minBufferSizetry = AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSizetry != AudioRecord.ERROR
				&& minBufferSizetry != AudioRecord.ERROR_BAD_VALUE
				&& minBufferSizetry > 0) {
			return minBufferSizetry;
		}
		return -1;
	}

	/**
	 * Returns the stored aecResult, which creating the effect does not change: it is -1 until
	 * setAecEnabled or releaseAec has set it, and the new effect is left in its default enabled
	 * state.
	 */
	private int initAec(int audioSession) {
		try {
			if (echoCanceler != null) {
				return aecResult;
			}
			echoCanceler = AcousticEchoCanceler.create(audioSession);
            RTMPMuxer.SdkCLog(1,
                "qysdk.AudioRecord Device Supported audio-AEC,"
                + "initAEC:" + (echoCanceler != null ? "sucess" : "failed")
                + ", AcousticEchoCanceler enable:" + aecState);
		} catch (Exception ex) {
			aecState = -1;
			RTMPMuxer.SdkCLog(4,
					"qysdk.AudioRecord initAEC:" + ex.getMessage());
			return -1;
		}
		return aecResult;
	}

	/**
	 * Sizes the buffer for 44100 Hz with the channel layout from StreamParams.audioStereo; only
	 * ERROR_BAD_VALUE makes it return early, which sets the shared recordFailed and skips
	 * StreamConfig.updateFrameParams.
	 */
	public AudioCaptureThread() {
		micTalkState = 0;
		stereo = StreamParams.audioStereo;
		echoCanceler = null;
		noiseSuppressor = null;
		micTalkState = 0;
		stereo = StreamParams.audioStereo;
		debugLog = StreamFactory.getInstance().isDebugEnabled("audio");
		channelConfig = StreamParams.audioStereo ? AudioFormat.CHANNEL_IN_STEREO
				: AudioFormat.CHANNEL_IN_MONO;
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (this.debugLog)
			RTMPMuxer.SdkCLog(1,
					"qysdk.AudioRecord AudioRecord.getMinBufferSize()=="
							+ minBufferSize);
		this.minBufferSize = minBufferSize;

		if (AudioRecord.ERROR_BAD_VALUE == minBufferSize) {
			RTMPMuxer
					.SdkCLog(
							4,
							"qysdk.AudioRecord AudioRecord.getMinBufferSize parameters are not supported by the hardware.");
			recordFailed = true;
			return;
		}

		StreamConfig.updateFrameParams(minBufferSize);

	}

	/**
	 * Runs the whole capture session on this thread; it returns only after the recorder has been
	 * released, except when the sample-rate guard returns early.
	 */
	@Override
	public void run() {
		// Audio priority lowers the chance that the blocking read falls behind the recorder.
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		this.debugLog = StreamFactory.getInstance().isDebugEnabled("audio");

		int sampleRates[] = {
				48000,
				16000 };
		boolean createInNext = true;
		// These fields are static or outlive a thread, so values left by an earlier session would
		// otherwise trigger compensation on the first read.
		compensatedSamples = 0;
		micTalkState = 0;
		lastWriteResult = 0;
		// The stereo field and channelConfig are refreshed together, so a change to
		// StreamParams.audioStereo made after construction is picked up.
		channelConfig = (this.stereo = StreamParams.audioStereo) ? AudioFormat.CHANNEL_IN_STEREO
				: AudioFormat.CHANNEL_IN_MONO;
		minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT);

		// Starts the silence timeline now, so a switch that happens before any block is sent
		// measures from the thread start.
		nextCompensateTime = SystemClock.elapsedRealtime();
		lastStartTime = 0;

		// When StreamParams.setRtmpMode(-1) is false, 48000 then 16000 are probed and the
		// first recorder that both initializes and reaches RECORDSTATE_RECORDING is kept running.
		// If none does, createInNext stays true and the loop below builds one at this.sampleRate.
		if (!StreamParams.setRtmpMode(-1)) {
			// candidate values; the fields only take them once a recorder really starts
			int sampleRate = this.sampleRate;
			int minBufferSize = this.minBufferSize;
			for (int i = 0; i < sampleRates.length; i++) {
				try {
					sampleRate = sampleRates[i];
					minBufferSize = queryMinBufferSize(sampleRate);
					if (-1 == minBufferSize)
						continue; // select next one
					audioRecord = new AudioRecord(useVoiceComm ? AudioSource.VOICE_COMMUNICATION : AudioSource.DEFAULT,
							sampleRate,
							channelConfig,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					// A candidate that fails to initialize is released before the next rate is
					// tried, so each failed recorder frees its native resources.
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						String state = audioRecord == null ? "(null==mAudioRecord)"
								: "," + "getState:" + audioRecord.getState()
									+ ",getRecordingState:" + audioRecord.getRecordingState();
						RTMPMuxer
								.SdkCLog(4,
										"qysdk.AudioRecord create AudioRecord failed."
												+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION"
														: "AudioSource.DEFAULT")
											+ ",SampleRate:" + this.sampleRate
											+ ",channels:" + (this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
											+ ",mMinBufferSize:"
											+ this.minBufferSize
											+ (micTalkState == 0 ? " at first" : " switch")
											+ state);
						audioRecord.release();
						audioRecord = null;

						continue; // select next one.
					}
					if (null == audioRecord)
						continue;
					// Success is judged by getRecordingState after the call, so a candidate that
					// starts but is not recording is stopped, released and skipped.
					audioRecord.startRecording();
					if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						String state = audioRecord == null ? "(null==mAudioRecord)"
								: "," + "getState:" + audioRecord.getState()
									+ ",getRecordingState:" + audioRecord.getRecordingState();
						RTMPMuxer
								.SdkCLog(4,
									"qysdk.AudioRecord create AudioRecord failed."
												+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION"
														: "AudioSource.DEFAULT")
											+ ",SampleRate:" + this.sampleRate
											+ ",channels:" + (this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
											+ ",mMinBufferSize:"
											+ this.minBufferSize
											+ (this.micTalkState == 0 ? " at first" : " switch")
											+ state);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							audioRecord.stop();
						}
						audioRecord.release();
						audioRecord = null;
						continue; // select next one
					}
					// success select
					this.sampleRate = sampleRate;
					this.minBufferSize = minBufferSize;
					createInNext = false;
					RTMPMuxer.SdkCLog(1,
							"qysdk.AudioRecord create AudioRecord:"
									+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION" : "AudioSource.DEFAULT")
									+ ",SampleRate:" + this.sampleRate
									+ ",channels:" + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + this.minBufferSize
									+ (micTalkState == 0 ? " at first" : " switch"));
					break;
				} catch (IllegalArgumentException e) {
					RTMPMuxer
							.SdkCLog(
									4,
									"qysdk.AudioRecord new AudioRecord 01failed. "
											+ e.toString());
					RTMPMuxer
							.SdkCLog(4,
							"qysdk.AudioRecord create AudioRecord:"
									+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION" : "AudioSource.DEFAULT")
									+ ",SampleRate:" + sampleRate
									+ ",channels:" + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + minBufferSize);
					continue;
				} catch (IllegalStateException e) {
					if (audioRecord != null) {
						audioRecord.release();
						audioRecord = null;
					}
					RTMPMuxer.SdkCLog(4,
							"qysdk.AudioRecord startRecording 02failed. "
									+ e.toString());
					RTMPMuxer.SdkCLog(4,
							"qysdk.AudioRecord create AudioRecord:"
									+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION" : "AudioSource.DEFAULT")
									+ ",SampleRate:" + sampleRate
									+ ",channels:" + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + minBufferSize);
					continue;
				} catch (Exception e) {
					RTMPMuxer.SdkCLog(4,
							"qysdk.AudioRecord startRecording 03failed. "
									+ e.toString());
					RTMPMuxer.SdkCLog(4,
							"qysdk.AudioRecord create AudioRecord:"
									+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION" : "AudioSource.DEFAULT")
									+ ",SampleRate:" + sampleRate
									+ ",channels:" + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + minBufferSize);
					continue;
				}
			}
		}

		// Uses the field rate, which is the probed rate on success and otherwise the earlier
		// value, so buffer length, read size and silence chunks all match the recorder the loop
		// uses.
		minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		byte[] buffer = new byte[minBufferSize];
		boolean recordError = false;

		// One pass per recorder; a source switch ends a pass and the next pass builds a fresh
		// recorder.
		audiocapturer: while (true) {
			if (sampleRate != 8000 && sampleRate != 16000
					&& sampleRate != 48000 && sampleRate != 44100) {
				RTMPMuxer.SdkCLog(4, "qysdk.AudioRecord mSampleRate not surport");
				return;
			}
			// Latches the requested source for this pass; the read loop compares the two values to
			// notice a new request.
			useVoiceComm = pendingVoiceComm;
			long nowTickcount = SystemClock.elapsedRealtime();
			if (nowTickcount < lastStartTime + 3000 && lastStartTime > 0) {
				RTMPMuxer.SdkCLog(3,
                        "qysdk.AudioRecord switch audioMicTalk within millisecond:" + (nowTickcount - lastStartTime));
            }
            lastStartTime = nowTickcount;

			int aecReturn = -1;
			int nsReturn = -1;
			try {
				// The first pass in probe mode reuses the probed recorder; every later pass, and
				// every pass when setRtmpMode(-1) is true, builds one at the current rate.
				if (StreamParams.setRtmpMode(-1)
						|| createInNext) {
					audioRecord = new AudioRecord(useVoiceComm ? AudioSource.VOICE_COMMUNICATION : AudioSource.DEFAULT,
						sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
						RTMPMuxer.SdkCLog(
							1,
							"qysdk.AudioRecord create AudioRecord:"
						+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION"
									: "AudioSource.DEFAULT")
									+ ",SampleRate:" + sampleRate
											+ ",channels:"
									+ (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + minBufferSize
									+ (micTalkState == 0 ? " at first" : " switch"));
					}
				}
				// A recorder that is missing, uninitialized or not recording ends the session:
				// recordFailed is set, the error is reported with code 1, and control jumps past
				// the loop to the final cleanup.
				if (null == audioRecord
					|| (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
					|| (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
					recordFailed = true;
					String state = audioRecord == null ? "(null==mAudioRecord)"
							: "," + "getState:" + audioRecord.getState()
								+ ",getRecordingState:" + audioRecord.getRecordingState();
					RTMPMuxer
							.SdkCLog(4,
									"qysdk.AudioRecord create AudioRecord failed."
								+ (useVoiceComm ? "AudioSource.VOICE_COMMUNICATION"
										: "AudioSource.DEFAULT")
									+ ",SampleRate:" + this.sampleRate
									+ ",channels:" + (this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
									+ ",mMinBufferSize:" + this.minBufferSize
									+ (this.micTalkState == 0 ? " at first" : " switch")
									+ state);
					StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_AUDIO, 1,
							"AudioRecord failed:" + state);
					break audiocapturer;
				}

				// Effects are attached only outside the setRtmpMode(-1) mode; the noise suppressor
				// block sits inside this test, so it also needs aecState >= 0.
				if (aecState >= 0 && !StreamParams.setRtmpMode(-1)) {
					int audioSession = audioRecord.getAudioSessionId();
					// With no canceller one is created; with one still held, its enabled state is
					// set to follow useVoiceComm.
					if (echoCanceler == null
							&& isAecAvailable()
							&& aecState >= 0
							&& !StreamParams.setRtmpMode(-1))
						aecReturn = initAec(audioSession);
					else if (echoCanceler != null
							&& isAecAvailable()
							&& aecState >= 0
							&& !StreamParams.setRtmpMode(-1))
						aecReturn = setAecEnabled(useVoiceComm);
					if (aecState >= 0) {
						if (aecReturn >= 0) {
							RTMPMuxer.SdkCLog(1,
											"qysdk.AudioRecord "
											+ "Device Supported audio-AEC,"
											+ "AEC success, AcousticEchoCanceler:"
											+ (aecState > 0 ? "enable"
													: "disable"));
						} else if (aecReturn == -1) {
							RTMPMuxer.SdkCLog(4,
											"qysdk.AudioRecord "
													+ "Device Supported audio-AEC,"
													+ "AEC failed, AcousticEchoCanceler:"
													+ (aecState > 0 ? "enable"
															: "disable"));
						} else if (!isAecAvailable()) {
							RTMPMuxer
									.SdkCLog(3,
											"qysdk.AudioRecord "
													+ "Device not Supported audio-AEC");
						}
					}
					// nsReturn stays -1 when no suppressor is attempted, which later keeps the
					// pass end from releasing one.
					if (nsState > 0 && isNoiseSuppressorAvailable()) {
						nsReturn = initNoiseSuppressor(audioSession) ? 1 : 0; // 1
																				// success
																				// 0failed
					}
					if (nsState >= 0) {
						if (nsReturn == 1) {
							RTMPMuxer
									.SdkCLog(1,
											"qysdk.AudioRecord "
													+ "Device Supported NoiseSuppressor,"
													+ "initNoiseSuppress success after AudioRecord.startRecording()");
						} else if (nsReturn == 0) {
							RTMPMuxer
									.SdkCLog(4,
											"qysdk.AudioRecord "
													+ "Device Supported NoiseSuppressor,"
													+ "initNoiseSuppress failed after AudioRecord.startRecording()");
						} else if (!isNoiseSuppressorAvailable()) {
							RTMPMuxer
									.SdkCLog(3,
											"qysdk.AudioRecord "
													+ "Device not Supported NoiseSuppressor");
						}
					}
				}

			} catch (IllegalStateException e) {
				recordFailed = true;
				RTMPMuxer.SdkCLog(4,
						"qysdk.AudioRecord  startRecording 1failed. "
								+ e.toString());
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_AUDIO, 2, e.toString());
				break audiocapturer;
			} catch (IllegalArgumentException e) {
				recordFailed = true;
				RTMPMuxer.SdkCLog(4,
						"qysdk.AudioRecord startRecording 2failed. "
								+ e.toString());
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_AUDIO, 5, e.toString());
				break audiocapturer;
			} catch (Exception e) {
				recordFailed = true;
				RTMPMuxer.SdkCLog(4,
						"qysdk.AudioRecord startRecording 3failed. "
								+ e.toString());
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_AUDIO, 6, e.toString());
				break audiocapturer;
			}
			try {
                // The rebuilt recorder is running, so the silence runnable is cancelled;
                // micTalkState stays 1, so the first read below still closes out the switch.
                if (micTalkState != 0 && pendingRunnable != null) {
					handler.removeCallbacks(pendingRunnable);
					pendingRunnable = null;
				}
				// duration of one buffer in milliseconds
				long interval = minBufferSize * 1000L / sampleRate;
				// smallest gap the switch runnable fills with silence
				final long minGap;
                // In setRtmpMode(-1) mode this is 1024 * 1000 / 48000 = 21 ms at 48000 Hz (integer
                // division); otherwise 20 ms.
                if (StreamParams.setRtmpMode(-1))
					minGap = 1024 * 1000L / sampleRate;
				else
					minGap = 20;
				// Copied into a final local so the anonymous runnable can repost itself every
				// fintick / 2 ms, 40 ms for the 80 above.
				final long fintick = interval;
				
				while (true) {
					if (Thread.currentThread().isInterrupted())
						break;
					if (stopRequested != 0)
					    break;

					
					// Blocks until minBufferSize bytes arrive or the recorder fails; the return is
					// a byte count or a negative error code.
					int result = audioRecord.read(buffer, 0,
							minBufferSize);
					
					// Shared with the silence runnable, so compensatedSamples cannot change while
					// this thread computes the remaining silence.
					synchronized (AudioCaptureThread.class) {
					int tswitch = micTalkState;
					if (tswitch != 0) {
						if (switchStartTime > 0 && lastWriteResult >= 0) {
                            long nowtime = SystemClock.elapsedRealtime();
							// Total silence in bytes that the whole switch needs, measured from
							// its start rather than from the last fill.
							long needcompensate = elapsedSamples(
									switchStartTime, nowtime);
							
							if (needcompensate > compensatedSamples) {
                                // clear audio data now
								Arrays.fill(buffer, (byte) 0);
								// Gaps of 3000 ms or more are only logged. Example: a 300 ms
								// switch at 16000 mono needs 9600 bytes; if the runnable already
								// wrote 6400, the remaining 3200 go out as 1280, 1280 and 640 with
								// minBufferSize 1280.
								if (nowtime > nextCompensateTime
										&& nowtime - nextCompensateTime < 3000) {
									long remaining = needcompensate - compensatedSamples;
									long millis = samplesToMillis(remaining);
									if (debugLog)
										RTMPMuxer
												.SdkCLog(
                                                    1,
                                                "qysdk.AudioRecord compensate Audio samples Millisecond:"
                                                    + millis + " total time:" + (nowtime - switchStartTime)
                                                    + "== audio samplesSize:" + needcompensate);
									// samplesToMillis(3200) at 16000 mono is 100, so the next fill
									// is not due for 100 ms.
									if (remaining > 0)
										nextCompensateTime = millis + nowtime;
									// fill the gap left by the switch with silence
									while (remaining > 0) {
										long write = remaining > minBufferSize ? minBufferSize
												: remaining;
										remaining -= write;
										compensatedSamples += write;
										if (sink != null
												&& StreamFactory.getInstance()
														.isConnected()
												&& StreamFactory.getInstance()
														.isStarted()
												&& !StreamFactory.getInstance()
														.isStoped())
											lastWriteResult = sink.process(
                                                buffer, (int) write, sampleRate, stereo ? 2 : 1);
									}
								}
								if (nowtime - nextCompensateTime >= 3000 && debugLog) {
									RTMPMuxer
										.SdkCLog(
											3,
											"qysdk.AudioRecord need compensate Audio samples Millisecond:"
												+ (nowtime - nextCompensateTime)
												+ "== audio samplesSize:"
												+ needcompensate + " at Tickcount:"
												+ nowtime);
								}
							}
							if (debugLog) {
								RTMPMuxer
										.SdkCLog(
											1,
											"qysdk.AudioRecord recreated AudioRecord "
													+ " elapsedRealtime:"
													+ (nowtime - switchStartTime));
							}
							// The switch is closed even when no silence was needed, so later reads
							// skip this block.
							micTalkState = 0;
							switchStartTime = 0;
							compensatedSamples = 0;
						}
					}
					}
					
					// A short read is only logged; the bytes it did return are still processed
					// below.
					if (result != minBufferSize) {
						RTMPMuxer
								.SdkCLog(
										4,
										"qysdk.AudioRecord mAudioRecord.read()=="
												+ result
												+ " !="
												+ this.minBufferSize);
					}
					if (result > 0 && result != AudioRecord.ERROR_INVALID_OPERATION
							&& result != AudioRecord.ERROR_BAD_VALUE) {
						if (recordFailed) {
							recordFailed = false;
						}
						// nextCompensateTime moves interval ms ahead only when a block actually
						// reaches the sink.
						if (sink != null && StreamFactory.getInstance().isConnected()
								&& StreamFactory.getInstance().isStarted()
								&& !StreamFactory.getInstance().isStoped()) {
							nextCompensateTime = SystemClock
									.elapsedRealtime() + interval;
							// The VOICE_COMMUNICATION source gets a 1.5x gain before sending.
							if (useVoiceComm) {
								boostVolume(buffer, result);
							}

							lastWriteResult = sink.process(buffer, result,
									sampleRate, stereo ? 2 : 1);
						}
					} else {
						// Zero or negative results still go to the sink with that count while
						// streaming, then are logged.
						if (sink != null) {
							if (StreamFactory.getInstance().isConnected()
									&& StreamFactory.getInstance().isStarted()
									&& !StreamFactory.getInstance().isStoped()) {
								nextCompensateTime = SystemClock
										.elapsedRealtime() + interval;
								lastWriteResult = sink.process(buffer, result,
										sampleRate, stereo ? 2 : 1);
							}

						}
						if (result <= 0)
							RTMPMuxer
									.SdkCLog(
										4,
										"qysdk.AudioRecord mAudioRecord.read()==result:"
											+ result
											+ (audioRecord == null ? "(null==mAudioRecord)"
													: ","
														+ "getState:" + audioRecord.getState()
														+ ",getRecordingState:" + audioRecord.getRecordingState()));
					}

					// A new source request, or a recorder that stopped recording, starts a switch:
					// switch state is set, a silence runnable is posted, and the read loop is left
					// so the pass can rebuild.
					if (useVoiceComm != pendingVoiceComm
							|| audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						micTalkState = 1;
						compensatedSamples = 0;
						switchStartTime = SystemClock.elapsedRealtime();

						// keeps feeding silence while the recorder is recreated
						pendingRunnable = new Runnable() {
							@Override
							public void run() {
								// This runs on the handler's thread, so it sets its own priority.
								Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
								byte[] fakedata = new byte[minBufferSize];
								Arrays.fill(fakedata, (byte) 0);
								synchronized (AudioCaptureThread.class) {
								if (micTalkState == 1) {
									long nowtime = SystemClock
											.elapsedRealtime();
									long needcompensate = 0;
									// Silence is due only once at least minGap ms have passed
									// since nextCompensateTime and less than 3000 ms.
									if (nowtime >= (nextCompensateTime + minGap)
											&& nowtime - nextCompensateTime < 3000) {
										needcompensate = elapsedSamples(
												nextCompensateTime, nowtime);
										if (debugLog)
											RTMPMuxer
													.SdkCLog(
															1,
															"qysdk.AudioRecord compensate Audio samples Millisecond:"
																	+ (nowtime - nextCompensateTime)
																	+ "== audio samplesSize:"
																	+ needcompensate
																	+ " at Tickcount:"
																	+ nowtime);
										// Moves the mark as far past now as now was past it: with
										// a mark of 1000 and now 1040, it becomes 1080.
										if (needcompensate > 0)
											nextCompensateTime = nowtime
													- nextCompensateTime
													+ nowtime;
										while (needcompensate > 0) {
											long write = needcompensate > minBufferSize ? minBufferSize
													: needcompensate;
											needcompensate -= write;
											// Counted so the capture thread writes only what is
											// still missing when the switch ends.
											compensatedSamples += write;
											if (sink != null
													&& StreamFactory
															.getInstance()
															.isConnected()
													&& StreamFactory
															.getInstance()
															.isStarted()
													&& !StreamFactory
															.getInstance()
															.isStoped())
												lastWriteResult = sink
														.process(fakedata,
																(int) write,
																sampleRate,
																stereo ? 2 : 1);
										}
									}

									if (nowtime - nextCompensateTime >= 3000
											&& debugLog) {
										RTMPMuxer
												.SdkCLog(
														3,
														"qysdk.AudioRecord need compensate Audio samples Millisecond:"
																+ (nowtime - nextCompensateTime)
																+ "== audio samplesSize:"
																+ needcompensate
																+ " at Tickcount:"
																+ nowtime);
									}
								}
								}

								// Stops reposting once the capture thread or requestStop clears
								// micTalkState.
								if (micTalkState == 1) {
									handler.postDelayed(this, fintick / 2);
								}
							}
						};

						// The first fill waits one interval, then the pass ends and releases this
						// recorder.
						handler.postDelayed(pendingRunnable, interval);
						break;
					}
				}
			} catch (Exception e) {
				recordError = true;
				RTMPMuxer.SdkCLog(3,
						"qysdk.AudioRecord mAudioRecord.read() error:"
								+ e.getMessage());
				if (StreamFactory.getInstance().isConnected()
						&& StreamFactory.getInstance().isStarted()
						&& !StreamFactory.getInstance().isStoped()) {
					StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_AUDIO, 4, e.getMessage());
				}
			}
			// Effects are released only when this pass tried them (return >= 0), so the next pass
			// can attach new ones to the new session id.
			if (aecReturn >= 0 && isAecAvailable()) {
				releaseAec();
			}
			if (nsReturn >= 0 && isNoiseSuppressorAvailable()) {
				releaseNoiseSuppressor();
			}
			// stop is called only on an initialized recorder, since stopping an uninitialized
			// AudioRecord throws IllegalStateException.
			if (audioRecord != null
					&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}

			// recordFailed is shared, so a failure flagged elsewhere also ends the session here.
			if (stopRequested != 0 || recordError || recordFailed)
				break;
			// Makes the next pass build a new recorder, using the source latched from
			// pendingVoiceComm.
			createInNext = true;
		}

		// release variable
		if (audioRecord != null
				&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		// A switch cut short by stop or error may leave the runnable posted; removing it stops
		// further silence.
		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}

		RTMPMuxer
				.SdkCLog(1,
						"qysdk.AudioRecord AudioRecorder thread exited,"
								+ "micTalk switchflag:" + micTalkState);

		micTalkState = 0;
		return;
	}

	/**
	 * Clears the shared failure flag, which the constructor also sets, so a later session can
	 * rebuild instead of ending after its first pass.
	 */
	public static void resetFailure() {
		recordFailed = false;
	}

	/**
	 * Does not interrupt a blocking read; the thread sees the flag once that read returns.
	 */
	public void requestStop() {
		stopRequested = 1;

		// Clearing the switch makes a posted silence runnable stop reposting itself.
		if (micTalkState == 1) {
			micTalkState = 0;
		}

		recordFailed = false;
	}

	/**
	 * Result is 0 when the end is not after the start, and is rounded down to a multiple of 4 in
	 * stereo or 2 in mono: a byte count, as the sink takes; 300 ms at 16000 gives 9600, or 19200
	 * in stereo.
	 */
	private long elapsedSamples(long startTickCount, long nextTickcount) {
		if (nextTickcount <= startTickCount)
			return 0;
		int align = StreamParams.audioStereo ? 2 : 1;
		// Division by 1000 comes before scaling: 10 ms at 44100 gives 441, times 4 in stereo is
		// 1764 bytes.
		long sample = ((nextTickcount - startTickCount) * sampleRate)
				/ 1000 * align * 2;
		long remain = sample % (align * 2);
		return remain == 0 ? sample : sample - remain;
	}

	/**
	 * Turns a byte count back into milliseconds: 3200 bytes at 16000 Hz mono is 3200 * 1000 /
	 * 16000 / 2 = 100.
	 */
	private long samplesToMillis(long millis) {
		if (millis <= 0)
			return 0;
		return millis * 1000 / sampleRate / (StreamParams.audioStereo ? 4 : 2);
	}

	// amplifies 16-bit little-endian PCM samples by 1.5
	private void boostVolume(byte[] pcmBuffer, int size) {
		// Walks the buffer two bytes at a time, low byte first, up to size.
		for (int i = 0; i < size; i += 2) {
			// will convert the 2 bytes to a short
			short origin = (short) ((short) (pcmBuffer[i + 1] & 0xff) << 8 | (short) (pcmBuffer[i] & 0xff));

			// Clamped to the short range before the cast: 30000 becomes 45000 and is clipped to
			// 32767, -20000 becomes -30000, and 3 becomes 4.5, which the cast truncates to 4.
			short mp = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, origin + .5 * origin));

			pcmBuffer[i + 1] = (byte) ((mp >> 8) & 0xFF);
			pcmBuffer[i] = (byte) (mp & 0xFF);

		}
	}

	/**
	 * The sink may stay null; every write checks for null, so capture runs but sends nothing.
	 */
	public final void setSink(BufferProcessor sink) {
		this.sink = sink;
	}

	/**
	 * Returns 0 without a canceller; otherwise 1 or 0 for the enabled state set, or -1 if the call
	 * failed or threw.
	 */
	public int setAecEnabled(boolean enabled) {
		try {
			if (echoCanceler == null) {
				return 0;
			}
			int ret = echoCanceler.setEnabled(enabled);
			// AudioEffect.setEnabled returns SUCCESS, which is 0, when the change is accepted.
			boolean setResult = ret == 0 ? true : false;
			aecResult = setResult ? (enabled ? 1 : 0) : -1;

			RTMPMuxer.SdkCLog(1,
					"qysdk.AudioRecord "
							+ "Device Supported audio-AEC,"
							+ "setAEC:" + (setResult ? "true" : "false")
							+ ", AcousticEchoCanceler status:" + aecResult);

		} catch (Exception ex) {
			// An exception also sets aecState to -1, so later passes stop attempting echo
			// cancelling and noise suppression.
			aecResult = 0;
			aecState = -1;
			RTMPMuxer.SdkCLog(4,
					"qysdk.AudioRecord setAECEnabled:" + (enabled ? "true"
							: "false") + ex.getMessage());
			return -1;
		}

		return aecResult;
	}
}
