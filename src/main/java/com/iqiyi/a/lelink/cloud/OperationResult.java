/*
 * Extends an action result with a free-form data string and renders all three values as one JSON
 * object.
 */
package com.iqiyi.a.lelink.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

public class OperationResult extends ActionResult {

  protected final String data;

  public OperationResult(int errorCode, String resultString, String data) {
    super(errorCode, resultString);
    this.data = data;
  }

  @Override
  public String getResultString() {
    return resultString;
  }

  @Override
  public int getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    // Keys are mErrorCode, mResultStr and mDataStr; if a put throws JSONException, the trace is
    // printed and the object built so far is returned.
    JSONObject json = new JSONObject();
    try {
      json.put("mErrorCode", errorCode);
      json.put("mResultStr", resultString);
      json.put("mDataStr", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json.toString();
  }
}
