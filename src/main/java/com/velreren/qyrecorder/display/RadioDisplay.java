/*
 * Drives a recording session that turns a still cover image into video frames and runs audio
 * capture alongside it. startRecord checks the state and the address, resolves the target URL,
 * sets stream modes, starts audio, then spawns a looper thread running run() and blocks until that
 * thread signals ready. On that thread, queued messages build the EGL surface and start the shared
 * encoder. Each frame draws the cover texture, hands its ID to the encoder and re-posts itself at
 * the frame-rate interval. stopRecord queues release and quit messages so GL and encoder teardown
 * happen on the thread that owns the EGL context. The encoder, the looper, the debug flag and the
 * encode size are static, so all instances share them.
 */
package com.velreren.qyrecorder.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.velreren.qyrecorder.IRadioDisplay;
import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.audio.Recorder;
import com.velreren.qyrecorder.audio.RecorderFactory;
import com.velreren.qyrecorder.egl.EglCore;
import com.velreren.qyrecorder.egl.RenderSurface;
import com.velreren.qyrecorder.stream.StreamParams;
import com.velreren.qyrecorder.stream.UrlResolver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class RadioDisplay implements IRadioDisplay,Runnable{
	
	/**
	 * Shared by every instance; startRecord refuses to start while it is still running from an
	 * earlier session.
	 */
	private static Recorder videoEncoder = RecorderFactory.createRecorder();
	/**
	 * Looper of the display thread; MSG_QUIT quits it and clears it, which ends run().
	 */
	private static Looper radioLooper;
	private static boolean debug;
	private volatile boolean running;
	private volatile boolean ready;
	private volatile boolean stopRequested;
	private RadioHandler handler;
	/**
	 * Guards the handshake on running, ready and handler between callers and the display thread.
	 */
	private Object lock = new Object();//锁
	private static int videoWidth = 1280;//编码时，视频的宽
	private static int videoHeight = 720;
	private WeakReference<Context> contextRef;
	
	// EGL
	private EglCore eglCore;
	private RenderSurface renderSurface;
	
	private CoverImage imageRenderer = null;
	
	private volatile boolean recordStarted = false;
	
	private AudioCaptureThread audioRenderer = null;;
	
	
	
	
	/**
	 * Holds the display weakly so queued messages do not keep it alive; messages for a collected
	 * display are logged and dropped.
	 */
	private static class RadioHandler extends Handler {

		private WeakReference<RadioDisplay> mWeakRef;
		
		public RadioHandler(RadioDisplay d) {
			mWeakRef = new WeakReference<RadioDisplay>(d);
		}
		
		
		
		@Override
		public void handleMessage(Message msg) {
			RadioDisplay renderer = mWeakRef.get();
			if (renderer == null) {
				RTMPMuxer.SdkCLog(4,
						"qysdk.RadioDisplay got message for dead RadioDisplay");
				return;
			}
			
			switch (msg.what) {
			case MSG_PREPARE_SURFACE:
				renderer.prepareSurface();
				break;
			case MSG_FRAME_AVAILABLE:
				renderer.renderFrame();
				break;
			case MSG_SCHEDULE_NEXT_FRAME:
				renderer.scheduleFrame();
				break;
			case MSG_START_VIDEO_ENCODER:
				// When a stop is already requested, the encoder start is skipped; the break below
				// runs either way.
				if (!renderer.stopRequested)
					renderer.startVideoEncoder();
					break;
			case MSG_RELEASE:
				renderer.releaseAll();
				break;
					
			case MSG_QUIT://退出同时退出looper
					if (radioLooper != null) {
							radioLooper.quit();
							radioLooper = null;
					}
					break;
			default:
				break;
			}
		}
	}
	private static final int MSG_PREPARE_SURFACE = 1;
	private static final int MSG_FRAME_AVAILABLE = 0;
	
	private static final int MSG_SCHEDULE_NEXT_FRAME = 2;
	private static final int MSG_START_VIDEO_ENCODER = 3;
	private static final int MSG_RELEASE = 4;
	private static final int MSG_QUIT = 5;
	private String recordUrl;
	
	public RadioDisplay(Context context){
        Context appContext = context.getApplicationContext();
        contextRef = new WeakReference<>(appContext);
		
		debug = StreamFactory.getInstance().isDebugEnabled("display");
		StreamFactory.getInstance().setAudioActive(1);
	}
	/**
	 * Kicks off the first frame; renderFrame re-posts MSG_FRAME_AVAILABLE itself after that.
	 */
	private void scheduleFrame()
	{
		handler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
	}
	/**
	 * Uses recordUrl, which startRecord has already replaced with the resolved URL before the
	 * thread starts.
	 */
	private void startVideoEncoder() {
		videoEncoder.start(recordUrl);
		
	}
	private void releaseEglCore() {
		if (this.eglCore != null) {
			if(debug)RTMPMuxer.SdkCLog(1,
					"qysdk.RadioDisplay  releaseEGL");
			// The context is detached from the current thread before it is released.
			this.eglCore.makeNothingCurrent();
			this.eglCore.release();
			this.eglCore = null;
		}
	}
	private void stopVideoEncoder() {
		if (videoEncoder != null && videoEncoder.isRunning()) {
			if(debug)RTMPMuxer.SdkCLog(1,
					"qysdk.RadioDisplay  stopRecord, stop video Encoder");
			videoEncoder.stopRecording();
		}
	}
	private void releaseRenderSurface() {
		if (this.renderSurface != null) {
			if(debug)RTMPMuxer.SdkCLog(1,
					"qysdk.RadioDisplay  mRenderSurface");
			this.renderSurface.release();
			this.renderSurface = null;
		}
	}
	
	private void startAudio() {
		// Does nothing if capture already exists or StreamParams.setRtcMode(-2) returns true.
		if(audioRenderer != null || StreamParams.setRtcMode(-2)) return;
		if(debug)RTMPMuxer.SdkCLog(1,
				"qysdk.RadioDisplay handleStartCapture,start AudioRecord");
        
		audioRenderer = new AudioCaptureThread();
		audioRenderer.setName( "audio_render" );
	
		// Captured audio is written to the factory's output sink.
		audioRenderer.setSink( StreamFactory.getInstance().getOutput() );
		audioRenderer.start();
	}
	
	private void stopAudio() {
		if (audioRenderer != null) {
			if(debug)RTMPMuxer.SdkCLog(1,
					"qysdk.RadioDisplay  stopRecord, stop audio");
	
			audioRenderer.requestStop();
			// Detaching the sink stops a thread that is still finishing from delivering more data.
			audioRenderer.setSink( null );
			audioRenderer = null;
		}
	}
	
	@Override
	public void audioDataAvailable(byte[] data, int channels, int sample_rate, int length, int track, float gain) {
		// Audio is forwarded to the encoder only while StreamParams.setStartMode(-2) returns a
		// positive value.
		if(StreamParams.setStartMode(-2) > 0)
			StreamFactory.getInstance().encodeFrame(data,  channels,  sample_rate,  length,  track,  gain);
	}
	
	@Override
	public void audioRecordSilent(boolean silent) {
		// Silent maps to 0 and sound maps to 1.
		StreamFactory.getInstance().setAudioActive(silent?0:1);
		
	}
	
	@Override
	public void onDestroy() { 
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		
		debug = StreamFactory.getInstance().isDebugEnabled("display");
		Looper.prepare();
		
		//get looper of current thread
		radioLooper = Looper.myLooper();
		// The handler is created and ready is set inside the lock, so startRecord, waiting on the
		// same lock, only returns once posting is possible.
		synchronized (lock) {//同步,handler的消息
			handler = new RadioHandler(this);
			// Messages sent at the same time run in order: the surface is prepared, the encoder
			// started, then the first frame drawn.
			handler.sendEmptyMessage(MSG_PREPARE_SURFACE);
			ready = true;
			stopRequested = false;
			lock.notify();//发送唤醒信号，通知用户线程的等待该锁
			handler.sendEmptyMessage(MSG_START_VIDEO_ENCODER);//启动视频编码
			handler.sendEmptyMessage(MSG_SCHEDULE_NEXT_FRAME);//然后开始逐帧渲染
			
		}
		

		Looper.loop();//方法也是一个消息循环, 一直从消息队列里面取消息执行.(除非线程结束了,退出了消息循环,或者异常了.)
		
		RTMPMuxer.SdkCLog(1,
				"qysdk.RadioDisplay  display thread exiting");
		// Reached after MSG_QUIT stops the loop; the flags are reset so a later startRecord can
		// spawn a new thread.
		recordStarted = false;
		synchronized (lock) {
			running = false;
			ready = false;
			handler = null;
		}
	}
	@Override
	public void setRadioModeImage(final Bitmap aBmp, final Rect aRect) {
		
		synchronized (lock) {
			// Before the display thread is up there is no handler to post to, so the call is
			// rejected.
			if (ready == false) {
				
				RTMPMuxer.SdkCLog(4,
					"qysdk.RadioDisplay setRadioModeImage() can't be called before startRecord()");
				return;
			}
		}
		
		Runnable r = null;
		if (aBmp != null) {
			
			// A mutable copy is posted, so the caller keeps ownership of its own bitmap; the copy
			// is recycled on the display thread once handed to the cover image.
			final Bitmap bmp = aBmp.copy(aBmp.getConfig(), true);
			
			r = new Runnable() {
				
				@Override
				public void run() {
					
					if (imageRenderer != null)
						imageRenderer.setCoverImage(bmp, aRect);
					bmp.recycle();
					
					if(debug)RTMPMuxer.SdkCLog(1,
							"qysdk.RadioDisplay setRadioModeImage turn on");

				}
			};
		}
		else {
			
			// A null bitmap clears the cover image.
			r = new Runnable() {
				
				@Override
				public void run() {
					
					if (imageRenderer != null)
						imageRenderer.setCoverImage(null, null);
					
					if(debug)RTMPMuxer.SdkCLog(1,
							"qysdk.RadioDisplay setRadioModeImage turn off");

				}
			};
		}
		
		handler.post(r);
		
		if(debug)RTMPMuxer.SdkCLog(1,
				"qysdk.RadioDisplay setRadioModeImage end");
	}
	// error code
	@Override
	public int startRecord(final String addr,int rtcAddress,final boolean recordOrStream,final int GPSvalue) {
		boolean log = StreamFactory.getInstance().isDebugEnabled("stream") || StreamFactory.getInstance().isDebugEnabled("video");
		this.recordUrl = addr;
		if (recordStarted || videoEncoder.isRunning() || StreamFactory.getInstance().isStarted()|| addr == null || addr.length() < 8) {
			int errorID = -5;
	
			if (addr == null || addr.length() < 8) {
				RTMPMuxer.SdkCLog(3, "qysdk.RadioDisplay  startRecord,errorID:"+errorID+ "startRecord input:" + (addr == null ? "addr==null" : addr));
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START,
						1, "startRecord input:" + (addr == null ? "addr==null" : addr));
			}
			// These checks override -5, so a short address while already started returns -3.
			if (recordStarted || StreamFactory.getInstance().isStarted()) {
				errorID = -3;
				if(log)RTMPMuxer.SdkCLog(3,
						"qysdk.RadioDisplay  startRecord,errorID:"+errorID+",mRecordStarted:" + recordStarted
						+ ",stream.isStarted()" + StreamFactory.getInstance().isStarted()
						+ ",video.isRecording():" + videoEncoder.isRunning());
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START,
						0, "don't startRecord again before stopRecord is called");
			}
			else if (videoEncoder.isRunning()) {
				errorID = -4;
				// The leftover encoder is stopped now and the caller is told to retry, returning
				// -4.
				videoEncoder.stopRecording();
				if(log)RTMPMuxer.SdkCLog(3,
						"qysdk.RadioDisplay  startRecord,errorID:"+errorID+",mRecordStarted:" + recordStarted
						+ ",stream.isStarted()" + StreamFactory.getInstance().isStarted()
						+ ",video.isRecording():" + videoEncoder.isRunning());
				StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_INTERVAL,
						0, "retry startRecord after 2 seconds, mediaCodec is stopping");
				
			}
			return errorID;
		}
		// Clears any audio capture failure left from an earlier session before starting again.
		AudioCaptureThread.resetFailure();
		if(log)RTMPMuxer.SdkCLog(1, "qysdk.RadioDisplay startRecord: " + addr);
		recordUrl = new UrlResolver().resolveUrl(addr,rtcAddress,recordOrStream,GPSvalue);
		// Start mode when setRtmpMode(-1) is false: rtcAddress 0 or 1 gives 1, and 3 gives 2.
		// When it is true, rtcAddress 3 gives 3, and 0 or less gives 0.
		StreamParams.setRtcMode(rtcAddress > 0?1:0);
		
		// Setup the RTMP reconnetion parameter
		if(!StreamParams.setRtmpMode(-1))
			StreamParams.setStartMode(rtcAddress > 1?2:1);
		else
			StreamParams.setStartMode(rtcAddress > 0?rtcAddress:0);
		// Video is marked not ready until renderFrame has produced a frame.
		StreamFactory.getInstance().setVideoReady(false,true);
		
		
		startAudio();
		
		synchronized (lock) {
			// Set before the running check, so a -6 return still leaves it true.
			this.recordStarted = true;
			if (running) {
				RTMPMuxer.SdkCLog(4,
						"qysdk.RadioDisplay  start VideoEncording Failed,encording thread already running");
				return -6;
			}
			running = true;
			new Thread(this, "RadioDisplay").start();
			// Loops so a spurious wakeup or an interrupt goes back to waiting until run() sets
			// ready.
			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					RTMPMuxer.SdkCLog(4,
							"qysdk.RadioDisplay " + e.toString());
				}
			}
		}
		
		
		return 0;
	}

	@Override
	public int stopRecord() {//对外
		if(StreamFactory.getInstance().isDebugEnabled("stream") || StreamFactory.getInstance().isDebugEnabled("video"))
			RTMPMuxer.SdkCLog(1,"qysdk.RadioDisplay  stopRecord");
			// Audio stops on the calling thread; video teardown is left to the display thread.
			stopAudio();
		
		int error = 0;
		synchronized (lock) {
			stopRequested = true;
			if (running) {
				
				// Release is queued before quit so EGL and encoder cleanup run on the thread that
				// owns the context before its loop ends. The method returns 0 either way.
				handler.sendEmptyMessage(MSG_RELEASE);
				
				handler.sendEmptyMessage(MSG_QUIT);
				
			} else {
				RTMPMuxer.SdkCLog(4,
						"qysdk.RadioDisplay  radio msg thread not running");
				error = 0;
			}
		}
		
		return error;
	}
	private void prepareSurface() {
		RTMPMuxer.SdkCLog(1, "qysdk.RadioDisplay prepareSurface begin");
		try {
			this.eglCore = new EglCore(null, 1);
			
			// The surface takes the encode size from the factory, replacing the 1280x720 defaults.
			RadioDisplay.videoWidth = StreamFactory.getInstance().getEncodeVideoWide();
			RadioDisplay.videoHeight = StreamFactory.getInstance().getEncodeVideoHeight();
			this.renderSurface = new RenderSurface(this.eglCore, videoWidth,
					videoHeight);
			// Making the surface current binds later GL calls on this thread, including
			// glGetString in getDeviceInfo, to it.
			this.renderSurface.makeCurrent();

			GLES20.glClearColor(0f, 0f, 0f, 0f);
			String deviceInfo = getDeviceInfo();
			if(debug)RTMPMuxer.SdkCLog(1,
					"qysdk.RadioDisplay " + deviceInfo);
			
			imageRenderer = new CoverImage(contextRef.get());
			imageRenderer.prepare(videoWidth, videoHeight);
		} catch (Exception ex) {
			RTMPMuxer.SdkCLog(4,
					"qysdk.RadioDisplay handlePrepareSurface ERROR: "
							+ ex.getMessage());
			
		}
		RTMPMuxer.SdkCLog(1, "qysdk.RadioDisplay prepareSurface end");
		
	}
	/**
	 * Tears down in dependency order: audio, encoder, cover image, render surface, then the EGL
	 * core last.
	 */
	private void releaseAll() {

		recordStarted = false;
		RTMPMuxer.SdkCLog(1,
				"qysdk.RadioDisplay handleRelease begin!");
		
		stopAudio();
         
		this.stopVideoEncoder();
		if (imageRenderer != null)
			imageRenderer.release();
		this.releaseRenderSurface();
		// 主要是mEGLContext的释放
		this.releaseEglCore();
				
		
		RTMPMuxer.SdkCLog(1,
				"qysdk.RadioDisplay handleRelease end!");


	}
	public void renderFrame() {

		// Stops the frame loop once a stop is requested: returning here skips the re-post at the
		// end.
		if (!running || !ready || stopRequested) {
			RTMPMuxer.SdkCLog(3,
					"qysdk.RadioDisplay handleFrameAvailable,Running:"
							+ running + "Ready:" + ready);
			return;
		}
		try {
			if (running || ready) {
				
				if (running && ready && renderSurface != null
						&& videoEncoder != null) {
					
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					// The cover image is drawn into a texture and its ID is handed to the encoder
					// as the next frame.
					int textureID = imageRenderer.drawForTexture();
					videoEncoder.newframeAvailable(textureID);
					
				}
			}
		} catch (Exception ex) {
			RTMPMuxer.SdkCLog(4,
					"qysdk.RadioDisplay handleFrameAvailable ERROR: "
							+ ex.getMessage());
		}
		
		// Runs after every draw attempt, even when drawing threw.
		StreamFactory.getInstance().setVideoReady(true,true);
		
		// The handler is read once, so the null check and the send use the same reference.
		RadioHandler currentHandler = handler;
		if (currentHandler != null) {
			StreamFactory.getInstance();
			// The delay is 1000 divided by the value StreamParams.setVideoFps(-1) returns, using
			// integer division: 25 gives 40 ms and 30 gives 33 ms.
			currentHandler.sendEmptyMessageDelayed(MSG_FRAME_AVAILABLE,(1000 / StreamParams.setVideoFps(-1)));//转成毫秒
		}
		
	}
	public String getDeviceInfo()
	{
		String deviceInfo = null;
		Map<String,String> deviceInfoMap = new HashMap<String,String>();
		deviceInfoMap.put("hardware", Build.HARDWARE);
		deviceInfoMap.put("board", Build.BOARD);
		deviceInfoMap.put("model", Build.MODEL);
		deviceInfoMap.put("manuf", Build.MANUFACTURER);
		deviceInfoMap.put("Android", Build.VERSION.RELEASE);
		deviceInfoMap.put("SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
		deviceInfoMap.put("product", Build.PRODUCT);
		deviceInfoMap.put("recordSdk", "1.0.2.79");
		deviceInfoMap.put("Render", GLES20.glGetString(GLES20.GL_RENDERER));
		deviceInfoMap.put("GLSize", videoWidth+"x"+videoHeight);
		deviceInfoMap.put("avSource", "0_image");
		// The device map goes to StreamConfig as extra params; the returned string is only logged
		// and also carries FINGERPRINT, which the map leaves out.
		StreamConfig.setExtraParams(deviceInfoMap);
		deviceInfo = "Build.HARDWARE:" + Build.HARDWARE + " BOARD:" + Build.BOARD
			+ " MODEL:" + Build.MODEL + " MANUFACTURER:" + Build.MANUFACTURER
			+ " Build.VERSION.RELEASE:" + Build.VERSION.RELEASE
			+ " VERSION.SDK_INT:" + Build.VERSION.SDK_INT +" PRODUCT:"+Build.PRODUCT+ " FINGERPRINT:" + Build.FINGERPRINT;
		return deviceInfo;
	}

}
