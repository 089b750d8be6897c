/*
 * Stand-in for the DLNA cast SDK's renderer functions and its command format. A command is JSON:
 * {"Flavor":"DLNA","Content":{"Action":"<function>", "<DmrKey>":"<value>", ...}}; the control point
 * hands such commands to com.iqiyi.dlna.control.DlnaRequestHandler.
 */
package com.iqiyi.sdk.cast.dlna.control.spec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Vector;

public enum DmrFunction {
    PLAYMEDIA(DmrKey.Path, DmrKey.Title, DmrKey.MediaType),
    PUSHURL(DmrKey.Path, DmrKey.Title, DmrKey.MediaType),
    PLAY, PAUSE, STOP, GETTRANSPORTSTATE,
    SEEK(DmrKey.PositionInSecond),
    GETPOSITION, GETMEDIAURI,
    SETVOLUME(DmrKey.Percentage),
    GETVOLUME, GETMEDIADURATION;

    private final DmrKey[] keys;

    DmrFunction(DmrKey... keys) {
        this.keys = keys;
    }

    public static String buildCommand(DmrFunction function, Map<DmrKey, String> arguments) {
        JSONObject root = new JSONObject();
        try {
            JSONObject content = new JSONObject();
            content.put("Action", function.name());
            if (arguments != null) {
                for (Map.Entry<DmrKey, String> e : arguments.entrySet()) {
                    content.put(e.getKey().name(), e.getValue());
                }
            }
            root.put("Flavor", "DLNA");
            root.put("Content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    /**
     * The function's argument values in its key order, or null when the first one is missing;
     * further missing values are empty strings.
     */
    public static Vector<String> getArguments(DmrFunction function, JSONObject content) {
        if (content == null || function.keys.length == 0 || !content.has(function.keys[0].name())) {
            return null;
        }
        Vector<String> values = new Vector<>();
        for (DmrKey key : function.keys) {
            values.add(content.optString(key.name(), ""));
        }
        return values;
    }
}
