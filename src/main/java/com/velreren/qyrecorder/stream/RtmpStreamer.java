/*
 * Streams encoded audio and video to a server through an RTMPMuxer, in rtmp mode (AAC-encoded
 * audio) or rtc mode (raw PCM with computed timestamps). startRecord prepares the audio encoder,
 * the audio packet queue and an optional mixing thread, then starts EncodeTask on its own thread;
 * EncodeTask opens and connects the muxer, sets the shared base time, and runs pumpQueues, which
 * interleaves the caller's video queue and the audio queue by timestamp and writes each packet. A
 * Handler-posted statistics runnable samples send counters once per second, publishes QOS JSON and
 * raises poor-network, poor-QOS and recovery info events. stopRecord closes the stream, and its
 * elapsedTime value stops the runnable. Most statistics fields are static, so every instance
 * shares them.
 */
package com.velreren.qyrecorder.stream;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.BufferProcessor;
import com.velreren.qyrecorder.audiomix.AudioMixer;
import com.velreren.qyrecorder.audiomix.ThreadedAudioMixer;
import com.velreren.qyrecorder.encoder.AudioEncoder;
import com.velreren.qyrecorder.encoder.AudioTimeStamp;
import com.velreren.qyrecorder.encoder.VideoEncoderCore;
import com.velreren.qyrecorder.queue.Packet;
import com.velreren.qyrecorder.queue.PacketQueue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.ListIterator;

import net.butterflytv.rtmp_client.RTMPMuxer;
import net.butterflytv.rtmp_client.RtmpInformation;

public class RtmpStreamer extends StreamParams {

