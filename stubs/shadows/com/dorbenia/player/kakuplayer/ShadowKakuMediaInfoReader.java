/*
 * Stands in for the native media-info reader of libkaku_media_player behind KakuMediaInfoReader,
 * which cannot be had here: the information comes from the file itself (length from its header or
 * size, audio or video from its type, a video's picture from its bytes). Register in
 * robolectric.properties: shadows=com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader.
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

    /** The picture at the start of a video (an audio file has none), of the size GetMediaInfo reports. */
    @Implementation
    protected KakuFEPicture native_GetPicture(String url) {
        byte[] rgba = MediaFileProbe.isAudioOnly(url) ? null : MediaFileProbe.frame(url, 0, 1280, 720);
        if (rgba == null) {
            return null;
        }
        KakuFEPicture picture = new KakuFEPicture();
        picture.width = 1280;
        picture.height = 720;
        picture.pixels = new int[picture.width * picture.height];
        for (int i = 0; i < picture.pixels.length; i++) {
            picture.pixels[i] = 0xFF000000 | (rgba[4 * i] & 0xFF) << 16 | (rgba[4 * i + 1] & 0xFF) << 8
                    | rgba[4 * i + 2] & 0xFF;
        }
        return picture;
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
