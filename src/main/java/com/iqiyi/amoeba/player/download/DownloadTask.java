/*
 * Serves a media player's byte reads for one resource segment from the Octopus downloader. start()
 * opens a downloader with the target file, known length, resume position, connection mode and an
 * optional user agent found by URL regex in the injected config. The inner callback keeps the
 * inherited progress and length fields current and passes progress and results to a listener
 * shared by every instance. read() and stop() share closeLock and the reading flag, so the
 * downloader is closed by whichever finishes last and is destroyed on a pool thread.
 */
package com.iqiyi.amoeba.player.download;

import android.app.Activity;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.InjectRule;
import com.iqiyi.amoeba.common.config.bean.JsInject;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.player.PlayerResources;
import com.iqiyi.amoeba.player.ResourceListener;
import com.iqiyi.amoeba.player.resource.ResourceData;
import com.iqiyi.octopus.Octopus;
import com.iqiyi.octopus.OctopusDownHttpParams;
import com.iqiyi.octopus.OctopusDownload;
import com.iqiyi.octopus.OctopusDownloadCallback;
import com.iqiyi.octopus.ResourceResult;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.regex.Pattern;

public class DownloadTask extends PlayerDownloadTask {

    private static final String TAG = "AMB_PLAY_AmoebaPlayerPlayerDownloadTask";

    /**
     * Static, so each new task replaces the listener for every instance, and all of them report to
     * the one passed last.
     */
    private static ResourceListener playerCallback;
    /**
     * Null before start, after a failed create and after release by stop() or finishRead(); read()
     * checks it under closeLock.
     */
    private OctopusDownload octopusDownload = null;
    private boolean multiConnection = false;
    private DownloadCallback callback = new DownloadCallback();

    /**
     * Octopus calls these methods; they update the inherited progress fields and relay each event
     * to playerCallback.
     */
    class DownloadCallback extends OctopusDownloadCallback {

        @Override
        public void ProgressCallback(final long downloaded, final long position, final long total) {
            AlogLogger.debug(TAG, "ProgressCallback(), downloaded: " + downloaded
                    + ", position: " + position + ", total: " + total);

            // startBytes is later passed as the download position when startOctopus() opens a
            // downloader, so a reopened download resumes from the last reported point.
            downloadedBytes = downloaded;
            startBytes = position;

            // When the server reports a different total, the difference is applied to the whole
            // resource length too. For example, contentLength 500, total 450 and
            // resource.length 2000 give 450 and 1950.
            if (contentLength != total) {
                AlogLogger.debug(TAG, "old length: " + contentLength + ", new length: " + total + ", resource.length: " + resource.length);
                resource.length -= contentLength - total;
                contentLength = total;
                AlogLogger.debug(TAG, "update length, task.length: " + contentLength + ", resource.length: " + resource.length);
            }
            // Called on every progress report, not only when the length changed.
            updatePlayerLength(true);

            // The listener receives the resource path with the ".ambtemp" suffix, not filePath.
            String path = resource.pathName + ".ambtemp";

            if (playerCallback != null) {
                playerCallback.onResourceProgress(path, downloaded, position, total);
            }
        }

        @Override
        public void DownloadComplete(final ResourceResult result) {
            AlogLogger.debug(TAG, "DownloadComplete: " + result);
            // Converts by constant name, so every result the downloader reports needs a same-named
            // constant in ResourceResult2.
            PlayerResources.ResourceResult2 localResult = PlayerResources.ResourceResult2.valueOf(result.toString());

            if (playerCallback != null) {
                playerCallback.onResourceResultWithMessage(result, filePath);
                AlogLogger.debug(TAG, "playerDownloadCallback.DownloadComplete(), result: " + result + ", path: " + filePath);
            }

            // Only a failed result saves progress and ends the task here; success stops at the
            // listener call.
            if (localResult != PlayerResources.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                saveProgress();
                onResult(localResult);
            }
        }

        @Override
        public void Mp4ParserComplete(final ResourceResult result) {
            AlogLogger.debug(TAG, "Mp4ParserComplete: " + result);

            if (playerCallback != null) {
                playerCallback.onResourceResult(result);
            }
        }

    };

