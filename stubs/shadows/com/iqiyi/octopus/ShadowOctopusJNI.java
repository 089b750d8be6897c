/*
 * Stands in for the native Octopus downloader (liboctopus, SWIG bindings in OctopusJNI), which
 * cannot be had here. Parameter objects keep their fields in Java; a download opened with
 * OctopusDownload_Open fetches its URL (over HTTP, from download_pos on) into its pathname plus
 * ".ambtemp" on a thread of its own, renames it to its pathname once complete, reports progress
 * (downloaded, download_pos, total) and completion to the callback the caller set, and Read serves
 * bytes of that file as they arrive (0 with the count in status[0], 4 while none is there yet).
 * A netdisk download (Octopus_CreateNetdiskDown, INetdiskDown_Open) fetches the first of its URLs
 * that answers into save_path + save_name + ".ambtemp", sending its cookie, and renames that file
 * to save_path + save_name once it is complete; Pause holds the transfer until Resume, Close ends
 * it. Its progress goes to the callback as the app's callbacks read it: bytes so far, bytes so far,
 * the file's length, the URL. Only the calls the player and the download manager make are covered.
 * Register in
 * robolectric.properties:
 * instrumentedPackages=com.iqiyi.octopus and shadows=com.iqiyi.octopus.ShadowOctopusJNI.
 */
package com.iqiyi.octopus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@Implements(OctopusJNI.class)
public class ShadowOctopusJNI {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Params> PARAMS = new ConcurrentHashMap<>();
    private static final Map<Long, Download> DOWNLOADS = new ConcurrentHashMap<>();
    private static final Map<Long, NetdiskParams> NETDISK_PARAMS = new ConcurrentHashMap<>();
    private static final Map<Long, List<String>> STRING_LISTS = new ConcurrentHashMap<>();

    /** The fields of one OctopusDownHttpParams. */
    private static class Params {
        String url;
        String pathname;
        String cookie;
        String ua;
        long size;
        long downloadPos;
        OctopusDownloadCallback cb;
    }

    /** The fields of one NetdiskDownHttpParams. */
    private static class NetdiskParams {
        List<String> urls = new ArrayList<>();
        String cookie;
        String savePath;
        String saveName;
        IDownloadCallback cb;
    }

    /** One open download. */
    private static class Download {
        volatile boolean closed;
        volatile boolean paused;
        volatile boolean done;
        volatile long start;
        volatile long downloaded;
        volatile long total = -1;
        String pathname;
    }

    @Implementation
    protected static void OctopusDownload_StartModule() {
    }

    @Implementation
    protected static void OctopusDownload_StopModule() {
    }

    @Implementation
    protected static void Octopus_StartModule() {
    }

    @Implementation
    protected static void Octopus_StopModule() {
    }

    @Implementation
    protected static String OctopusDownload_GetVersion() {
        // The version here is fixed text rather than the version string of a native build.
        return "java-stand-in";
    }

    @Implementation
    protected static long new_OctopusDownHttpParams() {
        long id = NEXT.getAndIncrement();
        PARAMS.put(id, new Params());
        return id;
    }

    @Implementation
    protected static void delete_OctopusDownHttpParams(long id) {
        PARAMS.remove(id);
    }

    @Implementation
    protected static long new_OctopusDownloadCallback() {
        // A fresh id comes back, but nothing is stored under it. The callback this stub later
        // calls is the Java object handed to OctopusDownHttpParams_cb_set.
        return NEXT.getAndIncrement();
    }

    @Implementation
    protected static void OctopusDownHttpParams_url_set(long id, OctopusDownHttpParams self, String v) {
        params(id).url = v;
    }

    @Implementation
    protected static String OctopusDownHttpParams_url_get(long id, OctopusDownHttpParams self) {
        return params(id).url;
    }

    @Implementation
    protected static void OctopusDownHttpParams_pathname_set(long id, OctopusDownHttpParams self, String v) {
        params(id).pathname = v;
    }

