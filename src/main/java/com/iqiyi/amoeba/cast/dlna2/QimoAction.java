/*
 * Builds JSON control messages for the Qimo protocol, each with type, version and control fields
 * and sometimes a value object. It sends them as strings through the DlnaController singleton,
 * tagged with a DlnaController.ActionType. Play and pause instead send a single raw byte through
 * sendByteCommand. The session variant of the video push goes through sendCommandWithData with the
 * caller's id.
 */
package com.iqiyi.amoeba.cast.dlna2;

import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.SessionQimoResultListener;
import com.iqiyi.amoeba.common.log.AlogLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class QimoAction{

    /**
     * Package-private, so only classes in this package create it.
     */
    QimoAction() {
    }

    /**
     * qimo command format:
     * {
     *    “type” : “control”,
     *    “version”:”reversed”,
     *    “control”:”pushnetvideo”,
     *    "value": {
     *           “url”:“http://...”,
     *            “title”:“title”,
     *            "platform":"02022001010000000000",
     *            "session":"46842154848641"
     *    }
     * }
     */

    public void castPushVideo(CastVideo video,IQimoResultListener listener){
        AlogLogger.debug("AMB_DLNA_QimoAction", "castPushVideo called");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "control");
            js.put("control", "pushnetvideo");
            js.put("version", "reversed");
            JSONObject jsVal = new JSONObject();
            // The video must be non-null, as its fields are read directly; a null url or title is
            // left out of the value object, because JSONObject.put with a null value removes the
            // key.
            jsVal.put("url",video.url);
            jsVal.put("title",video.title);
            // These fixed platform and session strings are sent with every push, whatever the
            // video.
            jsVal.put("platform","02022001010000000000");
            jsVal.put("session","46842154848641");
            js.put("value",jsVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.PUSH_NET_VIDEO);
    }

    public void castPushVideo(CastVideo video, SessionQimoResultListener listener, String id) {
        AlogLogger.debug("AMB_DLNA_QimoAction", "castPushVideo called");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "control");
            js.put("control", "pushnetvideo");
            js.put("version", "reversed");
            JSONObject jsVal = new JSONObject();
            jsVal.put("url",video.url);
            jsVal.put("title",video.title);
            jsVal.put("platform","02022001010000000000");
            jsVal.put("session","46842154848641");
            js.put("value",jsVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendCommandWithData(js.toString(), listener, id);
    }

    public void castPlay(IQimoResultListener listener){
        AlogLogger.debug("AMB_DLNA_QimoAction", "castPlay called");
        // Sends the same one-byte command, 50, that castPause sends, with no JSON at all.
        DlnaController.getInstance().sendByteCommand((byte) 50, listener);
    }

    public void castPause(IQimoResultListener listener){
        AlogLogger.debug("AMB_DLNA_QimoAction", "castPause called");
        DlnaController.getInstance().sendByteCommand((byte) 50, listener);
    }

    public void castSeek(int position,IQimoResultListener listener){
        AlogLogger.debug("AMB_DLNA_QimoAction", "castSeek called");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "seek");
            js.put("version", "reversed");
            js.put("control", "unknown");
            JSONObject jsVal = new JSONObject();
            // The position goes out as a string exactly as given, with no unit conversion, unlike
            // DlnaAction.castSeek, which divides by 1000.
            jsVal.put("time_stamp",String.valueOf(position));
            js.put("value",jsVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.SEEK);
    }

    public void castSetVolume(int volume, IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_QimoAction", "castSetVolume");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "setvolume");
            js.put("version", "reversed");
            js.put("control", "unknown");
            JSONObject jsVal = new JSONObject();
            // Volume is sent as a string, e.g. 40 becomes "40", with no range check here.
            jsVal.put("volume", String.valueOf(volume));
            js.put("value",jsVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.SET_VOLUME);
    }

    public void castSetSpeed(float speedRate, IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_QimoAction", "castPlaySpeed");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "setspeed");
            js.put("version", "reversed");
            js.put("control", "unknown");
            JSONObject jsVal = new JSONObject();
            // String.valueOf on the float keeps its decimal form, so 1.5f is sent as "1.5" and 2f
            // as "2.0".
            jsVal.put("speed", String.valueOf(speedRate));
            js.put("value",jsVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.SET_SPEED);
    }

    public void castGetPosition(IQimoResultListener listener) {
        JSONObject js = new JSONObject();
        try {
            // Position requests carry no value object, only the three header fields.
            js.put("type", "getposition");
            js.put("version", "reversed");
            js.put("control", "unknown");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.GET_POSITION);
    }

    public void castStop(IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_QimoAction", "castStop");
        JSONObject js = new JSONObject();
        try {
            js.put("type", "exitplayer");
            js.put("version", "reserved");
            js.put("control", "unknown");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DlnaController.getInstance().sendActionCommand(js.toString(), listener, DlnaController.ActionType.STOP);
    }
}
