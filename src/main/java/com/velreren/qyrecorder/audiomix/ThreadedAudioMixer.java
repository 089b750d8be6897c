/*
 * Mixes a primary 16-bit PCM source with an optional second one into fixed-size blocks written to
 * the OutputSink. On the caller's thread, pushSamples cuts primary input into blocks sized to one
 * output block after resampling, queues them in rawInputs and notifies the lock; second-source
 * input is resampled at once and queued as output-sized blocks in prePackBuffers. The mixing
 * thread wakes on each notify, resamples queued primary blocks, re-splits them to packLen and
 * mixes in one waiting second-source block each, or writes the primary alone. setOutput must be
 * called before primary samples reach the thread.
 */
package com.velreren.qyrecorder.audiomix;

import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;

import net.butterflytv.rtmp_client.RTMPMuxer;

import com.velreren.qyrecorder.queue.Packet;
import com.velreren.qyrecorder.queue.PacketQueue;

/**
 * 混音实现 <br>
 * 缓存->分块->转采样->缓存->混音->输出 <br>
 */
public class ThreadedAudioMixer extends BaseAudioMixer {
    /**
     * These per-source lists are indexed by audioId and filled in the constructor; inputSplitters
     * and inputPackBytes stay null until a source's first push, and prePackBuffers holds null at
     * index 0 because primary blocks go through rawInputs.
     */
    private ArrayList<PacketQueue> rawInputs = new ArrayList<PacketQueue>();
    // 输入端的数据缓存
    private ArrayList<PacketQueue> prePackBuffers = new ArrayList<PacketQueue>();
    // 转码后数据分块后的缓存
    private ArrayList<BlockSplitter> inputSplitters = new ArrayList<BlockSplitter>();
    // 输入数据分块器
    private ArrayList<byte[]> inputPackBytes = new ArrayList<byte[]>();
    // 输入数据分块后的输出块
    private ArrayList<byte[]> outputPackBytes = new ArrayList<byte[]>();
    // 输入数据转码分块后的输出块
    private ArrayList<BlockSplitter> resampleSplitters = new ArrayList<BlockSplitter>();
    // 转码后数据分块器
    private volatile long[] inputSamples = null;
    // 起始时间已经输入的数据量
    private volatile long[] outputSamples = null;
    // 起始时间已经输出的数据量
    private volatile long[] resampledSamples = null;
    // 起始时间已经转码的数据量
    private long lastDiagTime = 0;
    // 上一次输出日志的时间
    private long startTime = 0;
    // 音频混音开始运行的时间
    private static int lastMixedLen = -1;
    // 上一次输出数据量
    private int packLen;
    // 转码后分块的长度
    private int[] inputPackLen;
    // 每个输入分块的长度
    private static final int maxLoops = (ticksPerPack - 3);
    // 最大的循环数
    private Runnable mixLoop = new Runnable() {

        @Override
        public void run() {
            // Runs at audio priority for the whole life of the loop.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            threadIdle = false;
            if (logEnabled)
                RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer enter mixThread run: " + Thread.currentThread().getName());
            // startTime anchors the 2000 ms window in which every per-packet timing line is logged
            // when logging is on.
            startTime = SystemClock.elapsedRealtime();
            lastMixedLen = -1;
            while (running) {
                // waiting for input audio data, noted that there may be a deley for the first packet.
                synchronized (lock) {
                    try {
                        // Sleeps until pushSamples queues a primary block or stop() is called; on
                        // stop the thread flags itself idle, which stop() checks before
                        // interrupting.
                        lock.wait();// 等待有数据输入
                        if (!running) {
                            threadIdle = true;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop the same way stop() does.
                        running = false;
                        if (logEnabled)
                            RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + "mixThread" + " " + "Interrupted" + ":" + e.getMessage());
                    }
                }
                if (running) {
                    mixPending();// 将转码后的数据进行混音并输出
                }
            }
            if (logEnabled)
                RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer exit mixThread run: " + Thread.currentThread().getName());
        }
    };

