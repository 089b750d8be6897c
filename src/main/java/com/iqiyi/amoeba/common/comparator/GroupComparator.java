/*
 * Orders albums by the largest sort time among their videos, descending.
 */
package com.iqiyi.amoeba.common.comparator;

import com.iqiyi.amoeba.common.data.VideoAlbum;
import com.iqiyi.amoeba.common.data.VideoInfo;

import java.util.Comparator;

/**
 * Note groups with the most recent note first; groups without notes last.
 */
public class GroupComparator implements Comparator<VideoAlbum> {
    @Override
    public int compare(VideoAlbum a, VideoAlbum b) {
        // The arguments are swapped to sort descending; Long.compare avoids the overflow that a
        // subtraction involving MIN_VALUE would cause.
        return Long.compare(latest(b), latest(a));
    }

    private static long latest(VideoAlbum album) {
        // A null or empty video list keeps MIN_VALUE, so that album sorts below every album that
        // has a video.
        long latest = Long.MIN_VALUE;
        if (album.videos != null) {
            for (VideoInfo note : album.videos) {
                latest = Math.max(latest, note.getSortTime());
            }
        }
        return latest;
    }
}
