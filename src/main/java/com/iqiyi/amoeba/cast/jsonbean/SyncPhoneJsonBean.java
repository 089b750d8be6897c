/*
 * Gson bean for a device state snapshot: audio tracks, version and address strings, session,
 * player and play state, rate, position, duration, danmaku state and volume. Each getter and
 * setter reads or writes one field directly, with no checks or conversion.
 */
package com.iqiyi.amoeba.cast.jsonbean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Keep
public class SyncPhoneJsonBean {
    @SerializedName("audiotrack")
    private String mAudiotrack;
    /**
     * Null when the key is absent. The setter keeps the list reference it is given and the getter
     * returns that same list, so changes made by a caller show up inside the bean.
     */
    @SerializedName("audiotrack_list")
    private ArrayList<String> mAudiotrack_list;
    @SerializedName("dongle_ver")
    private String mDongle_ver;
    @SerializedName("earphone_ip")
    private String mEarphone_ip;
    /**
     * Stored as a String, not a number, so any bit tests need the caller to parse it first.
     */
    @SerializedName("feature_bitmap")
    private String mFeature_bitmap;
    @SerializedName("offline_state")
    private String mOffline_state;
    @SerializedName("session")
    private String mSession;
    /**
     * Primitive fields default to 0 when their key is missing, so an absent value cannot be told
     * apart from a real 0; string fields stay null instead.
     */
    @SerializedName("player_type")
    private int mPlayer_type;
    @SerializedName("player_state")
    private int mPlayer_state;
    /**
     * A float, unlike the other numeric fields; Gson reads any JSON number into it, e.g. 1.5.
     */
    @SerializedName("player_rate")
    private float mPlayer_rate;
    @SerializedName("play_state")
    private int mPlay_state;
    /**
     * Unlike the time fields in GetPositionJsonBean, position and duration arrive as ints here,
     * and Gson also accepts a quoted number such as "120".
     */
    @SerializedName("play_position")
    private int mPlay_position;
    @SerializedName("play_duration")
    private int mPlay_duration;
    @SerializedName("danmaku_state")
    private int mDanmaku_state;
    /**
     * Like the other numeric fields, no range is enforced here; whatever integer the JSON holds is
     * stored.
     */
    @SerializedName("volume")
    private int mVolume;

    public void setAudiotrack(String audiotrack) {
        mAudiotrack = audiotrack;
    }

    public String getAudiotrack() {
        return mAudiotrack;
    }

    public void setAudiotrack_list(ArrayList<String> audiotrack_list) {
        mAudiotrack_list = audiotrack_list;
    }

    public ArrayList<String> getAudiotrack_list() {
        return mAudiotrack_list;
    }

    public void setDongle_ver(String dongle_ver) {
        mDongle_ver = dongle_ver;
    }

    public String getDongle_ver() {
        return mDongle_ver;
    }

    public void setEarphone_ip(String earphone_ip) {
        mEarphone_ip = earphone_ip;
    }

    public String getEarphone_ip() {
        return mEarphone_ip;
    }

    public void setFeature_bitmap(String feature_bitmap) {
        mFeature_bitmap = feature_bitmap;
    }

    public String getFeature_bitmap() {
        return mFeature_bitmap;
    }

    public void setOffline_state(String offline_state) {
        mOffline_state = offline_state;
    }

    public String getOffline_state() {
        return mOffline_state;
    }

    public void setSession(String session) {
        mSession = session;
    }

    public String getSession() {
        return mSession;
    }

    public void setPlayer_type(int player_type) {
        mPlayer_type = player_type;
    }

    public int getPlayer_type() {
        return mPlayer_type;
    }

    public void setPlayer_state(int player_state) {
        mPlayer_state = player_state;
    }

    public int getPlayer_state() {
        return mPlayer_state;
    }

    public void setPlayer_rate(float player_rate) {
        mPlayer_rate = player_rate;
    }

    public float getPlayer_rate() {
        return mPlayer_rate;
    }

    public void setPlay_state(int play_state) {
        mPlay_state = play_state;
    }

    public int getPlay_state() {
        return mPlay_state;
    }

    public void setPlay_position(int play_position) {
        mPlay_position = play_position;
    }

    public int getPlay_position() {
        return mPlay_position;
    }

    public void setPlay_duration(int play_duration) {
        mPlay_duration = play_duration;
    }

    public int getPlay_duration() {
        return mPlay_duration;
    }

    public void setDanmaku_state(int danmaku_state) {
        mDanmaku_state = danmaku_state;
    }

    public int getDanmaku_state() {
        return mDanmaku_state;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public int getVolume() {
        return mVolume;
    }
}
