/*
 * Turns a JSON reply string into a CastReplyMessage holding a result code and an optional result
 * string. parse builds a fresh Gson, reads the text into the nested Response holder and copies its
 * two fields across. A null input, unparseable text or a null Response from Gson all come back as
 * a FAIL message.
 */
package com.iqiyi.amoeba.cast.handler;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

@Keep
public class CastReplyMessage {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    int resultCode;
    String resultStr;

    public CastReplyMessage(int resultCode) {
        this.resultCode = resultCode;
    }

    public CastReplyMessage(int resultCode, String resultStr) {
        this.resultCode = resultCode;
        this.resultStr = resultStr;
    }

    /**
     * One field shared by every parse call. parse keeps its own local flag and does not set it.
     */
    static boolean failed;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultStr() {
        return resultStr;
    }

    public static CastReplyMessage parse(String json) {
        Gson gson = new Gson();
        Response response = new Response();
        if (json != null) {
            boolean failed = false;
            try {
                // With no @SerializedName, Gson matches the JSON keys mErrorCode and mResultStr
                // literally, e.g. {"mErrorCode":0,"mResultStr":"ok"} gives code 0 with "ok"; a
                // missing mErrorCode key leaves 0, the same value as SUCCESS.
                response = gson.fromJson(json, Response.class);
            } catch (IllegalStateException | JsonSyntaxException e) {
                failed = true;
            }
            // Gson can return null rather than throw, for example on empty input, so both cases
            // map to FAIL.
            if (failed || response == null) {
                return new CastReplyMessage(FAIL);
            } else {
                return new CastReplyMessage(response.mErrorCode, response.mResultStr);
            }
        }
        return new CastReplyMessage(FAIL);
    }

    @Keep
    static class Response {
        int mErrorCode;
        String mResultStr;
    }
}
