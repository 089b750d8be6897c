/*
 * Stands in for the native media-info reader of libkaku_media_player behind KakuMediaInfoReader,
 * which cannot be had here: the information comes from the file itself (length from its header or
 * size, audio or video from its type). Register in robolectric.properties:
 * shadows=com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader.
 */
package com.dorbenia.player.kakuplayer;

import com.dorbenia.frameextractor.KakuFEPicture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(KakuMediaInfoReader.class)
public class ShadowKakuMediaInfoReader {

    @Implementation
    protected KakuPlayerMediaInfo native_GetMediaInfo(String url) {
        int duration = MediaFileProbe.durationMs(url);
        if (duration < 0) {
            return null;
        }
        KakuPlayerMediaInfo info = new KakuPlayerMediaInfo();
        info.duration = duration;
        info.size = new File(url).length();
        info.has_audio = true;
        info.has_video = !MediaFileProbe.isAudioOnly(url);
        if (info.has_video) {
            info.width = 1280;
            info.height = 720;
        }
        info.is_qsv = url.toLowerCase().endsWith(".qsv");
        return info;
    }

    @Implementation
    protected boolean native_IsQSV(String url) {
        return url != null && url.toLowerCase().endsWith(".qsv");
    }

    @Implementation
    protected KakuFEPicture native_GetPicture(String url) {
        return null;
    }

    @Implementation
    protected boolean native_CanSeek(String url, int type) {
        return MediaFileProbe.durationMs(url) >= 0;
    }

    @Implementation
    protected boolean native_CanPlay(String url, int type) {
        return MediaFileProbe.durationMs(url) >= 0;
    }
}