    /**
     * 构造函数
     *
     * @param audioSrcNum       混音来源个数
     * @param audioChannel 输出目标通道数
     */
    public ThreadedAudioMixer(final int audioSrcNum, final int audioChannel) {
        super(audioSrcNum, audioChannel);
        mixThread = new Thread(mixLoop);
        packLen = frameSize * audioChannel * 2;// 按输出通道数决定输出的块的大小,样品字节数=声道数*sizeof(short)
        inputPackLen = new int[audioSrcNum];
        inputSamples = new long[audioSrcNum];
        outputSamples = new long[audioSrcNum];
        resampledSamples = new long[audioSrcNum];
        for (int i = 0; i < audioSrcNum; i++) {
            // 初始化资源
            rawInputs.add(new PacketQueue(ticksPerPack));
            resampleSplitters.add(new BlockSplitter(packLen));
            inputSplitters.add(null);
            inputPackBytes.add(null);
            outputPackBytes.add(new byte[packLen]);
            if (i == 0) {// 主源无须预缓存处理
                prePackBuffers.add(null);
            } else {// 副缓存数据缓存
                prePackBuffers.add(new PacketQueue(ticksPerPack));
            }
        }
    }

    /**
     * 将缓存在队列中的重采样后的数据进行混音<br>
     * 分左右声道进行混音<br>
     */
    private void mixPending() {
        int szr0 = 0;
        int szr1 = 0;
        long lastInputTime0 = 0;
        long lastOutputTime0 = 0;
        long lastInputTime1 = 0;
        long lastOutputTime1 = 0;
        // Repeats only while the last diagnostic check saw blocks still queued; szr0 and szr1 are
        // refreshed only inside the 5000 ms diagnostic branch, so otherwise a single pass is made
        // and the thread goes back to waiting for a notify.
        do {
            PacketQueue buffer = rawInputs.get(0);
            // Only the blocks counted here are drained in this pass; blocks queued meanwhile wait
            // for the next pass.
            int inputPack0Size = buffer.getCount(0);// 主通道缓存的数据块个数
            for (int x = 0; x < inputPack0Size && running; x++) {
                long timeStart = SystemClock.elapsedRealtime();
                Packet packet = buffer.poll();
                if (packet == null) {// data 已被取出或未实际缓存
                    break;
                }
                // Counted in source bytes before resampling, for the lag diagnostics below.
                resampledSamples[0] += packet.length;
                byte[] strBytes = packet.data;
                // Primary blocks were sized in pushSamples so that resampled output comes close to
                // packLen; the splitter below carries any difference forward to the next packet.
                byte[] toPutMic = RTMPMuxer.audioResample(strBytes, packet.length, 0, sources[0].srcRate, sources[0].srcChannels, sources[0].dstRate, sources[0].dstChannels, sources[0].gain);
                if (toPutMic.length > 0) {
                    long timeResample = SystemClock.elapsedRealtime();
                    BlockSplitter blocksplitter = resampleSplitters.get(0);
                    blocksplitter.setInput(toPutMic, toPutMic.length);// 将已转码的数据进行分块
                    byte[] resamplePack0 = outputPackBytes.get(0);
                    long timeb = 0;
                    long timec = 0;
                    int loopcount = 0;
                    while (running && blocksplitter.nextBlock(resamplePack0)) {
                        long timed = SystemClock.elapsedRealtime();
                        // One second-source block is consumed per primary block, so the second
                        // source never drives output by itself; when its queue is empty the
                        // primary block passes through unmixed.
                        PacketQueue pre = sourceCount > 1 ? prePackBuffers.get(1) : null;
                        Packet packet1 = pre != null ? pre.poll() : null;// 取副通道转码后的数据
                        if (sourceCount > 1 && packet1 != null) {// 只有在有副通道数据时才进行归并混音
                            byte[] strBytes1 = packet1.data;
                            outputSamples[0] += packLen;// 输出样本已计入(样品字节)
                            outputSamples[1] += packLen;
                            // Both inputs are packLen bytes already in the target rate and layout;
                            // mixed.length, not packLen, is what gets written.
                            byte[] mixed = RTMPMuxer.getAudioMixed(resamplePack0, packLen, strBytes1, packLen, targetChannels);
                            long timee = SystemClock.elapsedRealtime();
                            timeb += timee - timed;
                            // The length is logged only when it differs from the previous write,
                            // unless verboseLog is set.
                            if (verboseLog || lastMixedLen != mixed.length) {
                                RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer" + " " + " mixedPack len " + mixed.length);
                                lastMixedLen = mixed.length;
                            }
                            outputSink.write(mixed, mixed.length);
                            timec += SystemClock.elapsedRealtime() - timee;
                        } else {// 若无副通道数据，直接对主通道重采样数据进行输出
                            outputSamples[0] += packLen;
                            if (verboseLog || lastMixedLen != packLen) {
                                RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer  direct oneResamplePackPass0 len " + resamplePack0.length + ",mResamplePackLen" + packLen);
                                lastMixedLen = packLen;
                            }
                            outputSink.write(resamplePack0, packLen);// 输出
                            timec += SystemClock.elapsedRealtime() - timed;
                        }
                        loopcount++;
                        // maxLoops is fixed when this class initialises, from ticksPerPack at that
                        // moment, for example 23434 for 1024-sample frames.
                        if (loopcount > maxLoops) {// 输入速度与输出速度不匹配时，容易陷入循环，此时打印日志
                        	RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer" + " " + " getPass0pack Loop count too large," + " " + "Loops" + " " + loopcount);
                        }
                    }
                    long timef = SystemClock.elapsedRealtime();
                    long dt1 = timeResample - timeStart;
                    long dt2 = timef - timeResample;
                    long dt = timef - timeStart;
                    // A packet taking over 45 ms to resample and deliver is logged at level 3;
                    // otherwise lines are logged at level 1 only during the first 2000 ms after
                    // the thread started.
                    if (dt > 45 || (logEnabled && (timef - startTime) < 2000)) {
                    	RTMPMuxer.SdkCLog(dt > 45 ? 3 : 1, "qysdk.AudioMixer" + " " + "Audio" + " " + "resample" + " " + "time" + " " + "Total" + ":" + dt + ";" + "timeResample"
                                + ":" + dt1 + ";" + "timeEncoding" + ":" + dt2 + "=(" + timeb + "+" + timec + ")");
                    }
                }
            }
            long timenow = SystemClock.elapsedRealtime();
            // lastDiagTime advances only when a lag report is actually logged, so while nothing is
            // reported this check runs on every pass.
            if (timenow - lastDiagTime > 5000) {
                szr0 = buffer.getCount(0);// 主通道缓存的数据块个数
                // Byte counts become milliseconds: 192000 bytes of 48000 Hz stereo is
                // 192000*1000/48000/4 = 1000 ms; output time uses the target rate and frame size.
                long inputTime0 = inputSamples[0] * 1000 / sources[0].srcRate / sources[0].srcBytesPerFrame;
                long outputTime = outputSamples[0] * 1000 / sources[0].dstRate / sources[0].dstBytesPerFrame;
                if (logEnabled && ((lastInputTime0 != inputTime0) || (lastOutputTime0 != outputTime))) {
                    long resampleTime = resampledSamples[0] * 1000 / sources[0].srcRate / sources[0].srcBytesPerFrame;
                    // dt0 is how far output trails input, split into time still waiting for
                    // resampling (dt1) and time resampled but not yet written (dt2).
                    long dt0 = inputTime0 - outputTime;
                    long dt1 = inputTime0 - resampleTime;
                    long dt2 = resampleTime - outputTime;
                    // Primary lag of 75 ms or more is reported, and 150 ms or more at level 3.
                    if (dt0 >= 75) {
                    	RTMPMuxer.SdkCLog(dt0 >= 150 ? 3 : 1, "qysdk.AudioMixer" + " " + "inputTime[0]" + ":" + inputTime0 + ";" + "outputTime[0]" + ":" + outputTime + ";" + "diff" + ":" + dt0 + "=="
                                + "(" + dt1 + "+" + dt2 + ");" + "inputPack0Size" + ":" + szr0);
                        lastDiagTime = timenow;
                        lastInputTime0 = inputTime0;
                        lastOutputTime0 = outputTime;
                    }
                }
                // The second source is checked only once it has been configured, with a lower 50
                // ms reporting threshold.
                if (sourceCount > 1 && !sourceFree[1]) {
                    szr1 = prePackBuffers.get(1).getCount(0);
                    inputTime0 = inputSamples[1] * 1000 / sources[1].srcRate / sources[1].srcBytesPerFrame;
                    outputTime = outputSamples[1] * 1000 / sources[1].dstRate / sources[1].dstBytesPerFrame;
                    if (logEnabled && ((lastInputTime1 != inputTime0) || (lastOutputTime1 != outputTime))) {
                        long resampleTime = resampledSamples[1] * 1000 / sources[1].srcRate / sources[1].srcBytesPerFrame;
                        long dt0 = inputTime0 - outputTime;
                        long dt1 = inputTime0 - resampleTime;
                        long dt2 = resampleTime - outputTime;
                        if (dt0 >= 50) {
                        	RTMPMuxer.SdkCLog(dt0 >= 150 ? 3 : 1, "qysdk.AudioMixer" + " " + "inputTime[1]" + ":" + inputTime0 + ";" + "outputTime[1]" + ":" + outputTime + ";" + "diff" + ":"
                                    + dt0 + "==" + "(" + dt1 + "+" + dt2 + ");" + "inputPack1Size" + ":" + szr1);
                            lastDiagTime = timenow;
                            lastInputTime1 = inputTime0;
                            lastOutputTime1 = outputTime;
                        }
                    }
                }
            }
        } while (running && (szr1 > 0 || szr0 > 0));
    }