    @Implementation
    protected static String OctopusDownHttpParams_pathname_get(long id, OctopusDownHttpParams self) {
        return params(id).pathname;
    }

    @Implementation
    protected static void OctopusDownHttpParams_cookie_set(long id, OctopusDownHttpParams self, String v) {
        params(id).cookie = v;
    }

    @Implementation
    protected static void OctopusDownHttpParams_ua_set(long id, OctopusDownHttpParams self, String v) {
        params(id).ua = v;
    }

    @Implementation
    protected static void OctopusDownHttpParams_size_set(long id, OctopusDownHttpParams self, long v) {
        params(id).size = v;
    }

    @Implementation
    protected static long OctopusDownHttpParams_size_get(long id, OctopusDownHttpParams self) {
        return params(id).size;
    }

    @Implementation
    protected static void OctopusDownHttpParams_download_pos_set(long id, OctopusDownHttpParams self, long v) {
        params(id).downloadPos = v;
    }

    @Implementation
    protected static long OctopusDownHttpParams_download_pos_get(long id, OctopusDownHttpParams self) {
        return params(id).downloadPos;
    }

    @Implementation
    protected static void OctopusDownHttpParams_cb_set(long id, OctopusDownHttpParams self, long cbPtr,
                                                       OctopusDownloadCallback cb) {
        params(id).cb = cb;
    }

    @Implementation
    protected static long OctopusDownload_Create() {
        long id = NEXT.getAndIncrement();
        DOWNLOADS.put(id, new Download());
        return id;
    }

    @Implementation
    protected static void OctopusDownload_Destroy(long id, OctopusDownload self) {
        close(id);
    }

    @Implementation
    protected static void delete_OctopusDownload(long id) {
        close(id);
    }

    @Implementation
    protected static int OctopusDownload_Open(long id, OctopusDownload self, long paramsId, OctopusDownHttpParams p) {
        Params params = params(paramsId);
        if (params.url == null || params.pathname == null) {
            return ResourceResult.RESOURCE_RESULT_FAIL_FILE.swigValue();
        }
        Download download = DOWNLOADS.computeIfAbsent(id, k -> new Download());
        download.pathname = params.pathname;
        download.start = params.downloadPos;
        Thread thread = new Thread(() -> fetch(download, params), "octopus-stand-in");
        thread.setDaemon(true);
        thread.start();
        return ResourceResult.RESOURCE_RESULT_SUCCESS.swigValue();
    }

    @Implementation
    protected static int OctopusDownload_Read(long id, OctopusDownload self, ByteBuffer buffer, int[] status,
                                              long offset, int size) {
        Download download = DOWNLOADS.get(id);
        if (download == null || download.closed) {
            return -1;
        }
        long available = download.start + download.downloaded - offset;
        if (available <= 0 || offset < download.start) {
            // An offset before download_pos, or past the bytes fetched so far, gets 4 while the
            // fetch thread runs and -1 once it has ended. The stub never fetches a requested range
            // on demand; it only waits for the single sequential fetch started by Open.
            return download.done ? -1 : 4;
        }
        int length = (int) Math.min(Math.min(available, size), buffer.remaining());
        byte[] bytes = new byte[length];
        File temp = new File(download.pathname + ".ambtemp");
        try (RandomAccessFile file = new RandomAccessFile(temp.exists() ? temp : new File(download.pathname), "r")) {
            file.seek(offset - download.start);
            file.readFully(bytes);
        } catch (Exception e) {
            return -1;
        }
        buffer.duplicate().put(bytes); // native code writes the memory; the position stays
        if (status != null && status.length > 0) {
            status[0] = length;
        }
        return 0;
    }

    @Implementation
    protected static int OctopusDownload_SetPosition(long id, OctopusDownload self, long pos) {
        // The position is ignored and 0 is returned. The fetch thread keeps streaming from
        // download_pos onward, so a call here moves nothing, and Read still serves only what that
        // one fetch has written.
        return 0;
    }

