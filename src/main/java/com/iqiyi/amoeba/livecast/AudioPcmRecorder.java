/*
 * Captures 16-bit PCM audio on its own thread and hands each read buffer to a PcmDataListener. A
 * caller builds it with capture settings, sets the listener, calls start(), and later calls
 * stopRecording() or interrupts the thread. run() then leaves its read loop and releases the
 * AudioRecord itself.
 */
package com.iqiyi.amoeba.livecast;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class AudioPcmRecorder extends Thread {

    private AudioCallbacks.PcmDataListener dataListener;
    private AudioRecord audioRecord;
    private int sampleRate;

    private int audioSource;
    private int channelConfig;
    private int bufferSize;
    /**
     * Shared by all instances: set when setup fails, cleared by the first read that returns data.
     */
    private static boolean recordFailed;
    /**
     * Volatile so the read loop sees the write made by stopRecording() from another thread.
     */
    private volatile int stopRequested;

    private boolean logReads;

    public AudioPcmRecorder(int audioSource, int sampleRate, int channelConfig, int bufferSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.bufferSize = bufferSize;
    }

    /**
     * The loop notices this only after its current blocking read returns.
     */
    public void stopRecording() {
        stopRequested = 1;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);//设置线程的优先级

        // Any other rate, e.g. 48000, logs and returns before an AudioRecord exists.
        if (sampleRate != 8000 &&
                sampleRate != 16000 &&
                sampleRate != 22050 &&
                sampleRate != 44100) {
            AlogLogger.error("AMB_CAST_AudioPcmSource", "mSampleRate not surport");
            return;
        }//end check

        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            if (audioRecord == null) {
                recordFailed = true;
                AlogLogger.error("AMB_CAST_AudioPcmSource", "new AudioRecord failed!");
                return;
            }
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            recordFailed = true;
            AlogLogger.error("AMB_CAST_AudioPcmSource", "startRecording 1failed. " + e.toString());
            // Each failure path releases a partly built record before returning.
            if (audioRecord != null) { audioRecord.release(); audioRecord = null; }
            return;
        } catch (IllegalArgumentException e) {
            recordFailed = true;
            AlogLogger.error("AMB_CAST_AudioPcmSource", "startRecording 2failed. " + e.toString());
            if (audioRecord != null) { audioRecord.release(); audioRecord = null; }
            return;
        } catch (Exception e) {
            recordFailed = true;
            AlogLogger.error("AMB_CAST_AudioPcmSource", "startRecording 3failed. " + e.toString());
            if (audioRecord != null) { audioRecord.release(); audioRecord = null; }
            return;
        }

        // Reused for every read, so listeners must copy the bytes before onPcmData returns.
        byte[] buf_pcm = new byte[bufferSize];

        try {
            while (!Thread.currentThread().isInterrupted()
                    && stopRequested == 0) {

                // Returns the number of bytes read, or a negative AudioRecord error code.
                int size = audioRecord.read(buf_pcm, 0, bufferSize);

                if (size > 0) {
                    if (recordFailed == true) {
                        recordFailed = false;
                    }

                    // Channel count is 2 only for CHANNEL_IN_STEREO, else 1; 4096 stereo bytes of
                    // 16-bit samples hold 1024 frames.
                    if (dataListener != null) {
                        dataListener.onPcmData(
                                buf_pcm,
                                size,
                                sampleRate,
                                channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1
                        );
                    }
                    // A short read, e.g. 2048 of 4096 bytes, is still delivered, then logged.
                    if (size != bufferSize) {
                        AlogLogger.error("AMB_CAST_AudioPcmSource", "mAudioRecord.read()=="+size);
                    }
                }//end size>0
                else {
                    // Zero or negative error results are passed on too, so listeners must check
                    // size > 0.
                    if (dataListener != null) {
                        dataListener.onPcmData(
                                buf_pcm,
                                size,
                                sampleRate,
                                channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1
                        );
                    }
                    if (logReads) {
                        AlogLogger.warn("AMB_CAST_AudioPcmSource", "mAudioRecord.read()==" + size);
                    }
                }
            }	//end while
        } catch (Exception e) {
            AlogLogger.warn("AMB_CAST_AudioPcmSource", "mAudioRecord.read() error:" + e.getMessage());
        }

        // Reached after a stop, an interrupt or a read exception alike.
        audioRecord.release();//释放资源
        audioRecord = null;
    }//end run

    /**
     * Call before start(); Thread.start() makes this non-volatile write visible to run().
     */
    public final void setDataListener(AudioCallbacks.PcmDataListener dataListener) {
        this.dataListener = dataListener;
    }

}
