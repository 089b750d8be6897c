/*
 * Fetches the config JSON, saves it through ConfigUtil, then picks library files from the config's
 * upgrade rules and downloads the ones not already on disk. Each file is streamed to a ".tmp"
 * sibling, checked against its MD5 when one is given, and renamed into place, so the final name is
 * created only after the whole stream has been written. The cancelled flag is checked between
 * steps and between read chunks. The first failure ends the run, and the task started through
 * TaskExecutor reports the outcome to the listener.
 */
package com.iqiyi.amoeba.common.config;

import android.content.Context;
import android.os.Build;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.bean.Arm64V8a;
import com.iqiyi.amoeba.common.config.bean.ConfigBean;
import com.iqiyi.amoeba.common.config.bean.Files;
import com.iqiyi.amoeba.common.config.bean.Kaku;
import com.iqiyi.amoeba.common.config.bean.LibUpgradeRule;
import com.iqiyi.amoeba.common.log.AlogLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the remote config and then the native libraries its upgrade rules name for this app
 * version and ABI, into ConfigUtil.getLibDir() as "&lt;name&gt;_&lt;version&gt;.so". One run per
 * instance; the listener hears the byte progress and the result.
 */
public class ConfigDownloader {
    private static final String TAG = "AMB_UTIL_ConfigDownloader";

    /** Module types of a run. */
    public static final int TYPE_PLAYER = 1;
    public static final int TYPE_NETDOCTOR = 2;
    /**
     * TYPE_ALL takes all three library lists; each of the other types takes only its own list.
     */
    public static final int TYPE_ALL = 3;
    public static final int TYPE_LIVECAST = 4;

    public enum ConfigDownloadResult {
        /**
         * code is what getErrorCode reports; for example, MD5_MISMATCH gives "4".
         */
        SUCCESS(0), CONFIG_FAILED(1), NO_LIB_RULE(2), DOWNLOAD_FAILED(3), MD5_MISMATCH(4), CANCELLED(5);

        final int code;

        ConfigDownloadResult(int code) {
            this.code = code;
        }
    }

    public static String getErrorCode(ConfigDownloadResult result) {
        return result == null ? "" : String.valueOf(result.code);
    }

    private final ConfigDownloadListener listener;
    /**
     * Volatile, so a cancel from another thread is seen by the loops running on the executor task.
     */
    private volatile boolean cancelled;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public ConfigDownloader(ConfigDownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the download of the config and the libraries of that module type off the caller's thread. */
    void start(Context context, int type) {
        // The listener is called from this task, not from the thread that called start.
        TaskExecutor.execute(() -> {
            ConfigDownloadResult result = run(context, type);
            AlogLogger.info(TAG, "type " + type + " finished: " + result);
            if (listener != null) {
                listener.onDownloadResult(result == ConfigDownloadResult.SUCCESS, result);
            }
        });
    }

    private ConfigDownloadResult run(Context context, int type) {
        // The timestamp query makes every request URL unique, so caches cannot serve an older
        // config.
        String json = fetchText(ConfigUtil.getConfigUrl() + "?t=" + System.currentTimeMillis());
        // Checked after the fetch, because cancel does not abort a request that is already
        // running.
        if (cancelled) {
            return ConfigDownloadResult.CANCELLED;
        }
        if (json == null || !ConfigUtil.saveConfig(json)) {
            return ConfigDownloadResult.CONFIG_FAILED;
        }
        List<LibFile> files = collectLibFiles(ConfigUtil.getConfig(), type);
        if (files == null) {
            // A refresh of everything without library rules only needed the config.
            return type == TYPE_ALL ? ConfigDownloadResult.SUCCESS : ConfigDownloadResult.NO_LIB_RULE;
        }
        File libDir = new File(ConfigUtil.getLibDir());
        libDir.mkdirs();
        List<LibFile> missing = new ArrayList<>();
        for (LibFile f : files) {
            // Files already present under their versioned name are skipped, so a new version is
            // fetched while files of other versions stay on disk.
            if (!new File(libDir, f.targetName()).exists()) {
                missing.add(f);
            }
        }
        // A one-element array lets download add each finished file's bytes to the running total
        // used for progress.
        long[] done = {0};
        for (LibFile f : missing) {
            if (cancelled) {
                return ConfigDownloadResult.CANCELLED;
            }
            ConfigDownloadResult r = download(f, new File(libDir, f.targetName()), done);
            if (r != ConfigDownloadResult.SUCCESS) {
                return r;
            }
        }
        return ConfigDownloadResult.SUCCESS;
    }

    private String fetchText(String url) {
        try (Response response = client.newCall(new Request.Builder().get().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // An HTTP error status or a missing body counts as a failed fetch, which run turns
            // into CONFIG_FAILED.
            if (!response.isSuccessful() || body == null) {
                AlogLogger.error(TAG, "fetch failed: " + response.code() + " " + url);
                return null;
            }
            return body.string();
        } catch (IOException | IllegalArgumentException e) {
            AlogLogger.error(TAG, "fetch failed: " + url + ": " + e.getMessage());
            return null;
        }
    }

    private ConfigDownloadResult download(LibFile f, File target, long[] done) {
        // Written under a temporary name; the cancel, exception and MD5 paths delete it so no
        // partial file is left.
        File temp = new File(target.getPath() + ".tmp");
        try (Response response = client.newCall(new Request.Builder().get().url(f.url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return ConfigDownloadResult.DOWNLOAD_FAILED;
            }
            // OkHttp reports -1 when the server sends no length.
            long length = body.contentLength();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                long count = 0;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        temp.delete();
                        return ConfigDownloadResult.CANCELLED;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    if (listener != null) {
                        // The total is this file's length plus the bytes of earlier files, while
                        // files still to come are not counted; an unknown length is passed on as
                        // negative. For example, with 500 KB already done and a 200 KB file, 100
                        // KB read reports a total of 700 and 600 downloaded.
                        listener.onDownloadProgress(length < 0 ? length : done[0] + length, done[0] + count);
                    }
                }
                done[0] += count;
            }
        } catch (IOException | IllegalArgumentException e) {
            temp.delete();
            AlogLogger.error(TAG, "download failed: " + f.url + ": " + e.getMessage());
            return ConfigDownloadResult.DOWNLOAD_FAILED;
        }
        // A null or empty md5 skips the check. The comparison ignores case because md5Of produces
        // lowercase hex.
        if (f.md5 != null && !f.md5.isEmpty() && !f.md5.equalsIgnoreCase(md5Of(temp))) {
            temp.delete();
            return ConfigDownloadResult.MD5_MISMATCH;
        }
        // A failed rename reports DOWNLOAD_FAILED.
        return temp.renameTo(target) ? ConfigDownloadResult.SUCCESS : ConfigDownloadResult.DOWNLOAD_FAILED;
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any read error gives "", which never equals a non-empty expected hash, so the file
            // is rejected as MD5_MISMATCH.
            return "";
        }
    }

