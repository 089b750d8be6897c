/*
 * Mutable record describing one playable resource: identity, names, size, location, media details,
 * protocol and playback state. Defaults are HTTP, an empty tag, false flags, and zero for state,
 * position and times.
 */
package com.iqiyi.amoeba.player.resource;

public class ResourceData {
    public String resourceId;
    public String clientId;
    public String type;

    public String displayName;
    public String pathName;
    public long length;
    public String uri;

    public String thumbUri;
    public String artist;
    public String duration;
    public long updatedAt;

    public Endpoint.Protocol protocol = Endpoint.Protocol.HTTP;
    public Object data;

    public int state = 0;

    public boolean isFavorite = false;
    public boolean isLocal = false;
    public long position = 0;

    public long playedAt = 0;

    public long startTime = 0;
    public long endTime = 0;

    public String tag = "";

    /**
     * Segment is an inner, non-static class, so each instance needs an enclosing ResourceData.
     */
    public class Segment {
        public long start;
        public long end;
        public long size;
        public String name;
    }

    @Override
    public String toString() {
        // Only identity, names, length, uris, artist, duration and data are printed; protocol,
        // playback state, flags and times are left out.
        return "ResourceData{" +
                "resourceId='" + resourceId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", type='" + type + '\'' +
                ", displayName='" + displayName + '\'' +
                ", pathName='" + pathName + '\'' +
                ", length=" + length +
                ", uri='" + uri + '\'' +
                ", thumbUri='" + thumbUri + '\'' +
                ", artist='" + artist + '\'' +
                ", duration='" + duration + '\'' +
                ", data=" + data +
                '}';
    }
}
