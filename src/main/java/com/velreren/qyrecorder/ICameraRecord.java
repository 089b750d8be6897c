/*
 * Contract for a camera recorder that the caller starts with a URL, bitrate, video flag and frame
 * rate, then feeds audio buffers and one texture id per new frame until stopRecord; start and stop
 * both return an int result.
 */
package com.velreren.qyrecorder;

public interface ICameraRecord {
    /*****
    *传递的音频数据
    * data buf
    * offset按照byte计算
    * sampleRate:音频采样率
    **/
    void audioDataAvailable(final byte[] data, int offset, int length,
                                   int channels, final int sampleRate, float volume);
    //当audio静音时调用回调接口
    void audioRecordSilent(final boolean forceSilence);
    int startRecord(final String url, final int bitRate, final boolean enVideo,
                    final int fps);

    int stopRecord();
    //当新帧可用时调用
    void newframeAvailable(final  int textureid);
}
