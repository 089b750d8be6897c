/*
 * Reads media metadata and writes thumbnail images for a file path, using PlayerUtils.getMediaInfo
 * for duration, title and frame size and a KakuFrameExtractor for the frame itself. Each public
 * method first calls PlaybackEngine.loadPuma when neither loadFullPuma nor loadSimplePuma is set,
 * so that step stays ahead of any media call. Failures come back as a 0 duration, an empty title
 * or a false result, logged under the AMB_UTIL_MediaInfo tag, rather than as exceptions.
 */
package com.iqiyi.amoeba.player.info;

import android.util.Pair;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.PlaybackEngine;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.frameextractor.KakuFrameExtractor;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;
import java.util.Random;

public class MediaInfoUtils {

    /**
     * Static and seeded from the clock, so one generator serves every thumbnail call and the
     * chosen seek positions differ between runs of the app.
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Returns the duration field of the media info, or 0 when getMediaInfo gives back null.
     */
    public static long getDuration(String qsvPath) {
        if(!( PlaybackEngine.loadFullPuma || PlaybackEngine.loadSimplePuma)){
            PlaybackEngine.loadPuma();
        }
        KakuPlayerMediaInfo info = PlayerUtils.getMediaInfo(qsvPath);
        return info != null ? info.duration : 0;
    }

    /**
     * Returns duration and qsv_title as one pair; when no info is found the pair is (0, empty
     * string), so callers never receive null.
     */
    public static Pair<Long, String> getDurationAndTitle(String qsvPath) {
        if(!(PlaybackEngine.loadFullPuma || PlaybackEngine.loadSimplePuma)){
        PlaybackEngine.loadPuma();
    }
        KakuPlayerMediaInfo info = PlayerUtils.getMediaInfo(qsvPath);
        return info != null ? new Pair<>(info.duration, info.qsv_title) : new Pair<>(0L, "");
    }

    public static boolean generateThumbnail(String qsvPath, String thumbnailPath) {
        if(!( PlaybackEngine.loadFullPuma || PlaybackEngine.loadSimplePuma)){
            PlaybackEngine.loadPuma();
        }
        // A null path returns false before any media lookup or extractor is created.
        if (qsvPath == null) {
            AlogLogger.debug("AMB_UTIL_MediaInfo", "genQsvThumbnail: qsvPath is null");
            return false;
        }
        KakuPlayerMediaInfo info = PlayerUtils.getMediaInfo(qsvPath);
        if (info == null) {
            AlogLogger.debug("AMB_UTIL_MediaInfo", "genQsvThumbnail: kakuPlayerMediaInfo is null");
            return false;
        }
        final int thumbnailWidth = 256;
        // Keeps the source aspect ratio at a fixed width of 256: the float cast makes width /
        // height a fractional ratio, so a 1920x1080 source gives about 1.778 and a height of 144.
        final int thumbnailHeight = (int) (((float) thumbnailWidth) / ((float) info.width / info.height));
        // Created before the try so the finally block can dispose it on every path, including the
        // early returns inside the try.
        final KakuFrameExtractor frameExtractor = new KakuFrameExtractor();
        try {
            File qsvFile = new File(qsvPath);
            if (!qsvFile.exists()) {
                AlogLogger.error("AMB_UTIL_MediaInfo", "genQsvThumbnail: File not found for qsvPath: " + qsvPath);
                return false;
            }
            // Open has to succeed before SetPictureFormat, Seek and SaveBmp are used on this
            // extractor.
            boolean openRst = frameExtractor.Open(qsvPath);
            if (!openRst) {
                AlogLogger.error("AMB_UTIL_MediaInfo", "genQsvThumbnail: Open failed for qsvPath: " + qsvPath);
                return false;
            }
            frameExtractor.SetPictureFormat(thumbnailWidth, thumbnailHeight, 2);
            // nextInt(10) yields 0 to 9, so pos is one of 60000, 61000 up to 69000, and the same
            // value is logged on success.
            final int pos = (60 + random.nextInt(10)) * 1000;
            frameExtractor.Seek(pos);
            boolean saveBmpRst = frameExtractor.SaveBmp(thumbnailPath);
            if (!saveBmpRst) {
                AlogLogger.error("AMB_UTIL_MediaInfo", "genQsvThumbnail: SaveBmp failed for qsvPath: " + qsvPath + ", thumbnailPath: " + thumbnailPath);
                return false;
            }
            AlogLogger.debug("AMB_UTIL_MediaInfo", "genQsvThumbnail: get qsv thumbnail success: " + qsvPath
                             + ", pos: " + pos + ", thumbnailWidth: " + thumbnailWidth + ", thumbnailHeight: " + thumbnailHeight);
        } catch (Exception e) {
            // Any exception from the file check or the extractor ends in false, with the stack
            // trace printed to standard error.
            AlogLogger.error("AMB_UTIL_MediaInfo", "genQsvThumbnail: failed to SaveBmp thumbnail for qsvPath: " + qsvPath);
            e.printStackTrace();
            return false;
        } finally {
            // Runs after success, after each failed check and after an exception, so the extractor
            // is released exactly once per call.
            frameExtractor.Dispose();
        }
        return true;
    }
}
