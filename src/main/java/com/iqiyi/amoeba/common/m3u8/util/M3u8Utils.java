/*
 * Parses HLS playlists from HTTP URLs or local files into M3u8Info objects, then uses the parsed
 * entry lists to estimate sizes and delete downloaded files. parseIndex follows nested playlists
 * recursively, records key and media entries, and estimates total size from the first few
 * segments, keeping results in a static cache. parseM3U8Url builds the remote text plus a
 * rewritten local copy whose key and media URIs point into a ./ folder named after the given name,
 * which saveUrlM3U8File writes out. The local-file parser feeds getLocalSize, both delete methods
 * and getSegmentDir.
 */
package com.iqiyi.amoeba.common.m3u8.util;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.model.TsSegment;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class M3u8Utils {

    /**
     * Keyed by the URL after trimming at a space or '<'; nothing in this class removes entries, so
     * a repeat call returns the same object with its old size estimate.
     */
    private static Map<String, M3u8Info> playlistCache = new HashMap<>();


    /**
     * Fetches and parses a remote playlist, following nested ones; returns the cached result if
     * present, and null on a non-200 status or an HTML body. IOExceptions propagate.
     */
    public static M3u8Info parseIndex(String url) throws IOException {
        AlogLogger.debug("AMB_DOWN_MUtils", "parseIndex: url: " + url);
        String baseUrl;

        // 移除 URL 中的非法字符
        if (url != null && url.indexOf(' ') > 0) {
            url = url.substring(0, url.indexOf(' '));
        }
        if (url != null && url.indexOf('<') > 0) {
            url = url.substring(0, url.indexOf('<'));
        }
        // 尝试从缓存中获取 M3u8Info
        M3u8Info info = playlistCache.get(url);
        if (info != null) {
            return info;
        }
        // 打开 URL 连接
        URL httpUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
        // getResponseCode sends the request; any status but 200, including other 2xx codes,
        // returns null and caches nothing.
        if (conn.getResponseCode() != 200) {
            AlogLogger.error("AMB_DOWN_MUtils", "parseIndex failed: response code: " + conn.getResponseCode() + ", url: " + url);
            // 返回null表示无法解析，调用者需要处理这种情况
            return null;
        }
        // 读取响应内容
        String redirectedUrl = conn.getURL().toString();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        // 提取基本 URL，通常用于相对路径的转换
        baseUrl = redirectedUrl.substring(0, redirectedUrl.lastIndexOf("/") + 1);

        // 初始化 M3u8Info 对象
        String line;
        info = new M3u8Info();
        info.setBaseUrl(baseUrl);
        String extInf = "#EXTINF:";
        // Counts #EXTINF entries up to 4; the size loop later fetches at most this many segment
        // sizes.
        int tsCount = 0;
        // Turns true at the first #EXTINF; until then any URI line is treated as a nested
        // playlist.
        boolean isTsFile = false;
        // Holds the latest #EXTINF duration until the next media line consumes it.
        float duration = 0;

        // 逐行读取响应内容
        try {
        while ((line = reader.readLine()) != null) {

            // Only a line beginning exactly with lowercase <html> is detected.
            if (line.startsWith("<html>")) {
                AlogLogger.error("AMB_DOWN_MUtils", "parseIndex failed: html tag detected, url: " + url);
                // 返回null表示无法解析，调用者需要处理这种情况
                return null;
            }

            // 处理 M3U8 注释行
            if (line.startsWith("#")) {

                if (line.startsWith(extInf)) {
                    try {
                        // 解析片段时长
                        String durationStr = line.substring(extInf.length()).trim();
                        // #EXTINF:9.97,title yields 9.97; a value without a comma is parsed whole.
                        if (durationStr.contains(",")) {
                            durationStr = durationStr.substring(0, durationStr.indexOf(",")).trim();
                        }
                        // 将时长字符串转换为浮点数
                        duration = Float.parseFloat(durationStr);

                        info.totalDuration += duration;

                        // 只统计前4个片段用于估算大小
                        if (tsCount < 4) {
                            info.previewDuration += duration;
                            AlogLogger.debug("AMB_DOWN_MUtils", "duration:" + duration);
                            tsCount++;
                        }

                    } catch (NumberFormatException e) {
                        // On a bad number, duration keeps its prior value, and the line still
                        // marks the list as a media playlist.
                        AlogLogger.error("AMB_DOWN_MUtils", "parseIndex: failed to parse duration for line: " + line);
                        e.printStackTrace();
                    }

                    isTsFile = true;
                }

                if (line.startsWith("#EXT-X-KEY:")) {
                    info.encrypted = true;
                    int index = line.indexOf("URI=") + 4;
                    String enKey = line.substring(index);
                    if (enKey.startsWith("\"") && enKey.indexOf('"', 1) > 0) {
                        // Takes the text between the opening quote and the next quote, e.g.
                        // "k.key" in quotes gives k.key.
                        enKey = enKey.substring(1, enKey.indexOf('"', 1));
                    }
                    // A key path starting with / is joined to HttpUtils.extractUrl of the playlist
                    // URL; any other non-http value is joined to baseUrl.
                    if (enKey.startsWith("/")) {
                        enKey = HttpUtils.extractUrl(url) + enKey;
                    } else if (!enKey.startsWith("http")) {
                        enKey = baseUrl + enKey;
                    }
                    TsSegment ts = new TsSegment(enKey, 0);
                    ts.index = -1;
                    // 将密钥作为序号为-1的片段加入列表
                    info.addSegment(ts);
                }

            } else if (line.trim().length() > 0) {
                // A root-relative line switches baseUrl to HttpUtils.extractUrl of the playlist
                // URL for this line and every later one.
                if (line.startsWith("/")) {
                    baseUrl = HttpUtils.extractUrl(url);
                }

                // 内容不是ts片段时，按嵌套的m3u8递归解析
                info.setBaseUrl(baseUrl);
                // The endsWith test is case-sensitive, and a URI before any #EXTINF, such as a
                // master playlist's variant line, also counts as nested; the first such line ends
                // parsing at this level.
                if (line.endsWith("m3u8") || !isTsFile) {
                    if (line.startsWith(baseUrl) || line.startsWith("http")) {
                        // The nested result is returned directly, so this level's info is dropped
                        // and only the nested URL gets cached.
                        return parseIndex(line);
                    } else {
                        return parseIndex(baseUrl + line);
                    }
                } else {
                    if (line.startsWith("http")) {
                        // firstUrl records the first media entry; its presence later enables the
                        // size estimate.
                        if (info.firstUrl == null) {
                            info.firstUrl = line;
                        }
                        info.addSegment(new TsSegment(line, duration, line));
                    } else {
                        if (info.firstUrl == null) {
                            info.firstUrl = baseUrl + line;
                        }
                        // 单条片段
                        info.addSegment(new TsSegment(line, duration, baseUrl + line));
                    }
                    // Resetting means a media line without its own #EXTINF gets duration 0.
                    duration = 0;
                }
            }
        }

        } finally {
            // Runs on every exit inside the try, including the html and nested-playlist returns.
            reader.close();
            conn.disconnect();
        }

        // Sizes are fetched for the first tsCount entries that have a fullUrl. Key entries, whose
        // fullUrl is null, are skipped.
        if (info.firstUrl != null) {
            // n counts fetched sizes; with tsCount 4 and a key entry at position 0, sizes come
            // from positions 1 to 4.
            for (int i = 0, n = 0; i < info.getSegments().size() && n < tsCount; i++) {
                if (info.getSegments().get(i).fullUrl != null) {
                    // totalSize ends as the summed size of the preview segments only, not of the
                    // whole stream.
                    info.totalSize += HttpUtils.getContentLength(info.getSegments().get(i).fullUrl);
                    n++;
                }

            }
            if (info.previewDuration > 0) {
                // Scales the preview size by the duration ratio: totalDuration 600,
                // previewDuration 40 and totalSize 8,000,000 give 15 * 8,000,000 = 120,000,000;
                // the guard avoids dividing by zero.
                info.estimatedSize = (long) (info.totalDuration / info.previewDuration * info.totalSize);
            }
        }

        AlogLogger.debug("AMB_DOWN_MUtils", "parseIndex success: url: " + url);
        // Reached only when no nested playlist was followed at this level.
        playlistCache.put(url, info);
        return info;

    }


    /**
     * Builds two line-aligned texts of a remote playlist: content keeps headers as read and makes
     * media URIs absolute, while localContent rewrites key and media URIs into ./<name with dots
     * as underscores>/. Nested playlists are followed as in parseIndex; nothing is cached and no
     * sizes are fetched.
     */
    public static M3u8Info parseM3U8Url(String url, String name) throws IOException {
        AlogLogger.debug("AMB_DOWN_MUtils", "parseM3U8Url: name: " + name + ", url: " + url);
        URL httpUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
        // Returns null here; saveUrlM3U8File then writes nothing.
        if (conn.getResponseCode() != 200) {
            return null;
        }
        String redirectedUrl = conn.getURL().toString();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String baseUrl = redirectedUrl.substring(0, redirectedUrl.lastIndexOf("/") + 1);
        String line;
        M3u8Info info = new M3u8Info();
        info.setBaseUrl(baseUrl);
        StringBuffer buffer = new StringBuffer();
        StringBuffer bufferLocal = new StringBuffer();
        String extInf = "#EXTINF:";
        boolean isTsFile = false;
        try {
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#")) {
                // content gets the header as read, while localContent gets the possibly rewritten
                // line at the end of this branch.
                buffer.append(line);

                if (line.startsWith(extInf)) {
                    isTsFile = true;
                }

                //hls-aes
                if (line.startsWith("#EXT-X-KEY:")) {
                    info.encrypted = true;
                    int index = line.indexOf("URI=") + 4;
                    String enKey = line.substring(index);
                    // oldLine keeps everything up to and including URI=, so only the value is
                    // replaced.
                    String oldLine = line.substring(0, index);
                    boolean isQuotes = enKey.startsWith("\"") && enKey.indexOf('"', 1) > 0;
                    // The attributes after the quoted value, such as IV, are kept.
                    String attrs = isQuotes ? enKey.substring(enKey.indexOf('"', 1) + 1) : "";
                    // Removes the quotes, or the first and last character of an unquoted value.
                    enKey = enKey.substring(1, isQuotes ? enKey.indexOf('"', 1) : enKey.length() - 1);
                    int enKeyIndex = enKey.lastIndexOf("/");
                    if (enKeyIndex > -1) {
                        enKey = enKey.substring(enKeyIndex + 1);
                    }
                    enKeyIndex = enKey.lastIndexOf("?");
                    if (enKeyIndex > -1) {
                        enKey = enKey.substring(0, enKeyIndex);
                    }
                    // With name movie.mp4, key.bin becomes ./movie_mp4/key.bin, quoted again if
                    // the original value was quoted.
                    enKey = "./" + name.replace(".", "_") + "/" + enKey;
                    if (isQuotes) {
                        enKey = "\"" + enKey + "\"";
                    }
                    line = oldLine + enKey + attrs;
                }

                bufferLocal.append(line);
            } else if (line.trim().length() > 0) {

                // As in parseIndex, a root-relative line switches baseUrl for the rest of the
                // playlist.
                if (line.startsWith("/")) {
                    baseUrl = HttpUtils.extractUrl(url);
                }

                // 内容不是ts片段时，按嵌套的m3u8递归解析
                info.setBaseUrl(baseUrl);
                if (line.endsWith("m3u8") || !isTsFile) {
                    if (line.startsWith(baseUrl) || line.startsWith("http")) {
                        // The nested result replaces this one, so lines already read from the
                        // outer playlist appear in neither text.
                        return parseM3U8Url(line, name);
                    } else {
                        return parseM3U8Url(baseUrl + line, name);
                    }
                } else {
                    if (line.startsWith("http")) {
                        // content gets the absolute URL of each media entry.
                        buffer.append(line);
                    } else {
                        // 单条片段
                        buffer.append(baseUrl + line);
                    }
                    int lastSlash = line.lastIndexOf("/");
                    if (lastSlash > -1) {
                        line = line.substring(lastSlash + 1);
                    }
                    int lastQuestion = line.lastIndexOf("?");
                    if (lastQuestion > -1) {
                        line = line.substring(0, lastQuestion);
                    }
                    line = line.replace(".", "_");
                    line = "./" + name.replace(".", "_") + "/" + line;
                    bufferLocal.append(line);
                }
            }
            // Each input line, blank ones included, adds one newline to both texts, so they stay
            // line-aligned.
            buffer.append("\n");
            bufferLocal.append("\n");
        }
        } finally {
            reader.close();
            conn.disconnect();
        }
        info.content = buffer.toString();
        info.localContent = bufferLocal.toString();
        return info;
    }

    /**
     * Strings starting with http (https included) go to network parsing, others to file parsing;
     * any exception, including from a null url, is logged and yields null.
     */
    public static M3u8Info parseM3u8(String url) {
        AlogLogger.debug("AMB_DOWN_MUtils", "parseM3U8: url: " + url);
        try {
            if (url.startsWith("http")) {
                return parseIndex(url);
            } else {
                return parseM3u8File(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads a local playlist by trimmed lines, summing #EXTINF durations and collecting key
     * entries (index -1) and media entries. A media line starting with ./ is resolved against the
     * playlist's directory; http lines and existing paths are stored as written.
     */
    public static M3u8Info parseM3u8File(String path) throws IOException {
        AlogLogger.debug("AMB_DOWN_MUtils", "parseM3u8File: path: " + path);
        File f = new File(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        String line;
        M3u8Info info = new M3u8Info();
        String extInf = "#EXTINF:";
        float duration = 0;
        try {
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#")) {


                if (line.startsWith(extInf)) {
                    String durationStr = line.substring(extInf.length()).trim();
                    if (durationStr.contains(",")) {
                        durationStr = durationStr.substring(0, durationStr.indexOf(",")).trim();
                    }
                    // A malformed duration throws NumberFormatException, which is not caught here
                    // and reaches the caller.
                    duration = Float.parseFloat(durationStr);

                    info.totalDuration += duration;
                }

                if (line.startsWith("#EXT-X-KEY:")) {
                    info.encrypted = true;
                    int index = line.indexOf("URI=") + 4;
                    String enKey = line.substring(index);
                    boolean quoted = enKey.startsWith("\"") && enKey.indexOf('"', 1) > 0;
                    enKey = enKey.substring(1, quoted ? enKey.indexOf('"', 1) : enKey.length() - 1);
                    int enKeyIndex = enKey.lastIndexOf("/");
                    if (enKeyIndex > -1) {
                        enKey = enKey.substring(enKeyIndex + 1);
                    }
                    enKeyIndex = enKey.lastIndexOf("?");
                    if (enKeyIndex > -1) {
                        enKey = enKey.substring(0, enKeyIndex);
                    }
                    // The key folder comes from this playlist's own file name, e.g. /d/movie.m3u8
                    // with key.bin gives ./movie_m3u8/key.bin, stored unresolved and with the
                    // duration read so far.
                    enKey = "./" + new File(path).getName().replace(".", "_") + "/" + enKey;
                    // 密钥文件，序号为-1
                    TsSegment ts = new TsSegment(enKey, duration);
                    ts.index = -1;
                    info.addSegment(ts);
                }


            } else {

                // A line counts as an entry only if it is http, an existing path or ./-relative;
                // the first line failing all three, such as a blank line, ends parsing and returns
                // what was collected.
                if (line.startsWith("http") || new File(line).exists() || line.startsWith("./")) {
                    if (line.endsWith("m3u8")) {
                        // The nested path is opened as given, relative to the working directory
                        // rather than this file, and its result replaces this one.
                        return parseM3u8File(line);
                    } else {
                        if (line.startsWith("./")) {
                            if (info.firstUrl == null) {
                                // The parent path plus the line minus its leading dot:
                                // /d/movie.m3u8 and ./movie_m3u8/seg1_ts give
                                // /d/movie_m3u8/seg1_ts.
                                info.firstUrl = f.getParent() + line.substring(1);
                            }
                            line = f.getParent() + line.substring(1);
                        } else {
                            if (info.firstUrl == null) {
                                info.firstUrl = line;
                            }
                        }
                        // 单条片段
                        info.addSegment(new TsSegment(line, duration));
                        duration = 0;
                    }
                } else {
                    reader.close();
                    return info;
                }
            }
        }
        } finally {
            reader.close();
        }
        return info;
    }


    /**
     * Sums the on-disk lengths of listed entries that exist; key entries keep their ./ form, so
     * they count only if that path exists relative to the working directory. An IOException, such
     * as a missing playlist, yields an empty M3u8Info rather than null.
     */
    public static M3u8Info getLocalSize(String path) {

        M3u8Info info = null;
        try {
            info = parseM3u8File(path);
            if (info != null && info.getSegments() != null) {
                info.estimatedSize = 0;
                for (TsSegment seg : info.getSegments()) {
                    File f = new File(seg.getUrl());
                    if (f.exists()) {
                        info.estimatedSize += f.length();
                    }
                }

            }
        } catch (IOException e) {
            info = new M3u8Info();
        }
        return info;
    }


    /**
     * Fetches the playlist at the entry's path and writes its localContent as UTF-8 to
     * <folder>.ambtemp in FileCategory.DEFAULT_SAVE_DIR; the folder also names the ./ prefix
     * inside the text. Any failure is ignored.
     */
    public static void saveUrlM3U8File(FileEntry fileEntry) {
        AlogLogger.debug("AMB_DOWN_MUtils", "saveUrlM3U8File: name: " + fileEntry.getFolder());
        try {
            M3u8Info info = M3u8Utils.parseM3U8Url(fileEntry.getPath(), fileEntry.getFolder());
            FileUtils.write(new File(FileCategory.DEFAULT_SAVE_DIR, fileEntry.getFolder() + ".ambtemp"), info.localContent, "UTF-8");
        } catch (Exception e) {
        }
    }


    /**
     * Deletes the listed files that lie under the task playlist's directory, then removes the
     * first such file's parent only if its path ends with m3u8 and it lists no files. The playlist
     * file itself stays.
     */
    public static void deleteTaskFiles(DownloadTask task) {
        try {
            M3u8Info info = M3u8Utils.parseM3u8File(task.getPath());
            List<TsSegment> segs = info.getSegments();
            File m3u8Dir1 = null;
            String m3u8Dir = null;
            if (info != null && segs != null) {
                for (TsSegment seg : segs) {
                    String segPath = seg.getUrl();
                    if (segPath.startsWith("./")) {
                        // Resolves ./ key paths using the text before the last '/', e.g.
                        // /d/movie.m3u8 and ./movie_m3u8/key.bin give /d/movie_m3u8/key.bin.
                        segPath = task.getPath().substring(0, task.getPath().lastIndexOf("/")) + segPath.substring(1);
                    }
                    File f = new File(segPath);
                    // Entries whose canonical path falls outside the playlist's directory, e.g.
                    // through .. or an absolute path elsewhere, are not deleted.
                    if (!isUnderPlaylistDir(f, task.getPath())) {
                        continue;
                    }
                    // Unlike deleteFilesByPath, a key entry may set the directory here.
                    if (m3u8Dir == null) {
                        m3u8Dir = f.getParent();
                        m3u8Dir1 = f.getParentFile();
                    }
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            // A directory such as /d/movie_m3u8 is removed only when it lists no files.
            if (m3u8Dir.endsWith("m3u8")) {
                if (m3u8Dir1.listFiles() == null || m3u8Dir1.listFiles().length == 0)
                    m3u8Dir1.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //删除文件和包含ts文件的上级目录
    public static void deleteFilesByPath(String path) {

        // Unlike deleteTaskFiles, the folder comes from the first media entry, and whatever files
        // remain in it are deleted before the folder itself.
        try {
            M3u8Info info = M3u8Utils.parseM3u8File(path);
            List<TsSegment> segs = info.getSegments();
            File m3u8Dir1 = null;
            String m3u8Dir = null;
            if (info != null && segs != null) {
                for (TsSegment seg : segs) {
                    String segPath = seg.getUrl();
                    if (segPath.startsWith("./")) {
                        segPath = path.substring(0, path.lastIndexOf("/")) + segPath.substring(1);
                    }
                    File f = new File(segPath);
                    if (!isUnderPlaylistDir(f, path)) {
                        continue;
                    }
                    // 序号为-1是解密密钥文件，不用来确定片段目录
                    if (m3u8Dir == null && seg.index != -1) {
                        m3u8Dir = f.getParent();
                        m3u8Dir1 = f.getParentFile();
                    }
                    if (f.exists() ) {
                        f.delete();
                    }
                }
            }
            if (m3u8Dir.endsWith("m3u8")) {
                File[] files = m3u8Dir1.listFiles();
                // 删除目录中剩余的文件
                if(files!=null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                // File.delete returns false for a non-empty directory, so a leftover subfolder
                // keeps it in place.
                m3u8Dir1.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the parent directory of the first listed entry, resolving a ./ path against the
     * playlist's folder; that entry may be a key entry. Returns null for an empty list or when
     * parsing throws.
     */
    public static File getSegmentDir(String path) {
        try {
            M3u8Info info = M3u8Utils.parseM3u8File(path);
            List<TsSegment> segs = info.getSegments();
            if (info != null && segs != null) {
                for (TsSegment seg : segs) {
                    String segPath = seg.getUrl();
                    if (segPath.startsWith("./")) {
                        segPath = path.substring(0, path.lastIndexOf("/")) + segPath.substring(1);
                    }
                    return new File(segPath).getParentFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths, so symlinks and .. are resolved first; a playlist with no parent
     * directory, or any IOException, counts as outside.
     */
    private static boolean isUnderPlaylistDir(File file, String playlistPath) {
        try {
            File dir = new File(playlistPath).getCanonicalFile().getParentFile();
            if (dir == null) {
                return false;
            }
            String base = dir.getCanonicalPath();
            // The trailing separator keeps base /d/a/ from matching /d/ab/x.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