    /**
     * The library files of the first matching rule of each list the type asks for; null when no
     * list has a rule for this app version and channel.
     */
    private static List<LibFile> collectLibFiles(ConfigBean config, int type) {
        // No config or no upgrade rule gives null, the same as no matching rule.
        LibUpgradeRule rule = config == null ? null : config.getLibUpgradeRule();
        if (rule == null) {
            return null;
        }
        List<LibFile> result = new ArrayList<>();
        // matched is tracked apart from the list contents: a matching rule that lists no files
        // still counts, which yields an empty list and a successful run with nothing to download.
        boolean matched = false;
        if (type == TYPE_PLAYER || type == TYPE_ALL) {
            matched |= addMatching(result, rule.getKaku());
        }
        if (type == TYPE_NETDOCTOR || type == TYPE_ALL) {
            matched |= addMatching(result, rule.getNetdoctor());
        }
        if (type == TYPE_LIVECAST || type == TYPE_ALL) {
            matched |= addMatching(result, rule.getLivecast());
        }
        return matched ? result : null;
    }

    /** Adds the files of the first rule matching this app's version and channel; false when none does. */
    private static boolean addMatching(List<LibFile> result, List<? extends Kaku> rules) {
        // Each rule's minimum version, maximum version and channel are handed to
        // ConfigUtil.firstMatch through this lambda.
        Kaku lib = ConfigUtil.firstMatch(rules, k -> new String[]{k.getMinVer(), k.getMaxVer(), k.getChannel()});
        if (lib != null) {
            addFiles(result, lib.getFiles(), lib.getVersion());
        }
        return lib != null;
    }

    private static void addFiles(List<LibFile> result, Files files, String version) {
        if (files == null) {
            return;
        }
        // Any 64-bit ABI picks the arm64 list when the config has one; otherwise, including on
        // 32-bit devices, the armeabi-v7a list is used.
        boolean is64 = Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        List<? extends Arm64V8a> libs = is64 && files.getArm64V8a() != null ? files.getArm64V8a() : files.getArmeabiV7a();
        if (libs != null) {
            for (Arm64V8a f : libs) {
                result.add(new LibFile(f.getName(), f.getUrl(), f.getMd5(), version));
            }
        }
    }

    private static class LibFile {
        final String name;
        final String url;
        final String md5;
        final String version;

        LibFile(String name, String url, String md5, String version) {
            this.name = name;
            this.url = url;
            this.md5 = md5;
            this.version = version;
        }

        /** "libfoo.so" of version 1.2 is saved as "libfoo_1.2.so". */
        String targetName() {
            // A name without .so keeps its name and gets .so appended; for example, "libbar" of
            // version 3 becomes "libbar_3.so", and with no version it becomes "libbar.so".
            String base = name.endsWith(".so") ? name.substring(0, name.length() - 3) : name;
            return version == null || version.isEmpty() ? base + ".so" : base + "_" + version + ".so";
        }
    }
}
