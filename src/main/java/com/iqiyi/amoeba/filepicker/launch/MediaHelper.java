/*
 * Fills DownloadTask metadata for file lists and loads cover images into ImageViews. The three
 * fill methods format the size text and then, only when a task has no usable duration, open the
 * file with MediaMetadataRetriever to read the duration (video) or the artist (audio). They fall
 * back to MediaInfoUtils through fillFallbackInfo and reset over-long duration strings to "0".
 * They are static synchronized, so they share the class lock and run one at a time. loadScreenshot
 * loads most files directly, but for qsv and m3u8 files it generates or parses screenshots on
 * TaskExecutor, caches m3u8 parses in mediaInfoCache and posts the image load back to the main
 * looper.
 */
package com.iqiyi.amoeba.filepicker.launch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.bumptech.glide.load.Key;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.player.info.MediaInfoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaHelper {
    /**
     * Keyed by the path given to loadScreenshot. It is written from background parses and read on
     * the calling thread, hence the synchronized wrapper. Entries are never removed, and failed
     * parses are stored too.
     */
    private static Map<String, M3u8Info> mediaInfoCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Fills every non-null task and forces the given fileType onto it. The tasks are the same
     * objects as in the input, so the caller's items change too; the returned list is a new
     * CopyOnWriteArrayList holding them. Null or empty input is returned as is.
     */
    public synchronized static List<DownloadTask> fillMediaInfoWithType(List<DownloadTask> uriInfos,
                                                                    int fileType) {
        if (uriInfos != null && uriInfos.size() > 0) {
            List<DownloadTask> resultUris = new CopyOnWriteArrayList<>();
            resultUris.addAll(uriInfos);
            // The loop walks the copy, so it is unaffected by changes made to the caller's list
            // meanwhile.
            for (DownloadTask uri : resultUris) {
                if (uri != null) {
                    if (uri.getName() == null) {
                        uri.setName(MediaFileUtils.getFileName(uri.getPath()));
                    }

                    uri.setSizeText(MediaFileUtils.formatFileSize(uri.getSize()));

                    uri.setType(fileType);

                    // A task that already has duration text is treated as filled and skips the
                    // file read, though its name, size text and type were refreshed above.
                    if (!TextUtils.isEmpty(uri.getDurationText())) {
                        continue;
                    }

                    MediaMetadataRetriever mmr = null;
                    FileInputStream inputStream = null;
                    try {
                        //得到与设备相关的多媒体信息
                        mmr = new MediaMetadataRetriever();
                        // Opening through a file descriptor makes a missing or unreadable path
                        // throw here, which lands in the catch below.
                        inputStream = new FileInputStream(new File(uri.getPath()).getAbsolutePath());
                        mmr.setDataSource(inputStream.getFD());

                        // 5: video, 4: audio
                        if (fileType == 5) {
                            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            uri.setDurationText(duration);
                            // For an .m3u8 name, the M3u8Utils totals overwrite the retriever's
                            // duration and the task size, but isZero below still tests the
                            // retriever's own value.
                            if (uri.getName().toLowerCase().endsWith(".m3u8")) {
                                M3u8Info m3u8Info = M3u8Utils.getLocalSize(uri.getPath());
                                uri.setDurationText(m3u8Info.totalDuration == 0 ? "0" : String.valueOf(m3u8Info.totalDuration));
                                uri.setSize(m3u8Info.estimatedSize);
                                uri.setSizeText(MediaFileUtils.formatFileSize(uri.getSize()));
                            }

                            boolean isZero = StringUtil.isBlank(duration) || "0".equals(duration);

                            // Example: the retriever returns "0" or a blank value, or the name
                            // ends in .vob whatever the duration; in each case fillFallbackInfo
                            // replaces the duration.
                            if (isZero || uri.getName().toLowerCase().endsWith(".vob")) {
                                fillFallbackInfo(uri);
                            }

                        } else if (fileType == 4) {
                            // The artist goes into the task's url field, which FileDetailActivity
                            // reads back as the artist line.
                            uri.setUrl(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        }

                        //关闭流
                        inputStream.close();
                    } catch (Exception e) {
                        // Only videos get a fallback on failure; an audio task is left without an
                        // artist.
                        if (fileType == 5) {
                            fillFallbackInfo(uri);
                        }
                    } finally {
                        releaseQuietly(mmr, inputStream);
                    }

                    String durtionText = uri.getDurationText();

                    // Any duration string longer than ten characters is reset to "0". For example,
                    // "12345678901" (11 characters) becomes "0", while "5400000" is kept.
                    if (!TextUtils.isEmpty(durtionText) && durtionText.length() > 10) {
                        uri.setDurationText("0");
                    }
                }
            }
            return resultUris;
        }
        return uriInfos;
    }

    /**
     * Same flow as fillMediaInfoWithType, but the media type comes from the file name through
     * MediaFileUtils.getMediaType and is not written onto the task. m3u8 files get no special size
     * or duration handling here.
     */
    public synchronized static List<DownloadTask> fillMediaInfo(List<DownloadTask> uriInfos) {
        if (uriInfos != null && uriInfos.size() > 0) {
            List<DownloadTask> resultUris = new CopyOnWriteArrayList<>();
            resultUris.addAll(uriInfos);
            for (DownloadTask uri : resultUris) {
                if (uri != null) {
                    if (uri.getName() == null) {
                        uri.setName(MediaFileUtils.getFileName(uri.getPath()));
                    }
                    int mediaType = MediaFileUtils.getMediaType(uri.getName());

                    uri.setSizeText(MediaFileUtils.formatFileSize(uri.getSize()));
                    if (!TextUtils.isEmpty(uri.getDurationText())) {
                        continue;
                    }

                    MediaMetadataRetriever mmr = null;
                    FileInputStream inputStream = null;
                    try {
                        //得到与设备相关的多媒体信息
                        mmr = new MediaMetadataRetriever();
                        inputStream = new FileInputStream(new File(uri.getPath()).getAbsolutePath());
                        mmr.setDataSource(inputStream.getFD());

                        // 5: video, 4: audio
                        if (mediaType == 5) {
                            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            uri.setDurationText(duration);

                            boolean isZero = StringUtil.isBlank(duration) || "0".equals(duration);

                            if (isZero || uri.getName().toLowerCase().endsWith(".vob")) {
                                fillFallbackInfo(uri);
                            }

                        } else if (mediaType == 4) {
                            uri.setUrl(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        }

                        //关闭流
                        inputStream.close();
                    } catch (Exception e) {
                        if (mediaType == 5) {
                            fillFallbackInfo(uri);
                        }
                    } finally {
                        releaseQuietly(mmr, inputStream);
                    }

                    String durtionText = uri.getDurationText();

                    if (!TextUtils.isEmpty(durtionText) && durtionText.length() > 10) {
                        uri.setDurationText("0");
                    }
                }
            }
            return resultUris;
        }
        return uriInfos;
    }

    /**
     * Single-task variant. Unlike the list methods, it also rereads a task whose duration is "0",
     * reads the duration for audio as well as video, skips the .vob rule and leaves the name
     * untouched. A null task is returned as null.
     */
    public synchronized static DownloadTask fillMediaInfoItem(DownloadTask uri, int mediaType) {
        if (uri != null) {
            uri.setSizeText(MediaFileUtils.formatFileSize(uri.getSize()));
            if (!TextUtils.isEmpty(uri.getDurationText()) && !"0".equals(uri.getDurationText())) {
                return uri;
            }

            MediaMetadataRetriever mmr = null;
            FileInputStream inputStream = null;
            try {
                //得到与设备相关的多媒体信息
                mmr = new MediaMetadataRetriever();
                inputStream = new FileInputStream(new File(uri.getPath()).getAbsolutePath());
                mmr.setDataSource(inputStream.getFD());

                // 5: video, 4: audio
                if (mediaType == 5 || mediaType == 4) {
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    uri.setDurationText(duration);

                    boolean isZero = StringUtil.isBlank(duration) || "0".equals(duration);

                    if (isZero) {
                        // Runs for a blank or zero audio duration too, whereas the catch below
                        // falls back only for video.
                        fillFallbackInfo(uri);
                    }
                }

                if (mediaType == 4) {
                    uri.setUrl(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                }

                //关闭流
                inputStream.close();
            } catch (Exception e) {
                if (mediaType == 5) {
                    fillFallbackInfo(uri);
                }
            } finally {
                releaseQuietly(mmr, inputStream);
            }

            String durtionText = uri.getDurationText();
            if (!TextUtils.isEmpty(durtionText) && durtionText.length() > 10) {
                uri.setDurationText("0");
            }
        }
        return uri;
    }

    /**
     * Closes the stream before releasing the retriever, each in its own try, so a failure in one
     * still lets the other run. Every fill method calls it from its finally block, including after
     * the try has already closed the stream.
     */
    private static void releaseQuietly(MediaMetadataRetriever mmr, FileInputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (mmr != null) {
                mmr.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A case-insensitive suffix test on the task's path, not on its name.
     */
    public static boolean isQsv(DownloadTask downloadTask) {
        String path = downloadTask.getPath();
        return path.toLowerCase().endsWith(".qsv");
    }

    /**
     * For qsv paths and paths ending in "m3u8" (a case-sensitive check), MediaInfoUtils returns
     * the duration and a title together. The title is stored in QsvDbManager, and the task is
     * renamed to the display name the database returns. Other files get the duration alone. Any
     * exception, including one from the database, leaves the duration at "0".
     */
    private static void fillFallbackInfo(DownloadTask uri) {
        try {
            if (isQsv(uri) || uri.getPath().endsWith("m3u8")) {
                Pair pair = MediaInfoUtils.getDurationAndTitle(uri.getPath());
                uri.setDurationText(String.valueOf(pair.first));
                QsvDbManager.getInstance().appendQsvInfo(uri.getPath(), (String) pair.second);
                uri.setName(QsvDbManager.getInstance().getDisplayName(uri.getPath()));
            } else {
                uri.setDurationText(String.valueOf(MediaInfoUtils.getDuration(uri.getPath())));
            }
        } catch (Exception e) {
            uri.setDurationText("0");
        }
    }

    /**
     * Chooses how to get a cover for the path. qsv and m3u8 files, whether plain or carrying the
     * .amoeba_encrypt suffix with a display name ending in those extensions, go through a
     * generated screenshot or a playlist parse. Everything else goes straight to loadThumbnail.
     * Work that reads the file runs on TaskExecutor, and any exception is printed and swallowed.
     */
    public static void loadScreenshot(final Context context, final String path, final ImageView image) {
        try {
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.mipmap.icon_mp4)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new Key() {

                        // Read once, when the object is built. updateDiskCacheKey writes it as the
                        // first 8 bytes of a zero-padded 64-byte buffer.
                        private long lastModified;

                        {
                            if (path != null && new File(path).exists()) {
                                File f = new File(path);
                                if (f.exists()) {
                                    lastModified = f.lastModified();
                                }
                            }
                        }

                        @Override
                        public void updateDiskCacheKey(MessageDigest messageDigest) {
                            // Because the digest depends on the modification time, a rewritten
                            // file gets a new disk cache key and a fresh screenshot instead of the
                            // stale cached one.
                            messageDigest.update(
                                    ByteBuffer.allocate(64)
                                    .putLong(lastModified)
                                    .array()
                            );
                        }
                    });

            final boolean isM3u8Path = StringUtil.getFileExtension(path)
                    .equalsIgnoreCase(".m3u8") ||
                    (path.endsWith(".amoeba_encrypt") &&
                            FileActions.displayNameOfPath(path).endsWith(".m3u8"));
            final boolean isQsvPath = StringUtil.getFileExtension(path)
                    .equalsIgnoreCase(".qsv") ||
                    (path.endsWith(".amoeba_encrypt") &&
                            FileActions.displayNameOfPath(path).endsWith(".qsv"));
            if (isM3u8Path || isQsvPath) {
                AlogLogger.debug("AMB_UTIL_MediaHelper", "Screenshot: " + path);
                // Each source path maps to its own cached bitmap file. Example: with '/' as
                // separator, /sdcard/v/a.qsv becomes <dataDir>/cache/__sdcard__v__a.qsv.bmp.
                String dstImagePath = context.getApplicationInfo().dataDir
                        + "/cache/"
                        + path.replace(File.separator, "__")
                        + ".bmp";
                if (isQsvPath) {
                    // An existing bitmap is loaded at once, and thumbnail(0.2F) first shows a copy
                    // at a fifth of the size. Otherwise the bitmap is generated off the main
                    // thread.
                    if (new File(dstImagePath).exists()) {
                        if (context != null && image != null) {
                            Glide.with(context).load(dstImagePath).apply(options).thumbnail(0.2F).into(image);
                        }
                    } else {
                        TaskExecutor.execute(
                                () -> generateScreenshot(path, dstImagePath, context, image, options)
                        );
                    }
                } else {
                    // A cache hit avoids reparsing the playlist. An http playlist whose parse
                    // failed is skipped on every later call, because the failed result stays
                    // cached.
                    final M3u8Info m3u8Info = mediaInfoCache.get(path);
                    if (m3u8Info != null) {
                        if (path.startsWith("http") && m3u8Info.parseFailed == true) {
                            return;
                        }
                        if (!TextUtils.isEmpty(m3u8Info.firstUrl)) {
                            if (context != null && image != null) {
                                loadThumbnail(context, m3u8Info.firstUrl, image);
                            }
                        }
                        AlogLogger.debug("AMB_UTIL_MediaHelper", "m3u8Path:-" + "-" + m3u8Info.firstUrl);
                    } else {
                        // On a cache miss, parseM3u8Screenshot parses on a worker thread, fills
                        // the cache and posts the load back.
                        TaskExecutor.execute(
                                () -> parseM3u8Screenshot(path, context, image)
                        );
                    }
                }
            } else {
                if (context != null && image != null) {
                    loadThumbnail(context, path, image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void generateScreenshot(String path, String dstImagePath, Context context, ImageView image, RequestOptions options) {
        // Runs on a TaskExecutor thread. The load is posted to the main looper because Glide's
        // into() must be called on the main thread.
        MediaInfoUtils.generateThumbnail(path, dstImagePath);
        if (context != null) {
            new Handler(context.getMainLooper()).post(
                    () -> showScreenshot(context, image, dstImagePath, options)
            );
        }
    }

    private static void showScreenshot(Context context, ImageView image, String dstImagePath, RequestOptions options) {
        try {
            if (context != null && image != null) {
                Glide.with(context).load(dstImagePath).apply(options).thumbnail(0.2F).into(image);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseM3u8Screenshot(String path, Context context, ImageView image) {
        // The result is cached even when parseFailed is set, so loadScreenshot's cache check sees
        // the failure next time.
        M3u8Info m3u8Info = M3u8Utils.parseM3u8(path);
        if (m3u8Info != null) {
            mediaInfoCache.put(path, m3u8Info);
        }
        if ( m3u8Info == null || m3u8Info.parseFailed) {
            AlogLogger.error("AMB_UTIL_MediaHelper", "loadVideoScreenshot: m3u8 parse failed! uri: " + path);
            return;
        }
        if (context != null) {
            final String m3u8Path = m3u8Info.firstUrl;
            // firstUrl is copied into a final local for the main-thread lambda; showM3u8Screenshot
            // ignores it when it is empty.
            new Handler(context.getMainLooper()).post(() -> showM3u8Screenshot(context, image, m3u8Path));
            AlogLogger.debug("AMB_UTIL_MediaHelper", "m3u8Path:" + m3u8Path);
        }
    }

    private static void showM3u8Screenshot(Context context, ImageView image, String m3u8Path) {
        try {
            if (context != null && image != null
                        && !TextUtils.isEmpty(m3u8Path)
                        && context != null
                        && image != null) {
                loadThumbnail(
                            context,
                            m3u8Path,
                            image
                   );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns MediaFileUtils.formatDuration of the given text; FileDetailActivity passes a task's
     * duration text here.
     */
    public static String normalizePath(String durationText) {
        return MediaFileUtils.formatDuration(durationText);
    }

    /**
     * Forces CENTER_CROP on the view before loading. frame(1000000L) asks Glide's video decoder
     * for the frame at 1,000,000 microseconds, one second in. The options are applied as the
     * request manager's defaults, which supplies the fitCenter and the placeholder.
     */
    public static void loadThumbnail(Context context, String uri, ImageView coverImage) {
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {
            RequestOptions options = new RequestOptions()
                    .frame(1000000L)
                    .fitCenter()
                    .placeholder(R.mipmap.icon_mp4);
            Glide.with(context).applyDefaultRequestOptions(options).load(uri).into(coverImage);
        } catch (Exception e) {
            // thumbnail loading failures are ignored
        }
    }

}
