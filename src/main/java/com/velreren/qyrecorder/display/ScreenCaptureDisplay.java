/*
 * Captures the device screen through a MediaProjection virtual display, redraws each frame with
 * OpenGL ES onto an encoder render surface, and streams it together with microphone audio.
 * startRecord, on the caller's thread, checks state, sets stream parameters, starts audio capture,
 * then spawns a looper thread (run) and blocks until that thread reports ready. The thread's
 * ScreenHandler handles numbered messages in queue order: 1 prepares EGL, textures and filters, 3
 * starts the encoder, 2 creates the virtual display, 0 renders a frame, 4 releases everything and
 * 5 quits the looper. Frame callbacks, the lock-screen and private-mode setters, and a main-thread
 * status checker all feed that handler, sharing volatile flags or state guarded by lock.
 */
package com.velreren.qyrecorder.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import com.velreren.qyrecorder.IScreenCaptureDisplay;
import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.audio.Recorder;
import com.velreren.qyrecorder.audio.RecorderFactory;
import com.velreren.qyrecorder.device.DeviceQuality;
import com.velreren.qyrecorder.egl.EglCore;
import com.velreren.qyrecorder.egl.RenderSurface;
import com.velreren.qyrecorder.gl.GLCameraFilter;
import com.velreren.qyrecorder.gl.GLTextureUtils;
import com.velreren.qyrecorder.stream.RtmpStreamer;
import com.velreren.qyrecorder.stream.StreamParams;
import com.velreren.qyrecorder.stream.UrlResolver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class ScreenCaptureDisplay implements SurfaceTexture.OnFrameAvailableListener, IScreenCaptureDisplay, Runnable {

    /**
     * 4x4 texture transform reused for every frame: filled from sourceTexture and handed to the
     * filter before each draw, so no array is allocated per frame.
     */
    private final float[] mTransformMatrix = new float[16];

    /**
     * Counts consecutive repeat-frame messages (arg1 != 0) and is reset to 0 by each real frame;
     * it only throttles logging in handleFrameAvailable.
     */
    private volatile long mEmptyFrameCount = 0l;
    private MediaProjection mediaProjection;
    private MediaProjection.Callback projectionCallback;
    private AudioCaptureThread audioThread = null;
    private long startTime;
    private String outputUrl;
    /**
     * Static, so shared by all instances; prepareSurface overwrites both with the encode size
     * after computeVideoParams, and that size then drives the texture buffer, filter, cover image
     * and the reported GLSize.
     */
    private static int surfaceWidth = 1280;
    private static int surfaceHeight = 720;
    private SurfaceTexture sourceTexture;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this object; statusChecker runs there, not on the display thread.
     */
    private Handler mainHandler = new Handler();
    private static boolean debugLog = false;
    private static boolean displayLog = false;
    private VirtualDisplay virtualDisplay;

    private WeakReference<Context> contextRef;

    private EglCore eglCore;
    private RenderSurface renderSurface;
    private GLCameraFilter filter;
    private int textureId;
    private Surface sourceSurface;

    /**
     * Used only divided: 2000 / 200 gives the 10 ms checker period, and 2000 / fps gives the stall
     * threshold after which the last frame is resent.
     */
    private static final int REPORTINTERVAL = 2000;//ms
    private volatile long lastRenderTime = 0;
    /**
     * Reposts itself every 10 ms. Once a frame has rendered (lastRenderTime != 0) and none
     * followed within 2000 / fps ms, for example 80 ms at 25 fps with integer division, it sends
     * message 0 with arg1 = 1 so the display thread redraws the last image as a duplicate.
     * StreamParams.setVideoFps(-1) is read here as the current rate, as computeVideoParams also
     * does.
     */
    private Runnable statusChecker = new Runnable() {

        @Override
        public void run() {
            // Returning without reposting ends the loop once the display thread has cleared
            // screenHandler; handleRelease also removes pending runs.
            if (screenHandler == null) {
                return;
            }
            //长时间没有新帧时，重复提交上一帧
            mainHandler.postDelayed(statusChecker, REPORTINTERVAL / 200);

            long time = SystemClock.elapsedRealtime();
            if (lastRenderTime != 0 && time >= lastRenderTime + REPORTINTERVAL / StreamParams.setVideoFps(-1)) {
                screenHandler.sendMessage(screenHandler.obtainMessage(0, 1, (int) (SystemClock.elapsedRealtime() - startTime)));
            }
        }
    };

    /**
     * Set by startRecord and cleared by handleRelease or thread exit; while true a second
     * startRecord returns -3.
     */
    private volatile boolean mRecordStarted = false;
    /**
     * Written only on the display thread through a posted runnable, unlike mLockScreenStatus,
     * which the caller writes directly.
     */
    private boolean screenLocked = false;
    private volatile boolean mLockScreenStatus = false;
    private boolean projectionGranted;


    /**
     * Set under lock in startRecord before the thread starts and cleared under lock after its
     * looper ends; a true value makes startRecord return -6 and lets stopRecord post teardown
     * messages.
     */
    private volatile boolean mThreadRunning;
    /**
     * Becomes true once the handler exists; startRecord waits on lock for it, and the setters
     * refuse to post before it.
     */
    private volatile boolean ready;
    /**
     * Set by stopRecord; stops new frame and setter posts and skips a still-queued encoder start.
     */
    private volatile boolean stopping;


    private ScreenHandler screenHandler;

    /**
     * Static looper of the display thread; message 5 quits it and sets it to null so a second quit
     * message does nothing.
     */
    private static Looper handlerLooper;
    /**
     * Drawn instead of the filter output while useFilter is false (private mode).
     */
    private CoverImage coverImage = null;
    private boolean useFilter = true;
    /**
     * Monitor that guards screenHandler, ready and mThreadRunning and that startRecord waits on
     * for ready.
     */
    private Object lock = new Object();

    /**
     * Static, so one encoder is shared by every instance; startRecord checks whether it is still
     * running from an earlier session.
     */
    private static Recorder videoEncoder = RecorderFactory.createRecorder();


    /**
     * When the projection is null, reports the error and returns with projectionGranted false, so
     * a later startRecord returns -2.
     */
    public ScreenCaptureDisplay(Context context, MediaProjection mp) {
        if (mp == null) {
            RTMPMuxer.SdkCLog(4, "mp == null please check recordscreen permission");
            StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE, 3, "MediaProjection == null please check recordscreen permission");
            return;
        }
        // Only the application context is kept, and only weakly, so no Activity is held by the
        // display thread.
        context = context.getApplicationContext();

        this.contextRef = new WeakReference<>(context);
        mediaProjection = mp;
        displayLog = StreamFactory.getInstance().isDebugEnabled("display");
        projectionGranted = true;
        StreamFactory.getInstance().setAudioActive(1);
        mEmptyFrameCount = 0l;
    }

    /**
     * Releases the Surface before the SurfaceTexture it wraps, then the render surface;
     * handleRelease calls it after the virtual display and filters are gone and before the EGL
     * context is destroyed.
     */
    private void releaseSurfaces() {
        if (sourceSurface != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  mSourceSurface");
            sourceSurface.release();
            sourceSurface = null;
        }

        if (sourceTexture != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  mSourceTexture");
            sourceTexture.release();
            sourceTexture = null;
        }

        if (renderSurface != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  mRenderSurface");
            renderSurface.release();
            renderSurface = null;
        }
    }

    /**
     * Starts the microphone thread once per session, only when no thread exists and
     * StreamParams.setExternalAudio(-2) returns false; startRecord sets that parameter from
     * cacheMills just before calling this. Captured audio goes to the stream factory's output
     * sink.
     */
    private void startAudio() {
        if (audioThread == null && !StreamParams.setExternalAudio(-2))
        {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay handleStartCapture,start AudioRecord");
            audioThread = new AudioCaptureThread();
            audioThread.setName("audio_render");
            audioThread.setSink(StreamFactory.getInstance().getOutput());
            audioThread.start();
        }
    }

    /**
     * Clears the sink before dropping the reference so a stopping thread has nowhere to deliver;
     * because audioThread is nulled, the calls from stopRecord, handleRelease and the -6 path of
     * startRecord do nothing after the first.
     */
    private void stopAudio() {
        if (audioThread != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  stopRecord, stop audio");
            audioThread.requestStop();
            audioThread.setSink(null);
            audioThread = null;
        }
    }

    /**
     * handleRelease calls this first so the projection stops drawing into sourceSurface before
     * that surface is released.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  stopVideoCapture");
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Forwards audio to the stream encoder only while the audio mix mode is above 0; startRecord
     * sets that mode from gopParams.
     */
    @Override
    public void audioDataAvailable(byte[] buf, int offset, int length, int channels, int bitsPerSample, float gain) {
        if (StreamParams.setAudioMixMode(-2) > 0)
            StreamFactory.getInstance().encodeFrame(buf, offset, length, channels, bitsPerSample, gain);
    }

    @Override
    public void audioRecordSilent(boolean isSlient) {
        // Silence maps to audio active 0, sound to 1.
        StreamFactory.getInstance().setAudioActive(isSlient ? 0 : 1);
    }

    @Override
    public void noticeLockScreenStatus(final boolean locked) {
        // A repeated status is ignored. The volatile flag is updated at once so onFrameAvailable
        // stops posting while locked, even when the call then returns for not being ready.
        if (mLockScreenStatus == locked)
            return;

        if (debugLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay noticeLockScreenStatus("
                    + mLockScreenStatus + "=>" + locked + ")");

        mLockScreenStatus = locked;
        synchronized (lock) {
            if (!ready) {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay noticeLockScreenStatus() can't be called before startRecord()");
                return;
            }
        }
        // Runs on the display thread so screenLocked changes in order with frame messages; the
        // extra frame message redraws straight away, and handleFrameAvailable does not mark video
        // ready while locked.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                screenLocked = locked;
                if (screenHandler != null && !stopping) {
                    screenHandler.sendMessage(screenHandler.obtainMessage(0, 0, (int) (SystemClock.elapsedRealtime() - startTime)));
                }
            }
        };

        if (this.screenHandler != null && !stopping) {
            screenHandler.post(runnable);
        }
    }

    /**
     * Only stops and drops the projection; threads, encoder and GL objects are torn down by
     * stopRecord through the display thread.
     */
    @Override
    public void onDestroy() {

        if (debugLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  onDestroy start");

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (debugLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  onDestroy end!");

    }

    /**
     * Static and starting at -1, so the first callback always logs a large interval.
     */
    private static long lastFrameTime = -1;

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        if (this.screenHandler != null && !mLockScreenStatus && !stopping)
            this.screenHandler.sendMessage(this.screenHandler
                    .obtainMessage(0, 0, (int) (SystemClock.elapsedRealtime() - startTime)));

        long curTime = SystemClock.elapsedRealtime();
        int intervalRef = displayLog ? 40 : 100;
        if (curTime - lastFrameTime > intervalRef) {
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay video refresh interval is: " + (curTime - lastFrameTime));
        }
        lastFrameTime = curTime;
    }

    @Override
    public void run() {
        // Display thread body: owns the looper, the handler, the EGL context and every GL call.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        displayLog = StreamFactory.getInstance().isDebugEnabled("display");
        Looper.prepare();
        handlerLooper = Looper.myLooper();
        // Messages are queued under lock before the loop starts, so they run as 1, 3, 2: surfaces
        // exist before the encoder starts and before the virtual display draws into sourceSurface.
        // ready is set before notify, so the waiting startRecord cannot miss the wakeup.
        synchronized (lock) {
            screenHandler = new ScreenHandler(this);
            startTime = SystemClock.elapsedRealtime();
            screenHandler.sendEmptyMessage(1);
            ready = true;
            stopping = false;
            lock.notify();
            screenHandler.sendEmptyMessage(3);
            screenHandler.sendEmptyMessage(2);
        }
        // Blocks until message 5 quits the looper.
        Looper.loop();

        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  display thread exiting");
        // Clearing these under lock after the loop ends lets a later startRecord spawn a new
        // thread.
        mRecordStarted = false;
        synchronized (lock) {
            mThreadRunning = false;
            ready = false;
            screenHandler = null;
        }
    }

    @Override
    public void setPrivateModeImage(final Bitmap bm, final Rect area) {
        synchronized (lock) {
            if (!ready) {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay setPrivateModeImage() can't be called before startRecord()");
                return;
            }
        }
        Runnable runnable;

        if (bm != null) {
            final Bitmap copy = bm.copy(bm.getConfig(), true);
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (coverImage != null)
                        coverImage.setCoverImage(copy, area);
                    copy.recycle();
                    useFilter = false;
                    if (debugLog) {
                        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay PrivateModeImage turn on");
                    }
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    useFilter = true;
                    if (debugLog) {
                        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay PrivateModeImage turn off");
                    }
                }
            };
        }

        if (this.screenHandler != null && !stopping) {
            screenHandler.post(runnable);
        }
        if (debugLog) {
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay setPrivateModeImage end");
        }
    }

    @Override
    public int startRecord(String url, int cacheMills, boolean autoReconnect, int maxRetryTimes) {
        debugLog = StreamFactory.getInstance().isDebugEnabled("stream")
                || StreamFactory.getInstance().isDebugEnabled("video");
        int sdkInt = RtmpStreamer.getAndroidSdkInt();
        if (sdkInt < 21) {
            RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay startRecord..android SDK_INT must >= 21");
            StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE, 1, "android version must >= 5.0");
            return -1;
        }

        if (!this.projectionGranted) {
            StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE, 2, "screen recorder failed, need permission!");
            return -2;
        }

        int errorID = 0;
        if (mRecordStarted ||
                videoEncoder.isRunning() ||
                StreamFactory.getInstance().isStarted()
                || url == null || url.length() < 8) {
            if (url == null || url.length() < 8) {
                errorID = -5;
                RTMPMuxer.SdkCLog(3, "qysdk.ScreenCaptureDisplay  startRecord,errorID:" + errorID + "startRecord input:"
                        + (url == null ? "addr==null" : url));
                StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START, 1, "startRecord input:"
                        + (url == null ? "addr==null" : url));
            }
            if (mRecordStarted || StreamFactory.getInstance().isStarted()) {
                errorID = -3;
                if (debugLog) {
                    RTMPMuxer.SdkCLog(3, "qysdk.ScreenCaptureDisplay  startRecord,errorID:" + errorID + ",mRecordStarted:" + mRecordStarted
                            + ",stream.isStarted():" + (StreamFactory.getInstance().isStarted() ? "true" : "false")
                            + ",video.isRecording():" + (videoEncoder.isRunning()));
                }
                StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_START, 0, "don't startRecord again before stopRecord is called");
            } else if (videoEncoder.isRunning()) {
                errorID = -4;
                videoEncoder.stopRecording();
                if (debugLog) {
                    RTMPMuxer.SdkCLog(3, "qysdk.ScreenCaptureDisplay  startRecord,errorID:" + errorID + ",mRecordStarted:" + mRecordStarted
                            + ",stream.isStarted():" + (StreamFactory.getInstance().isStarted() ? "true" : "false")
                            + ",video.isRecording():" + (videoEncoder.isRunning()));
                }
                StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_RECORD_INTERVAL, 4, "retry startRecord after 2 seconds, mediaCodec is stopping");
            }
            return errorID;
        }

        if (debugLog) {
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay startRecord: " + url);
        }

        UrlResolver resolver = new UrlResolver();
        this.outputUrl = resolver.resolveUrl(url, cacheMills, autoReconnect, maxRetryTimes);
        StreamParams.setExternalAudio(cacheMills > 0 ? 1 : 0);
        // When StreamParams.isAudioModeUnrestricted(-1) is false, any positive cacheMills above 1
        // gives 2 and anything else gives 1; otherwise a cacheMills of 0 or less gives 0 and a
        // positive value passes through. For example, 500 gives 2 in the first case and 500 in the
        // second.
        int gopParams = cacheMills;
        if (!StreamParams.isAudioModeUnrestricted(-1))
            gopParams = cacheMills > 1 ? 2 : 1;
        else if (cacheMills <= 0)
            gopParams = 0;

        StreamParams.setAudioMixMode(gopParams);

        // Video is marked not ready until handleFrameAvailable draws a real frame while unlocked.
        StreamFactory.getInstance().setVideoReady(false, true);

        //start Audio record
        startAudio();

        // Thread creation and the ready wait share the lock, so run cannot publish ready before
        // this thread waits on it.
        synchronized (lock) {
            mRecordStarted = true;
            if (mThreadRunning) {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay  start VideoEncording Failed,"
                        + "encording thread already running");
                stopAudio();
                return -6;
            }
            mThreadRunning = true;

            // spin up the thread
            Thread mPlaybackThread = new Thread(this, "ScreenCaptureDisplay");
            mPlaybackThread.start();

            // The loop guards against spurious wakeups; an interrupt is only logged and the wait
            // resumes.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay " + ie.toString());
                }
            }
        }
        if (debugLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay startRecord OK");
        return 0;
    }

    @Override
    public int stopRecord() {
        synchronized (lock) {
            //停止MicCapture
            stopAudio();

            stopping = true;
            if (mThreadRunning) {
                screenHandler.sendEmptyMessage(4);
                screenHandler.sendEmptyMessage(5);
            } else {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay  screen msg thread not running");
                return 0;
            }
        }
        return 0;
    }

    /**
     * Static, holding the display only weakly, so queued messages do not keep it alive; a message
     * for a collected display is logged and dropped.
     */
    private static class ScreenHandler extends Handler {
        private WeakReference<ScreenCaptureDisplay> mWeakPresentation;

        public ScreenHandler(ScreenCaptureDisplay presentation) {
            mWeakPresentation = new WeakReference<>(presentation);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            ScreenCaptureDisplay presentation = mWeakPresentation.get();
            if (presentation == null) {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay got message for dead ScreenCaptureDisplay");
                return;
            }

            switch (what) {
                case 0:
                    presentation.handleFrameAvailable(inputMessage.arg1, inputMessage.arg2);
                    break;
                case 1:
                    presentation.prepareSurface();
                    break;
                case 2:
                    presentation.startVideoCapture();
                    break;
                case 3:
                    // If stopRecord came before this message ran, the encoder is not started only
                    // to be stopped by message 4.
                    if (!presentation.stopping) {
                        presentation.startEncoder();
                    }
                    break;
                case 4:
                    presentation.handleRelease();
                    break;
                case 5:
                    // handlerLooper is static, so this quits whichever display looper is current.
                    if (handlerLooper != null) {
                        handlerLooper.quit();
                        handlerLooper = null;
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the display thread and leaves the EGL context current there for every later GL call.
     * The render surface is first made at the current encode size so that GL can run;
     * computeVideoParams may then lower that size. Any exception is logged and swallowed, leaving
     * some fields null, which handleFrameAvailable skips over.
     */
    private void prepareSurface() {
        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay prepareSurface begin");
        try {
            this.eglCore = new EglCore(null, 1);

            int width = StreamFactory.getInstance().getEncodeVideoWide();
            int height = StreamFactory.getInstance().getEncodeVideoHeight();

            this.renderSurface = new RenderSurface(eglCore, width, height);
            this.renderSurface.makeCurrent();

            computeVideoParams();
            surfaceWidth = StreamFactory.getInstance().getEncodeVideoWide();
            surfaceHeight = StreamFactory.getInstance().getEncodeVideoHeight();

            // For example, 1920x1080 on a weak GPU becomes 848x480, so the first render surface is
            // discarded and a new one made at that size.
            if(width!=surfaceWidth || height!=surfaceHeight)//分辨率变化
            {
                if (this.renderSurface != null) {
                    if (displayLog)
                        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  mRenderSurface recreate");
                    this.renderSurface.release();
                    this.renderSurface = null;
                }

                this.renderSurface = new RenderSurface(eglCore, surfaceWidth,surfaceHeight);
                this.renderSurface.makeCurrent();
            }

            //set clear color
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

            // Must follow makeCurrent, because buildDeviceInfo reads the GL renderer string from
            // the current context.
            String deviceInfo = buildDeviceInfo();
            if (debugLog) {
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay " + deviceInfo);
            }

            //add OES Texture
            this.textureId = GLTextureUtils.createOesTexture();
            // The virtual display draws into sourceSurface, which feeds this SurfaceTexture and
            // its external OES texture at the surface size.
            this.sourceTexture =  new SurfaceTexture(this.textureId);
            this.sourceTexture.setDefaultBufferSize(surfaceWidth,surfaceHeight);
            this.sourceSurface = new Surface(this.sourceTexture);

            this.filter = new GLCameraFilter();
            this.filter.init();
            this.filter.setInputSize(surfaceWidth, surfaceHeight);
            this.filter.setViewSize(surfaceWidth, surfaceHeight);
            // The listener is attached last, so frame callbacks only arrive once the filter and
            // textures exist.
            this.sourceTexture.setOnFrameAvailableListener(this);

            // Made at the surface size so the private-mode image can stand in for a full frame.
            coverImage = new CoverImage(contextRef.get());
            coverImage.prepare(surfaceWidth, surfaceHeight);

        } catch (Exception e) {
            e.printStackTrace();
            RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay handlePrepareSurface ERROR: " + e.getMessage());
        }
        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay prepareSurface end");
    }

    /**
     * Order matters: stop the checker and the screen source, then audio and the encoder, then GL
     * objects while the context is still current, then surfaces, and finally the EGL context
     * itself.
     */
    private void handleRelease() {
        mRecordStarted = false;
        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay handleRelease begin!");
        mainHandler.removeCallbacks(statusChecker);
        releaseVirtualDisplay();
        stopAudio();
        stopVideoEncoder();
        releaseFilters();

        if (coverImage != null) {
            coverImage.release();
            coverImage = null;
        }

        releaseSurfaces();
        releaseEgl();
        RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay handleRelease end!");
    }

    private void startVideoCapture() {
        // Creates the display only once; the guard makes a repeated message 2 do nothing.
        if (virtualDisplay == null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay handleStartCapture MediaProjection createVirtualDisplay");

            try {
                // The display has the encode size and density 1, and draws into sourceSurface. A
                // denied projection is reported rather than thrown. From API 34 a callback must be
                // registered before the display is created.
                if (projectionCallback == null) {
                    projectionCallback = new MediaProjection.Callback() { };
                    mediaProjection.registerCallback(projectionCallback, null);
                }
                this.virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                        StreamFactory.getInstance().getEncodeVideoWide(), StreamFactory.getInstance().getEncodeVideoHeight(),
                        1, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, this.sourceSurface, null, null);

            } catch (SecurityException se) {
                RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay caller does not have permission to createVirtualDisplay " + se.toString());
                StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE, 4, "please check recordscreen permission. " + "SecurityException is: " + se.toString());
            }
        }
    }

    /**
     * lastRenderTime is reset so the checker sends no duplicates until a real frame has rendered;
     * its first run comes 1 s later.
     */
    private void startEncoder() {
        //启动MediaCodec, 设置传出地址
        videoEncoder.start(this.outputUrl);

        //start CheckStatus
        lastRenderTime = 0;
        mainHandler.postDelayed(statusChecker, 1000L);
        mEmptyFrameCount = 0;
    }

    /**
     * Lowers encode size and frame rate on weak GPUs. Example: 1920x1080 at 30 fps with a score of
     * 0.4 gives wh = 3000, so the first branch scales the short side to 480: ratio 2.25, width
     * 853. Then wh = 1333 and bitrate = 39990, above 19920, so fps drops to 15, and alignment
     * gives 848x480.
     */
    private void computeVideoParams() {
        int width = StreamFactory.getInstance().getEncodeVideoWide();
        int height = StreamFactory.getInstance().getEncodeVideoHeight();
        int fps = StreamParams.setVideoFps(-1);
        int originalFps = fps;

        // The score is compared only against 0.5, 0.6 and 0.7 below; lower values take the
        // stronger reductions.
        float gpuperformance = DeviceQuality.getFilterScale(contextRef.get(), 1);

        int resizeW = width;
        int resizeH = height;

        int wh = width + height;
        int bitrate = wh * fps;

        // && binds tighter than ||, so the matching hardware name alone forces the 480 path
        // whatever the size or score.
        if (wh >= 2000 && gpuperformance <= 0.5f || Build.HARDWARE.startsWith("hi3650")) {
            int length = width < height ? width : height;
            float ratio = length / 480.0f;

            if (length == width) {
                resizeW = 480;
                resizeH = Math.round(height / ratio);
            } else {
                resizeW = Math.round(width / ratio);
                resizeH = 480;
            }
            wh = resizeW + resizeH;
            bitrate = wh * fps;
        } else if (wh >= 2992 && gpuperformance < 0.7f) {
            int length = width < height ? width : height;
            float ratio = length / 720.0f;

            if (length == width) {
                resizeW = 720;
                resizeH = Math.round(height / ratio);
            } else {
                resizeW = Math.round(width / ratio);
                resizeH = 720;
            }
            wh = resizeW + resizeH;
            bitrate = wh * fps;
        }

        // Each tier's two comparisons reduce to the lower bound, so the limits in effect are
        // 19920, 26560 and 33200; above 2320 for wh, the cap drops a further 5 fps.
        if (gpuperformance < 0.5f && (bitrate > 30000 || bitrate > 19920)) {
            if (fps > 15)
                fps = 15;
        } else if (gpuperformance < 0.6f && (bitrate > 30000 || bitrate > 26560)) {
            int tempFps = 20;
            if (wh > 2320)
                tempFps = 15;

            if (fps > tempFps)
                fps = tempFps;


        } else if (gpuperformance < 0.7f && (bitrate > 40000 || bitrate > 33200)) {
            int tempFps = 25;
            if (wh > 2320)
                tempFps = 20;

            if (fps > tempFps)
                fps = tempFps;
        }

        StreamParams.setVideoFps(fps);
        //宽高对齐到8的倍数
        resizeW = resizeW & 0xff8;
        resizeH = resizeH & 0xff8;
        StreamParams.setEncodeSize(resizeW, resizeH);

        if (displayLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay setVideoParams fps:"
                    + originalFps + "=>" + fps + ",width*height:"
                    + width + "*" + height + "=>" + resizeW + "*" + resizeH);
    }

    /**
     * The context is detached from this thread before it is destroyed.
     */
    private void releaseEgl() {
        if (eglCore != null) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  releaseEGL");
            eglCore.makeNothingCurrent();
            eglCore.release();
            eglCore = null;
        }
    }

    private void stopVideoEncoder() {
        if (videoEncoder != null && videoEncoder.isRunning()) {
            if (debugLog)
                RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  stopRecord, stop video Encoder");
            videoEncoder.stopRecording();
        }
    }

    private void releaseFilters() {
        if (this.filter != null) {
            this.filter.release();
            this.filter = null;
        }

        if (debugLog)
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay  releaseFilters");
    }

    /**
     * message is arg1: 0 for a real frame, non-zero for a repeat from statusChecker; arg is not
     * used. Logs on repeat counts 1, 101, 201 and so on. updateTexImage latches the newest buffer;
     * with none new, the previous image is drawn again. The drawn texture goes to the encoder and
     * lastRenderTime is stamped for the checker. Errors are logged and the frame is skipped.
     */
    public void handleFrameAvailable(int message, int arg) {
        if (!mThreadRunning || !ready) {
            RTMPMuxer.SdkCLog(3, "qysdk.ScreenCaptureDisplay handleFrameAvailable,Running:" + mThreadRunning + "Ready:" + ready);
            return;
        }

        if (message != 0) {
            mEmptyFrameCount++;
        } else {
            mEmptyFrameCount = 0;
        }

        if (mEmptyFrameCount % 100 == 1) {
            RTMPMuxer.SdkCLog(1, "qysdk.ScreenCaptureDisplay handleFrameAvailable,"
                    + "duplicate frame,"
                    + "at time:" + SystemClock.elapsedRealtime() + " empltyFrameCount:" + mEmptyFrameCount + " curFrame:" + message);
        }

        try {
            if (mThreadRunning && ready) {
                if (this.renderSurface != null && this.sourceTexture != null)
                    this.sourceTexture.updateTexImage();
            }

            if (mThreadRunning && ready) {
                if (this.renderSurface != null && this.sourceTexture != null && this.filter != null && videoEncoder != null) {
                    // Draws into the render surface's default framebuffer, cleared to the
                    // transparent black that prepareSurface set.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    this.sourceTexture.getTransformMatrix(mTransformMatrix);
                    this.filter.setTransformMatrix(mTransformMatrix);
                    // In private mode the cover image's texture goes to the encoder in place of
                    // the screen.
                    int texture = useFilter ? this.filter.drawTexture(textureId) : coverImage.drawForTexture();
                    this.renderSurface.swapBuffers();
                    videoEncoder.newframeAvailable(texture);
                    lastRenderTime = SystemClock.elapsedRealtime();
                }
            }

        } catch (Exception e) {
            RTMPMuxer.SdkCLog(4, "qysdk.ScreenCaptureDisplay handleFrameAvailable ERROR: " + e.getMessage());
        }

        // Only a real frame drawn while unlocked marks video ready, so repeats and lock screens
        // never signal it.
        if (!screenLocked && message == 0) {
            StreamFactory.getInstance().setVideoReady(true, true);
        }

    }

    /**
     * Publishes device fields, the GL renderer and the current surface size to StreamConfig's
     * extra parameters and returns a one-line summary for the log; it needs a current GL context
     * for glGetString.
     */
    public String buildDeviceInfo() {
        Map<String, String> extraObject = new HashMap<String, String>();
        extraObject.put("hardware", Build.HARDWARE);
        extraObject.put("board", Build.BOARD);
        extraObject.put("model", Build.MODEL);
        extraObject.put("manuf", Build.MANUFACTURER);
        extraObject.put("Android", Build.VERSION.RELEASE);
        extraObject.put("SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        extraObject.put("product", Build.PRODUCT);
        extraObject.put("recordSdk", "1.0.2.79");
        extraObject.put("Render", GLES20.glGetString(GLES20.GL_RENDERER));
        extraObject.put("GLSize", surfaceWidth + "x" + surfaceHeight);
        extraObject.put("avSource", "0_screen");
        StreamConfig.setExtraParams(extraObject);

        StringBuilder info = new StringBuilder();
        info.append("Build.HARDWARE:");
        info.append(Build.HARDWARE);
        info.append(" BOARD:");
        info.append(Build.BOARD);
        info.append(" MODEL:");
        info.append(Build.MODEL);
        info.append(" MANUFACTURER:");
        info.append(Build.MANUFACTURER);
        info.append(" Build.VERSION.RELEASE:");
        info.append(Build.VERSION.RELEASE);
        info.append(" VERSION.SDK_INT:");
        info.append(Build.VERSION.SDK_INT);
        info.append(" PRODUCT:");
        info.append(Build.PRODUCT);
        info.append(" FINGERPRINT:");
        info.append(Build.FINGERPRINT);
        return info.toString();
    }
}
