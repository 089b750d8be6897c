/*
 * Stand-in for the result type of the DLNA cast SDK (no source or registry package): an error code
 * (0 = success) and a result string, which for a successful query holds the value read. Its JSON form
 * (mErrorCode/mResultStr) is the reply the control point hands back for a command.
 */
package com.iqiyi.sdk.cast.dlna.control.action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionResult {
    protected final int errorCode;
    protected final String resultString;

    public ActionResult(int errorCode, String resultString) {
        this.errorCode = errorCode;
        this.resultString = resultString;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResultString() {
        return resultString;
    }

    public String getValue() {
        return resultString;
    }

    /** For a transport-state query, the state read (PLAYING, PAUSED_PLAYBACK, STOPPED...). */
    public String getState() {
        return resultString;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mErrorCode", errorCode);
            json.put("mResultStr", resultString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
