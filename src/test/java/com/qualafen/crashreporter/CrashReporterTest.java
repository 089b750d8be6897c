package com.qualafen.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualafen.crashreporter.config.ReportCallback;
import com.qualafen.crashreporter.config.ReportConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.android.pingback.stub.LoopbackServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private LoopbackServer server;
    private Thread.UncaughtExceptionHandler original;
    private final AtomicReference<Throwable> passedOn = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.startAndPointSettings();
        original = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was there before the reporter: it must still see every crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
    }

    @After
    public void tearDown() {
        CrashReporter.getInstance().stop();
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    private static ReportConfig config(Context context) {
        return new ReportConfig.Builder(context)
                .setP("22").setPf("2").setP1("113").setAppVersion("4.2.0")
                .setUserId("u1").setCollectLogs(true)
                .setCallback(new ReportCallback() {
                    @Override
                    public JSONObject getDynamicInfo(String message, boolean collectLogs, int type) {
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("playerlog", collectLogs && type == CrashReporter.TYPE_JAVA ? "log" : "");
                        } catch (Exception ignored) {
                        }
                        return extra;
                    }

                    @Override
                    public void onCrash(JSONObject report, int type, String message) {
                        CrashReporter.getInstance().getConfig().setUserId("u2");
                    }

                    @Override
                    public boolean consumesCrash() {
                        return false;
                    }
                }).build();
    }

    private static void crashInThread() throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
    }

    @Test
    public void uncaughtExceptionIsReportedAndUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CrashReporter.getInstance().init(context, config(context));

        crashInThread();

        List<LoopbackServer.Received> uploads = server.getReceived("/crash/report");
        assertEquals(1, uploads.size());
        JSONObject report = new JSONObject(uploads.get(0).body);
        assertEquals("java.lang.IllegalStateException: boom", report.getString("message"));
        assertEquals("113", report.getString("p1"));
        assertEquals("u2", report.getString("u"));
        assertEquals("log", report.getJSONObject("extra").getString("playerlog"));
        assertTrue(report.getString("stack").contains("IllegalStateException"));
        // Uploaded reports are not kept, and the previous handler still saw the crash.
        File[] left = new File(context.getFilesDir(), "crashreport").listFiles();
        assertEquals(0, left == null ? 0 : left.length);
        assertEquals("boom", passedOn.get().getMessage());
    }

    @Test
    public void reportIsKeptWhileUploadFailsAndSentAtNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.setDown(true);
        CrashReporter.getInstance().init(context, config(context));

        crashInThread();

        File[] kept = new File(context.getFilesDir(), "crashreport").listFiles();
        assertEquals(1, kept.length);

        server.setDown(false);
        CrashReporter.getInstance().init(context, config(context));
        for (int i = 0; i < 50 && server.getReceived("/crash/report").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, server.getReceived("/crash/report").size());
    }

    @Test
    public void stoppedReporterRecordsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashReporter.getInstance().init(context, config(context));
        CrashReporter.getInstance().stop();

        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
        crashInThread();

        assertTrue(server.getReceived("/crash/report").isEmpty());
        assertNull(new File(context.getFilesDir(), "crashreport").listFiles());
        assertEquals("boom", passedOn.get().getMessage());
    }
}