    @Implementation
    protected static int OctopusDownload_Pause(long id, OctopusDownload self) {
        // Unlike INetdiskDown_Pause, this sets no flag, so the fetch thread for this download
        // keeps transferring.
        return 0;
    }

    @Implementation
    protected static int OctopusDownload_Resume(long id, OctopusDownload self) {
        // Resume likewise does nothing here, since the fetch of an OctopusDownload is never held.
        return 0;
    }

    @Implementation
    protected static int OctopusDownload_Close(long id, OctopusDownload self) {
        close(id);
        return 0;
    }

    @Implementation
    protected static long new_StringList__SWIG_0() {
        long id = NEXT.getAndIncrement();
        STRING_LISTS.put(id, new CopyOnWriteArrayList<>());
        return id;
    }

    @Implementation
    protected static void StringList_doAdd__SWIG_0(long id, StringList self, String value) {
        STRING_LISTS.get(id).add(value);
    }

    @Implementation
    protected static void delete_StringList(long id) {
        STRING_LISTS.remove(id);
    }

    @Implementation
    protected static long new_NetdiskDownHttpParams() {
        long id = NEXT.getAndIncrement();
        NETDISK_PARAMS.put(id, new NetdiskParams());
        return id;
    }

    @Implementation
    protected static void delete_NetdiskDownHttpParams(long id) {
        NETDISK_PARAMS.remove(id);
    }

    @Implementation
    protected static void NetdiskDownHttpParams_urls_set(long id, NetdiskDownHttpParams self, long listId, StringList list) {
        netdiskParams(id).urls = new ArrayList<>(STRING_LISTS.get(listId));
    }

    @Implementation
    protected static void NetdiskDownHttpParams_cookie_set(long id, NetdiskDownHttpParams self, String v) {
        netdiskParams(id).cookie = v;
    }

    @Implementation
    protected static void NetdiskDownHttpParams_save_path_set(long id, NetdiskDownHttpParams self, String v) {
        netdiskParams(id).savePath = v;
    }

    @Implementation
    protected static void NetdiskDownHttpParams_save_name_set(long id, NetdiskDownHttpParams self, String v) {
        netdiskParams(id).saveName = v;
    }

    @Implementation
    protected static void NetdiskDownHttpParams_cb_set(long id, NetdiskDownHttpParams self, long cbPtr, IDownloadCallback cb) {
        netdiskParams(id).cb = cb;
    }

    @Implementation
    protected static long Octopus_CreateNetdiskDown() {
        long id = NEXT.getAndIncrement();
        DOWNLOADS.put(id, new Download());
        return id;
    }

    @Implementation
    protected static void Octopus_DestroyNetdiskDown(long id, INetdiskDown self) {
        close(id);
    }

    @Implementation
    protected static int INetdiskDown_Open(long id, INetdiskDown self, long paramsId, NetdiskDownHttpParams p, int method) {
        NetdiskParams params = netdiskParams(paramsId);
        if (params.urls.isEmpty() || params.savePath == null || params.saveName == null) {
            return NetdiskDownloadResult.NETSIDK_DOWNLOAD_USER_INVALID_CALL.swigValue();
        }
        Download download = DOWNLOADS.computeIfAbsent(id, k -> new Download());
        download.pathname = params.savePath + params.saveName + ".ambtemp";
        Thread thread = new Thread(() -> fetchNetdisk(download, params), "octopus-netdisk-stand-in");
        thread.setDaemon(true);
        thread.start();
        return NetdiskDownloadResult.NETDISK_DOWNLOAD_SUCCESS.swigValue();
    }

    @Implementation
    protected static int INetdiskDown_Pause(long id, INetdiskDown self) {
        Download download = DOWNLOADS.get(id);
        if (download != null) {
            download.paused = true;
        }
        return 0;
    }

