/*
 * Merges new channel data into the JSON map the APK already carries and writes the result back
 * under the same block id through ApkSigningBlockEditor. Existing entries come first, then extras,
 * then channel, so each later source replaces earlier values for the same key.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ChannelWriter {

    public static void writeChannel(File sourceApk, String channel, Map<String, String> extras) throws IOException, SigningException {
        writeChannel(sourceApk, channel, extras, false);
    }

    public static void writeChannel(File sourceApk, String channel, Map<String, String> extras, boolean overwrite) throws IOException, SigningException {
        Map<String, String> map = new HashMap<>();
        Map<String, String> oldMap = ChannelReader.readJsonMap(sourceApk);
        if (oldMap != null) {
            map.putAll(oldMap);
        }
        if (extras != null) {
            // Removing "channel" from extras, which edits the caller's map, stops an extras entry
            // from setting the channel; a null or empty channel argument therefore keeps any
            // existing channel value.
            extras.remove("channel");
            map.putAll(extras);
        }
        if (channel != null && channel.length() > 0) {
            map.put("channel", channel);
        }
        JSONObject jsonObject = new JSONObject(map);
        writePayload(sourceApk, jsonObject.toString(), overwrite);
    }

    public static void writePayload(File sourceApk, String payload, boolean overwrite) throws IOException, SigningException {
        // id of the channel block
        ApkSigningBlockEditor.writeStringBlock(sourceApk, 1903654775, payload, overwrite);
    }
}
