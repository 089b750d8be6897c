/*
 * Draws incoming GL textures into a video encoder's input surface and drives that encoder from its
 * own looper thread. start() spawns the thread, waits for its handler, then startRecording()
 * builds the PacketQueue, queues MSG_START_RECORDING and starts the stream. On the caller's GL
 * thread, newframeAvailable() throttles frames, picks a PTS snapped to the encoding frame grid,
 * draws under encoderLock, and posts MSG_FRAME_AVAILABLE so the encoder thread drains output
 * through encodeFrame(). ThroughputAdaptation reports bitrate changes via bitrateListener, and
 * they are applied on the encoder thread. stopRecording() raises stopRequested and queues stop,
 * then quit.
 */
package com.velreren.qyrecorder.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.Recorder;
import com.velreren.qyrecorder.gles.EglConfigChooser;
import com.velreren.qyrecorder.gles.FrameSource;
import com.velreren.qyrecorder.gles.TextureDrawer;
import com.velreren.qyrecorder.gles.TextureParams;
import com.velreren.qyrecorder.queue.PacketQueue;
import com.velreren.qyrecorder.stream.StreamParams;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.butterflytv.rtmp_client.RTMPMuxer;

public  class TextureEncoder implements Recorder, Runnable {
	/**
	 * Message codes handled by EncoderHandler on the encoder thread.
	 */
	private  static final int MSG_START_RECORDING = 0;
	private  static final int MSG_STOP_RECORDING = 1;
	private  static final int MSG_FRAME_AVAILABLE = 2;
	private  static final int MSG_QUIT = 4;
	private  static final int MSG_UPDATE_BITRATE = 5;

	/**
	 * Created by run() under threadLock; null before the thread is ready and after its loop exits.
	 */
	private volatile EncoderHandler handler;
	private  Object threadLock=new Object();
	private  Object encoderLock=new Object();
	private volatile boolean threadReady;
	private volatile boolean running;
	private Looper mLooper;
	private PacketQueue packetBuffer;
	private static boolean verbose;
	private static boolean dynamicDebug=true;
	private static boolean renderDebug=false;
	/**
	 * Static, so it is shared by all instances; it is checked on both the frame path and the
	 * encoder thread.
	 */
	private  static volatile boolean stopRequested = false;

	private TextureDrawer drawer;
	private EGLSurface encoderSurface;
	private int videoWidth = 1280;
	private int videoHeight = 720;

	private ThroughputAdaptation frameSource =null;
	private int currentTexture;
	private volatile boolean encoding= false;
	private   VideoEncoderCore videoEncoder;

	/**
	 * Minimum gap in ms between encoded frames; it starts at 40 and is recomputed in
	 * newframeAvailable().
	 */
	private int frameIntervalMs=1000/25;
	/**
	 * May be called from any thread; it posts the new bitrate to the encoder thread and drops it
	 * when there is no handler or the thread is not running.
	 */
	private BitrateListener bitrateListener=new BitrateListener() {
		@Override
		public void onBitrateChanged(int bitrate) {
			EncoderHandler h = TextureEncoder.this.handler;
			if (h != null && isRunning()) {
				h.sendMessage(
						h.obtainMessage(MSG_UPDATE_BITRATE, bitrate));
			}
		}
	};

	public static boolean isStopRequested () {
		return stopRequested;
	}
	/**
	 * Runs on the encoder thread: it stops bitrate adaptation, releases the encoder under
	 * encoderLock, then stops the stream record.
	 */
	private  void handleStopRecording() {
		if(verbose) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  handleStopRecording begin");
		if(frameSource!=null) {
			frameSource.stop();
			frameSource=null;
		}
		releaseEncoder();
		StreamFactory.getInstance().stopRecord();
		if(verbose) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  handleStopRecording end");
	}
	
	/**
	 * Holds the encoder weakly so queued messages do not keep it alive; if it has been collected,
	 * messages are dropped.
	 */
	private static class EncoderHandler extends Handler {
		private  WeakReference<TextureEncoder> encoderRef;

