/*
 * Runs bitrate adaptation for a video stream on its own Looper thread. start launches the thread,
 * waits until run() has created the handler, then sends message 0. Message 0 registers rateAdaptor
 * with RTMPMuxer, resets the muxer's adaptation and starts a self-rescheduling message-2 loop that
 * calls AdaptLoop every 100 to 1100 ms. The registered callback map takes a vector whose sign asks
 * for less or more bitrate, derives a new bitrate, notifies the listener and pushes a level into
 * FrameRateController so the frame rate follows. stop sends message 1, which unregisters the
 * adaptor and quits the looper, after which run() clears the state flags.
 */
package com.velreren.qyrecorder.encoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.stream.StreamParams;

import java.lang.ref.WeakReference;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class ThroughputAdaptation implements Runnable {
    /**
     * Guards the handshake between start and run(): run() sets handler and ready under this lock
     * and notifies the waiting start.
     */
    private Object lock = new Object();
    private volatile AdaptHandler handler;
    private WeakReference<BitrateListener> listenerRef;
    private volatile boolean ready = false;
    private volatile boolean running = false;
    private volatile boolean stopRequested = false;
    /**
     * Static, so it holds the looper of the most recent adaptation thread across instances;
     * message 1 quits and clears it.
     */
    private static Looper adaptLooper;
    private static boolean debugEnabled;



    private class AdaptHandler extends Handler {
        /**
         * Persists across calls; 0 means no bitrate has been applied yet, so the configured
         * bitrate is the starting point.
         */
        private FloatToIntMapper rateAdaptor = new FloatToIntMapper() {
            private int lastBitrate = 0;

            @Override
            public int map(float vector, float predicted) {
                // only adapt while the thread is up and no stop was requested
                if (!(ThroughputAdaptation.this.ready && ThroughputAdaptation.this.running && !ThroughputAdaptation.this.stopRequested)) {
                    return -1;
                }
                final int base_bitrate = StreamParams.setVideoBitrate(-1);
                int setBitrate = (lastBitrate);
                if (setBitrate == 0) {
                    setBitrate = base_bitrate;
                }
                final int currentBitrate = setBitrate;
                // The average of encode width and height in thousands of pixels, so 1280×720 gives
                // 1.0; it scales the floor in bpsMin.
                float narrowSideLen = (StreamFactory.getInstance().getEncodeVideoWide() + StreamFactory.getInstance().getEncodeVideoHeight()) / 2000.0f;

                final int BpsMin = StreamParams.computeTargetBitrate();
                float br_ratio = 1.0f;
                // A zero vector skips all adaptation and returns the current bitrate.
                if (vector != 0.0f) {
                    if (vector < 0.0f) {
                        // A mild drop is cut by at least 1% of the configured bitrate.
                        int minK_bitrate = (setBitrate - base_bitrate / 100);
                        if (!(vector > -5.0f)) { // Vector ranged in  [-5, 0]
                            vector = -5.0f;
                        }
                        float reduce = (setBitrate < BpsMin / 2) ? 0.80f : 0.75f; // fewer reduction if already low
                        // A strong drop scales by 1 - (|v|^0.10 - reduce): v = -1 gives 0.75, and
                        // v = -5 gives about 0.58 (0.62 with the 0.80 reduce). A mild drop uses
                        // exponent 0.07: v = -0.5 gives about 0.80, while v = -0.01 gives about
                        // 1.03, so there the 1% cut decides.
                        if (vector <= -0.99f) {
                            br_ratio -= (float) Math.pow(0.0f - vector, 0.10f) - reduce;
                            // Compound assignment truncates the product back to int.
                            setBitrate *= br_ratio;
                        } else {
                            br_ratio -= (float) Math.pow(0.0f - vector, 0.07f) - 0.75f;
                            setBitrate = Math.min(minK_bitrate, (int) (setBitrate * br_ratio));// control rate more restrictly
                        }
                    } else {  // positive vector increase
                        // A rise is bounded by +5% of the configured bitrate and by at least +2%
                        // of the current one; the 2% floor wins if the two bounds cross.
                        int maxK_bitrate = base_bitrate / 20 + setBitrate; // increase by 5% each time at most
                        int minK_bitrate = setBitrate / 50 + setBitrate; // increase at least by 2% each time

                        if (vector < 0.1f) { // clamp positive vector to [0.1, 1]
                            vector = 0.1f;
                        } else if (vector > 1.0f) {
                            vector = 1.0f;
                        }
                        if (vector >= 1.0f) {
                            br_ratio += 0.1f;
                            setBitrate = Math.max(Math.min(maxK_bitrate, (int) (setBitrate * 1.1f)), minK_bitrate);
                        } else {
                            // Between 0.1 and 1 the ratio is 0.12 + v^0.03, so v = 0.1 gives about
                            // 1.053. With configured 2,000,000 and current 1,000,000, the bounds
                            // are 1,020,000 and 1,100,000 and the result is about 1,053,000.
                            br_ratio += (float) Math.pow(vector, 0.03f) - 0.88f;
                            setBitrate = Math.max(Math.min(maxK_bitrate, (int) (setBitrate * br_ratio)), minK_bitrate);
                        }
                    }
                    final int BpsPercentLevel = 10; // max
                    // The final range is [bpsMin, configured]. bpsMin is 300,000 per unit of the
                    // size average, capped at a sixth of the configured bitrate: 1.0 and 2,000,000
                    // give 300,000.
                    final int bpsMin = Math.min((int) (narrowSideLen * 300000.0f), base_bitrate / 6);
                    setBitrate = Math.max(Math.min(setBitrate, base_bitrate), bpsMin);
                    final float prevFps = FrameRateController.getTargetFps();
                    int prevBitrate = lastBitrate;
                    if (prevBitrate == 0) {
                        prevBitrate = base_bitrate;
                    }

                    // The listener hears only of a real change while adaptation is still active,
                    // and only if the weakly held listener has not been collected.
                    if (prevBitrate != setBitrate
                            && ThroughputAdaptation.this.ready && ThroughputAdaptation.this.running && !ThroughputAdaptation.this.stopRequested) {
                        BitrateListener listener = listenerRef.get();
                        if (listener != null)
                            listener.onBitrateChanged(setBitrate);

                    }
                    if (ThroughputAdaptation.this.ready && ThroughputAdaptation.this.running && !ThroughputAdaptation.this.stopRequested) {
                        // Integer division maps the bitrate to a 0–10 level: 1,053,000 of
                        // 2,000,000 gives 5, which then lowers the frame rate through
                        // computeTargetFps.
                        final int bpsWise = (setBitrate * BpsPercentLevel) / base_bitrate;
                        FrameRateController.adjustBitrateLevel(Math.max(Math.min(bpsWise, BpsPercentLevel), 0));
                        final float fps = FrameRateController.computeTargetFps(setBitrate);

                        if (debugEnabled && (fps != prevFps || setBitrate != prevBitrate)) {
                            RTMPMuxer.SdkCLog(1, "qysdk.dynamic"
                                    + ",br_ratio:" + br_ratio
                                    + ",Vector:" + vector
                                    + ",predicted:" + predicted
                                    + ",setBitrate(" + prevBitrate + "=>" + setBitrate + ")"
                                    + ",Fps:(" + prevFps + "=>" + fps + ")"
                                    + ",BpsPercent:" + ((float) bpsWise / 10.0f)
                                    + ",BpsMin:" + bpsMin);
                        }
                        // lastBitrate advances only here. An unchanged result, or one computed
                        // after adaptation stopped, returns the bitrate this call started from.
                        if (setBitrate != prevBitrate) {
                            lastBitrate = setBitrate;
                            return setBitrate;
                        }
                    }
                }
                return currentBitrate;
            }
        };

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            switch (what) {
                case 0: { // reset adaptation and schedule the video loop
                    RTMPMuxer.setAdaptationListener(rateAdaptor);
                    RTMPMuxer.AdaptReset(
                            SystemClock.elapsedRealtime(),
                            StreamParams.debugModules,
                            StreamConfig.getBiNotifyFrequency(),
                            StreamParams.setVideoBitrate(-1),
                            !StreamParams.setRtmpMode(-1)
                    );
                    // Starts the message-2 loop 500 ms after the reset; each pass then schedules
                    // the next one.
                    sendEmptyMessageDelayed(2, 500L);
                    if (debugEnabled) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  video throughputAdapt MSG_VIDEO_ADAPTATION sendDelayed");
                    }

                }
                break;
                case 1: {// MSG_ADAPT_QUIT
                    if (debugEnabled) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  throughputAdapt mLooper.quit()");
                    }
                    // Clears the adaptor registration before the looper quits; run() then
                    // continues past Looper.loop() and clears the flags.
                    RTMPMuxer.setAdaptationListener(null);
                    if (adaptLooper != null) {
                        adaptLooper.quit();
                        adaptLooper = null;
                    }
                }
                break;
                case 2: {// MSG_VIDEO_ADAPTATION
                    final long currentTime = SystemClock.elapsedRealtime();
                    final int BUFFER_UPDATE_INTERVAL = 0;
                    final int BITRATE_ADJUST_INTERVAL = 1100;
                    final boolean audioWorking = AudioCaptureThread.useVoiceComm;
                    final int BpsMax = StreamParams.setVideoBitrate(-1);
                    final int bpsDef = StreamParams.computeTargetBitrate();
                    // The result is used as the delay to the next pass, clamped to [100, 1100] ms,
                    // so 50 becomes 100 and 5000 becomes 1100.
                    int interval = RTMPMuxer.AdaptLoop(currentTime, BUFFER_UPDATE_INTERVAL, audioWorking, BpsMax, bpsDef);

                    int duration = Math.min(interval, BITRATE_ADJUST_INTERVAL);
                    duration = Math.max(100, duration);
                    sendEmptyMessageDelayed(2, duration);
                }
                break;
                case 3: // reschedules itself every second
                    sendEmptyMessageDelayed(3, 1000L);
                    break;

                default:
                    RTMPMuxer.SdkCLog(4, "qysdk.Adaptation  Unhandled msg what=" + what);
                    break;
            }

        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        Looper.prepare();
        // Looper.prepare() must come before both myLooper() and the creation of AdaptHandler,
        // whose no-argument Handler constructor binds to this thread's looper.
        adaptLooper = Looper.myLooper();
        synchronized (this.lock) {
            this.handler = new AdaptHandler();
            this.ready = true;
            this.lock.notify();
        }
        // Blocks and dispatches messages until message 1 quits the looper.
        Looper.loop();
        if (debugEnabled) {
            RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  video throughputAdapt thread exited");
        }
        // Resetting running lets a later start create a new thread.
        synchronized (this.lock) {
            this.running = false;
            this.ready = false;
            this.handler = null;
        }
    }

    public void start(BitrateListener listener) {
        debugEnabled = StreamFactory.getInstance().isDebugEnabled("video");
        if (debugEnabled) {
            RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  startAdaptation");
        }
        synchronized (this.lock) {
            // A second start while running only logs an error; the listener is not replaced.
            if (this.running) {
                RTMPMuxer.SdkCLog(4, "qysdk.Adaptation  startAdaptation Failed,ThroughputAdaptation thread already running");
                return;
            }
            this.running = true;
            this.listenerRef = new WeakReference<>(listener);
            new Thread(this, "ThroughputAdaptation").start();
            // Waits until run() has created the handler, so message 0 below has a target; an
            // interrupt only resumes the wait.
            while (!this.ready) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ie) { }
            }
        }
        // Cleared after the thread is ready and before message 0 registers the adaptor, so map is
        // active once the reset runs.
        this.stopRequested = false;
        if (this.handler != null)
            handler.sendMessage(handler.obtainMessage(0));
    }

    public void stop() {
        // Set first, so map returns -1 at once, even before message 1 is handled.
        this.stopRequested = true;
        if (debugEnabled) {
            RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  stopAdaptation");
        }
        // Message 1 is sent only when there is a running thread to quit.
        if (this.running && this.handler != null) {
            if (debugEnabled) {
                RTMPMuxer.SdkCLog(1, "qysdk.Adaptation  sendMessage 1 throughputAdapt thread: MSG_ADAPT_QUIT");
            }
            this.handler.sendMessage(handler.obtainMessage(1));
        }
    }
}
