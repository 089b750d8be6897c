package com.velreren.qyrecorder.audiomix;

/**
 * Callers set the output, start, push samples per source id, then stop. Mixed output comes back
 * through OutputSink.
 */
public interface AudioMixer {

    /**
     * 设置是否输出日志
     *
     * @param enable true-输出日志，false-不输出日志
     */
    void setDebug(boolean enable);

    /**
     * 注入混音数据接口，<br>
     *
     * @param sampleBuffer     样本数据<br>
     * @param sampleLen        样本长度<br>
     * @param audioId          样本来源id, 范围(0, audioSrcNum - 1)<br>
     * @param origChannel      样本通道数<br>
     * @param targetChannel    目标通道数<br>
     * @param origSampleRate   样本采样率<br>
     * @param targetSampleRate 目标采样率<br>
     * @param gain             音量<br>
     */
    void pushSamples(byte[] sampleBuffer, int sampleLen, int audioId, int origChannel, int targetChannel,
                     int origSampleRate, int targetSampleRate, float gain);

    /**
     * 设置混音输出接口<br>
     *
     * @param output 混音输出接口<br>
     */
    void setOutput(OutputSink output);

    /**
     * 启动混音<br>
     */
    void start();

    /**
     * 关闭混音<br>
     */
    void stop();

    /**
     * 混音数据输出<br>
     */
    interface OutputSink {
        /**
         * Receives one finished block of length bytes. The threaded mixer calls it on its own
         * mixing thread and ignores the return value.
         */
        int write(byte[] buffer, int length);
    }
}
