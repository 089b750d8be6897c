/*
 * Holds process-wide streaming settings in static fields and renders two JSON strings from them: a
 * chunk config carrying delay time and TCP buffer size, and a BI config carrying buffer time and
 * audio frame count. Mutators run under the class lock; setDelayTime and updateFrameParams rebuild
 * the strings they affect, and the refresh methods rebuild and return them. Extra key-value
 * parameters live in a map serialized with Gson.
 */
package com.velreren.qyrecorder;

import com.google.gson.Gson;

import com.velreren.qyrecorder.stream.StreamParams;

import java.util.HashMap;
import java.util.Map;

public class StreamConfig {
    private static int delayTime = 5000;//ms
    private static int audioFrames = 7;//给BI使用的audio帧数
    private static int bufferTime = 120;//buf计算方式packetCount*audio采集buf大小（1024/960）*1000/采样率（44100）
    private static String chunkConfig = "{\"chunk_size\":10240, \"delay_time\":" + delayTime + ", \"send_timeout\":12, \"recv_timeout\":12,\"push_status_frequency\":" + getPushStatusFrequency() + ",\"tcp_buffer_size\":" + getTcpBufferSize() + "}";
    private static String biConfig = "{\"BI_buffer_time\":" + bufferTime + ",\"BI_video_frames\":2,\"BI_audio_frames\":" + audioFrames + ",\"BI_notify_frequency\":" + getBiNotifyFrequency() + ",\"discard_packet_type\": 1}";
    /**
     * Volatile, so getPacketCount sees updates without taking the class lock.
     */
    private static volatile int packetCount = 4;//更新buftime和audioFrames的系数
    private static int tcpBufferSize = 524288;//tcpBufferSize init 512KB
    /**
     * Only setDelayTime writes it, and only with true; nothing in this class resets it.
     */
    public static boolean bufferChanged = false;//当delayTime变化时置为true
    /**
     * setExtraParams replaces this map with the caller's map, so later puts go into that object.
     */
    public static Map<String,String> extraParams = new HashMap<String, String>();//扩展参数map


    public static int getBufferTime(){
        return bufferTime;
    }

    /**
     * 动态调整bi的参数
     */
    public synchronized static String refreshBiConfig(){
        biConfig = "{\"BI_buffer_time\":" + bufferTime + ", \"BI_video_frames\":2, \"BI_audio_frames\":" +audioFrames+ ",\"BI_notify_frequency\":" + getBiNotifyFrequency() + ",\"discard_packet_type\": 1}";
        return biConfig;
    }

    /**
     * 动态调整chunk的参数
     */
    public synchronized static String refreshChunkConfig(){
        chunkConfig = "{\"chunk_size\":10240, \"delay_time\":" + delayTime + ", \"send_timeout\":12, \"recv_timeout\":12,\"push_status_frequency\":" + getPushStatusFrequency() + ",\"tcp_buffer_size\":" + getTcpBufferSize() + "}";
        return chunkConfig;
    }

    /*
    * 扩展参数map转为json
    * */
    public synchronized static String getExtraParamsJson() {
        // A fresh Gson serializes the current map, e.g. {"appVer":"x"}; an empty map gives {}.
        return new Gson().toJson(extraParams);
    }

    public static int getPacketCount(){
        return packetCount;
    }

    public static int getBiNotifyFrequency(){
        return 330;
    }

    public static int getPushStatusFrequency(){
        return 5000;
    }

    public static int getDelayTime(){
        return delayTime;
    }

    public static int getTcpBufferSize(){
        return tcpBufferSize;
    }