    /**
     * Debug switches read from StreamFactory in startStream. Because they are static, the latest
     * start sets them for all instances.
     */
    private static boolean streamLogEnabled;
    private static boolean mediaLogEnabled;
    private static boolean timestampLogEnabled;
    private static boolean videoLogEnabled;
    private IStreamListener.OnErrorListener errorListener;
    private IStreamListener.OnInfoListener infoListener;
    /**
     * Created only when setAudioMixMode(-2) is positive. encodeFrame pushes PCM into it, and it
     * hands mixed blocks to pcmSink.
     */
    private AudioMixer pcmSender;
    // receives the mixed pcm data and hands it to the encoder (rtmp) or the packet queue (rtc)
    private AudioMixer.OutputSink pcmSink = new AudioMixer.OutputSink() {
        @Override
        public int write(byte[] data, int length) {
            // setBaseTime(-1L) is used here only as a read of the base time. startStream sets that
            // time to 0 and EncodeTask sets it just before setConnected(true), so nothing is
            // encoded or queued until the connection is up. Every path except the rtmp encode
            // returns 0.
            if (0L != setBaseTime(-1L) && isStarted() && !isStoped() && isConnected()
                    && setBaseTime(-1L) != 0L) {
                // setRtmpMode(-1) true is the rtmp path, as the log labels show, and encodes
                // straight into the audio queue.
                if (isStarted() && !isStoped() && isConnected() && setRtmpMode(-1)) {
                    // aacEncoder is created only in rtmp mode, so this branch and the one below
                    // are exclusive.
                    return aacEncoder.encode(data, length, 0L, audioQueue);
                }
                if (isStarted() && !isStoped() && isConnected() && !setRtmpMode(-1)) {
                    // In rtc mode the PCM is queued unencoded, and audioEncoder supplies only its
                    // timestamp.
                    boolean isStereo = audioStereo;
                    // Bytes per sample frame: 2 per channel, so 4 for audioStereo and 2 for mono.
                    int sampleBytes = (isStereo ? 2 : 1) * 2;
                    // length can be any byte count from the mixer. Only whole sample frames are
                    // queued.
                    int remainder = length % sampleBytes;
                    int alignedLength;
                    // Trims a trailing partial sample. For example, audioStereo length 3842 has
                    // remainder 2 and is sent as 3840.
                    if (remainder != 0) {
                        RTMPMuxer.SdkCLog(4, "qysdk.Streamer audio pcm data length:" + length + " divided by " + sampleBytes + " with remainder:" + remainder);
                        alignedLength = length - remainder;
                    } else {
                        alignedLength = length;
                    }
                    // The timestamp clock starts with the first block written after connection, so
                    // getTimestamp counts from that block.
                    if (audioEncoder.getStartTick() == 0L) {
                        audioEncoder.start();
                    }
                    // The timestamp is read before the frames of this block are added, so each
                    // block carries the time of its first sample. setTimestamp(true, ...) records
                    // it as the latest audio encoder time, which the statistics and pumpQueues
                    // read.
                    int timestamp = (int) audioEncoder.getTimestamp();
                    // The result is used only as tsNumber, which throttles the log below.
                    int tsNumber = audioEncoder.addFrames(-1);
                    setTimestamp(true, timestamp);
                    audioQueue.put(data, 0, alignedLength, timestamp, 0, 0);
                    int samplesPerFrame;
                    // Inside this rtc branch the mode check is false, so samplesPerFrame resolves
                    // to 960, matching the AudioTimeStamp(48000, 960) made in startStream.
                    if (setRtmpMode(-1)) {
                        samplesPerFrame = 1024;
                    } else {
                        samplesPerFrame = 960;
                    }
                    // Counts whole frames in the block. For rtc audioStereo, 960 samples * 4 bytes =
                    // 3840 bytes is one frame.
                    audioEncoder.addFrames(alignedLength / ((audioStereo ? 4 : 2) * samplesPerFrame));
                    // Values over 150 force the log line below whatever the throttle says.
                    int diff2Realtime = audioEncoder.getDelay();
                    // This check uses the untrimmed length. A block that is not a whole number of
                    // frames is still queued, but it gets a level 4 log instead of the periodic
                    // one.
                    if (length % (samplesPerFrame * (audioStereo ? 4 : 2)) != 0) {
                        RTMPMuxer.SdkCLog(4, "qysdk.Streamer " + (setRtmpMode(-1) ? "rtmp" : "rtc") + " timestamp input error, pcm data length:" + length);
                    } else if (tsNumber % (timestampLogEnabled ? 50 : 300) == 0 || timestamp < (timestampLogEnabled ? 2000 : 300) || diff2Realtime > 150) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Streamer " + (setRtmpMode(-1) ? "rtmp" : "rtc") + " [timestamp:" + timestamp + ",diff2Realtime:" + diff2Realtime + "]; tsNumber:" + tsNumber + ",audio pcm datalength:" + length);
                    }
                }
            }
            return 0;
        }
    };
    /**
     * Runs EncodeTask. It is not a daemon, so it keeps the process alive until pumpQueues returns.
     */
    private Thread encodeThread = null;
    private AudioEncoder aacEncoder = null;
    private AudioTimeStamp audioEncoder = null;
    /**
     * The one connection per instance. EncodeTask opens it, pumpQueues writes to it and
     * closeStream closes it. Statistics and publish info go through static RTMPMuxer calls.
     */
    private RTMPMuxer rtmpMuxer = new RTMPMuxer();
    private String outputUrl;
    private int reconnectCount;
    /**
     * Written by the encoding thread when it leaves run(). It is volatile so other threads see the
     * change.
     */
    private volatile boolean streamThreadExited;
    /**
     * addSentBytes is called after each successful write, and addPacketBytes(1) after each IDR or
     * slice video packet. getPacketBytes therefore counts sent video frames.
     */
    private TrafficStats2 packetStats = new TrafficStats2();
    /**
     * Static tick of the last muxer buffer-time poll in pumpQueues. It throttles how often
     * getCurrentInfo is called.
     */
    private static long lastWriteTick;
    /**
     * Owned by this class and rebuilt on each start. The video queue comes from the startRecord
     * caller.
     */
    private PacketQueue audioQueue;
    private PacketQueue videoQueue;
    /**
     * Both caps are recomputed in startStream. pumpQueues treats a size above cap-5 as nearly full
     * and drains or drops.
     */
    int audioQueueCap = 100;
    int videoQueueCap = 100;
    /**
     * Set once EncodeTask has called connect. Until then getLivePublishInfo returns a warning
     * instead of querying the muxer.
     */
    private boolean connectServerCalled=false;
    /**
     * Consecutive encodeFrame calls with no data. It resets on real data or after the 50th empty
     * call.
     */
    private int silentAudioCount=0;

    /**
     * Period of statsRunnable in seconds. historyWindow and the post delays are derived from it.
     */
    private static  int statIntervalSec=1;
    /**
     * Tick of the last rate sample. It is -1 before connection, and 0 (set by EncodeTask) means
     * the next run takes the current tick.
     */
    private static long statsStartTick;

    /**
     * Both histories are newest-first. addFirst adds a sample and removeLast trims the oldest.
     */
    private static LinkedList<Long> audioBitrate = new LinkedList<Long>();
    private static LinkedList<Float> videoFps = new LinkedList<Float>();
    /**
     * With statIntervalSec 1 this is 12 samples. It is computed once at class load.
     */
    private static final int historyWindow=12/statIntervalSec;// 12 seconds
    /**
     * Run state of statsRunnable: -1 while waiting for the connection, -101 after stopRecord, 0
     * when EncodeTask connects, then seconds of connected run.
     */
    private static volatile long elapsedTime=0;
    /**
     * Each holds the elapsedTime of its last event (net-poor report, QOS-poor report, forced
     * drop), so a report can be held back until enough seconds have passed.
     */
    private static long lastGlobalSlot=0;
    private static long lastBadQosSlot=0;
    private static long lastForceSlot=0;

    /**
     * Tick and render-frame count of the last render-fps sample.
     */
    private static long lastSample_tick=0;
    private static long lastpts=0;
    /**
     * perfValue is the latest render fps. perfMax keeps the previous value above 0.1 for when the
     * current one drops near zero.
     */
    private static float perfValue=0;
    private static float perfMax=0;

    /**
     * Returns the platform API level. 18 is returned only if the conversion throws.
     */
    public static int getAndroidSdkInt() {
        int sdkVersion;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {
            Log.e("qysdk.Streamer ", e.toString());
            sdkVersion = 18;
        }
        return sdkVersion;
    }

    /**
     * Returned by getOutput as the audio entry point. Capture data is forwarded as source 0 at
     * volume 1.0.
     */
    private BufferProcessor audioListener = new BufferProcessor() {
        @Override
        public int process(byte[] buffer, int size, int timestamp, int flags) {
            // While audio is inactive the data is zeroed, not dropped, so silent frames keep the
            // audio timeline moving.
            if (!isAudioActive()) {
                java.util.Arrays.fill(buffer, 0, Math.min(size, buffer.length), (byte) 0);
            }
            return encodeFrame(buffer, size, 0, timestamp, flags, 1.00f);
        }
    };

    /**
     * A call with both started and stopped flags set only logs. Otherwise the statistics runnable
     * is scheduled and polls every 100 ms until EncodeTask sets elapsedTime to 0.
     */
    @Override
    public void startRecord(String url, PacketQueue videoQueue) {
        if (isStarted() && isStoped()) {
            RTMPMuxer.SdkCLog(4, "qysdk.Streamer startRecord Again,but streaming run seconds:" + elapsedTime);
        } else {
            elapsedTime = -1;
            statsStartTick = -1;
            handler.postDelayed(statsRunnable, statIntervalSec*1000);

            startStream(url, videoQueue);
        }
    }

    /**
     * Order matters here: flags and counters are reset and the queues sized before the encoding
     * thread starts, because that thread reads audioQueue, videoQueue and the caps at once.
     */
    private void startStream(String url, PacketQueue queue) {
        videoLogEnabled = StreamFactory.getInstance().isDebugEnabled("video");
        timestampLogEnabled = StreamFactory.getInstance().isDebugEnabled("timestamp");
        boolean logEnabled = videoLogEnabled || StreamFactory.getInstance().isDebugEnabled("audio");
        mediaLogEnabled = logEnabled;
        streamLogEnabled = logEnabled || StreamFactory.getInstance().isDebugEnabled("stream");
        connectServerCalled = false;
        setStarted(true);
        setConnected(false);
        setNeedReconnect(false);
        outputUrl = url;
        reconnectCount = 0;
        if (mediaLogEnabled) {
            RTMPMuxer.SdkCLog(1, "qysdk.Streamer startStream Video Params:width=" + getEncodeVideoWide() + " heigth=" + getEncodeVideoHeight() + " frameRate=" + setVideoFps(-1) + "rotate=" + setRotation(-1) + " ");
        }
        if (isStarted()) {
            // rtmp mode gets an AAC encoder and rtc mode a 48 kHz timestamp source with 960-sample
            // frames. Only one of them is created per start.
            if (setRtmpMode(-1)) {
                aacEncoder = new AudioEncoder(false);
            } else {
                audioEncoder = new AudioTimeStamp(48000, 960);
            }
            perfValue = 0;
            latest_video_ts = -1;
            latest_audio_ts = -1;
            packetStats.reset();
            // A zero base time holds back pcmSink and the statistics until EncodeTask sets the
            // real base time on connect.
            setBaseTime(0L);
            setTimestamp(true, 0L);
            setTimestamp(false, 0L);
            int retryCount = getRetryCount();
            // One AAC frame is 1024 samples at 44.1 kHz, so this is the number of audio frames in
            // retryCount+5 seconds. Example: retryCount 10 gives 15*44100/1024 = 645.
            audioQueueCap = (int) ((retryCount + 5) * 44100L / 1024L);
            // retryCount seconds of video. Example: 10 retries at 25 fps gives 250. This cap only
            // sets the drain and drop thresholds, as the queue itself comes from the caller.
            videoQueueCap = retryCount * setVideoFps(-1);
            audioQueue = new PacketQueue(audioQueueCap);
            videoQueue = queue;
            EncodeTask task = new EncodeTask(url);
            encodeThread = new Thread(task);
            encodeThread.setName("encoding_stream");
            encodeThread.setDaemon(false);
            encodeThread.start();
            // The mixer starts after the encoding thread. Blocks it outputs before the connection
            // are dropped by pcmSink's base-time check.
            if (setAudioMixMode(-2) > 0) {
                pcmSender = new ThreadedAudioMixer(setAudioMixMode(-2), audioStereo ? 2 : 1);
                pcmSender.setOutput(pcmSink);
                pcmSender.setDebug(mediaLogEnabled);
                pcmSender.start();
            }
            RTMPMuxer.SdkCLog(1, "qysdk.Streamer start stream thread");
        }
    }

    /**
     * Returns 0 when not started. After a close it returns 1 if isStoped() is still false;
     * closeStream's own result is always 0.
     */
    @Override
    public int stopRecord( ) {
        elapsedTime = -101; // stops the statistics runnable
        int ret = 0;
        if (isStarted()) {
            int closeRet = closeStream();
            if (!isStoped())
                ret = 1;
            ret |= closeRet;
            if (ret != 0) {
                RTMPMuxer.SdkCLog(4, "qysdk.Streamer mStreamer.stop Failed; stop()=" + closeRet + "; isStoped()=" + (isStoped() ? "true" : "false"));
            }
        }

        return ret;
    }

    @Override
    public void setOnErrorListener(IStreamListener.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(IStreamListener.OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * Forwards to the error listener and returns false when none is set.
     */
    @Override
    public boolean dispatchError(int what, int extra, int ret, String hintMessage) {
        boolean handled = false;
        if (errorListener != null) {
            handled = errorListener.onError(what, extra, ret, hintMessage);
        }
        return handled;

    }

    /**
     * Like dispatchError, but for info events. It is called from the statistics Handler thread,
     * the encoding thread and closeStream's caller, so listeners run on any of these.
     */
    public boolean dispatchInfo(int what, int extra, String hintMessage) {
        boolean ret = false;
        if (infoListener != null) {
            ret = infoListener.onInfo(what, extra, hintMessage);
        }

        return ret;
    }

    /**
     * setStarted(false) comes first so that pumpQueues, pcmSink and encodeFrame, which all check
     * isStarted, stop feeding the muxer before it is closed. The close time is logged at level 3
     * when over one second. UNPUBLISH is sent even after a failed connection.
     */
    private int closeStream() {
        if (isStarted()) {
            setStarted(false);
            connectServerCalled = false;
            if (pcmSender != null) {
                pcmSender.stop();
            }
            if (aacEncoder != null) {
                aacEncoder.stop();
                aacEncoder = null;
            }

            long tick_closeRtmp = SystemClock.elapsedRealtime();
            RTMPMuxer.SdkCLog(1, "qysdk.Streamer " + (setRtmpMode(-1) ? "rtmp" : "rtc") + "_close() begin");
            rtmpMuxer.close();
            setConnected(false);
            tick_closeRtmp = SystemClock.elapsedRealtime() - tick_closeRtmp;
            RTMPMuxer.SdkCLog((tick_closeRtmp> 1000) ? 3 : 1, "qysdk.Streamer " + (setRtmpMode(-1) ? "rtmp" : "rtc") + "_close() used milliSecond:" + tick_closeRtmp + ";send infoMsg: LIVE_MSG_INFO_STREAM_UNPUBLISH");

            dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_STREAM_UNPUBLISH, "");
        }
        return 0;
    }

    /**
     * Static running totals for calc_audio_bitrate. totalOutBytes accumulates the deltas and
     * lastOutBytes keeps the previous counter.
     */
    private static long totalOutBytes;
    private static long lastOutBytes;

    /**
     * sentKbits is a running counter. The result is its increase per second since lastTick, and a
     * smaller value than last time counts as a reset. The counter is forced to 0 when not
     * streaming. Example: 1000 to 1500 over 1000 ms gives 500.
     */
    private long calc_audio_bitrate(long lastTick, long now, long sentKbits) {
        // Once not streaming, the counter is treated as 0, which the next call reads as a reset.
        if (!isStarted() || isStoped()) {
            sentKbits = 0;
        }
        long audiobit;
        if (sentKbits >= lastOutBytes)
            audiobit = (sentKbits - lastOutBytes) * 1000 / (now - lastTick);
        else
            audiobit = 1000 * sentKbits / (now - lastTick);// counter was reset since the last sample

        // The same delta as the rate, so a reset adds the whole new counter value.
        totalOutBytes += (sentKbits >= lastOutBytes) ?sentKbits - lastOutBytes: sentKbits;
        lastOutBytes = sentKbits;
        return audiobit;
    }

    /**
     * Created with the Looper of the thread that builds this object, so statsRunnable runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs once per statIntervalSec after connection. Each run samples render fps and send
     * counters, publishes QOS JSON, and may raise QOS-poor, net-poor or recover events and change
     * the reconnect flag.
     */
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Negative values are state markers rather than seconds.
                if (elapsedTime < 0) {// elapsedTime init by -1
                    // -1 repolls after 100 ms. Any other negative value, such as -101 from
                    // stopRecord, ends the chain by not reposting.
                    if (elapsedTime == -1)
                        handler.postDelayed(this, statIntervalSec*100);
                    return;
                }

                // Zero is seen only on the first run after EncodeTask sets elapsedTime, so
                // histories and slots restart for each connection.
                if(elapsedTime<=0) {// first run after the stream thread started, reset the statistics
                    lastForceSlot = 0;
                    lastGlobalSlot =0;
                    lastBadQosSlot = 0;

                    videoFps.clear();
                    audioBitrate.clear();
                    lastSample_tick = 0;
                    lastpts = getRenderFrameCount();
                }
                // The next run is posted before the work below, so an exception later in this run
                // does not stop sampling.
                elapsedTime+=statIntervalSec;
                handler.postDelayed(this, statIntervalSec*1000);

                long now = SystemClock.elapsedRealtime();
                // EncodeTask set 0 at connect, so the first rate sample spans from this run.
                if (statsStartTick == 0) {
                    statsStartTick = now;
                }

                // Render fps is sampled on the push-status period, with 100 ms slack for Handler
                // jitter.
                if (lastSample_tick == 0) {
                    lastSample_tick = now;
                    lastpts = getRenderFrameCount();
                } else if (now > (lastSample_tick+StreamConfig.getPushStatusFrequency()-100)) {
                    long pts = getRenderFrameCount();

                    // QOS is computed and published only while the muxer reports a connection and
                    // this streamer is started, not stopped and connected.
                    if(rtmpMuxer.isConnected()>0 && isStarted() && !isStoped() && isConnected()) {
                        // Milliseconds since the base time, the same clock as the packet
                        // timestamps.
                        long streamTime=SystemClock.elapsedRealtime()-setBaseTime(-1L);
                        long lastPacketTimestampEncode2encoder_audio =getTimestamp(true);
                        long lastPacketTimestampEncode2encoder_video =getTimestamp(false);
                        long lastPacketTimestampEncode2audio;
                        long lastPacketTimestampEncode2video;
                        long lastPacketTimestampEncode2stream;
                        long lastPacketTimestampEncode2stream_audio;
                        long lastPacketTimestampEncode2stream_video;

                        // Encoder lag: how far the newest encoded audio timestamp trails now. It
                        // is 0 before any audio is encoded.
                        lastPacketTimestampEncode2audio = (lastPacketTimestampEncode2encoder_audio <=0) ?0:(streamTime - lastPacketTimestampEncode2encoder_audio);
                        // Send lag: how far the newest sent audio packet trails now. It is 0
                        // before any is sent.
                        lastPacketTimestampEncode2stream = (latest_audio_ts<0)?0:(streamTime - latest_audio_ts);
                        // When the encoder is ahead of what was sent (packets waiting in the
                        // queue), the larger lag is used, otherwise the encoder lag. Example:
                        // streamTime 10000, encoder 9900, sent 9000 gives lags 100 and 1000, and
                        // the result is 1000.
                        lastPacketTimestampEncode2stream_audio=(latest_audio_ts>0 && lastPacketTimestampEncode2encoder_audio>latest_audio_ts)?((lastPacketTimestampEncode2stream>lastPacketTimestampEncode2audio)?lastPacketTimestampEncode2stream:lastPacketTimestampEncode2audio):lastPacketTimestampEncode2audio;

                        lastPacketTimestampEncode2video = (lastPacketTimestampEncode2encoder_video <=0) ?0 :(streamTime - lastPacketTimestampEncode2encoder_video);
                        lastPacketTimestampEncode2stream = (latest_video_ts<0)?0:(streamTime - latest_video_ts);
                        lastPacketTimestampEncode2stream_video=(latest_video_ts>0 && lastPacketTimestampEncode2encoder_video>latest_video_ts)?((lastPacketTimestampEncode2stream>lastPacketTimestampEncode2video)?lastPacketTimestampEncode2stream:lastPacketTimestampEncode2video):lastPacketTimestampEncode2video;
                        // The reported delay is the larger of the audio and video delays.
                        lastPacketTimestampEncode2stream=lastPacketTimestampEncode2stream_audio>lastPacketTimestampEncode2stream_video?lastPacketTimestampEncode2stream_audio:lastPacketTimestampEncode2stream_video;
                        // Example: 2501 with audio larger becomes 2500. With video larger, 2500
                        // becomes 2501.
                        if (lastPacketTimestampEncode2stream >=2000) {
                            // even value: audio is the larger delay, odd value: video is
                            if(lastPacketTimestampEncode2stream_audio>lastPacketTimestampEncode2stream_video)
                                lastPacketTimestampEncode2stream -=  (lastPacketTimestampEncode2stream & 1);
                            else
                                lastPacketTimestampEncode2stream |= 1;
                        }
                        // Saved before overwriting, so a later near-zero sample can fall back to
                        // it.
                        if(perfValue>0.1)
                            perfMax= perfValue;//keep previous value
                        // Frames rendered per second since the last sample. Example: 30 frames
                        // over 1000 ms gives 30.0, rounded below to two decimals.
                        perfValue = (float) (pts -lastpts) * 1000 / (now - lastSample_tick);
                        perfValue=new BigDecimal(perfValue).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
                        float cpuValue= (float) 0;
                        cpuValue=new BigDecimal(cpuValue).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
                        String QOS_SETTING="{\"QOS_render_fps\":"+perfValue
                                +",\"QOS_encode_delay\":"+lastPacketTimestampEncode2stream
                                +",\"QOS_cpu_usage\":"+cpuValue
                                +"}";

                        // Low render fps or over 300 ms delay is logged at warning level with the
                        // full breakdown.
                        if(perfValue<5 || cpuValue>92 || lastPacketTimestampEncode2stream>300)
                            RTMPMuxer.SdkCLog(3, "qysdk.Streamer C2N_QOS_SETTING "+ QOS_SETTING+ ",delay:[a:" +lastPacketTimestampEncode2stream_audio+",v:" +lastPacketTimestampEncode2stream_video+"];" + "latest TS2stream[a:"+latest_audio_ts+",v:"+latest_video_ts+"];" + "latest TS2encoder[a:"+lastPacketTimestampEncode2encoder_audio+",v:"+lastPacketTimestampEncode2encoder_video+"]");

                        // The QOS JSON is pushed to the muxer on every sample while connected.
                        RTMPMuxer.setLivePublishInfo("C2N_QOS_SETTING", QOS_SETTING);
                    }

                    lastSample_tick = now;
                    lastpts = pts;
                }
                // Rate samples start from the second run and need at least 500 ms since the
                // previous one, which also keeps the divisors in calcVideoFps and
                // calc_audio_bitrate positive.
                if (elapsedTime > statIntervalSec && now >= (statsStartTick + statIntervalSec*500)) {
                    RtmpInformation rtmpinfo = RTMPMuxer.getCurrentInfo();

                    // Sent-video-frame rate, capped at the configured fps plus 1. Example: 25 fps
                    // caps at 26.
                    float fps = calcVideoFps(statsStartTick, now, rtmpinfo.getSendVideoNumTotal());
                    videoFps.addFirst(fps>(setVideoFps(-1)+1)?(float)(setVideoFps(-1)+1): fps);
                    // Total sent bytes to kbits, rounded by adding 500 before the shift (+ binds
                    // tighter than >>). Example: 1,000,000 bytes gives 8,000,500 >> 10 = 7812.
                    long audiobit = rtmpinfo.getSendPacketSizeTotal()*8L + 500L >> 10;

                    // The kbit rate times 1000 is bits per second. Negative results are clamped to
                    // 0.
                    audiobit = calc_audio_bitrate(statsStartTick, now, audiobit)*1000;
                    if (audiobit <= 0)
                        audiobit = 0;
                    audioBitrate.addFirst(audiobit);// unit is bps, not kbps
                    statsStartTick = now;
                    // The history keeps max(historyWindow, qosContinueSeconds) samples, and the oldest
                    // are dropped.
                    int qosSamples = (qosContinueSeconds / statIntervalSec) > 0 ? (qosContinueSeconds / statIntervalSec) : 0;
                    int historyLimit = historyWindow >= qosSamples ? historyWindow : qosSamples;
                    if (videoFps.size() > (historyLimit))
                        videoFps.removeLast();
                    if (audioBitrate.size() > (historyLimit))
                        audioBitrate.removeLast();

                    // The QOS-poor check needs qosContinueSeconds > 0, at least that long since the
                    // last report, and at least half a window of samples. It averages the newest
                    // qosContinueSeconds samples, so each count is at least 1.
                    if(qosContinueSeconds>0 && elapsedTime > (qosContinueSeconds + lastBadQosSlot)
                            && videoFps.size() >= historyWindow/2 && audioBitrate.size() >= historyWindow/2) {
                        // verifyQOSPoor
                        long sumOfBitrate = 0;
                        int sumOfBitrateCount = 0;
                        // Sums only the newest qosSamples entries, because the lists are
                        // newest-first.
                        for(ListIterator<Long> it1 = audioBitrate.listIterator(); it1.hasNext() && (sumOfBitrateCount<qosSamples);) {
                            sumOfBitrate += it1.next();
                            ++sumOfBitrateCount;
                        }

                        float sumOfVideoFps = 0;
                        int sumOfVideoFpsCount = 0;
                        for(ListIterator<Float> it2 = videoFps.listIterator(); it2.hasNext() && (sumOfVideoFpsCount<qosSamples);) {
                            sumOfVideoFps += it2.next();
                            ++sumOfVideoFpsCount;
                        }

                        // The average is turned back into kbit/s before it is compared with
                        // qosMinFps.
                        long avBitRate = sumOfBitrate / sumOfBitrateCount/1000;
                        float videoFrameRate = sumOfVideoFps / sumOfVideoFpsCount;

                        // On a mobile network the thresholds drop. Example: qosMinFps 20 gives a
                        // bitrate limit of 10 and an fps limit of min(10, 5) = 5.
                        boolean needMinvS= StreamFactory.getInstance().isMobileNetwork();// lower thresholds
                        if (avBitRate < qosMinFps && isConnected()) {
                            float savedBitrate = needMinvS ? qosMinFps / 2 : qosMinFps;
                            float savedFPS;
                            if(needMinvS) {
                                savedFPS = (qosMinFps / 2.0F > 5.0F) ? 5.0F : qosMinFps / 2.0F;
                            }else {
                                savedFPS = qosMinFps;
                            }
                            // When render fps has fallen to 0.2 or less, the previous higher value
                            // stands in as the achievable fps.
                            float realMaxFPS=perfValue;
                            if(perfValue<=0.2F && perfMax>perfValue)
                                realMaxFPS=perfMax;
                            // On mobile, render fps of 1 or less sets the fps limit to 0.3.
                            // Otherwise the limit is at most half the achievable render fps.
                            if(needMinvS){
                                if(perfValue<=1.0F)
                                    savedFPS= 0.3F;
                                else if(savedFPS>(realMaxFPS/2.0F) && realMaxFPS>0.1F)
                                    savedFPS= realMaxFPS/2.0F;
                            }
                            // Both low bitrate and low fps are needed. The return skips the
                            // net-poor check for this run, and lastBadQosSlot spaces the next
                            // report by qosContinueSeconds.
                            if (avBitRate < savedBitrate && videoFrameRate <= savedFPS) {
                                dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_QOS_POOR, new StringBuilder().append("{\"dropFrameCount\":").append(getSentCount()).append(",").append("\"avBitRate\":").append(avBitRate).append(",\"videoFrameRate\":").append(videoFrameRate).append("}").toString());
                                RTMPMuxer.SdkCLog(1, "qysdk.Streamer LIVE_MSG_INFO_QOS_POOR{\"dropFrameCount\":" + getSentCount() + ",\"avBitRate\":" + avBitRate + ",\"videoFrameRate\":" + videoFrameRate + "}");
                                lastBadQosSlot = elapsedTime;
                                return;
                            }
                        }
                    }
                    // Runs at most once every 12 seconds after a net report. It needs half a
                    // window of samples and averages the newest historyWindow of them.
                    if (elapsedTime > (12 + lastGlobalSlot)
                            && videoFps.size() >= historyWindow/2 && audioBitrate.size() >= historyWindow/2) {
                        // verifyNetPoor
                        long sumOfBitrate = 0;
                        int sumOfBitrateCount = 0;
                        for(ListIterator<Long> it1 = audioBitrate.listIterator(); it1.hasNext() && (sumOfBitrateCount<historyWindow);) {
                            sumOfBitrate += it1.next();
                            ++sumOfBitrateCount;
                        }

                        float sumOfVideoFps = 0;
                        int sumOfVideoFpsCount = 0;
                        for(ListIterator<Float> it2 = videoFps.listIterator(); it2.hasNext() && (sumOfVideoFpsCount<historyWindow);) {
                            sumOfVideoFps += it2.next();
                            ++sumOfVideoFpsCount;
                        }

                        long avBitRate = sumOfBitrate / sumOfBitrateCount/1000;

                        float videoFrameRate = sumOfVideoFps / sumOfVideoFpsCount;

                        boolean needMinvS= StreamFactory.getInstance().isMobileNetwork();// lower thresholds

                        float savedFPSminBitrate;
                        float savedFPS = 4.0F;
                        // Mobile limits are halved and capped at 4. Example: minFps3G 10 gives 5,
                        // which is over 4, so savedFPS stays 4, while minFps2G 6 gives 3.
                        if(needMinvS){
                            savedFPSminBitrate = (minFps2G/2.0F>4.0F) ?4.0F:minFps2G/2.0F;
                            if (!(minFps3G/2.0F>4.0F))
                                savedFPS = minFps3G/2.0F;
                        }else {
                            savedFPSminBitrate = minFps2G;
                            savedFPS = minFps3G;
                        }
                        // Same render-fps fallback and mobile limit rules as in the QOS check,
                        // applied to both limits.
                        float realMaxFPS=perfValue;
                        if(perfValue<=0.2F && perfMax>perfValue)
                            realMaxFPS=perfMax;
                        if(needMinvS){
                            if(perfValue<=1.0F) {
                                savedFPS= 0.3F;
                                savedFPSminBitrate = 0.3F;
                            }
                            else {
                                if(savedFPSminBitrate>(realMaxFPS/2.0F) && realMaxFPS>0.1F)
                                    savedFPSminBitrate= realMaxFPS/2.0F;
                                if(savedFPS>(realMaxFPS/2.0F) && realMaxFPS>0.1F)
                                    savedFPS= realMaxFPS/2.0F;
                            }
                        }

                        // The latest audio and video encoder timestamps. The reconnect rules below
                        // act only when the two are close, which is read as both encoders still
                        // producing.
                        long lastFrameDelta_audio=getTimestamp(true);
                        long lastFrameDelta_video=getTimestamp(false);
                        // Degraded-network branch: the latest bitrate sample is below
                        // maxBitrateKbps and fps is below savedFPS (the 12-second average on
                        // mobile, the latest sample otherwise), or getSentCount() is over 4, and
                        // the stream must be connected.
                        if (((audiobit < maxBitrateKbps && (needMinvS?videoFrameRate:fps)<savedFPS) || getSentCount()>4) && isConnected()) {
                            // The 2G level needs the average bitrate below minBitrateKbps and fps
                            // below the lower limit, or getSentCount() over 30.
                            if ((avBitRate < minBitrateKbps && (needMinvS?videoFrameRate:fps)<savedFPSminBitrate) || getSentCount()>30) {
                                dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_NET_POOR2G, new StringBuilder().append("{\"dropFrameCount\":").append(getSentCount()).append(",").append("\"avBitRate\":").append(avBitRate).append(",\"videoFrameRate\":").append(needMinvS ?videoFrameRate:fps).append("}").toString());
                                RTMPMuxer.SdkCLog(3, "qysdk.Streamer LIVE_MSG_INFO_NET_POOR2G{\"dropFrameCount\":" + getSentCount() + ",\"avBitRate\":" + avBitRate + ",\"videoFrameRate\":" + videoFrameRate + "} bps:"+audiobit+" VS Bps3G:"+maxBitrateKbps+" fps:"+fps+" VS Fps2G:"+savedFPSminBitrate);

                                // Both slots mark this second: lastGlobalSlot delays the next net
                                // report by 12 s, and lastForceSlot allows a later recovery event.
                                setDropFrame(0);//zero force
                                lastGlobalSlot = elapsedTime;
                                lastForceSlot = elapsedTime;

                                // Reconnect is requested when the two encoder clocks are within
                                // 900 ms of each other and audio is under 600000 ms. Example:
                                // audio 5000, video 5600 qualifies.
                                if (lastFrameDelta_audio + 900> lastFrameDelta_video && lastFrameDelta_audio < lastFrameDelta_video + 900 &&lastFrameDelta_audio <600000) {
                                    setNeedReconnect(true);
                                }
                            } else if((needMinvS?((avBitRate<maxBitrateKbps) && (getSentCount()>1 || videoFrameRate<savedFPS)):(fps<savedFPS))) {
                                // The 3G level: on mobile, the average bitrate is below
                                // maxBitrateKbps and either getSentCount() is over 1 or fps is
                                // below the limit. Elsewhere, only the latest fps below savedFPS
                                // is needed.
                                dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_NET_POOR3G, new StringBuilder().append("{\"dropFrameCount\":").append(getSentCount()).append(",").append("\"avBitRate\":").append(avBitRate).append(",\"videoFrameRate\":").append(needMinvS ?videoFrameRate:fps).append("}").toString());
                                RTMPMuxer.SdkCLog(3, "qysdk.Streamer LIVE_MSG_INFO_NET_POOR3G{\"dropFrameCount\":" + getSentCount() + ",\"avBitRate\":" + avBitRate + ",\"videoFrameRate\":" + videoFrameRate + "} bps:" + audiobit + " VS Bps2G:" + minBitrateKbps + " fps:" + fps + " VS Fps3G:" + savedFPS);

                                setDropFrame(0);//zero force
                                lastGlobalSlot = elapsedTime;
                                lastForceSlot = elapsedTime;
                                // Unlike the 2G level, a reconnect is requested here only on a
                                // mobile network.
                                if (StreamFactory.getInstance().isMobileNetwork() && lastFrameDelta_audio + 900> lastFrameDelta_video && lastFrameDelta_audio < lastFrameDelta_video + 900 &&lastFrameDelta_audio <600000) {
                                    setNeedReconnect(true);
                                }
                            }

                        }else if (lastForceSlot>0 && audiobit >= maxBitrateKbps && fps >= (minFps3G*0.9) && getSentCount()<3) {
                            // Recovery is reported only after a forced slot, with the latest
                            // bitrate at least maxBitrateKbps, fps at least 90% of minFps3G and
                            // getSentCount() under 3.
                            dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_NET_RECOVER, new StringBuilder().append("{\"dropFrameCount\":").append(getSentCount()).append(",").append("\"avBitRate\":").append(avBitRate).append(",\"videoFrameRate\":").append(videoFrameRate).append("}").toString());
                            RTMPMuxer.SdkCLog(1, "qysdk.Streamer LIVE_MSG_INFO_NET_RECOVER{\"dropFrameCount\":" + getSentCount() + ",\"avBitRate\":" + avBitRate + ",\"videoFrameRate\":" + videoFrameRate + "}");

                            // Clearing the slot means one recovery event per degraded episode.
                            lastForceSlot = 0;
                            // The reconnect request is withdrawn only when the encoder clocks are
                            // within 500 ms and audio is under 1200000 ms.
                            if (lastFrameDelta_audio + 500 > lastFrameDelta_video && lastFrameDelta_audio < lastFrameDelta_video + 500 && lastFrameDelta_audio <1200000) {
                                setNeedReconnect(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in a run is logged both to the platform log and to the SDK log.
                Log.e("qysdk.Streamer ", e.toString());
                RTMPMuxer.SdkCLog(4, "qysdk.Streamer " + e.toString());
            }

        }
    };

    /**
     * Same delta-per-second rule as calc_audio_bitrate, applied to the sent-video-frame counter in
     * the static lastBitsSample. Example: 250 to 275 over 1000 ms gives 25.0.
     */
    private float calcVideoFps(long startTick, long now, long sentFrames) {
        long onlyVideo=sentFrames;
        if(!isStarted() || isStoped()){
            onlyVideo=0;
        }
        // A counter lower than the last sample is taken as a reset, and its whole value counts as
        // the delta.
        float ret = ((onlyVideo >= lastBitsSample)?(float)(onlyVideo-lastBitsSample): onlyVideo) * 1000.0F / (now - startTick);
        lastBitsSample=onlyVideo;
        return ret;
    }

    private static long lastBitsSample;

    /**
     * Returns the current setting, so encodeFrame calls it with -1 as a plain query.
     */
    @Override
    public boolean setAudioVolumeOn(int volumeOn) {
        // 1 switches the audio volume on, 0 mutes it, negative values only query
        if(volumeOn==1)
            audio_volumn_on=true;
        else  if (volumeOn==0)
            audio_volumn_on=false;
        // Only set calls (0 or 1, or any non-negative value) are logged.
        if(volumeOn>=0) {
            RTMPMuxer.SdkCLog(3, "qysdk.Streamer audio pcm volume set TO: " + (audio_volumn_on?"normal":"silent"));
        }

        return audio_volumn_on ;
    }

    /**
     * Returns the warning text until EncodeTask has set connectServerCalled.
     */
    @Override
    public String getLivePublishInfo( String infoType) {
        String info="warning:livepublish not called connectServer";
        if(connectServerCalled) {
            info = RTMPMuxer.getLivePublishInfo( infoType);
        }

        return info;

    }

    @Override
    public String getVersionRecorderSdk( ) {
        return "1.0.2.79";
    }

    /**
     * If the muxer log call throws, a timestamped error line is returned instead.
     */
    @Override
    public String getRecordSdkLog() {
        try {
            return RTMPMuxer.GetSdkCLog();
        }catch (Exception e){
            return Calendar.getInstance().getTime() +" TAG ,GetSdkCLog run error";
        }
    }

    /**
     * Inputs of length 0 or 1 are ignored. Null input throws on length().
     */
    @Override
    public void appVersion2livepublish(String appVersion) {
        if(appVersion.length()>1) {
            // For strings of 6 or more characters, a non-digit prefix is removed when at least
            // four characters remain from the first digit. Example: "ver12.3.4" becomes "12.3.4".
            // Without any digit the string is kept as it is.
            if (appVersion.length()>=6) {
                int start = 0;
                for(int ii=0;ii<appVersion.length();ii++) {
                    if(Character.isDigit(appVersion.charAt(ii))){
                        start=ii;
                        break;
                    }
                }
                if (start!=0 && start<appVersion.length()-3)
                    appVersion=appVersion.substring(start);
            }

            StreamConfig.setAppVersion(appVersion);
        }
    }

    /**
     * Returns 0 unless connected. Example: 1,000,000 gives (1,000,500 >> 10) = 977.
     */
    @Override
    public int getStreamBitrate() {// kbps
        int audiobit =0;
        if(rtmpMuxer.isConnected()>0 && isStarted() && !isStoped() && isConnected()) {

            RtmpInformation rtmpinfo = RTMPMuxer.getCurrentInfo();
            audiobit = (rtmpinfo.getUploadBitrate() + 500 >> 10);//bits to kbits
        }
        return audiobit;
    }

    /**
     * Returns packetStats.getPacketBytes, which pumpQueues raises by one per IDR or slice packet
     * written, so this is a count of sent video frames.
     */
    @Override
    public long getStreamVideoFrames() {
        return this.packetStats.getPacketBytes();
    }

    /**
     * Read from packetStats, which is fed by addSentBytes after each successful muxer write.
     */
    @Override
    public long getStreamOutBits() {
        return this.packetStats.getSentKbit();
    }

    /**
     * pumpQueues reads this value to space its buffer-time polls and to decide when video dropping
     * may end.
     */
    @Override
    public void maxRtmpBufferMillisecond(int milliseconds) {
        StreamConfig.setDelayTime(milliseconds);
    }

    /**
     * Returns JSON with the muxer's buffered video and audio frames, its buffer time, and the
     * codec delay computed exactly as in statsRunnable, including the odd/even marking.
     */
    @Override
    public String getStreamTimeDelay( ) {
        long lastPacketTimestampEncode2encoder_audio;
        long lastPacketTimestampEncode2encoder_video;
        long lastPacketTimestampEncode2stream;
        long lastPacketTimestampEncode2audio;
        long lastPacketTimestampEncode2video;
        long lastPacketTimestampEncode2stream_audio;
        long lastPacketTimestampEncode2stream_video;
        if(rtmpMuxer.isConnected()>0 && isStarted() && !isStoped() && isConnected()) {

            long pagDelay=0;

            long streamTime=SystemClock.elapsedRealtime()-setBaseTime(-1L);
            lastPacketTimestampEncode2encoder_audio =getTimestamp(true);
            lastPacketTimestampEncode2encoder_video =getTimestamp(false);
            lastPacketTimestampEncode2audio = (lastPacketTimestampEncode2encoder_audio <=0) ?0:(streamTime - lastPacketTimestampEncode2encoder_audio);
            lastPacketTimestampEncode2stream = (latest_audio_ts<0)?0:(streamTime - latest_audio_ts);
            lastPacketTimestampEncode2stream_audio=(latest_audio_ts>0 && lastPacketTimestampEncode2encoder_audio>latest_audio_ts)?((lastPacketTimestampEncode2stream>lastPacketTimestampEncode2audio)?lastPacketTimestampEncode2stream:lastPacketTimestampEncode2audio):lastPacketTimestampEncode2audio;

            lastPacketTimestampEncode2video = (lastPacketTimestampEncode2encoder_video <=0) ?0 :(streamTime - lastPacketTimestampEncode2encoder_video);
            lastPacketTimestampEncode2stream = (latest_video_ts<0)?0:(streamTime - latest_video_ts);
            lastPacketTimestampEncode2stream_video=(latest_video_ts>0 && lastPacketTimestampEncode2encoder_video>latest_video_ts)?((lastPacketTimestampEncode2stream>lastPacketTimestampEncode2video)?lastPacketTimestampEncode2stream:lastPacketTimestampEncode2video):lastPacketTimestampEncode2video;
            lastPacketTimestampEncode2stream=lastPacketTimestampEncode2stream_audio>lastPacketTimestampEncode2stream_video?lastPacketTimestampEncode2stream_audio:lastPacketTimestampEncode2stream_video;
            if (lastPacketTimestampEncode2stream >=2000) {
                // even value: audio is the larger delay, odd value: video is
                if(lastPacketTimestampEncode2stream_audio>lastPacketTimestampEncode2stream_video)
                    lastPacketTimestampEncode2stream -=  (lastPacketTimestampEncode2stream & 1);
                else
                    lastPacketTimestampEncode2stream |= 1;
            }

            RtmpInformation rtmpInformation = RTMPMuxer.getCurrentInfo();
            pagDelay=rtmpInformation.getBufferTime();
            return "{\"VFramesRtmpBuffer\":"+rtmpInformation.getVideoFrames()
                    +",\"AFramesRtmpBuffer\":" +rtmpInformation.getAudioFrames()
                    +",\"TimeDelayRtmp\":"+pagDelay
                    +",\"TimeDelayCodec\":"+lastPacketTimestampEncode2stream
                    +"}";// get millisecond
        }

        // Outside a live connection every field is zero.
        return "{\"VFramesRtmpBuffer\":0"
                +",\"AFramesRtmpBuffer\":0"
                +",\"TimeDelayRtmp\":0"
                +",\"TimeDelayCodec\":0"
                +"}";
    }

    /**
     * Audio entry point used by audioListener (source 0) and other callers. Nothing happens unless
     * the stream is started, not stopped and connected, and the result is 0 except for a direct
     * AAC encode.
     */
    @Override
    public int encodeFrame(byte[] buffer, int size, int source, int timestamp, int flags, float volume) {
        if (isStarted() && !isStoped() && isConnected()) {
            // An empty block is counted and the whole buffer zeroed. At the 50th consecutive empty
            // block an audio error is dispatched and the count restarts, so the error repeats
            // every 50.
            if (size <= 0) {
                silentAudioCount++;
                if (mediaLogEnabled) {
                    RTMPMuxer.SdkCLog(3, "qysdk.Streamer receiveAudio len:" + size + " at latestAudioTS:" + latest_audio_ts);
                }
                if (silentAudioCount == 50) {
                    dispatchError(LIVE_MSG_ERROR, LIVE_MSG_ERROR_AUDIO, size, "need audio record permission");
                    silentAudioCount = 0;
                }
                Arrays.fill(buffer, (byte) 0);
            } else {
                silentAudioCount = 0;
            }
            // A muted stream (setAudioVolumeOn(-1) false) sends zeros rather than skipping data.
            if (!setAudioVolumeOn(-1)) {
                Arrays.fill(buffer, (byte) 0);
            }
            // Mixing applies only to sources 0 and 1. Other sources fall through to the direct
            // encode below.
            if (setAudioMixMode(-2) > 0 && (source == 0 || source == 1)) {
                if (size <= 0) {
                    if (mediaLogEnabled) {
                        RTMPMuxer.SdkCLog(3, "qysdk.Streamer  on receiveAudio sample lenth <= 0 len:" + size);
                    }
                    return 0;
                }
                float maxVolume;
                // Mix mode 2 caps each source at 0.7 volume, other modes at 1.0.
                if (setAudioMixMode(-2) == 2) {
                    maxVolume = 0.7F;
                } else {
                    maxVolume = 1.0F;
                }
                float mixVolume = 0.0F;
                if (!(volume < 0.0F)) {
                    mixVolume = volume;
                }
                // Negative volume becomes 0 and values above the cap are clamped. Example: 0.9 in
                // mode 2 becomes 0.7.
                float clampedVolume = mixVolume > maxVolume ? maxVolume : mixVolume;
                // The sample rate matches the mode: 44.1 kHz for rtmp and 48 kHz for rtc.
                int sampleRate = setRtmpMode(-1) ? 44100 : 48000;
                int channels = audioStereo ? 2 : 1;
                pcmSender.pushSamples(buffer, size, source, flags, channels, timestamp, sampleRate, clampedVolume);
                return 0;
            }
            // Read once into a local so that closeStream nulling the field after this check cannot
            // affect the call. Outside rtmp mode the field is null and the data is dropped.
            AudioEncoder encoder = aacEncoder;
            if (encoder != null) {
                // For an empty block the whole zeroed buffer is encoded.
                return encoder.encode(buffer, size > 0 ? size : buffer.length, 0L, audioQueue);
            }
        }
        return 0;
    }

    @Override
    public BufferProcessor getOutput() {
        return audioListener;
    }

    /**
     * Read by encodeFrame on the audio thread and written by setAudioVolumeOn on the caller's
     * thread, so it is volatile.
     */
    private volatile boolean  audio_volumn_on=true;

    /**
     * Timestamps of the last sent audio and video packets, or -1 before any. pumpQueues writes
     * them, and the statistics and getStreamTimeDelay read them.
     */
    private volatile int     latest_audio_ts = -1;
    private volatile int     latest_video_ts = -1;
    private long firstWriteTick = 0;
    /**
     * Send loop of the encoding thread. It runs until the muxer disconnects, the stream stops or
     * disconnects, or a write returns a negative value, and that last write result is returned.
     * Each pass picks at most one packet, applies video dropping, writes it, and sleeps 1 ms when
     * idle.
     */
    private int pumpQueues(PacketQueue videoPackets, PacketQueue audioPackets, RTMPMuxer muxer) {
        // Captured once. Packet timestamps are ms from this base, and a queue is due when its last
        // sent timestamp plus one frame interval is at most now minus base.
        long baseTime = setBaseTime(-1L);

        // Sets the silence limits below: 2000 ms per retry without data, 1000 ms per retry of
        // recent activity.
        long max_retry_count=getRetryCount();

        latest_audio_ts = -1;
        latest_video_ts = -1;
        firstWriteTick = 0;
        lastWriteTick = 0;
        int ret = 0;
        boolean hasdata = false;
        // Set to 1 after the first missing-stream error, so each of those errors is reported once
        // per run.
        int lastReStreamPolicySlot=0;
        int rtmpDelay = 0;//ms
        // While true, video packets are discarded until a type 1 or 2 packet arrives with the
        // backlog cleared.
        boolean dropping = false;// dropping video until the next key frame
        int continue_drop_count = 0;
        boolean send1Frame=false;
        int last_ts = 0;

        // Each pass re-checks the muxer connection and the started and connected flags, so
        // closeStream ends the loop.
        while ((rtmpMuxer.isConnected() > 0) && isStarted() && isConnected() && (ret >= 0)) {
            // Cloud chunk and rate settings changed elsewhere are pushed to the muxer here on the
            // sending thread, then the flag is cleared.
            if (StreamConfig.bufferChanged) {
                RTMPMuxer.SdkCLog(1, "qysdk.Streamer C2N_CLOUD_SETTINGC2N_DYNAMIC_RATE_SETTING");

                RTMPMuxer.setLivePublishInfo("C2N_CLOUD_SETTING", StreamConfig.refreshChunkConfig());
                RTMPMuxer.setLivePublishInfo("C2N_DYNAMIC_RATE_SETTING", StreamConfig.refreshBiConfig());
                StreamConfig.bufferChanged = false;
            }
            long msTickCount = SystemClock.elapsedRealtime();
            if(lastWriteTick==0)
                lastWriteTick=msTickCount;

            // Logs the tick of the first pass that sees queued data.
            if (firstWriteTick <= 0 && mediaLogEnabled && (audioPackets.size()>0 || videoPackets.size()>0)) {
                firstWriteTick = msTickCount;
                if (mediaLogEnabled)
                    RTMPMuxer.SdkCLog( 3, "qysdk.Streamer rtmp1 write first msTickCount:" + firstWriteTick);
            }

            Packet packet;
            // Startup: before anything is sent, a queue whose stream has not begun and that is
            // nearly full gives up its head, so it cannot overflow while waiting for the other
            // stream.
            if ( !hasdata && (( latest_audio_ts==-1 && audioPackets.size()>(audioQueueCap -5))
                    ||
                    ( latest_video_ts==-1 && videoPackets.size()>(videoQueueCap -5))) )
            {
                // Audio is served first while it has not started.
                if (( latest_audio_ts==-1 && audioPackets.size()>0) ) {
                    packet = audioPackets.poll();

                    RTMPMuxer.SdkCLog(4, "qysdk.Streamer first audio; audioQueue.size=" + audioPackets.size() +"videoQueue.size=" + videoPackets.size() );
                    // Audio is filling up with no video queued and no frames rendered, which is
                    // reported once as a capture error.
                    if(videoPackets.size()<=0 && 0>= getRenderFrameCount()) {
                        boolean needMinvS= StreamFactory.getInstance().isMobileNetwork();
                        if (lastReStreamPolicySlot==0) {
                            dispatchError(LIVE_MSG_ERROR, needMinvS?LIVE_MSG_ERROR_SCREEN_CAPTURE:LIVE_MSG_ERROR_RENDER, 20, "no video intput+encoded within "+ max_retry_count + " seconds at begin");
                            lastReStreamPolicySlot=1;
                        }
                    }

                } else if (latest_video_ts!=-1 || videoPackets.size()<=0) {
                    // Audio has already started or is empty, and video has started or is empty, so
                    // nothing is taken this pass.
                    packet = null;
                } else {
                    // Audio has started but video has not and its queue is nearly full, so the
                    // video head is sent.
                    packet = videoPackets.poll();

                    RTMPMuxer.SdkCLog(4, "qysdk.Streamer first video; audioQueue.size=" + audioPackets.size() +"videoQueue.size=" + videoPackets.size() );

                    // Video is being sent with no audio queued, which is reported once as an audio
                    // error.
                    if(audioPackets.size()<=0 && lastReStreamPolicySlot==0) {
                        dispatchError(LIVE_MSG_ERROR, LIVE_MSG_ERROR_AUDIO, 8, "no audio intput+encoded within "+ max_retry_count + " seconds at begin");
                        lastReStreamPolicySlot=1;
                    }
                }
            } else if ((latest_audio_ts>=0 || latest_video_ts>=0) && hasdata
                    && ( latest_video_ts+1000/setVideoFps(-1) <= (msTickCount-baseTime)) && videoPackets.size()>0
                    && ( latest_audio_ts+23 <= (msTickCount-baseTime)) && audioPackets.size()>0) {
                // both queues are due: send the packet with the smaller timestamp first
                int videoTs= videoPackets.peekTimestamp();
                // One AAC frame lasts about 23 ms (1024/44100), so audio is not due before its
                // last timestamp plus 23. Video's interval is 1000/fps, which needs a nonzero fps.
                int audioTimeline = 23+ latest_audio_ts;
                int audioTs= audioPackets.peekTimestamp();
                audioTs=audioTs>audioTimeline?audioTs:audioTimeline;

                // Example: video head 1000, audio head 990, last audio 980: audioTs becomes
                // max(990, 1003) = 1003, so the video packet goes first. A negative video head
                // timestamp sends audio.
                if(videoTs>=0 && videoTs<= audioTs) {
                    packet = videoPackets.poll();
                } else {
                    packet = audioPackets.poll();
                }
            } else if (( latest_video_ts+ 1000/setVideoFps(-1) <= (msTickCount-baseTime)) && (videoPackets.size()>(videoQueueCap -5)) && hasdata) {
                // Video is due and nearly full while audio is not both due and available, so the
                // backlog is drained.
                packet = videoPackets.poll();
            } else if (( latest_audio_ts+23 <= (msTickCount-baseTime)) && (audioPackets.size()>(audioQueueCap -5)) && hasdata) {
                // Audio is due and nearly full, so it is drained, and the stream is checked for
                // missing video.
                packet = audioPackets.poll();

                long encodeAVlost=SystemClock.elapsedRealtime();
                long encoderAudioTs =getTimestamp(true);
                long encoderVideoTs =getTimestamp(false);
                long setBaseTime = setBaseTime(-1L);
                long diffAudioEncode = (encodeAVlost-encoderAudioTs- setBaseTime);
                long diffAudioPacket = (encodeAVlost-latest_audio_ts- setBaseTime);
                long diffVideoEncode = (encodeAVlost-encoderVideoTs- setBaseTime);
                long diffVideoPacket = (encodeAVlost-latest_video_ts- setBaseTime);
                // Example: 5 retries give 10000 ms of video silence and 5000 ms of recent audio
                // activity.
                long silentLimit = max_retry_count*2000;

                // Video has produced nothing for the silence limit while audio stays near full.
                if(diffVideoEncode > silentLimit && diffVideoPacket > silentLimit && audioPackets.size()>=(audioQueueCap -5)) {
                    long activeLimit = 1000*max_retry_count;
                    // Audio is still active and no video is queued, so video input is reported
                    // missing, once.
                    if ((diffAudioEncode < activeLimit || diffAudioPacket < activeLimit) && videoPackets.size()<=0) {
                        boolean needMinvS= StreamFactory.getInstance().isMobileNetwork();
                        RTMPMuxer.SdkCLog(4, "qysdk.Streamer no video intput+encoded within 10 seconds;audioQueue.size=" + audioPackets.size() +"videoQueue.size=" + videoPackets.size() + ";diffAudioEncode:" + diffAudioEncode + ";diffAudioPacket:" + diffAudioPacket
                                + ";diffVideoEncode:" + diffVideoEncode + ";diffVideoPacket:" + diffVideoPacket);
                        // lastReStreamPolicySlot shares one flag with the startup reports, so only
                        // the first of these errors is sent.
                        if(lastReStreamPolicySlot==0){
                            dispatchError(LIVE_MSG_ERROR, needMinvS?LIVE_MSG_ERROR_SCREEN_CAPTURE:LIVE_MSG_ERROR_RENDER, 21, "no video intput+encoded within 10 seconds");
                            lastReStreamPolicySlot=1;
                        }
                    }
                }
            } else if(!hasdata && ( latest_audio_ts==-1 && latest_video_ts==-1) && (audioPackets.size() > 1 && videoPackets.size()>1)) {
                // Before anything is sent and with both queues holding more than one packet,
                // sending starts with audio.
                if(( latest_audio_ts==-1 && latest_video_ts==-1)
                        &&(audioPackets.size()>1)){
                    packet = audioPackets.poll();
                } else if((latest_video_ts==-1)
                        && (videoPackets.size() > 1)) {
                    packet = videoPackets.poll();
                }else {
                    packet = null;
                }
            } else {
                // Nothing is due this pass.
                packet = null;
            }

            // Recorded before the drop logic, so a discarded video frame still counts as activity
            // and skips the idle sleep.
            boolean gotPacket = packet != null;
            // Drop logic is applied only to video packets (type above 0). Audio is type 0.
            if (packet != null && packet.type > 0) {
                int maxDelay = StreamConfig.getDelayTime();
                // The muxer buffer time is polled at most every 100 + maxDelay/2 ms. Example:
                // maxDelay 1000 polls every 600 ms.
                if (lastWriteTick + 100 + maxDelay / 2 < msTickCount) {
                    RtmpInformation rtmpInformation = RTMPMuxer.getCurrentInfo();
                    lastWriteTick = msTickCount;
                    rtmpDelay = rtmpInformation.getBufferTime();
                    if (rtmpDelay > 1000 && mediaLogEnabled && timestampLogEnabled) {
                        Log.i("qysdk.Streamer ", "RtmpDelay time:" + rtmpDelay);
                    }
                }
                // A type 1 or 2 packet ends dropping only when the muxer buffer is under maxDelay
                // + 300 ms and both queues are below three quarters full. That packet is then
                // sent.
                if (dropping && packet.type > 0 && packet.type < 3) {
                    maxDelay += 300;
                    // Example: audioQueueCap 645 requires fewer than 483 queued audio packets.
                    if (rtmpDelay < maxDelay && audioPackets.size() < audioQueueCap *3/4 && videoPackets.size() < videoQueueCap *3/4) {
                        if (timestampLogEnabled || videoLogEnabled)
                            RTMPMuxer.SdkCLog( 1, "qysdk.Streamer video continue_drop_count:" + continue_drop_count);
                        dropping = false;
                    }
                }
                // While dropping, type 3 and higher packets are discarded, but latest_video_ts
                // advances so video pacing keeps moving.
                if (dropping && packet.type > 2) {
                    latest_video_ts= packet.timestamp;
                    setDropFrame(1);
                    continue_drop_count++;
                    packet = null;
                } else if (!dropping && packet.type > 2 && (audioPackets.size() > (audioQueueCap-5) || videoPackets.size() > (videoQueueCap-5))) {
                    // Not dropping, a type 3 or higher packet arrives while either queue is nearly
                    // full, so dropping starts with this packet.
                    if (mediaLogEnabled) {
                        RTMPMuxer.SdkCLog(3, "qysdk.Streamer drop begin from key frame videoFrameTS:" + packet.timestamp + ",because of Queue_video.size():" + videoPackets.size()  + ",Queue_audio.size():" + audioPackets.size() );
                    }

                    // Advances the video timeline even though the packet is discarded.
                    latest_video_ts= packet.timestamp;
                    setDropFrame(1);
                    // Checked once per run: before dropping begins, the code tests whether audio
                    // has gone silent.
                    if (lastReStreamPolicySlot == 0) {
                        long encodeAVlost = SystemClock.elapsedRealtime();
                        long encoderAudioTs = getTimestamp(true);
                        long encoderVideoTs = getTimestamp(false);
                        long setBaseTime = setBaseTime(-1L);
                        long diffAudioEncode = (encodeAVlost - encoderAudioTs - setBaseTime);
                        long diffAudioPacket = (encodeAVlost - latest_audio_ts - setBaseTime);
                        long diffVideoEncode = (encodeAVlost - encoderVideoTs - setBaseTime);
                        long diffVideoPacket = (encodeAVlost - latest_video_ts - setBaseTime);
                        long silentLimit = 2000 * max_retry_count;

                        // Audio has produced nothing for 2000 ms per retry while video is near
                        // full.
                        if (diffAudioEncode > silentLimit && diffAudioPacket > silentLimit && videoPackets.size() >= (videoQueueCap - 5)) {
                            RTMPMuxer.SdkCLog(4, "qysdk.Streamer no audio intput+encoded within 10 seconds;audioQueue.size=" + audioPackets.size() + "videoQueue.size=" + videoPackets.size() + ";diffAudioEncode:" + diffAudioEncode + ";diffAudioPacket:" + diffAudioPacket
                                    + ";diffVideoEncode:" + diffVideoEncode + ";diffVideoPacket:" + diffVideoPacket);
                            long activeLimit = 1000 * max_retry_count;
                            // Video is still active and no audio is queued, so audio input is
                            // reported missing.
                            if ((diffVideoEncode < activeLimit || diffVideoPacket < activeLimit) && audioPackets.size() <= 0) {
                                dispatchError(LIVE_MSG_ERROR, LIVE_MSG_ERROR_AUDIO, 9, "no audio intput+encoded within 10 seconds");
                                lastReStreamPolicySlot = 1;
                            }
                        }
                    }
                    // Dropping starts at this packet, and the count restarts at 1.
                    packet=null;//drop this key frame and what follows
                    continue_drop_count = 1;
                    dropping = true;
                }
            }
            // The state is re-checked here because closeStream may have run since the loop
            // condition.
            if(packet != null && (isConnected() && isStarted() && !isStoped()) ){
                if(!hasdata){
                    if(timestampLogEnabled || videoLogEnabled)
                        RTMPMuxer.SdkCLog( 1, "qysdk.Streamer rtmp-old write first msTickCount:" + SystemClock.elapsedRealtime());
                    hasdata=true;
                }
                // cur_ts is in ms from baseTime.
                int cur_ts=packet.timestamp;
                // Stores the absolute tick of the last sent packet. EncodeTask compares it at the
                // next connect to log the time since the previous stream ended.
                setLastTick(baseTime + cur_ts);

                // Backward timestamps are logged only with debugging on. rtmp flags any step back,
                // rtc only steps of more than 100 ms. A step of 2 ms or more logs at level 4.
                if (last_ts != 0 && (setRtmpMode(-1) ? cur_ts < last_ts : cur_ts + 100 < last_ts) && (timestampLogEnabled || videoLogEnabled || mediaLogEnabled)) {
                    RTMPMuxer.SdkCLog((cur_ts+1<last_ts)?4:3, "qysdk.Streamer timestamp out of order;latestA_ts:" + latest_audio_ts+",latestV_ts:"+latest_video_ts + " cur_ts=" + cur_ts + " aSize:" + audioPackets.size() + " vSize:" + videoPackets.size());
                }
                // A negative ret from either write ends the loop on its next check.
                if (packet.type == 0) {// if audio data
                    // Sent bytes are counted only when the write succeeds.
                    ret = muxer.writeAudio(packet.data, 0, packet.length, cur_ts);
                    if(ret>=0) {
                        this.packetStats.addSentBytes(packet.length);
                    }
                    if(timestampLogEnabled) {
                        Log.v("qysdk.avcTime", "audio timestamp:" + cur_ts + "VS" + (msTickCount - baseTime) + ";length:" + packet.length + "ret_rtmpMux:" + ret + ",packetQueue.size=" + audioPackets.size());
                    }
                    latest_audio_ts=cur_ts;
                    last_ts = latest_audio_ts;

                } else if (packet.type > 0) {// if video data

                    // packet.flags is passed through to the muxer unchanged.
                    ret = muxer.writeVideo(packet.data, 0, packet.length, cur_ts, packet.flags);
                    if(ret>=0) {
                        this.packetStats.addSentBytes(packet.length);
                    }

                    // The first successful video write moves latest_video_ts off -1, so startup
                    // handling treats video as started even before an IDR or slice arrives.
                    if(ret>=0 && latest_video_ts==-1) {
                        latest_video_ts = 0;
                    }

                    if(timestampLogEnabled && videoLogEnabled) {
                        Log.d("qysdk.avcTime", "video timestamp:" + cur_ts + "VS" + (msTickCount - baseTime) + ";length:" + packet.length + "ret_rtmpMux:" + ret + ",packetQueue.size=" + videoPackets.size());
                    }
                    // The type byte is read at index 4, so every video packet needs at least five
                    // bytes.
                    if(true == VideoEncoderCore.isIdr(packet.data[4]) && timestampLogEnabled){
                        RTMPMuxer.SdkCLog(1, "qysdk.Streamer video timestamp:" + cur_ts + "VS" + (msTickCount - baseTime) + ";length:" + packet.length+",latest_audio_ts:"+latest_audio_ts+",write2rtmpVideoCount:"+ packetStats.getPacketBytes());
                    }
                    // Only IDR and slice packets advance the video timeline and the frame count.
                    // Other video packets are written without counting.
                    if(true == VideoEncoderCore.isIdr(packet.data[4]) || true == VideoEncoderCore.isSlice(packet.data[4])) {

                        latest_video_ts =cur_ts;
                        packetStats.addPacketBytes(1);

                        last_ts = latest_video_ts;
                    }
                    // Sent once per run, after the first counted video frame when audio has also
                    // gone out.
                    if(send1Frame==false && packetStats.getPacketBytes()>=1 && latest_audio_ts!=-1) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Streamer LIVE_MSG_INFO_SEND_1FRAME");
                        dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_SEND_1FRAME, "");
                        send1Frame = true;
                    }

                }
                // Writes slower than 100 ms are logged when timestamp debugging is on.
                long msTickCount2 = SystemClock.elapsedRealtime();
                if (timestampLogEnabled && (msTickCount2) > (msTickCount + 100)) {
                    Log.w("qysdk.avcTime", "rtmp-send timeTickCount:" + ((msTickCount2) - msTickCount));
                }
            }
            // nothing was sent and a queue is (almost) empty: wait a little
            if (isConnected() && hasdata && !gotPacket && (audioPackets.size()==0 || (videoPackets.size()==0 && audioPackets.size()<(audioQueueCap -10)))) {
                // The 1 ms sleep keeps the loop from spinning while a queue is empty. It applies
                // only after data has flowed and when this pass took no packet.
                if (isStarted() && !isStoped()) {
                    SystemClock.sleep(1);
                    int audioSize = audioPackets.size();
                    int videoSize = videoPackets.size();
                    if (baseTime == 0 && latest_audio_ts == -1) {
                        boolean bothQueued = audioSize > 0 && videoSize > 0;
                        if (!bothQueued && (audioSize > 0 || videoSize > 0) && timestampLogEnabled)
                            Log.v("qysdk.avcTime", "sleep(1) audioQueue.size=" + audioPackets.size() +";videoQueue.size=" + videoPackets.size() + ";latest_audio_ts:"+latest_audio_ts+";latest_video_ts:"+latest_video_ts);
                    }
                }
            }
        }
        // A negative value means a failed muxer write. Otherwise the loop ended on disconnect or
        // stop.
        return ret;
    }

    /**
     * Runs on the encoding thread: it builds the publish URL, opens and connects the muxer, sets
     * the base time, then runs pumpQueues and reports the outcome.
     */
    class EncodeTask implements Runnable {
        String url;
        /**
         * openResult keeps the connect result, and exitCode the return of pumpQueues, which stays
         * 0 if the loop never runs.
         */
        int openResult;
        int exitCode;

        public EncodeTask(String url) {
            this.url = url;
            openResult = 0;
            exitCode = 0;
        }

        @Override
        public void run() {
            try {
                // A negative value raises the thread above default priority on Android's scale.
                android.os.Process.setThreadPriority(-4);
                streamThreadExited = false;
                String publishUrl = "rtmp://203.0.113.146/live/stream999";
                // A plain name with a media extension is written as a file under the public DCIM
                // directory.
                if (!url.startsWith("rtmp://") && !url.startsWith("udp://")) {
                    if (url.endsWith(".ts") || url.endsWith(".mp4") || url.endsWith(".flv") || url.endsWith(".h264")
                            || url.endsWith(".aac")) {
                        publishUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + url;
                    }
                } else {
                    publishUrl = url;
                }
                if (isStarted()) {
                    long connectTick = SystemClock.elapsedRealtime();
                    // The socket buffer size depends on the mode and target bitrate and is only
                    // logged here.
                    int socketBufSize = StreamConfig.updateTcpBufferSize(setRtmpMode(-1), computeTargetBitrate());
                    // roomId is appended only when it is 3 to 31 characters long.
                    if (roomId.length() > 2 && roomId.length() < 32) {
                        publishUrl = publishUrl + "&roomid=" + roomId;
                    }
                    if (mediaLogEnabled || streamLogEnabled) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Streamer ConnectServer:" + publishUrl + " ;" + (setRtmpMode(-1) ? "rtmp" : "rtc") + ",socketBufSize:" + socketBufSize);
                    }
                    // Passes 1 for stereo, the mix mode, and 1 for rtc mode.
                    openResult = rtmpMuxer.open(publishUrl, audioStereo ? 1 : 0, setAudioMixMode(-2), !setRtmpMode(-1) ? 1 : 0);
                    // Logger setup, then optional publish settings, each sent only when its string
                    // passes the length check.
                    RTMPMuxer.initLogger(debugModules);
                    if (!qtpPath.isEmpty() && qtpPath.length() > 5) {
                        RTMPMuxer.setLivePublishInfo("C2N_QTP_PATH", qtpPath);
                    }
                    if (!curlPath.isEmpty() && curlPath.length() > 4) {
                        RTMPMuxer.setLivePublishInfo("C2N_CURL_PATH", curlPath);
                    }
                    if (!appInfo.isEmpty()) {
                        RTMPMuxer.setLivePublishInfo("C2N_APP_INFO", appInfo);
                    }
                    // Media description JSON sent with connect.
                    String mediaInfo = "{\"video\":\"H264\",\"height\":" + getEncodeVideoWide() + ", \"width\":"
                            + getEncodeVideoHeight() + ", \"frame\":" + setVideoFps(-1) + ", \"audio\":\"AAC\" }";
                    String publishInfo = StreamConfig.getExtraParamsJson();
                    // The connect result replaces the open result, so only the connect outcome
                    // decides whether streaming starts.
                    openResult = rtmpMuxer.connect(StreamConfig.refreshChunkConfig(), publishInfo, StreamConfig.refreshBiConfig(), mediaInfo);
                    // Set even when connect fails, so getLivePublishInfo then queries the muxer.
                    connectServerCalled = true;
                    long usedMs = SystemClock.elapsedRealtime() - connectTick;
                    if (openResult != 0 || streamLogEnabled) {
                        RTMPMuxer.SdkCLog(openResult != 0 ? 4 : usedMs > 3000L ? 3 : 1,
                                "qysdk.Streamer " + (setRtmpMode(-1) ? "rtmp" : "rtc") + " connectServer used milliSecond:" + usedMs
                                + ";StreamStatus:" + (isStarted() ? openResult == 0 ? "connected" : "failed" : "stop"));
                    }
                    // A slow connect (over 4 s) asks for a reconnect but still streams when the
                    // result is not negative.
                    if (openResult < 0 || usedMs > 4000L) {
                        setNeedReconnect(true);
                    }
                }
                if (isStarted() && openResult >= 0) {
                    // The base time is placed 1000 ms before now, so now minus base starts near
                    // 1000 ms, and pumpQueues' first pacing checks, with -1 timestamps plus one
                    // frame interval, are already due.
                    long beginTick = SystemClock.elapsedRealtime() - 1000L;
                    long lastTick = setLastTick(-1L);
                    long diffMs = beginTick - lastTick;
                    // A previous stream that ended less than 60 s ago is logged at warning level.
                    boolean recentDisconnect = lastTick > 0L && diffMs < 60000L;
                    // The base time is set before setConnected(true), because pcmSink and
                    // pumpQueues require both a nonzero base and the connected flag.
                    setBaseTime(beginTick);
                    setLastTick(beginTick);
                    setConnected(true);
                    RTMPMuxer.SdkCLog(recentDisconnect ? 3 : 1,
                            "qysdk.Streamer stream msTickCount DiffMilliseconds:" + diffMs
                            + " between [current begin,VS,last Disconnect]; current beginTickcout:" + setBaseTime(-1L));
                }
                // Only a successful connect announces CONNECTED and enters the send loop.
                if (isStarted() && openResult >= 0) {
                    dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_CONNECTED, setRtmpMode(-1) ? "rtmp" : "rtc");
                    if (mediaLogEnabled) {
                        RTMPMuxer.SdkCLog(1, "qysdk.Streamer start encode Thread Name: " + Thread.currentThread().getName() + " out_addr:" + url);
                    }
                    // elapsedTime 0 ends statsRunnable's 100 ms polling, and statsStartTick 0
                    // makes its first rate sample start then.
                    elapsedTime = 0;
                    statsStartTick = 0;
                    // Blocks this thread until the stream stops, disconnects or a write fails.
                    exitCode = pumpQueues(videoQueue, audioQueue, rtmpMuxer);
                }
                // Once the loop ends, statistics stop. DISCONNECTED is sent only when neither
                // connect nor pumpQueues returned a negative value.
                streamThreadExited = true;
                handler.removeCallbacks(statsRunnable);
                if (openResult >= 0 && exitCode >= 0) {
                    dispatchInfo(LIVE_MSG_INFO, LIVE_MSG_INFO_DISCONNECTED, "");
                }
                if (mediaLogEnabled) {
                    RTMPMuxer.SdkCLog(1, "qysdk.Streamer streamThread exitCode:" + exitCode + " URL: " + publishUrl);
                }
            } catch (Exception e) {
                // On an exception only the exit flag is set and the error logged. No DISCONNECTED
                // is sent and statsRunnable stays scheduled.
                streamThreadExited = true;
                RTMPMuxer.SdkCLog(4, "qysdk.Streamer interrupt: encoding Thread, ERROR: " + e.getMessage());
            }
        }
    }
}
