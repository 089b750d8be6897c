/*
 * Holds the state shared by mixer implementations: per-source formats, flags for sources not yet
 * configured, the output sink, and a mixing thread with the lock it waits on. start() starts the
 * subclass's thread; stop() clears running, wakes any waiter and interrupts the thread unless it
 * has already flagged itself idle.
 */
package com.velreren.qyrecorder.audiomix;

import net.butterflytv.rtmp_client.RTMPMuxer;

import com.velreren.qyrecorder.stream.StreamParams;

public abstract class BaseAudioMixer implements AudioMixer {
    /**
     * Per-source format recorded on pushes; bytes-per-frame values are channels times 2 for 16-bit
     * samples.
     */
    protected class SourceParams {
        int srcChannels;
        int dstChannels;
        int srcBytesPerFrame;
        int dstBytesPerFrame;
        int srcRate;
        int dstRate;
        float gain;
    }

    /**
     * Static, so setDebug on any instance switches logging for every mixer.
     */
    static protected boolean logEnabled = false;
    static protected boolean verboseLog = false;

    // 是否打印每次注入、缓存、输出的长度与信息
    static protected int frameSize = (StreamParams.setRtmpMode(-1) ? 1024 : 960) * 1;
    // aac编码帧长
    static protected int ticksPerPack = 24000000 / frameSize;
    protected volatile boolean running = false;
    // 标志是否运行
    protected volatile boolean threadIdle = false;
    // 标志混音线程是否空闲
    protected Thread mixThread = null;
    // 混音线程
    protected Object lock = new Object();
    // 线程锁
    protected OutputSink outputSink = null;
    // 设置混音输出端
    protected SourceParams[] sources = null;
    // 混音源参数
    protected volatile boolean[] sourceFree = null;
    // 标志混音源是否空闲
    protected int sourceCount = 0;
    // 混音源个数
    protected int targetChannels = 1;
    // 输出目标通道数

    /**
     * @param sourceNum       混音来源个数
     * @param targetChannelNum 输出目标通道数
     */
    public BaseAudioMixer(final int sourceNum, final int targetChannelNum) {
        // These statics are recomputed by each constructor, so all mixers share the latest values;
        // 1024-sample frames give ticksPerPack 23437 and 960-sample frames give 25000.
        frameSize = (StreamParams.setRtmpMode(-1) ? 1024 : 960) * 1;
        ticksPerPack = 24000000 / frameSize;

        // Counts outside 1..2 throw before any state is changed.
        if (sourceNum > 2 || sourceNum < 1) {
            if (logEnabled) {
            	RTMPMuxer.SdkCLog(4, "qysdk.AudioMixer audioSrcNum can only be 1 or 2 (audioSrcNum):" + sourceNum);
            }
            throw new RuntimeException("qysdk.AudioMixer audioSrcNum can only be 1 or 2 (audioSrcNum):" + sourceNum);
        }
        if (targetChannelNum > 2 || targetChannelNum < 1) {
            if (logEnabled) {
            	RTMPMuxer.SdkCLog(4, "qysdk.AudioMixer audioChannel can only be 1 or 2 (audioChannel):" + targetChannelNum);
            }
            throw new RuntimeException("qysdk.AudioMixer audioChannel can only be 1 or 2 (audioChannel):" + targetChannelNum);
        }
        if (logEnabled) {
        	RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer  init audioSrcNum " + sourceNum + " targetChannel " + targetChannelNum);
        }
        sourceCount = sourceNum;
        targetChannels = targetChannelNum;
        sources = new SourceParams[sourceNum];
        sourceFree = new boolean[sourceNum];
        // Each source starts free so that its first push records its format.
        for (int i = 0; i < sourceNum; i++) {
            sourceFree[i] = true;
            sources[i] = new SourceParams();
        }
    }

    /**
     * 设置混音输出接口
     */
    @Override
    public void setOutput(OutputSink output) {
        outputSink = output;
    }

    /**
     * 启动混音线程
     */
    @Override
    public void start() {
        running = true;
        if (mixThread != null) {
            mixThread.start();
        }
    }

    /**
     * 关闭混音线程
     */
    @Override
    public void stop() {
        running = false;
        // Notify under the lock so a thread blocked in lock.wait() wakes, sees running false and
        // leaves its loop.
        synchronized (lock) {
            lock.notify();
        }
        // Only a thread that has not yet flagged itself idle after that wake-up is interrupted and
        // dropped.
        if (mixThread != null && !threadIdle) {
            mixThread.interrupt();
            mixThread = null;
        }
    }

    /**
     * 设置是否输出日志
     *
     * @param enable true-输出日志，false-不输出日志
     */
    @Override
    public void setDebug(boolean enable) {
    	logEnabled = enable;
    }
}
