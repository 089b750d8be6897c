/*
 * Turns media requests seen while a web page loads into named download candidates, and keeps the
 * site, search-engine and web-mark settings the browser uses. lookupVideoName derives a file name
 * from the request path or query and falls back to host-specific lookups. It then checks that name
 * against DownloadManager's static maps (cache, resolvedNames, youtubeTasks, m3u8Tasks) before
 * handing a FileEntry to a CheckResultListener. Those maps are read and changed here without
 * locking, while sizeLimits is guarded by its own monitor. updateSites saves configured sites on a
 * TaskExecutor thread and then notifies the registered WebSitesChangeListener.
 */
package com.iqiyi.amoeba.download.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.DownloadSite;
import com.iqiyi.amoeba.common.config.bean.Site;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.FileUtils3;
import org.velreren.video.crypto.HashUtils;
import com.iqiyi.amoeba.common.util.LocaleUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.download.DownloadTaskActivity;
import com.iqiyi.amoeba.download.MyDownloadsActivity;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.download.manager.YoutubeDownloadFileInfo;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmoebaDownloadHelper {

    /**
     * Receives the candidate from lookupVideoName; the entry is null when the name was held back
     * or already resolved but shouldSkipCheck still lets the call through.
     */
    public interface CheckResultListener {
        void onCheckResult(FileEntry entry);
    }

    /**
     * Called at the end of every saveSites run, on the executor thread, whether or not the stored
     * JSON changed.
     */
    public interface WebSitesChangeListener {
        void onWebSitesChange();
    }

    private static final String TAG = "AMB_DOWN_AmoebaDownloadHelper";

    public static final String[] defaultSites = {
            "https://static.vendor.example/gzbd/index.html?social_platform=player",
            "https://pan.baidu.com/wap/home#/",
            "https://m.vendor.example/feed",
            "https://m.weibo.cn/",
            "https://m.baidu.com/",
            "https://www.google.com/"};

    /**
     * getWebMarks pairs the first three entries by index with siteIconUrls when it seeds default
     * marks; the last entry uses a bundled drawable instead.
     */
    public static final String[] overseasSites = {
            "https://story.snapchat.com/",
            "https://www.instagram.com/",
            "https://mobile.twitter.com/",
            "https://www.google.com/"};

    public static final String[] siteIconUrls = {
            "http://dl.static.vendor.example/product/player/android/res/site_icon/ic_logo_snapchat.png",
            "http://dl.static.vendor.example/product/player/android/res/site_icon/ic_logo_instagram.png",
            "http://dl.static.vendor.example/product/player/android/res/site_icon/ic_logo_twitter.png",
            "http://dl.static.vendor.example/product/player/android/res/site_icon/ic_logo_google.png"};

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static AmoebaDownloadHelper instance = new AmoebaDownloadHelper();

    /**
     * 音视频任务转换成任务仓库中的DownloadTask类
     *
     * @param entry 下载任务
     * @return DownloadTask类
     */
    public static DownloadTask createRecordFromTask(FileEntry entry) {
        // Copies FileEntry fields into the record by position: the folder becomes the name, the
        // type string becomes the path, access time becomes the size and done time becomes the
        // sort order; loadRecords later looks records up by the same type string.
        DownloadTask task = new DownloadTask();
        task.setName(entry.getFolder());
        task.setPath(entry.getType());

        task.setSize(entry.getAccessTime());
        task.checked = false;
        task.order = entry.getDoneTime();

        // The type code comes from the path and is used both to fill media details and to decide
        // on a browser refresh; type 4 triggers a refresh of browser category 111, after the
        // record has been saved.
        int fileType = MediaFileUtils.getFileType(task.getPath());
        task.setType(fileType);

        MediaHelper.fillMediaInfoItem(task, fileType);
        FileDbManager.getInstance().saveFile(task);
        if (fileType == 4) {
            FilesBrowser.getInstance().refreshByType(111);
        }
        return task;
    }

    /**
     * Returns null when the URL is null, has no query or a component fails to decode, so callers
     * must check for null rather than for an empty map.
     */
    public static Map<String, String> parseQueryParams(URL url) {
        if (url == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) {
            return null;
        }
        // Pairs without '=' are skipped, keys and values are URL-decoded as UTF-8, and a repeated
        // key keeps its last value at its first position; for example 'a=1&b&c=x%20y' gives {a=1,
        // c=x y}.
        String[] pairs = query.split("&");
        try {
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    continue;
                }
                map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return map;
    }

    /**
     * A name ending in .ts always returns false, so segment files are never treated as plain
     * videos here; every other match is a case-insensitive suffix check against the category list.
     */
    private static boolean hasVideoSuffix(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            for (String suffix : FileCategory.VIDEO_EXTENSIONS) {
                if (fileName.toLowerCase().endsWith(".ts")) {//.ts的抓取不放在这层
                    return false;
                }
                if (fileName.toLowerCase().endsWith(suffix.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAudioSuffix(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            for (String suffix : FileCategory.AUDIO_EXTENSIONS) {
                if (fileName.toLowerCase().endsWith(suffix.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works only for hosts containing 'ixigua' with '/video/' in the path. The last character of
     * the path is dropped and the final segment gets '.mp4', so '/video/abc123/' becomes
     * 'abc123.mp4'; otherwise the result is null.
     */
    private static String lookupXiguaVideoName(URL url, String uriPath) {
        String videoName = null;
        if (url.getHost().contains("ixigua")) {
            if (uriPath.contains("/video/")) {
                //西瓜视频
                AlogLogger.debug(TAG, "lookupVideoNameForXigua: ");
                String tmp = uriPath.substring(0, uriPath.length() - 1);
                videoName = tmp.substring(tmp.lastIndexOf('/') + 1) + ".mp4";
                AlogLogger.debug(TAG, "lookupVideoNameForXigua: videoName: " + videoName);
            }
        }
        return videoName;
    }

    /**
     * lookupVideoName passes the request URL as webUrl here, so the mime_type check reads the
     * request's own query. A match on host 'douyinvod', path '/video/' and mime_type=video_mp4
     * yields a fixed prefix, the first four characters of FileUtils3.getHash of that URL and
     * '.mp4'; a malformed URL is logged and gives null.
     */
    private static String lookupDouyinVideoName(URL url, String uriPath, String webUrl) {
        String videoName = null;
        if (url.getHost().contains("douyinvod")) {
            //抖音视频
            if (uriPath.contains("/video/")) {
                AlogLogger.debug(TAG, "lookupVideoNameForDouyin: ");
                try {
                    URL wUrl = new URL(webUrl);
                    Map<String, String> webRequestParams = AmoebaDownloadHelper.parseQueryParams(wUrl);
                    if (webRequestParams != null) {
                        if ("video_mp4".equals(webRequestParams.get("mime_type"))) {
                            videoName = "抖音视频_" + FileUtils3.getHash(webUrl).substring(0, 4) + ".mp4";
                            AlogLogger.debug(TAG, "lookupVideoNameForDouyin: videoName: " + videoName);
                        }
                    }
                } catch (MalformedURLException e1) {
                    AlogLogger.error(TAG, "lookupVideoNameForDouyin: bad URL: " + webUrl);
                    e1.printStackTrace();
                }
            }
        }
        return videoName;
    }

    /**
     * Returns null unless YouTube support is enabled, the page URL contains youtube.com and the
     * request is a googlevideo.com '/videoplayback' path. On success the pair holds the file name
     * and the YoutubeDownloadFileInfo that gathers the separate audio and video stream URLs for
     * one media id.
     */
    private static Pair<String, YoutubeDownloadFileInfo> lookupYoutubeVideo(URL url, String uriPath,
                                                                            String webTitle,
                                                                            String webUrl, String urlStr) {
        if (!ConfigUtil.isYoutubeEnabled()) {
            return null;
        }

        //YouTube
        String videoName = null;
        YoutubeDownloadFileInfo info = null;
        if (webUrl.contains("youtube.com")) {
            if (url.getHost().contains("googlevideo.com") && uriPath.contains("/videoplayback") && !uriPath.contains("redirector.googlevideo.com")) {
                AlogLogger.debug(TAG, "lookupVideoNameForYoutube: youtube hit: webUrl: " + webUrl + ", url: " + urlStr);
            } else {
                return null;
            }
        } else {
            return null;
        }
        try {
            URL wURL = new URL(webUrl);
            Map<String, String> webRequestParams = AmoebaDownloadHelper.parseQueryParams(wURL);
            if (webRequestParams == null) {
                AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube webRequestParams is null: " + webUrl);
            } else {
                // The media id comes from the page's 'v' parameter, while mime, clen and ei come
                // from the stream request; only mime and clen affect the result, and ei is only
                // logged.
                String mediaId = webRequestParams.get("v");
                if (mediaId == null || mediaId.isEmpty()) {
                    AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube parse mediaId failed: webUrl: " + webUrl);
                } else {
                    Map<String, String> params = AmoebaDownloadHelper.parseQueryParams(url);
                    if (params == null) {
                        AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube parse params failed for url: " + urlStr);
                        return null;
                    }
                    String ei = params.get("ei");
                    if (mediaId != null && !mediaId.isEmpty()) {
                        String mime = params.get("mime");
                        if (mime != null && !mime.isEmpty() && (mime.contains("audio") || mime.contains("video")) && mime.contains("/")) {
                            long clen = 0;
                            try {
                                // A missing or non-numeric clen makes the Long constructor throw
                                // NumberFormatException, which abandons the request; the parsed
                                // value is stored below as the audio or video length.
                                clen = new Long(params.get("clen"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube parse clen failed: " + urlStr);
                                return null;
                            }
                            String title = webTitle;
                            // Titles that are empty or only 'YouTube' or '- YouTube' are rejected,
                            // leaving videoName and info null so the whole lookup returns null.
                            if (title == null || title.equals("") || title.trim().equals("YouTube") || title.trim().equals("- YouTube")) {
                                AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube: empty title, by pass: title: " + title);
                            } else {
                                AlogLogger.info(TAG, "lookupVideoNameForYoutube: youtube: mediaId: " + mediaId + ", ei: " + ei + ", mime: " + mime + ", title: " + title);
                                boolean isAudio = mime.contains("audio");
                                boolean preExisted = false;
                                // The part after the slash is the extension, so mime 'video/mp4'
                                // gives 'mp4'; it is stored as the file type only from a video
                                // stream.
                                String extension = mime.split("/")[1];

                                //先从内存中查找是否已经存在了
                                Iterator<String> iterator = DownloadManager.youtubeTasks.keySet().iterator();
                                // An existing info is found by any key containing '_' plus the
                                // media id, so the audio and video requests for one media id merge
                                // into the same object, and its title follows the latest page
                                // title.
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    if (key.contains("_" + mediaId)) {
                                        info = DownloadManager.youtubeTasks.get(key);
                                        info.setTitle(title);
                                        break;
                                    }
                                }

                                //如果都找不到，就新生成一个
                                if (info == null) {
                                    info = new YoutubeDownloadFileInfo();
                                    info.setMediaId(mediaId);
                                    info.setTitle(title);
                                }

                                // Each slot is filled only while it is empty, so the first audio
                                // URL and the first video URL seen are kept; preExisted records
                                // that this request added data and the info must be stored.
                                if (isAudio && (info.getAudioUrl() == null || info.getAudioLength() == 0)) {
                                    info.setAudioUrl(urlStr);
                                    info.setAudioLength(clen);
                                    preExisted = true;
                                }
                                if (!isAudio && (info.getVideoUrl() == null || info.getVideoLength() == 0)) {
                                    info.setVideoUrl(urlStr);
                                    info.setVideoLength(clen);
                                    info.setFileType(extension);
                                    preExisted = true;
                                }
                                // Titles are cut to 80 characters first. Example: title 'Cat',
                                // media id 'abc' and mime 'video/mp4' give 'Cat-_abc.mp4';
                                // refreshYoutubeVideoInfo splits names on the '-_' marker placed
                                // before the media id.
                                if (title.length() > 80) {
                                    title = title.substring(0, 80);
                                }
                                videoName = title + "-" + "_" + mediaId + "." + info.getFileType();
                                if (preExisted) {
                                    AlogLogger.info(TAG, "lookupVideoNameForYoutube: put youtube: videoName: " + videoName + ", download info: " + info);
                                    // The info is stored under the full name, so a later title
                                    // change produces a new key for the same media id, which
                                    // refreshYoutubeVideoInfo then migrates.
                                    DownloadManager.youtubeTasks.put(videoName, info);
                                }
                            }
                        } else {
                            AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube parse mime failed: " + urlStr);
                        }
                    } else {
                        AlogLogger.error(TAG, "lookupVideoNameForYoutube: youtube parse ei failed: " + urlStr);
                    }
                }
            }
        } catch (MalformedURLException e2) {
            AlogLogger.error(TAG, "lookupVideoNameForYoutube: bad URL webUrl: " + webUrl);
            e2.printStackTrace();
        }

        if (videoName != null && info != null) {
            Pair<String, YoutubeDownloadFileInfo> pair = new Pair<>(videoName, info);
            return pair;
        } else {
            return null;
        }
    }

    /**
     * Prefixes the page title and '_' when a title is present, then caps the result at 90
     * characters while keeping the extension: a 100-character name ending in '.mp4' keeps its
     * first 86 characters plus '.mp4'. Names without a dot after the first character are not
     * shortened.
     */
    private static String buildVideoName(String title, String fileName) {
        if (!TextUtils.isEmpty(title)) {
            fileName = title + "_" + fileName;
        }
        if (fileName.length() > 90 && fileName.lastIndexOf(".") > 0) {
            String extension = fileName.substring(fileName.lastIndexOf("."));
            fileName = fileName.substring(0, fileName.lastIndexOf("."))
                    .substring(0, 90 - extension.length()) + extension;
        }
        return fileName;
    }

    /**
     * 从请求url查找视频名
     */
    public static void lookupVideoName(String webTitle, String webUrl, String urlStr, CheckResultListener listener) {
        // A null title and a null page URL become empty strings, so the string checks below and
        // the hash input never see null.
        if (webTitle == null) {
            webTitle = "";
        }
        if (webUrl == null) {
            webUrl = "";
        }
        //保护下title, 不能出现"/"
        if (webTitle.contains("/")) {
            AlogLogger.debug(TAG, "lookupVideoName: invalid title, need to rename: " + webTitle);
            // The title becomes part of a file name, so each '/' is replaced to keep the name a
            // single path segment.
            webTitle = webTitle.replace("/", "_");
        }

        boolean needSkipDownload = false;
        String videoName = null;
        YoutubeDownloadFileInfo info = null;
        try {
            URL url = new URL(urlStr);
            String uriPath = url.getPath();
            //猜videoName, 只要路径中含有视频, 就认为有视频了
            String fileName = null;
            // The path is URL-decoded before its last segment is taken; if decoding fails the raw
            // path is used, so a bad escape still yields a name.
            if (uriPath.lastIndexOf('/') >= 0) {
                String decoded;
                try {
                    decoded = URLDecoder.decode(uriPath, "UTF-8");
                } catch (Exception e) {
                    AlogLogger.error(TAG, "lookupVideoName: URLDecoder error: e: " + e.getMessage() + ", uriPath: " + uriPath);
                    e.printStackTrace();
                    decoded = uriPath;
                }
                fileName = decoded.substring(decoded.lastIndexOf('/') + 1);
            }

            if (fileName != null && !fileName.isEmpty()) {
                boolean isMediaFile = false;
                if (hasVideoSuffix(fileName) || hasAudioSuffix(fileName)) {
                    isMediaFile = true;
                    videoName = buildVideoName(webTitle, fileName);
                }
                if (!isMediaFile) {
                    // When the path has no media suffix but the URL has a '.' after its last '?',
                    // all text after that '?' becomes the candidate, with '/' replaced; for
                    // example '?file=a/b.mp4' gives 'file=a_b.mp4', which then passes the suffix
                    // check.
                    if (urlStr.contains("?")) {
                        if (urlStr.contains(".") && urlStr.lastIndexOf(".") > urlStr.lastIndexOf("?")) {
                            fileName = urlStr.substring(urlStr.lastIndexOf("?") + 1);
                            fileName = fileName.replace("/", "_");
                        }
                    }
                    if (hasVideoSuffix(fileName) || hasAudioSuffix(fileName)) {
                        videoName = buildVideoName(webTitle, fileName);
                    } else {
                        videoName = null;
                    }
                }
                if (!TextUtils.isEmpty(videoName) && videoName.endsWith(".m3u8")) {
                    String suffix = videoName.substring(videoName.lastIndexOf("."));
                    String filePrefix = videoName.substring(0, videoName.lastIndexOf("."));
                    // Playlist names are made distinct per page and request by appending '_' and
                    // the first four characters of a hash of webUrl plus urlStr; title 'Show'
                    // gives 'Show_', those four characters and '.m3u8'.
                    String nameHash = "_" + HashUtils.hash(webUrl + urlStr).substring(0, 4);// hash
                    //规则:
                    //1.如果标题没有，就用oldName作为type的名字
                    //2.如果标题有，就用标题作为独立的的名字
                    videoName = TextUtils.isEmpty(webTitle) ? filePrefix + nameHash + suffix : webTitle + nameHash + suffix;
                    AlogLogger.debug(TAG, "lookupVideoName: set videoName to: " + videoName);
                }
                if (!TextUtils.isEmpty(videoName) && videoName.endsWith(".ts")) {
                    //先判断是不是已经有了.m3u8
                    List<FileEntry> fileEntries = DownloadManager.cache.get(webUrl);
                    // A segment request is dropped when the cache for this page already holds a
                    // playlist entry, so its segments are not offered separately; needSkipDownload
                    // then also blocks the host fallbacks and the listener call.
                    if (fileEntries != null) {
                        for (FileEntry entry : fileEntries) {
                            if (entry.getFolder().endsWith(".m3u8")) {
                                needSkipDownload = true;
                                AlogLogger.debug(TAG, "lookupVideoName: needSkipDownload for videoName: " + videoName + ", url: " + urlStr);
                                videoName = null;
                                break;
                            }
                        }
                    }
                }
            } else {
                videoName = null;
            }

            // The host-specific lookups run only when the path gave no name, in a fixed order, and
            // the first non-null result wins; only the YouTube lookup also supplies an info
            // object.
            if (videoName == null && !needSkipDownload) {
                //检查是否为西瓜视频
                videoName = AmoebaDownloadHelper.lookupXiguaVideoName(url, uriPath);

                if (videoName == null) {
                    //检查是否为抖音视频
                    videoName = AmoebaDownloadHelper.lookupDouyinVideoName(url, uriPath, urlStr);
                }

                if (videoName == null) {
                    //检查是否为youtube
                    Pair<String, YoutubeDownloadFileInfo> pair =
                            AmoebaDownloadHelper.lookupYoutubeVideo(url, uriPath, webTitle, webUrl, urlStr);
                    if (pair != null) {
                        videoName = pair.first;
                        info = pair.second;
                    }
                }
            } else {
                if (videoName != null && videoName.endsWith(".m3u8")) {
                    //检查是否为m3u8
                    AlogLogger.debug(TAG, "lookupVideoName: added a new M3U8: videoName: " + videoName);
                    M3u8Info m3u8Info = new M3u8Info();
                    // Every newly named playlist gets a fresh M3u8Info under its name, replacing
                    // any entry already stored under that name.
                    DownloadManager.m3u8Tasks.put(videoName, m3u8Info);
                }
            }
        } catch (MalformedURLException e) {
            AlogLogger.error(TAG, "lookupVideoName: exception with webUrl: " + webUrl + ", url: " + urlStr);
            e.printStackTrace();
        }

        if (!needSkipDownload && listener != null && videoName != null && !videoName.isEmpty()) {
            FileEntry fileEntry = null;
            boolean needContinue = true;
            // YouTube entries are held back until both the audio and the video length are
            // non-zero. Names already in resolvedNames are not offered again.
            if (info != null && (info.getAudioLength() == 0 || info.getVideoLength() == 0)) {
                //如果info里存在空值，一定不可以
                needContinue = false;
            }
            //从缓存查重
            if (DownloadManager.resolvedNames.get(videoName) != null) {
                needContinue = false;
            }

            if (needContinue) {
                if (info != null) {
                    // For YouTube the entry points at the video stream URL, and its size is the
                    // sum of the audio and video lengths, which createRecordFromTask later reads
                    // back as the record size.
                    urlStr = info.getVideoUrl();
                }
                AlogLogger.info(TAG, "lookupVideoName: need to handle: videoName: " + videoName + ", url: " + urlStr);
                fileEntry = new FileEntry(webUrl, urlStr, videoName, 1, System.currentTimeMillis());
                if (info != null) {
                    long length = info.getAudioLength() + info.getVideoLength();
                    fileEntry.setAccessTime(length);
                    AlogLogger.debug(TAG, "lookupVideoName: set youtube length: " + fileEntry.getAccessTime() + ", audio: " + info.getAudioLength() + ", video: " + info.getVideoLength());
                    // Runs after the entry is built, so an older name for the same media id can be
                    // renamed to this one in the cache and maps; its result is only logged and
                    // does not stop the report.
                    if (AmoebaDownloadHelper.refreshYoutubeVideoInfo(webUrl, fileEntry)) {
                        AlogLogger.debug(TAG, "lookupVideoName: skipped, no need to update");
                    }
                }
            }
            // A true result means the entry is delivered; the listener gets null when needContinue
            // was false.
            if (shouldSkipCheck(webUrl, urlStr, videoName)) {
                listener.onCheckResult(fileEntry);
            }
        }
    }

    /**
     * Returns false only when all three values are non-empty, the page URL contains the one
     * filtered host and the name does not end in .mp3; every other case lets the result through.
     */
    private static boolean shouldSkipCheck(String webUrl, String urlStr, String videoName) {
        //空值不过滤
        if (TextUtils.isEmpty(webUrl) ||
                TextUtils.isEmpty(urlStr) ||
                TextUtils.isEmpty(videoName)) {
            return true;
        }
        //只过滤tingchina.com页面，mp3也不做限制
        if (!webUrl.contains("tingchina.com") ||
                videoName.toLowerCase().endsWith(".mp3")) {
            return true;
        }
        return false;
    }

    private static boolean refreshYoutubeVideoInfo(String webUrl, FileEntry fileEntry) {
        AlogLogger.debug(TAG, "refreshYoutubeVideoInfo: videoName: " + fileEntry.getFolder());
        if (fileEntry == null) {
            return false;
        }
        // The suffix runs from the last '-_' to the end, e.g. '-_abc.mp4' for 'New-_abc.mp4', so
        // it matches every name built for the same media id and extension whatever the title.
        String videoName = fileEntry.getFolder();
        if (videoName.contains("-_")) {
            String suffix = videoName.substring(videoName.lastIndexOf("-_"));
            Iterator<String> iterator = DownloadManager.youtubeTasks.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A rename happens only if another youtubeTasks key and some resolvedNames key
                // share that suffix, meaning the same media was already resolved under an older
                // title.
                if (key.contains(suffix)) {
                    if (key.equals(fileEntry.getFolder())) {
                        continue;
                    }
                    Iterator<String> existIterator = DownloadManager.resolvedNames.keySet().iterator();
                    while (existIterator.hasNext()) {
                        String existKey = existIterator.next();
                        if (existKey.contains(suffix)) {
                            AlogLogger.info(TAG, "refreshYoutubeVideoInfo: already existed: videoName: " + fileEntry.getFolder() + ", existKey: " + existKey);
                            List<FileEntry> entryList = DownloadManager.cache.get(webUrl);
                            if (entryList != null) {
                                Iterator<FileEntry> entryIterator = entryList.iterator();
                                while (entryIterator.hasNext()) {
                                    FileEntry entry = entryIterator.next();
                                    if (entry.getFolder().contains(suffix)) {
                                        // At the first status 3 entry the method stops with false;
                                        // cache entries earlier in the list may already have been
                                        // renamed by then.
                                        if (entry.getStatus() == 3) {
                                            AlogLogger.debug(TAG, "refreshYoutubeVideoInfo: video is downloading, won't refresh, mediaIdKey: " + suffix + ", videoName: " + fileEntry.getFolder());
                                            return false;
                                        }
                                        AlogLogger.debug(TAG, "refreshYoutubeVideoInfo: update videoName: oldName: " + entry.getFolder() + ", newName: " + fileEntry.getFolder());
                                        entry.setFolder(fileEntry.getFolder());
                                    }
                                }
                            }
                            // The resolved value and the YoutubeDownloadFileInfo move from their
                            // old keys to the new name; returning right after these changes means
                            // neither iterator over the changed maps is advanced again.
                            String qn = DownloadManager.resolvedNames.get(existKey);
                            DownloadManager.resolvedNames.remove(existKey);
                            DownloadManager.resolvedNames.put(fileEntry.getFolder(), qn);

                            YoutubeDownloadFileInfo downloadFileInfo = DownloadManager.youtubeTasks.get(key);
                            DownloadManager.youtubeTasks.remove(key);
                            DownloadManager.youtubeTasks.put(fileEntry.getFolder(), downloadFileInfo);
                            AlogLogger.debug(TAG, "refreshYoutubeVideoInfo: refreshed youtube: videoName: " + fileEntry.getFolder());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * 从数据库加载已下载的文件
     */
    public static List<DownloadTask> loadRecords(List<FileEntry> dataList) {
        // Returns null, not an empty list, for null or empty input; entries without a stored
        // record are dropped, so the result can be shorter than the input.
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }
        List<DownloadTask> downloadTaskList = new ArrayList<>();
        DownloadTask task;
        for (FileEntry entry : dataList) {
            // Records are looked up by the type string, which createRecordFromTask stored as the
            // path.
            task = FileDbManager.getInstance().getFile(entry.getType());
            if (task != null) {
                downloadTaskList.add(task);
            }
        }
        return downloadTaskList;
    }

    public static AmoebaDownloadHelper getInstance() {
        return instance;
    }

    /**
     * Maps a host suffix to a limit in megabytes; guarded by synchronizing on the map itself and
     * replaced as a whole by saveSites, so readers never see a half-built set.
     */
    Map<String, Integer> sizeLimits = new HashMap<>();
    private WebSitesChangeListener listener;

    /**
     * sizeLimits is replaced on the executor thread. The search
     * engine is stored without waiting for the sites.
     */
    public void updateSites(final Context context, DownloadSite sites) {
        if (sites == null) {
            return;
        }
        final List<Site> sitesList = sites.getSites();
        if (sitesList != null) {
            // A null site list skips the save, but the search engine is still updated from the
            // same configuration.
            TaskExecutor.execute(() -> saveSites(sitesList, context));
        }
        setSearchEngine(sites.getSearchEngine());
    }

    private void saveSites(List<Site> sites, Context context) {
        List<ItemInfo> records = new ArrayList<>();
        Map<String, Integer> limits = new HashMap<>();
        // Null sites are skipped; every other site becomes a web mark of type 1 with the default
        // icon, and a site with a size limit adds its URL's host as a limit key.
        for (Site s : sites) {
            if (s == null) {
                continue;
            }
            records.add(new ItemInfo(s.getName(), s.getUrl(),
                    1, s.getIcon(), R.drawable.ic_webmark_default));
            if (s.getSizeLimit() != null) {
                limits.put(StringUtil.getHost(s.getUrl()), s.getSizeLimit());
            }
        }
        synchronized (sizeLimits) {
            sizeLimits.clear();
            sizeLimits.putAll(limits);
        }
        // Synchronizing on the helper keeps two saves from interleaving the compare and the write;
        // the stored JSON and the web-mark table are rewritten only when the serialized list
        // differs from what is stored.
        synchronized (this) {
            Gson gson = new Gson();
            String json = gson.toJson(sites);
            if (!json.equals(EncryptUtil.readWebSites(context))) {
                EncryptUtil.writeWebSites(context, json);
                FileDbManager.getInstance().replaceWebMarks(records);
            }
        }
        // The listener is called after every save, changed or not, on the executor thread.
        if (listener != null) {
            listener.onWebSitesChange();
        }
    }

    public long getSizeLimit(String url) {
        // -1 means no limit; it is returned when the URL has no host or when no key is a suffix of
        // that host.
        long limit = -1;
        String host = StringUtil.getHost(url);
        if (host == null || host.isEmpty()) {
            return limit;
        }
        synchronized (sizeLimits) {
            Iterator<Map.Entry<String, Integer>> itr = sizeLimits.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Integer> entry = itr.next();
                String key = entry.getKey();
                // Suffix matching lets a key cover subdomains: key 'example.com' with value 50
                // matches host 'm.example.com' and gives 50 * 1024 * 1024 = 52428800. If several
                // keys match, HashMap iteration order picks one.
                if (host.endsWith(key)) {
                    int value = entry.getValue();
                    // Casting to long before multiplying avoids int overflow for limits of 2048 MB
                    // and more.
                    limit = (long) value * 1024 * 1024;
                    break;
                }
            }
        }
        return limit;
    }

    public void setSearchEngine(String url) {
        // Empty values are ignored, so a configuration without a search engine keeps the one
        // already stored.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AppPreferences.getInstance().setSearchHost(url);
    }

    public String getSearchEngine() {
        String url = AppPreferences.getInstance().getSearchHost();
        // Without a stored host the default depends on the locale; both defaults end with an empty
        // query parameter.
        if (TextUtils.isEmpty(url)) {
            if (LocaleUtils.isSimplifiedChinese()) {
                url = "https://www.baidu.com/s?wd=";
            } else {
                url = "https://www.google.com/search?q=";
            }
        }
        return url;
    }

    public List<ItemInfo> getWebMarks(Context context) {
        List<ItemInfo> sites = FileDbManager.getInstance().queryWebMarks();
        // The first-run flag is cleared before the table is checked, so seeding is attempted at
        // most once.
        if (AppPreferences.getInstance().isOriginWebmark()) {
            AppPreferences.getInstance().clearOriginWebmark();
            //如果数据为空
            if (sites == null || sites.size() == 0) {
                List<ItemInfo> records = new ArrayList<>();
                // Default marks are added only for locales other than simplified Chinese; there an
                // empty list is written and saved, so the table stays empty.
                if (!LocaleUtils.isSimplifiedChinese()) {
                    ItemInfo snapchat = new ItemInfo("Snapchat", overseasSites[0],
                            0, siteIconUrls[0], R.drawable.ic_webmark_default);
                    ItemInfo instagram = new ItemInfo("Instagram", overseasSites[1],
                            0, siteIconUrls[1], R.drawable.ic_webmark_default);
                    ItemInfo twitter = new ItemInfo("Twitter", overseasSites[2],
                            0, siteIconUrls[2], R.drawable.ic_webmark_default);
                    ItemInfo google = new ItemInfo(context.getString(R.string.webmark_google), overseasSites[3],
                            0, "google", R.drawable.ic_logo_google);
                    records.add(snapchat);
                    records.add(instagram);
                    records.add(twitter);
                    records.add(google);
                }
                Gson gson = new Gson();
                String jsonStr = gson.toJson(records);
                // saveSites later compares its own serialized site list against this stored JSON.
                EncryptUtil.writeWebSites(context, jsonStr);
                FileDbManager.getInstance().saveWebMarks(records);
                // Re-querying returns the rows as stored rather than the local objects.
                return FileDbManager.getInstance().queryWebMarks();
            }
        }
        return sites;
    }
    public void setListener(WebSitesChangeListener listener) {
        this.listener = listener;
    }


    /**
     * True when the current activity is DownloadTaskActivity showing pager page 1, or any
     * MyDownloadsActivity.
     */
    public boolean isDownloadPageVisible() {
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity instanceof DownloadTaskActivity
                && ((DownloadTaskActivity) activity).viewPager.getCurrentItem() == 1) {
            return true;
        }
        if (activity instanceof MyDownloadsActivity) {
            return true;
        }
        return false;
    }

    public List<FileEntry> removeDuplicateTasks(List<FileEntry> dataList) {
        if (dataList == null || dataList.size() == 0) {
            return dataList;
        }
        // Keeps the first entry for each path; the values come from a HashMap, so the input order
        // is not preserved.
        Map<String, FileEntry> map = new HashMap<>();
        for (FileEntry entry : dataList) {
            if (map.get(entry.getPath()) == null) {
                map.put(entry.getPath(), entry);
            }
        }
        return new ArrayList<>(map.values());
    }

    public static void restoreTasks(List<FileEntry> tasks) {
        if (CollectionUtils.isNotEmpty(tasks)) {
            Map<String, List<FileEntry>> map = new HashMap<>();
            for (FileEntry entry : tasks) {
                // Every restored entry is set to status 9 and grouped by getTitle, which serves as
                // the page URL key of the cache.
                entry.setStatus(9);//状态为错误
                List<FileEntry> list = map.get(entry.getTitle());
                if (list == null) {
                    list = new ArrayList<>();
                }
                // The resume offset is the current size of the partial file in
                // FileStorage.saveDir, or 0 when that file does not exist.
                File file = new File(FileStorage.saveDir, entry.getFolder());
                long length = file.exists() ? file.length() : 0;
                entry.setOffset(length);
                list.add(entry);
                map.put(entry.getTitle(), list);
            }
            Iterator<String> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                String webUrl = keys.next();
                // Each page's list goes to DownloadManager.putCache, the cache that
                // lookupVideoName and refreshYoutubeVideoInfo read by page URL.
                DownloadManager.getInstance().putCache(webUrl, map.get(webUrl));
            }
        }
    }
}
