/*
 * Stand-in for the DLNA cast SDK's media type of a pushed URL.
 */
package com.iqiyi.sdk.cast.dlna.media;

public enum MediaType {
    VIDEO("object.item.videoItem"), AUDIO("object.item.audioItem.musicTrack"), IMAGE("object.item.imageItem.photo");

    private final String upnpClass;

    MediaType(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    public String getUpnpClass() {
        return upnpClass;
    }
}
