/*
 * Installs a process-wide uncaught-exception handler on the first init, and on every init starts a
 * background thread that uploads report files left from earlier runs. When a crash reaches the
 * handler, it builds a report from the current ReportConfig. The config's callback can add extra
 * data, see the report and decide whether to swallow the crash. The handler then stamps the latest
 * user id, saves the file and posts it, deleting the file only after a 2xx reply. Unless the
 * callback swallowed the crash, it then goes on to the handler that was installed before the first
 * init.
 */
package com.qualafen.crashreporter;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.qualafen.crashreporter.config.ReportCallback;
import com.qualafen.crashreporter.config.ReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Catches the app's uncaught Java exceptions, writes each one as a JSON report under
 * files/crashreport and uploads it; a report that cannot be uploaded stays on disk and is sent
 * at the next start.
 */
public final class CrashReporter {
    /**
     * The only crash type produced here; it is written into every report and passed to each
     * callback method.
     */
    public static final int TYPE_JAVA = 1;

    private static final String TAG = "CrashReporter";
    private static final String DEFAULT_UPLOAD_URL = "https://apm.example/crash/report";

    /**
     * Double-checked singleton; volatile so that a thread seeing a non-null instance also sees it
     * fully constructed.
     */
    private static volatile CrashReporter instance;

    /**
     * Read once per crash into a local, so a concurrent init cannot switch configs halfway through
     * one report.
     */
    private volatile ReportConfig config;
    private volatile boolean started;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler handler;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Debug output of the reporting libraries is switched on with
     * {@code setprop log.tag.CrashReporter DEBUG}.
     */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public synchronized void init(Context context, ReportConfig config) {
        this.config = config;
        // A second init only replaces the config and resends pending reports; installing again
        // would capture this reporter's own handler as previousHandler and make it call itself.
        if (!started) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            handler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    handleCrash(t, e);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(handler);
            started = true;
        }
        // The application context keeps the sender thread from holding an activity; the given
        // context is the fallback when it is null.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Uploads use the network, so they run off the caller's thread; every init starts one more
        // sender.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                sendPendingReports(appContext);
            }
        }, "crash-report-sender");
        sender.start();
    }

    public ReportConfig getConfig() {
        return config;
    }

    /**
     * Stops catching: later crashes go straight to the handler that was there before init.
     */
    public synchronized void stop() {
        started = false;
        // Restores only if this handler is still the default; a handler installed by other code
        // since init stays in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    private void handleCrash(Thread thread, Throwable throwable) {
        ReportConfig cfg = config;
        boolean consumed = false;
        // After stop, or with no config, the crash is only forwarded.
        if (started && cfg != null) {
            try {
                ReportCallback callback = cfg.getCallback();
                String message = String.valueOf(throwable);
                JSONObject report = buildReport(cfg, thread, throwable);
                if (callback != null) {
                    JSONObject extra = callback.getDynamicInfo(message, cfg.isCollectLogs(), TYPE_JAVA);
                    if (extra != null) {
                        report.put("extra", extra);
                    }
                    callback.onCrash(report, TYPE_JAVA, message);
                    consumed = callback.consumesCrash();
                }
                // The callback may have updated the user id.
                report.put("u", cfg.getUserId());
                File file = saveReport(cfg.getContext(), report);
                if (file != null && postReport(report.toString())) {
                    file.delete();
                }
            } catch (Throwable e) {
                Log.e(TAG, "crash report failed", e);
            }
        }
        // Skipped when the callback consumed the crash or no handler existed before init.
        if (!consumed && previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private static JSONObject buildReport(ReportConfig cfg, Thread thread, Throwable throwable) throws JSONException {
        StringWriter sw = new StringWriter();
        // The printed trace also includes the cause chain, so the report keeps every nested
        // exception.
        throwable.printStackTrace(new PrintWriter(sw));
        JSONObject report = new JSONObject();
        report.put("type", TYPE_JAVA);
        report.put("time", System.currentTimeMillis());
        report.put("pf", cfg.getPf());
        report.put("p", cfg.getP());
        report.put("p1", cfg.getP1());
        report.put("v", cfg.getAppVersion());
        report.put("channel", cfg.getChannel());
        report.put("process", cfg.getProcessName());
        report.put("pid", Process.myPid());
        report.put("thread", thread == null ? "" : thread.getName());
        report.put("os", Build.VERSION.RELEASE);
        report.put("model", Build.MODEL);
        report.put("message", String.valueOf(throwable));
        report.put("stack", sw.toString());
        return report;
    }

    private static File getReportDir(Context context) {
        return new File(context.getFilesDir(), "crashreport");
    }

    /**
     * Returns null when there is no context, the directory cannot be made or the write fails; the
     * report is then still posted but not kept for a retry.
     */
    private static File saveReport(Context context, JSONObject report) {
        if (context == null) {
            return null;
        }
        File dir = getReportDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, "crash_" + System.currentTimeMillis() + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            Log.e(TAG, "save report failed", e);
            return null;
        }
    }

    private static void sendPendingReports(Context context) {
        // Null when the directory does not exist yet (no crash saved) or cannot be listed.
        File[] files = getReportDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // A single read may return fewer bytes than asked, so this loops until the file is
                // read or the stream ends; only the bytes actually read are sent.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // A failed upload leaves the file in place for the next init to try again.
                if (postReport(new String(data, 0, read, StandardCharsets.UTF_8))) {
                    file.delete();
                }
            } catch (IOException e) {
                Log.w(TAG, "pending report not sent", e);
            }
        }
    }

    /**
     * Posts one report as JSON. The server is named by the system property
     * "crashreporter.upload.url" when set.
     */
    private static boolean postReport(String body) {
        HttpURLConnection conn = null;
        try {
            // The property is read on every post, so it can be changed at run time.
            URL url = new URL(System.getProperty("crashreporter.upload.url", DEFAULT_UPLOAD_URL));
            conn = (HttpURLConnection) url.openConnection();
            // Each of connecting and waiting for data is capped at 5000 ms, so a dead server
            // delays the crash path by seconds rather than hanging it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any 2xx counts as delivered, e.g. 200 or 204; 304 or 500 keeps the file.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Log.w(TAG, "report upload failed: " + e);
            return false;
        } finally {
            // Runs on success and failure alike, releasing the connection either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
