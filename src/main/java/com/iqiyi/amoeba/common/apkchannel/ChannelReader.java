/*
 * Reads the block with id 1903654775 as UTF-8 JSON and flattens its top-level keys into a string
 * map, from which readChannelInfo splits off the "channel" key. Each step returns null when the
 * file has no such block or the JSON cannot be parsed.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {

    public static ChannelInfo readChannelInfo(File sourceFile) {
        Map<String, String> map = readJsonMap(sourceFile);
        if (map == null) {
            return null;
        }
        // A map without a "channel" key yields a ChannelInfo with a null channel; removing the key
        // leaves only the other entries as extras.
        String channel = map.get("channel");
        map.remove("channel");
        return new ChannelInfo(channel, map);
    }

    public static Map<String, String> readJsonMap(File sourceFile) {
        try {
            String payload = readPayload(sourceFile);
            if (payload == null) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(payload);
            Iterator<String> iterator = jsonObject.keys();
            Map<String, String> map = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                map.put(key, jsonObject.getString(key));
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String readPayload(File sourceFile) {
        // id of the channel block
        return BlockReader.readString(sourceFile, 1903654775);
    }
}