    /**
     * 注入混音数据接口<br>
     *
     * @param sampleBuffer     样本数据<br>
     * @param sampleLen        样本长度<br>
     * @param audioId          样本来源id<br>
     * @param origChannel      样本通道数<br>
     * @param targetChannel    目标通道数<br>
     * @param origSampleRate   样本采样率<br>
     * @param targetSampleRate 目标采样率<br>
     * @param gain             音量<br>
     */
    @Override
    public void pushSamples(final byte[] sampleBuffer, final int sampleLen, final int audioId, final int origChannel, final int targetChannel, final int origSampleRate, final int targetSampleRate, final float gain) {
        // Empty or negative lengths and out-of-range ids are dropped with an optional log line,
        // never an exception.
        if (sampleLen <= 0) {
            if (logEnabled)
                RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + "input" + " " + "sample" + " " + "len" + " " + "<=" + " " + "0" + " " + "at" + " " + "audioId" + ": " + audioId);
            return;
        }
        if (!(0 <= audioId && audioId < sourceCount)) {
            if (logEnabled)
                RTMPMuxer.SdkCLog(4, "qysdk.AudioMixer audioId" + " " + "out of range" + " " + "audioSrcNum" + "" + sourceCount + "audioId" + ":" + audioId);
            return;
        }
        // The first push for a source records its format and fixes its input block size and
        // splitter.
        if (sourceFree[audioId]) {// 分配混音源初始化
            sources[audioId].srcChannels = origChannel;
            sources[audioId].dstChannels = targetChannel;
            sources[audioId].srcRate = origSampleRate;
            sources[audioId].dstRate = targetSampleRate;
            sources[audioId].gain = gain;
            sources[audioId].srcBytesPerFrame = sources[audioId].srcChannels * 2;
            sources[audioId].dstBytesPerFrame = sources[audioId].dstChannels * 2;
            // Input block size is the source-rate equivalent of one output block: with packLen
            // 4096, 44100 Hz in and 48000 Hz out, 4096*44100/48000 = 3763.2, truncated to 3763 and
            // aligned down to 3760 for 4-byte stereo frames; the epsilon keeps a quotient that
            // should be whole from truncating one lower.
            double targetInputPackLen = packLen * 1.0;
            targetInputPackLen *= origSampleRate;// 计算生成原始分辨率的参照缓冲大小
            targetInputPackLen /= targetSampleRate;// 计算生成原始分辨率的参照缓冲大小
            targetInputPackLen += 0.00001;// 精度丢失容忍
            inputPackLen[audioId] = (int) (targetInputPackLen);// 计算生成原始分辨率的参照缓冲大小
            inputPackLen[audioId] -= (inputPackLen[audioId] % sources[audioId].srcBytesPerFrame);// 按样本长度对齐计算单位输出的块大小
            inputSplitters.set(audioId, new BlockSplitter(inputPackLen[audioId]));
            inputPackBytes.set(audioId, new byte[inputPackLen[audioId]]);
            if (logEnabled)
                RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer" + " " + " input pack length " + inputPackLen[audioId] + " " + "audioId" + " " + audioId);
            sourceFree[audioId] = false;// 标志已分配
        } else {// 判断输入参数是否有变化
            if (sources[audioId].srcRate != origSampleRate) {
                if (logEnabled)
                    RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer audio orgiSampleRate Info changed at: audioId " + audioId + " from " + sources[audioId].srcRate + " to " + origSampleRate);
            }
            if (sources[audioId].srcChannels != origChannel) {
                if (logEnabled)
                    RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer audio origChannel Info changed at: audioId " + audioId + " from " + sources[audioId].srcChannels + " to " + origChannel);
            }
            if (sources[audioId].dstRate != targetSampleRate) {
                if (logEnabled)
                    RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer audio targetSampleRate Info changed at: audioId " + audioId + " from " + sources[audioId].dstRate + " to " + targetSampleRate);
            }
            if (sources[audioId].dstChannels != targetChannel) {
                if (logEnabled)
                    RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer audio targetChannel Info changed at: audioId " + audioId + " from " + sources[audioId].dstChannels + " to " + targetChannel);
            }
            sources[audioId].srcRate = origSampleRate;
            sources[audioId].srcChannels = origChannel;
            sources[audioId].dstRate = targetSampleRate;
            sources[audioId].dstChannels = targetChannel;
            sources[audioId].gain = gain;
        }
        if (sampleLen > 48000 && logEnabled) {
            RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + "push" + " " + "sample" + " " + "buffer" + " " + "length" + " " + "too" + " " + "large" + " " + "at" + " " + "audioId" + " " + audioId + " " + "(push len)" + ":"
                    + sampleLen);
        }
        if (verboseLog) {
            RTMPMuxer.SdkCLog(1, "qysdk.AudioMixer" + " " + "input" + " " + "sample" + " " + "len" + sampleLen + " " + "audioId" + " " + audioId);
        }
        // Primary input is only split and queued here; resampling and output happen on the mixing
        // thread.
        if (audioId == 0) {// 主通道输入，需要重采样及进行混音
            PacketQueue buffer = rawInputs.get(audioId);
            BlockSplitter splitter = inputSplitters.get(audioId);
            byte[] inputReblockPack = inputPackBytes.get(audioId);
            splitter.setInput(sampleBuffer, sampleLen);// 对原始数据进行分块
            int loopcount = 0;
            // The same array is refilled by each nextBlock call.
            while (splitter.nextBlock(inputReblockPack)) {
                // 只处理主通道数据
                if (!buffer.put(inputReblockPack, 0, inputReblockPack.length, 0, 0, 0)) {
                    if (logEnabled)
                        RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + " buffer is full" + "  " + "audioId" + " " + audioId);
                }
                // Counted even when the queue rejected the block, so a full queue shows up as lag
                // in the diagnostics.
                inputSamples[audioId] += inputReblockPack.length;// 原始样本已输入
                // The mixing thread is woken once per queued block.
                if (audioId == 0 && buffer.getCount(0) > 0) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                loopcount++;
                // Logs when one push yields nearly maxLoops blocks or the queue has grown to
                // maxLoops entries.
                if (loopcount > maxLoops - 2 || buffer.size() >= maxLoops) {
                	RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + " getInputPack Loop count too large," + " " + "Loops" + " " + loopcount
                            + " " + "audioId" + " " + audioId);
                }
            }
        } else {// 副通道输入，仅需要重采样
            long timeb = SystemClock.elapsedRealtime();

            // The second source is resampled synchronously on the caller's thread, so its
            // resampled count is set equal to its input count.
            inputSamples[audioId] += sampleLen;// 原始样本已输入
            resampledSamples[audioId] = inputSamples[audioId];
            // A length that is not a whole number of frames is only logged and is still passed to
            // resampling.
            int leftCounts = sampleLen % sources[audioId].srcBytesPerFrame;
            if (leftCounts != 0) {
                if (logEnabled)
                    RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + " input sample len % origbytesPerSample has odds:" + " " + leftCounts + " " + "audioId" + " " + audioId);
            }
            byte[] toPutMic = RTMPMuxer.audioResample(sampleBuffer, sampleLen, audioId, origSampleRate, origChannel, targetSampleRate, targetChannel, gain);// 对副样进行重采样
            if (toPutMic.length > 0) {
                BlockSplitter blocksplitter = resampleSplitters.get(audioId);
                byte[] resamplePackBytes = outputPackBytes.get(audioId);// 按副通道输出的块的大小进行分割
                PacketQueue pre = prePackBuffers.get(audioId);
                blocksplitter.setInput(toPutMic, toPutMic.length);// 对转码后的副通道数据进行分块
                // Resampled data is queued in packLen blocks, the unit the mixing thread pairs
                // with each primary block; leftover bytes carry over to the next push.
                while (blocksplitter.nextBlock(resamplePackBytes)) {
                    pre.put(resamplePackBytes, 0, packLen, 0, 0, 0);
                }
            }
            timeb = SystemClock.elapsedRealtime() - timeb;
            // Resampling that takes over 10 ms on the caller's thread is logged.
            if (timeb > 10 && logEnabled) {
                RTMPMuxer.SdkCLog(3, "qysdk.AudioMixer" + " " + " prePack" + " " + "resample" + " " + "time" + ":" + timeb + " " + "sampleLen" + ":" + sampleLen + " " + "audioId" + ":" + audioId);
            }
        }
    }
}
