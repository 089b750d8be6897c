/*
 * Downloads the key files and segments of one m3u8 playlist on a background thread, one after
 * another. The worker parses the playlist through M3u8Utils and collects key URIs and segment
 * lines in playlist order. It fetches each into a folder under DEFAULT_SAVE_DIR and reports each
 * item's bytes and the running total to the callback. stop only sets a volatile flag, which the
 * worker checks before each item and between buffer reads, so it never waits for the thread.
 */
package com.iqiyi.amoeba.common.download.m3u8;

import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.model.ProgressCallback;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the segments (and keys) of one m3u8 playlist into the folder the local playlist
 * written by M3u8Utils.saveUrlM3U8File points at: DEFAULT_SAVE_DIR/&lt;name with dots as
 * underscores&gt;/&lt;segment name with dots as underscores&gt;. Segments already on disk are skipped,
 * so a stopped task resumes where it ended.
 */
public class M3u8Task {
    private static final String TAG = "AMB_DOWN_M3u8Task";
    private final String name;
    /**
     * Written by stop on the caller's thread and read by the worker; volatile lets the worker see
     * the change without locking.
     */
    private volatile boolean stopped;
    private Thread worker;

    public M3u8Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Clears the flag so a stopped task can be started again, then runs the whole download on a
     * new named thread; every callback arrives on that thread.
     */
    public synchronized void start(String url, ProgressCallback callback) {
        stopped = false;
        worker = new Thread(() -> run(url, callback), "m3u8-" + name);
        worker.start();
    }

    public void stop() {
        stopped = true;
    }

    private void run(String url, ProgressCallback callback) {
        try {
            M3u8Info info = M3u8Utils.parseM3U8Url(url, name);
            // An unreadable playlist ends the run through onError before onStart has been called.
            if (info == null || info.content == null) {
                throw new IOException("playlist not readable: " + url);
            }
            callback.onStart();
            // The task name "movie.m3u8", for example, gives the folder "movie_m3u8".
            File dir = new File(FileCategory.DEFAULT_SAVE_DIR, name.replace(".", "_"));
            dir.mkdirs();
            List<String> urls = new ArrayList<>();
            for (String line : info.content.split("\n")) {
                // For URI="k.key",IV=… the value begins with a quote, so end is the closing quote
                // at 6, the quotes are stripped to "k.key", and the base url is prefixed because
                // it lacks "http"; an unquoted value ends at the next comma.
                if (line.startsWith("#EXT-X-KEY:") && line.contains("URI=")) {
                    String key = line.substring(line.indexOf("URI=") + 4);
                    int end = key.startsWith("\"") ? key.indexOf('"', 1) : key.indexOf(',');
                    key = (end >= 0 ? key.substring(0, end) : key).replace("\"", "");
                    urls.add(key.startsWith("http") ? key : info.getBaseUrl() + key);
                } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    urls.add(line.trim());
                }
            }
            long downloaded = 0;
            for (int i = 0; i < urls.size(); i++) {
                // This check only acts between items; a stop in the middle of a fetch comes back
                // from fetch as an IOException and reaches onError.
                if (stopped) {
                    return;
                }
                File target = new File(dir, localName(urls.get(i)));
                // A file at the final name is counted by its length without a request, so after a
                // restart the total includes the bytes saved earlier.
                long bytes = target.exists() ? target.length() : fetch(urls.get(i), target);
                downloaded += bytes;
                // Passes the item's bytes, the item count, the 1-based number of items done and
                // the running total.
                callback.onSegmentProgress(bytes, urls.size(), i + 1, downloaded);
                callback.onProgress(downloaded);
            }
            callback.onComplete();
        } catch (IOException | RuntimeException e) {
            AlogLogger.error(TAG, "download failed: " + name + ": " + e.getMessage());
            callback.onError(e);
        }
    }

    /** The last path part without the query, dots as underscores, as the local playlist names it. */
    private static String localName(String url) {
        String part = url.substring(url.lastIndexOf('/') + 1);
        int query = part.indexOf('?');
        if (query >= 0) {
            part = part.substring(0, query);
        }
        return part.replace(".", "_");
    }

    private long fetch(String url, File target) throws IOException {
        // Bytes go to a ".part" file first, so a broken transfer never leaves a partial file under
        // the final name, where it would be skipped as done.
        File temp = new File(target.getPath() + ".part");
        try (Response response = HttpUtils.createHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("segment failed: " + response.code() + " " + url);
            }
            long count = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Aborts mid-segment on stop, discarding what was read so far.
                    if (stopped) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, n);
                    count += n;
                }
            }
            // Only a fully read body is moved to the final name; a failed rename fails the whole
            // run.
            if (!temp.renameTo(target)) {
                throw new IOException("cannot save " + target);
            }
            return count;
        } finally {
            // Removes a leftover partial file after an error or a stop; after a successful rename
            // nothing is left at this path.
            temp.delete();
        }
    }
}
