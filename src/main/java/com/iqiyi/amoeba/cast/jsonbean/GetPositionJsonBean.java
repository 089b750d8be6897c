/*
 * Gson bean for a playback position reply: result, session, time stamp and duration. Each field is
 * kept as a String, so any numeric conversion is left to the caller.
 */
package com.iqiyi.amoeba.cast.jsonbean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GetPositionJsonBean {
    @SerializedName("result")
    private String mResult;
    @SerializedName("session")
    private String mSession;
    @SerializedName("time_stamp")
    private String mTime_stamp;
    @SerializedName("time_duration")
    private String mTime_duration;

    public void setResult(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }

    public void setSession(String session) {
        mSession = session;
    }

    public String getSession() {
        return mSession;
    }

    public void setTime_stamp(String time_stamp) {
        mTime_stamp = time_stamp;
    }

    public String getTime_stamp() {
        return mTime_stamp;
    }

    public void setTime_duration(String time_duration) {
        mTime_duration = time_duration;
    }

    public String getTime_duration() {
        return mTime_duration;
    }
}
