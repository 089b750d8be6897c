/*
 * Pairs a channel string with a map of the other extras, storing the map reference as passed, so
 * later changes to that map show through getExtras.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.util.Map;

public class ChannelInfo {

    private final String channel;
    private final Map<String, String> extras;

    public ChannelInfo(String channel, Map<String, String> extras) {
        this.channel = channel;
        this.extras = extras;
    }

    public String getChannel() {
        return channel;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