    //frameSize为最小的音频数据帧大小
    public synchronized static void updateFrameParams(int frameSize){
        int mLimitFrameLen;//最小的音频采集帧长度
        // setRtmpMode(-1) is used as a query here. True selects 1024-sample frames, false
        // selects 960.
        mLimitFrameLen = !StreamParams.setRtmpMode(-1) ? 960 : 1024;
        // With frameSize 2048 and 1024-sample frames: 2048/1024 = 2, no remainder, so packetCount
        // = 3, audioFrames = 4, bufferTime = 1024*3*1000/44100 = 69 ms. With 960: 2048/960 = 2,
        // remainder 128, so packetCount = 4, audioFrames = 5, bufferTime = 87. frameSize 0 gives
        // packetCount 1.
        packetCount = frameSize / mLimitFrameLen;
        packetCount += (frameSize % mLimitFrameLen > 0) ? 2 : 1;//增加2个单位的packet作为暂存buffer
        audioFrames = packetCount + 1;
        bufferTime = (int) ((long)mLimitFrameLen * packetCount * 1000 / 44100);//44.1k的采样率
        // Only the BI string depends on these values, so chunkConfig is left as is.
        biConfig = "{\"BI_buffer_time\":" + bufferTime + ", \"BI_video_frames\":2, \"BI_audio_frames\":" +audioFrames+ ",\"BI_notify_frequency\":" + getBiNotifyFrequency() + ",\"discard_packet_type\": 1}";
    }

    /**
     *延迟调节
     */
    public synchronized static void setDelayTime(int libLiveTime) {
        int lastTime = delayTime;
        // Example: 20000 becomes 15000 and 100 becomes 500; bufferChanged is set only if the
        // clamped value differs from the previous one, so repeating 5000 leaves it untouched.
        if (libLiveTime > 15000) {
            libLiveTime = 15000;
        } else if (libLiveTime < 500) {
            libLiveTime = 500;
        }
        delayTime = libLiveTime;
        if (lastTime != delayTime) {
            bufferChanged = true;
        }
        chunkConfig = "{\"chunk_size\":10240, \"delay_time\":" + delayTime + ", \"send_timeout\":12, \"recv_timeout\":12,\"push_status_frequency\":" + getPushStatusFrequency() + ",\"tcp_buffer_size\":" + getTcpBufferSize() + "}";
        biConfig = "{\"BI_buffer_time\":" + bufferTime + ",\"BI_video_frames\":2,\"BI_audio_frames\":" + audioFrames + ",\"BI_notify_frequency\":" + getBiNotifyFrequency() + ",\"discard_packet_type\": 1}";
    }

    /**
     * 添加扩展参数map
     * @param extraParamers
     */
    public synchronized static void setExtraParams(Map<String, String> extraParamers) {
        // An appVer already stored wins: after setAppVersion("2"), passing a map with appVer "1"
        // keeps "2". The put writes into the argument, so that map must be mutable.
        if (!extraParams.isEmpty() && extraParams.containsKey("appVer")) {
            /*如果已经有appVer扩展参数，则以这个参数为准*/
            extraParamers.put("appVer", extraParams.get("appVer"));
        }
        extraParams = extraParamers;
    }


    /**
     * 设置app版本号
     * @param appVersion
     */
    public synchronized static void setAppVersion(String appVersion) {
        extraParams.put("appVer", appVersion);
    }

    public synchronized static int updateTcpBufferSize(boolean hasChange,int myTargetKeeyBps) {
        if (hasChange) {
            // n is the target's whole millions, 0 below 1,000,000. With a change: n*128 KB + 256
            // KB, capped at 1024 KB; 3,500,000 gives 3*131072 + 262144 = 655360, and the cap is
            // reached from n = 6.
            tcpBufferSize = myTargetKeeyBps >= 1000000 ? myTargetKeeyBps / 1000000 : 0;
            tcpBufferSize = Math.max(tcpBufferSize * 64 * 2 * 1024 + 256 * 1024, 256 * 1024);
            tcpBufferSize = Math.min(tcpBufferSize, 1024 * 1024);//TCP发送缓冲区上限1024KB
        } else {
            // Without a change: n*64 KB + 64 KB, capped at 512 KB; 3,500,000 gives 262144, cap
            // from n = 7. chunkConfig keeps the old size until refreshChunkConfig or setDelayTime
            // rebuilds it.
            tcpBufferSize = myTargetKeeyBps >= 1000000 ? myTargetKeeyBps / 1000000 : 0;
            tcpBufferSize = Math.max(tcpBufferSize * 64 * 1024 + 64 * 1024, 64 * 1024);
            tcpBufferSize = Math.min(tcpBufferSize, 512 * 1024);//发送缓冲区最大为512KB
        }
        return tcpBufferSize;
    }
}