    /**
     * True while read() is inside its Octopus read loop; stop() leaves the downloader open then
     * and finishRead() closes it.
     */
    private boolean reading = false;
    /**
     * Guards octopusDownload and reading together, so a close cannot happen between read()'s null
     * check and its Read calls.
     */
    private final Object closeLock = new Object();
    private Activity activity = null;
    private boolean started = false;

    public DownloadTask(Activity context, final ResourceData data, ResourceData.Segment segment, String playRef,
                        DownloadParams params, boolean multi_connection, final ResourceListener listener) {
        super(data, segment, playRef, params);

        multiConnection = multi_connection;
        activity = context;
        // Replaces the shared static listener for all existing tasks too.
        playerCallback = listener;
    }

    @Override
    public void start() {
        super.start();
        AlogLogger.debug(TAG, "start");

        // A URL containing "DUMMY" never creates a downloader, so read returns -1 for it.
        if (!url.contains("DUMMY")) {
            startOctopus();
        }
    }

    @Override
    public void stop() {
        // Set before taking the lock, so a running read loop stops at its next check and
        // finishRead() sees the stop request.
        ready = true;
        AlogLogger.debug(TAG, "Stop(), reading: " + reading + ", octopus: " + (octopusDownload == null));

        synchronized (closeLock) {
            // When a read is in progress, closing is deferred to finishRead(), which sees ready
            // and closes there.
            if (!reading && octopusDownload != null) {
                AlogLogger.debug(TAG, "Stop(), octopusDownload.Close() begin");
                octopusDownload.Close();
                AlogLogger.debug(TAG, "Stop(), octopusDownload.Close() end");

                // 放入线程池异步释放
                final OctopusDownload download = octopusDownload;
                TaskExecutor.execute(() -> {
                    destroyDownload(download);
                });
                octopusDownload = null;
            }
        }

        super.stop();
    }

    /**
     * Static, so the pooled lambda holds only the downloader, not the task.
     */
    private static void destroyDownload(OctopusDownload downloader) {
        AlogLogger.debug(TAG, "Stop(), Octopus.OctopusDownload_Destroy() begin");
        Octopus.OctopusDownload_Destroy(downloader);
        AlogLogger.debug(TAG, "Stop(), Octopus.OctopusDownload_Destroy() end");
    }

