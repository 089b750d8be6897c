/*
 * Callback contract through which captured PCM audio buffers reach a consumer.
 */
package com.iqiyi.amoeba.livecast;

public interface AudioCallbacks {

    interface PcmDataListener {
        void onPcmData(byte[] buffer, int size, int sample_rate, int channelCount);
    }
}