    @Implementation
    protected static int INetdiskDown_Resume(long id, INetdiskDown self) {
        Download download = DOWNLOADS.get(id);
        if (download != null) {
            download.paused = false;
        }
        return 0;
    }

    @Implementation
    protected static int INetdiskDown_Close(long id, INetdiskDown self) {
        close(id);
        return 0;
    }

    private static void close(long id) {
        Download download = DOWNLOADS.remove(id);
        if (download != null) {
            download.closed = true;
        }
    }

    private static Params params(long id) {
        return PARAMS.computeIfAbsent(id, k -> new Params());
    }

    private static NetdiskParams netdiskParams(long id) {
        return NETDISK_PARAMS.computeIfAbsent(id, k -> new NetdiskParams());
    }

    /** Fetches the first URL that answers into the temp file, then renames it to the saved name. */
    private static void fetchNetdisk(Download download, NetdiskParams params) {
        NetdiskDownloadResult result = NetdiskDownloadResult.NETDISK_DOWNLOAD_ERROR_HTTP;
        for (String url : params.urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (params.cookie != null) {
                    conn.setRequestProperty("Cookie", params.cookie);
                }
                if (conn.getResponseCode() / 100 != 2) {
                    continue;
                }
                download.total = conn.getContentLengthLong();
                File file = new File(download.pathname);
                try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.setLength(0);
                    byte[] chunk = new byte[64 * 1024];
                    int n;
                    while (!download.closed && (n = in.read(chunk)) > 0) {
                        out.write(chunk, 0, n);
                        download.downloaded += n;
                        if (params.cb != null) {
                            params.cb.ProgressCallback(download.downloaded, download.downloaded, download.total, url);
                        }
                        while (download.paused && !download.closed) {
                            Thread.sleep(50);
                        }
                    }
                }
                if (download.closed) {
                    result = NetdiskDownloadResult.NETDISK_DOWNLOAD_USER_CANCEL;
                } else if (!file.renameTo(new File(params.savePath + params.saveName))) {
                    result = NetdiskDownloadResult.NETDISK_DOWNLOAD_ERROR_RENAME_FAIL;
                } else {
                    result = NetdiskDownloadResult.NETDISK_DOWNLOAD_SUCCESS;
                }
                break;
            } catch (Exception e) {
                result = NetdiskDownloadResult.NETDISK_DOWNLOAD_ERROR_HTTP;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        download.done = true;
        if (params.cb != null) {
            params.cb.DownloadComplete(result.swigValue());
        }
    }

    private static void fetch(Download download, Params params) {
        ResourceResult result = ResourceResult.RESOURCE_RESULT_SUCCESS;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params.url).openConnection();
            if (params.downloadPos > 0) {
                conn.setRequestProperty("Range", "bytes=" + params.downloadPos + "-");
            }
            if (params.ua != null) {
                conn.setRequestProperty("User-Agent", params.ua);
            }
            if (params.cookie != null) {
                conn.setRequestProperty("Cookie", params.cookie);
            }
            long length = conn.getContentLengthLong();
            download.total = length < 0 ? -1 : params.downloadPos + length;
            File file = new File(download.pathname + ".ambtemp");
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(0);
                byte[] chunk = new byte[64 * 1024];
                int n;
                while (!download.closed && (n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                    download.downloaded += n;
                    if (params.cb != null) {
                        params.cb.ProgressCallback(download.downloaded, download.start, download.total);
                    }
                }
            }
            if (download.closed) {
                result = ResourceResult.RESOURCE_RESULT_USER_CANCEL;
            } else if (!file.renameTo(new File(download.pathname))) {
                result = ResourceResult.RESOURCE_RESULT_FAIL_FILE;
            }
        } catch (Exception e) {
            result = ResourceResult.RESOURCE_RESULT_FAIL_NETWORK;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        download.done = true;
        if (params.cb != null) {
            params.cb.DownloadComplete(result);
        }
    }
}