    /**
     * Returns the user agent of the first rule, in config order, with a site regex matching the
     * whole URL, since matches() needs a full match; returns null for a null URL, missing config
     * or no match. Each site pattern is compiled anew on every call.
     */
    private String getInjectedUa(String URL) {
        if (URL != null) {
            JsInject jsInject = ConfigUtil.getJsInject();
            if (jsInject != null) {
                List<InjectRule> rules = jsInject.getInjectRules();
                if (rules != null) {
                    for (InjectRule rule : rules) {
                        List<String> injectSites = rule.getInjectSites();
                        if (injectSites != null) {
                            for (String site : injectSites) {
                                Pattern pattern = Pattern.compile(site);
                                if (pattern.matcher(URL).matches()) {
                                    AlogLogger.debug(TAG, "getInjectedUa: matches: url: " + URL);
                                    return rule.getInjectUa();
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resumes from startBytes into filePath with the known contentLength; any create or open
     * failure saves progress and ends the task through onResult.
     */
    private void startOctopus() {
        OctopusDownHttpParams params = new OctopusDownHttpParams();
        params.setUrl(url);
        params.setPathname(filePath);
        params.setSize(contentLength);
        params.setDownload_pos(startBytes);
        params.setCb(callback);
        params.setNeed_Mp4Parse(false);

        if (multiConnection) {
            params.setMulti_connection(true);
            // Four connections with blocks of 1024 * 1024 = 1048576 bytes.
            params.setMax_connection(4);
            params.setBlock_size(1024 * 1024);
        } else {
            params.setMulti_connection(false);
        }

        String ua = getInjectedUa(url);
        // A null or empty user agent leaves the downloader's default in place.
        if (!TextUtils.isEmpty(ua)) {
            params.setUa(ua);
        }

        octopusDownload = Octopus.OctopusDownload_Create();
        // A failed create is reported as a file failure.
        if (octopusDownload == null) {
            saveProgress();
            onResult(PlayerResources.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);

            AlogLogger.error(TAG, "startOctopus(), Octopus.OctopusDownload_Create() failed, octopusDownload == null");
            return;
        } else {
            AlogLogger.debug(TAG, "startOctopus(), Octopus.OctopusDownload_Create() success.");
        }

        ResourceResult ret = octopusDownload.Open(params);
        if (ret != ResourceResult.RESOURCE_RESULT_SUCCESS) {
            AlogLogger.error(TAG, "startOctopus(), octopusDownload.Open() failed, result: " + PlayerResources.ResourceResult2.valueOf(ret.toString()));
            saveProgress();
            onResult(PlayerResources.ResourceResult2.valueOf(ret.toString()));
            return;
        }

        AlogLogger.debug(TAG, "startOctopus(), octopusDownload.Open() success, result: " + PlayerResources.ResourceResult2.valueOf(ret.toString()));
        updatePlayerLength(true);
    }

    @Override
    public int read(int length, long fileLength) {
        AlogLogger.debug(TAG, "read(), fileSize: " + fileLength + ", [" + position + ", " + length + "]");

        // Clamps a read that crosses the known end: fileLength 1000, position 900 and length 200
        // give length 100. A position at or past the end, or an unknown length of zero or less, is
        // not clamped.
        if (fileLength > 0 && ((position + length) > fileLength) && (position < fileLength)) {
            length = (int)(fileLength - position);
            AlogLogger.debug(TAG, "reset size, fileSize: " + fileLength + ", [" + position + ", " + length + "]");
        }

        if (length <= 0) {
            return -1;
        }

        // A new direct buffer of exactly length bytes replaces the inherited buffer on every call.
        buffer = ByteBuffer.allocateDirect(length);
        // One-element out parameter through which Read reports how many bytes it filled.
        int[] retLength = new int[1];
        retLength[0] = 0;

        synchronized (closeLock) {
            if (octopusDownload == null) {
                return -1;
            }
            reading = true;
        }

        int result = -1;

        // A seek recorded in seekPending is applied before reading; the SetPosition result is only
        // logged.
        if (seekPending) {
            int ret = octopusDownload.SetPosition(position);
            AlogLogger.debug(TAG, "read(), bNeedSetPosition：" + seekPending + ", SetPosition: " + position + ", result: " + ret);

            seekPending = false;
        }

        AlogLogger.debug(TAG, "read(), stopped: " + ready + ", octopusDownload: " + (octopusDownload == null));

        int times = 0;
        // At most 30 attempts; the loop ends early once stop() sets ready.
        while ((times++ < 30) && !ready && octopusDownload != null) {

            if (cancelled) {
                AlogLogger.debug(TAG, "read(), cancel octopusDownload.Read(), offset: " + position + ", retry: " + times);
                result = -2;
                break;
            }

            int ret = octopusDownload.Read(buffer, retLength, position, 1000000);
            // Success: position 900 with 100 bytes read becomes 1000 and 100 is returned.
            if (ret == 0) {
                if (buffer == null) {
                    AlogLogger.error(TAG, "read(), buffer = null, ret: " + ret + ", pLength[0]: "
                            + retLength[0] + ", offset: " + position);
                } else {
                    AlogLogger.debug(TAG, "read(), ret: " + ret + ", pLength[0]: " + retLength[0]
                            + ", offset: " + position + (buffer.limit() < 4 ? "" : ", data= " + buffer.get(0) + buffer.get(1) + buffer.get(2) + buffer.get(3)));
                }

                position += retLength[0];
                result = retLength[0];
                break;
            }

            // only result code 4 is retried
            if (ret != 4) {
                AlogLogger.error(TAG, "read failed and not retry, ret: " + ret + ", offset: " + position + ", retry: " + times);
                result = -2;
                break;
            }

            AlogLogger.error(TAG, "read failed, ret: " + ret + ", offset: " + position + ", retry: " + times);
        }

        // Every path after reading was set reaches this call, so the flag never stays set.
        finishRead();

        return result;
    }

    /**
     * Clears reading and, if stop() ran during the read, closes the downloader and destroys it on
     * a pool thread.
     */
    private void finishRead() {
        synchronized (closeLock) {
            reading = false;

            if (ready && octopusDownload != null) {
                octopusDownload.Close();
                final OctopusDownload download = octopusDownload;
                TaskExecutor.execute(() -> {
                    destroyDownload(download);
                });
                octopusDownload = null;
            }
        }
    }

    @Override
    public void seek(long offset) {
        if (octopusDownload != null) {
            octopusDownload.SetPosition(offset);
        }
    }
}