		public EncoderHandler(TextureEncoder encoder) {
			encoderRef = new WeakReference<>(encoder);
		}
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;

			TextureEncoder encoder = encoderRef.get();
			if (encoder == null) {
				if(verbose || dynamicDebug) RTMPMuxer.SdkCLog(3,"qysdk.TextureEncoder  EncoderHandler.handleMessage: encoder is null");
				return;
			}
			if(StreamFactory.getInstance().isConnected()) {
				StreamFactory.getInstance().isStarted();
			}
			switch (what) {
			case MSG_START_RECORDING:
				encoder.handleStartRecording((EncoderConfig) obj);
				break;
			case MSG_STOP_RECORDING:
				encoder.handleStopRecording();
				
				break;
			case MSG_FRAME_AVAILABLE:
				if(encoder.videoEncoder!=null && !isStopRequested()) {
					// The PTS travels in two ints, arg1 the high word and arg2 the low; the mask
					// stops sign extension, so 5000 arrives as arg1=0, arg2=5000.
					long timestamp=(((long) msg.arg1) << 32) |
							(((long) msg.arg2) & 0xffffffffL);

					encoder.encodeFrame(timestamp);
				}
				break;
			// Quitting the looper makes run() return from Looper.loop() and clear the thread
			// state.
			case MSG_QUIT:
				if(verbose || renderDebug) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  video encording thread,call mLooper.quit()");
				if(encoder.mLooper!=null) {
					encoder.mLooper.quit();
					encoder.mLooper=null;
				}
				break;
			case MSG_UPDATE_BITRATE:
				Integer bitsPerSecond = (Integer) obj;
				if(encoder.videoEncoder!=null && !isStopRequested()) {
					if(verbose) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder dynamic, update [Bps:" + bitsPerSecond + "]");
					encoder.videoEncoder.setBitrate(bitsPerSecond);
				}
				break;
			default:
				RTMPMuxer.SdkCLog(4,"qysdk.TextureEncoder  Unhandled msg what=" + what);
			}

		}
	}
	/**
	 * lastPts=-1 and lastEncodedTime=-1000 let the very first frame pass both checks in
	 * newframeAvailable().
	 */
	private  void resetTimestamps() {
		firstFrameTime = 0;
		encodedCount=0;
		sentCount=0;
		lastPts=-1;
		lastEncodedTime=-1000;
	}
	/**
	 * Start settings carried to the encoder thread in the MSG_START_RECORDING message.
	 */
	public static class EncoderConfig {
		PacketQueue packetBuffer;
		final int width;
		final int height;
		final int bitrate;
		final int frameRate;


		public EncoderConfig(PacketQueue packetBuffer, int width,
				int height, int bitrate, int frameRate) {
			this.packetBuffer = packetBuffer;
			this.width = width;
			this.height = height;
			this.bitrate = bitrate;
			this.frameRate = frameRate;
		}

		@Override
		public String toString() {
			return "EncoderConfig: " + this.width + "x" + this.height + " @"
					+ this.bitrate + " frameRate:" + this.frameRate;
		}
	}

	private long firstFrameTime=0;
	private long encodedCount=0;
	private long lastPts=0;
	private long sentCount=0;
	private long lastEncodedTime=0;
	private volatile boolean skipNext=false;

	@Override
	public  void newframeAvailable(int texture) {
		// Every preview frame is counted while running, even if it is not encoded, so the
		// preview-rate measurement keeps running.
		if(running && !isStopRequested()) FrameRateController.updatePreviewFps(1);
		if(!running ||   isStopRequested() || !encoding || !StreamFactory.getInstance().isConnected() || !StreamFactory.getInstance().isStarted() ||StreamFactory.getInstance().isStoped() ) {
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		int lastFrameIntervalMs=frameIntervalMs;
		// On the first frame, the time base is taken from the same StreamParams call that audio
		// uses, and the interval becomes 4000/(5*fps), e.g. 32 ms at 25 fps.
		if(firstFrameTime==0) {
			resetTimestamps();
			firstFrameTime =StreamParams.setLastTimestamp(-1);
			frameIntervalMs=1000*4/(5*StreamParams.setVideoFps(-1));
			
			if(dynamicDebug) RTMPMuxer.SdkCLog(1," qysdk.dynamic, video first frame INPUT time:" + now);
		}
		final long nowMillion = now - firstFrameTime; //当前时间戳，毫秒
		int constFrameMillis= Math.round(1000.0F/FrameRateController.getTargetFps()); // m_dynamicFpsDuration
		float previewFps=0, encorderFps=StreamParams.setVideoFps(-1), fpsTarget=FrameRateController.getTargetFps(); // 图像实际帧率 ，动态码率编码帧率，动态调节帧率
		previewFps=FrameRateController.updatePreviewFps(-1);
		// After the sampling window, interval = (100 + 100*clamp((preview/target)^1.5, 1,
		// 6))/target: preview 30 and target 15 give (100+283)/15 ≈ 26 ms; a preview at or below
		// target gives 200/target.
		if(fpsTarget>=1 && previewFps>=1 && nowMillion>FrameRateController.sampleIntervalMs) {
			frameIntervalMs = (int) Math.round((100 + 100 * Math.max(Math.min(Math.pow(previewFps / fpsTarget, 1.5), 6.0), 1.0))/fpsTarget);
		}

		// PTS编码时间戳
		long nowMillion_m=nowMillion;
		// At 25 fps: if 80 ms or more have passed since lastPts, the time is pulled back 40 ms; if
		// less than 40 ms, it is pushed ahead 36 ms.
		if(nowMillion >=lastPts+Math.round(2000.0/encorderFps)) {
			nowMillion_m=nowMillion-Math.round(1000.0/encorderFps);
		}else if(nowMillion< lastPts+ Math.round(1000.0/encorderFps)) {
			nowMillion_m=nowMillion+Math.round(900.0/encorderFps);
		}
		// align the PTS to the frame grid of the encoding frame rate
		long encodingTargetPts=nowMillion_m*(long)encorderFps/1000L*1000/(long)encorderFps;
	    // If snapping did not move past lastPts and the target exceeds 60% of the preview rate,
	    // the time plus 0.9 period is rounded to the nearest grid point: 1234 at 25 fps gives
	    // round(31.75) = 32 → 1280.
	    if(encodingTargetPts<=lastPts &&  fpsTarget>previewFps*0.6f) {
	    	long encodingTargetPts1=Math.round((nowMillion+900.0/encorderFps)*encorderFps/1000.0)*1000L/(long)encorderFps;
	    	if(encodingTargetPts1>encodingTargetPts) encodingTargetPts=encodingTargetPts1;
	    }
		if((lastPts>=encodingTargetPts && lastPts>=0) || (nowMillion <= lastEncodedTime + frameIntervalMs)||skipNext) {
			// Skipped frames still post a frame message with PTS 0 whenever drawn frames outnumber
			// sent ones, so the encoder thread keeps draining output.
			if(encodedCount > sentCount) handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,(0 >> 32), 0));
		}else {
			// The lock makes drawing exclusive with setupEncoder()/releaseEncoder(), and the
			// conditions are checked again inside it, so the encoder cannot vanish mid-draw.
			synchronized (encoderLock) {
				
				if(running && !isStopRequested() && encoding &&  drawFrame(texture,FrameSource.TEX_MATRIX,encodingTargetPts)) {
					// lastPts and lastEncodedTime advance only after a successful draw.
					lastPts = encodingTargetPts;
					lastEncodedTime = nowMillion;
					encodedCount++;
					handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (lastPts >> 32), (int) lastPts));// 这一步很重要，否则无法触发消息，就无法encodeFrame
				}			
			}
			if ((dynamicDebug||verbose) && frameIntervalMs!=lastFrameIntervalMs) {
			
				RTMPMuxer.SdkCLog(1, "qysdk.TextureEncoder videoEncode Count:[" + encodedCount + "," + sentCount + "];PTS:[" + encodingTargetPts
						+ "," + "in:"+nowMillion+",last:" + lastPts + "]; " + "timeInterval:" + lastFrameIntervalMs
						+ "=>" + frameIntervalMs + ",m_dynamicFpsDuration:" + constFrameMillis);
			}

		}
	}
	private boolean drawFrame( int textureId,float[] texMatrix,long timeStamp) {
		// Nothing is drawn unless the queue has more than 3 free slots, so a backed-up stream
		// sheds frames before the encoder.
		if (packetBuffer!=null && packetBuffer.remainingCapacity()>3) {
		} else
			return false;
		currentTexture = textureId;
		// The caller's context, display and draw surface are saved; the encoder surface is made
		// current with that same context so the texture id stays valid, and the originals are
		// restored after the swap.
		EGLContext cntxt = EGL14.eglGetCurrentContext();
		EGLDisplay disp = EGL14.eglGetCurrentDisplay();
		EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		// The window surface over the encoder's input surface is created lazily on the first draw;
		// releaseEncoder() nulls it so a new encoder gets a new surface.
		if (encoderSurface == null) {
			EGLConfig config = EglConfigChooser.chooseConfig(disp, 1, 2);
			if(config==null) throw new RuntimeException("mEglConfig == null");
			int[] surfaceAttribs = { EGL14.EGL_NONE };
			encoderSurface = EGL14.eglCreateWindowSurface(disp, config,   videoEncoder.getInputSurface(), surfaceAttribs, 0);
			if(encoderSurface==null || EGL14.EGL_NO_SURFACE.equals(encoderSurface)) {
				encoderSurface=null;
				Log.e("RenderModule", "Create Encoder surface failed!");
				return false;
			}
		}
		EGL14.eglMakeCurrent(disp, encoderSurface, encoderSurface, cntxt);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		if (drawer == null)
			drawer = new TextureDrawer(new TextureParams(TextureParams.TextureType.TEXTURE_2D));
		GLES20.glViewport(0, 0, videoWidth, videoHeight);

		drawer.draw(currentTexture, texMatrix);
		// The PTS is converted from ms to ns: 1200 ms becomes 1,200,000,000 ns.
		EGLExt.eglPresentationTimeANDROID(disp, encoderSurface, timeStamp * 1000000);
		EGL14.eglSwapBuffers(disp, encoderSurface);
		EGL14.eglMakeCurrent(disp, surface, surface, cntxt);

		return true;

	}

	@Override
	public void run() {
		
		// Raises this thread's priority before it starts looping.
		android.os.Process.setThreadPriority(-16);
		Looper.prepare();
		mLooper=Looper.myLooper();
		// The handler is created under threadLock, and threadReady wakes start(), which needs
		// the handler to send the start message.
		synchronized (threadLock) {
			handler = new EncoderHandler(this);
			threadReady = true;
			threadLock.notify();
		}
		Looper.loop();
		if(verbose) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  video Encoder thread exited");
		// After the loop ends, running, threadReady and handler are cleared, so isRunning() turns
		// false and a later start() can spawn a new thread.
		synchronized (threadLock) {
			running=false;
			threadReady=false;
			handler=null;
		}
	}
	/**
	 * Runs on the encoder thread; encoding becomes true only if setupEncoder() succeeds, and
	 * bitrate adaptation then starts with bitrateListener.
	 */
	private  void handleStartRecording(EncoderConfig config) {
		if(verbose) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  handleStartRecording " + config);
		firstFrameTime = 0; 
		resetTimestamps();
		setupEncoder(config.width, config.height, config.bitrate, config.frameRate, config.packetBuffer);
		FrameRateController.reset(StreamParams.setVideoBitrate(-1));
		FrameRateController.updatePreviewFps(0);

		frameSource = new ThroughputAdaptation();
		frameSource.start(bitrateListener);
	}
	@Override
	public  int start( String mediaUri) {
		verbose=StreamFactory.getInstance().isDebugEnabled("video");
		dynamicDebug=verbose || StreamFactory.getInstance().isDebugEnabled("timestamp");
		renderDebug=StreamFactory.getInstance().isDebugEnabled("render");
		synchronized (threadLock) {
			
			if (running) {
				RTMPMuxer.SdkCLog(4,"qysdk.TextureEncoder  start VideoEncording Failed,encording thread already running");
				return 1;
			}
	        running=true;
			new Thread(this, "TextureMovieEncoder").start();
			// Interrupts are ignored; the loop waits until run() sets threadReady.
			while (!threadReady) {
				try {
					threadLock.wait();
				} catch (InterruptedException ie) {
					// 忽略等待的异常
				}
			}
		}
		stopRequested=false;
		// encoding stays false until the encoder thread finishes setupEncoder(), so frames that
		// arrive earlier are ignored.
		encoding=false;
		startRecording(mediaUri);
		return 1;
	}
	@Override
	public boolean isRunning() {
		synchronized (threadLock) {
			return running;
		}
	}
	@Override
	public void stopRecording() {
		// The flag is set first so the frame path stops at once; stop is queued before quit, so
		// the looper handles it first.
		stopRequested=true;
		if(verbose ||renderDebug) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  sendMessage 1 encording thread: MSG_STOP_RECORDING");
		if(isRunning()) handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
		if(isRunning()) handler.sendMessage(handler.obtainMessage(MSG_QUIT));
		if(frameSource!=null) {
			frameSource.stop();
			frameSource=null;
		}
		if(verbose || renderDebug) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  sendMessage 2 encording thread: MSG_QUIT");
	}
	private  void encodeFrame(long timeStamp) {
		if ( !isStopRequested() && StreamFactory.getInstance().isConnected() && StreamFactory.getInstance().isStarted()) {
			int c=videoEncoder.encode(false, timeStamp>0?(int) timeStamp:-1);
			if(c>0) {
				sentCount+=c;
			}
		}
	}
	private  void setupEncoder( int width, int height, int bitrate, int fps,  PacketQueue packetBuffer) {
		try {
			synchronized (encoderLock) {
				videoEncoder = new VideoEncoderCore(width, height, bitrate, fps, packetBuffer);
				encoding=true;
			}

			videoWidth = width;
			videoHeight = height;
		} catch (IOException ioe) {
			StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR ,IStreamListener.LIVE_MSG_ERROR_ENCODING,1,ioe.getMessage());
		}
	}
	private  void releaseEncoder() {
		if(renderDebug) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  releaseEncoder begin" );
		// Shares encoderLock with drawFrame's caller, so a release never overlaps a draw.
		synchronized (encoderLock) {
			encoding=false;
			currentTexture=0;
			encoderSurface=null;
			drawer=null;
			if(videoEncoder!=null) {
				videoEncoder.release();
				videoEncoder=null;
			}
		}
		if(renderDebug) RTMPMuxer.SdkCLog(1,"qysdk.TextureEncoder  releaseEncoder end" );
	}
	private  void startRecording(String mediaUri) {
		if(verbose) RTMPMuxer.SdkCLog(1, "qysdk.TextureEncoder  Encoder: startRecording()");
		int fps = StreamParams.setVideoFps(-1);
		// The queue capacity is retry count × fps, e.g. 3 retries at 25 fps give 75 packets.
		int maxCnt=StreamParams.getRetryCount()*fps;
		packetBuffer = new PacketQueue(maxCnt);
		int w = StreamFactory.getInstance().getEncodeVideoWide();
		int h = StreamFactory.getInstance().getEncodeVideoHeight();
		EncoderConfig config = new EncoderConfig(packetBuffer, w, h,  StreamParams.setVideoBitrate(-1), fps);
		// The start message is queued before streaming begins. handler exists because start()
		// waited for threadReady.
		handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
		StreamFactory.getInstance().startRecord(mediaUri,packetBuffer);
	}
}
