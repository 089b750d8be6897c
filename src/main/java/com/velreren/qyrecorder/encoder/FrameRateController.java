/*
 * Keeps process-wide static state that turns encoder feedback into a video frame rate.
 * updatePreviewFps is called per frame and measures the delivered rate over windows of
 * sampleIntervalMs, keeping up to ten measurements. adjustBitrateLevel holds a 0–10 level that the
 * bitrate adaptor sets. computeTargetFps combines that level, the best recent measurement and the
 * configured rate into a frame rate, which it stores and getTargetFps returns. reset puts the
 * counters, level and window back to their starting values before a session.
 */
package com.velreren.qyrecorder.encoder;

import android.os.SystemClock;

import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.stream.RtmpStreamer;
import com.velreren.qyrecorder.stream.StreamParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class FrameRateController {
    private static boolean videoEnabled = false;
    /**
     * Length of one measuring window in milliseconds; a window that closes within 200 ms keeps the
     * previous rate instead of computing a new one.
     */
    public static int sampleIntervalMs = 1000;
    private static int sdkVersion = 18;

    /**
     * Level 10 leaves the configured frame rate untouched; lower levels pick smaller multipliers
     * in computeTargetFps.
     */
    private static volatile int bitrateLevel = 10;
    private static volatile float targetFps = 20.f;
    private static volatile float previewFps = 0.0f;
    /**
     * frameCount counts frames since the window last restarted, and frameCountAtSample holds its
     * value at the latest window close; their difference is the number of frames in the current
     * window.
     */
    private static volatile long frameCount = 0;
    private static long sampleStartTime = 0;
    private static volatile long frameCountAtSample = 0;

    public static Object statsLock = new Object();
    public static Object fpsLock = new Object();
    /**
     * Holds at most ten measured rates; computeTargetFps drains it, so each measurement is
     * considered once.
     */
    private static BlockingQueue<Float> fpsHistory = new LinkedBlockingQueue<Float>(10);

    /**
     * While true, every updatePreviewFps call restarts the window and reports 30.
     */
    public static volatile boolean paused = false;

    public static float getTargetFps() {
        synchronized (FrameRateController.fpsLock) {
            return FrameRateController.targetFps;
        }
    }

    /**
     * Adjust BpsLevel
     *
     * @param adjust -1 or -2 lowers the current level by that step,
     *               below -10 only reads it,
     *               any other value sets it, clamped to [0, 10]
     */
    public static int adjustBitrateLevel(final int adjust) {
        synchronized (FrameRateController.fpsLock) {
            if (adjust < -10) {
                return FrameRateController.bitrateLevel;
            }
            if (adjust == -1) {
                FrameRateController.bitrateLevel = (FrameRateController.bitrateLevel > 1) ? (FrameRateController.bitrateLevel - 1) : 0;
            } else if (adjust == -2) {
                FrameRateController.bitrateLevel = (FrameRateController.bitrateLevel > 2) ? (FrameRateController.bitrateLevel - 2) : 0;
            } else {
                // Example: 7 sets 7, 15 sets 10, and -5, -3 or 0 set 0.
                int uLevel = adjust > 10 ? 10 : adjust;
                uLevel = uLevel < 0 ? 0 : uLevel;
                FrameRateController.bitrateLevel = uLevel;
            }
            return FrameRateController.bitrateLevel;
        }
    }

    public static void reset(final int FpsMax) {
        FrameRateController.videoEnabled = StreamFactory.getInstance().isDebugEnabled("video");
        // targetFps starts at the configured rate and previewFps at 30, so computeTargetFps has
        // values before any window closes.
        FrameRateController.targetFps = StreamParams.setVideoFps(-1);
        FrameRateController.previewFps = 30.0f;
        FrameRateController.bitrateLevel = 10;
        FrameRateController.frameCount = 0;
        FrameRateController.sampleStartTime = 0;
        FrameRateController.frameCountAtSample = 0;
        FrameRateController.sdkVersion = RtmpStreamer.getAndroidSdkInt();
        FrameRateController.paused = false;
        FrameRateController.fpsHistory.clear();
    }

    public static float updatePreviewFps(final int frameDecimated) {
        // A negative input only reads the last measured rate and leaves the window alone.
        if (frameDecimated < 0) {
            return FrameRateController.previewFps;
        }
        final long currentTime = SystemClock.elapsedRealtime();
        // Zero does not count a frame; it takes the restart branch below.
        if (frameDecimated > 0) {
            FrameRateController.frameCount++;
        }
        synchronized (FrameRateController.statsLock) {
            // The first call after reset, any call while paused and any zero input open a fresh
            // window at the current time with both counters at zero and report 30, so paused time
            // never lowers the measurement.
            if (0 == FrameRateController.sampleStartTime || FrameRateController.paused || frameDecimated == 0) {
                FrameRateController.previewFps = 30.0f;
                FrameRateController.sampleStartTime = currentTime;
                FrameRateController.frameCountAtSample = FrameRateController.frameCount = 0;
                return FrameRateController.previewFps;
            }
            if (FrameRateController.paused) {
                return FrameRateController.previewFps;
            }
            if (currentTime >= FrameRateController.sampleStartTime + sampleIntervalMs && frameDecimated > 0) {
                if (currentTime - FrameRateController.sampleStartTime > 200) { // 200 ms as the min interval
                    // Frames per second over the real elapsed time: 25 frames over 1000 ms gives
                    // 25.0, and 25 frames over 1250 ms gives 20.0.
                    FrameRateController.previewFps = 1000.f * (FrameRateController.frameCount - FrameRateController.frameCountAtSample) / (currentTime - FrameRateController.sampleStartTime);
                }

                FrameRateController.frameCountAtSample = FrameRateController.frameCount;
                FrameRateController.sampleStartTime = currentTime;

                // Drop the oldest sample when ten are held, so offer on the capacity-10 queue has
                // room.
                if (fpsHistory.size() >= 10) {
                    fpsHistory.poll();
                }
                fpsHistory.offer(FrameRateController.previewFps);
            }
        }
        return FrameRateController.previewFps;
    }

    public static float computeTargetFps(final int setBitrate) {

        // The configured rate serves as the starting cap for fps and as the basis for every
        // threshold below.
        final int targetFpsInt = StreamParams.setVideoFps(-1);
        float previewFps = FrameRateController.previewFps;

        // With two or more samples, use the highest of them and the latest rate: history 18, 22,
        // 19 with a latest rate of 19 gives 22.
        if (fpsHistory.size() > 1) {
            float max = previewFps;
            ArrayList<Float> lastFps = new ArrayList<Float>(fpsHistory.size());
            fpsHistory.drainTo(lastFps, fpsHistory.size());

            Iterator<Float> iter = lastFps.iterator();
            float next;
            while (iter.hasNext()) {
                next = iter.next();
                if (next > max) {
                    max = next;
                }
            }
            previewFps = max;
        }

        // Level 10 keeps this value, so the configured rate is used unchanged.
        float cur_frame_rate = StreamParams.setVideoFps(-1);

        int bitrate_level = adjustBitrateLevel(-100);

        // upper bound for the frame rate
        float fps = targetFpsInt;

        // Average the cap with the measured rate when the device is below API 21, or when the
        // level's share is under the measured share of the configured rate and the measured rate
        // exceeds a third of it. This never happens when the measured rate is above the configured
        // one. Example: configured 20, measured 14, level 5 gives 0.5 < 0.7 and 14 > 6.67, so fps
        // becomes 17.
        if ((sdkVersion < 21
                || ((float) bitrate_level / 10.0 < previewFps / (float) targetFpsInt && previewFps > targetFpsInt / 3.0f))
                && !(previewFps > targetFpsInt)) {
            fps = (fps + previewFps) / 2;
        }


        // From API 19, a cap under 70% of the configured rate (or under 14 when the configured
        // rate is at least 15) is raised to 70%, or to 80% if 70% is not above 12. Configured 15
        // gives 10.5 and then 12; configured 20 gives 14.
        if ((fps < 14 && targetFpsInt >= 15 || fps < targetFpsInt * 7.0f / 10.0f) && sdkVersion >= 19) {
            fps = 7.0f * targetFpsInt / 10.0f;
            if (!(fps > 12)) {
                fps = targetFpsInt * 8.0f / 10.0f;
            }

        }

        final boolean isScreanRecord = StreamFactory.getInstance().isScreenRecord();
        // The cap must exceed this threshold for the smaller multipliers to apply. It is 23 with
        // voice communication audio, 16 for screen recording and 21 otherwise; below API 19 the
        // cap always counts as enough.
        float recordFps = 21;

        if (AudioCaptureThread.useVoiceComm) {
            recordFps = recordFps + 2;
        } else if (isScreanRecord) {
            recordFps = recordFps - 5;
        }
        boolean recordFps_enough = true;
        if (sdkVersion >= 19) {
            recordFps_enough = (fps > recordFps);
        }

        // Each level scales the cap, with a larger factor when the cap is not above the threshold;
        // the parity of the configured rate picks between pairs such as 0.25 and 0.24. Example:
        // level 4, cap 20 and threshold 21 give 20 × 0.45 = 9.0.
        switch (bitrate_level) {
            case 0:
                cur_frame_rate = fps * (recordFps_enough ? 0.2f : ((targetFpsInt % 2 == 0) ? 0.25f : 0.24f));
                break;
            case 1:
                cur_frame_rate = fps * (recordFps_enough ? ((targetFpsInt % 2 == 0) ? 0.25f : 0.24f) : 0.30f);
                break;
            case 2:
                cur_frame_rate = fps * (recordFps_enough ? 0.3f : ((targetFpsInt % 2 == 0) ? 0.35f : 0.36f));
                break;
            case 3:
                cur_frame_rate = fps * (recordFps_enough ? ((targetFpsInt % 2 == 0) ? 0.35f : 0.36f) : 0.40f);
                break;
            case 4:
                cur_frame_rate = fps * (recordFps_enough ? 0.4f : ((targetFpsInt % 2 == 0) ? 0.45f : 0.44f));
                break;
            case 5:
                cur_frame_rate = fps * (recordFps_enough ? ((targetFpsInt % 2 == 0) ? 0.45f : 0.44f) : 0.50f);
                break;
            case 6:
                cur_frame_rate = fps * (recordFps_enough ? 0.5f : 0.55f);
                break;
            case 7:
                cur_frame_rate = fps * (recordFps_enough ? 0.55f : 0.6f);
                break;
            case 8:
                cur_frame_rate = fps * (recordFps_enough ? 0.6f : 0.7f);
                break;
            case 9:
                cur_frame_rate = fps * (recordFps_enough ? 0.7f : 0.75f);
                break;
            case 10:
            default:
                break;
        }

        // From API 19, below level 10 and with a cap under 23, part of the cap is added back. It
        // adds 15% (5% for screen recording) when voice audio is on, the cap is under 16 or the
        // applied bitrate exceeds the computed minimum, and otherwise 10% for camera recording.
        // Continuing the example with a bitrate above the minimum: 9.0 + 3.0 = 12.0.
        if (bitrate_level < 10 && fps < 23.0f && sdkVersion >= 19) {
            final int BpsMin = StreamParams.computeTargetBitrate();
            if (AudioCaptureThread.useVoiceComm || fps < 16.0f || setBitrate > BpsMin) {
                cur_frame_rate += (isScreanRecord ? 0.05f : 0.15f) * fps;
            } else if (fps < 23.0f && fps >= 16.0f && !isScreanRecord) {
                cur_frame_rate += 0.1f * fps;
            }
        } else if (sdkVersion < 19 && bitrate_level < 10 && cur_frame_rate >= 2.0f) {
            cur_frame_rate = cur_frame_rate > 10 ? (cur_frame_rate - 2) : (cur_frame_rate - 1);
        }


        // The floor is 2 from API 19 and 1 below it; level 10 is never floored.
        if (cur_frame_rate < 2.0f && bitrate_level < 10) { // keep a minimum frame rate
            cur_frame_rate = sdkVersion < 19 ? (cur_frame_rate < 1.0f ? 1.0f : cur_frame_rate) : 2;
        }

        // Logs only low-rate changes, and only when video debugging was enabled at reset.
        if ((fps < 12 || cur_frame_rate < 8) && FrameRateController.targetFps != cur_frame_rate && videoEnabled) {
            RTMPMuxer.SdkCLog(3, "qysdk.dynamic"
                    + ",targetFps:" + targetFpsInt
                    + " previewFps:" + FrameRateController.previewFps
                    + " maxFps:" + fps
                    + " cur_frame_rate:[" + FrameRateController.targetFps + "=>" + cur_frame_rate + "]"
                    + " isScreanRecord:" + (isScreanRecord ? "true" : "false")
                    + "androidSdkInt:" + sdkVersion);
        }

        FrameRateController.targetFps = cur_frame_rate;
        return cur_frame_rate;
    }
}
