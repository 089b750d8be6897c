/*
 * Drives the file logger with and without an alogger.ini in its root folder, checks which lines
 * land in its logs_*.csv files, and checks that About's send-log action packs those files into the
 * zip at AlogLogger.logFile. setUp points the logger's static paths and the shadowed external
 * storage at the folder InfoActivity captured when it loaded, so the logger, About and the ini
 * file share one root. tearDown deletes the ini and clears the logs, so no test sees another
 * test's lines. Both the logger and the packing write on their own threads, so assertions that
 * need their output first poll with waitFor.
 */
package com.iqiyi.amoeba.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** With alogger.ini present the logged lines reach the logger's logs_*.csv, and About's log package holds them. */
@RunWith(RobolectricTestRunner.class)
public class AlogLoggerTest {
    /**
     * alogger.ini in the shared root; each test writes it, or leaves it absent, before the logger
     * or About reads it.
     */
    private File ini;

    @Before
    public void setUp() throws Exception {
        // The app fixes its log paths when each class loads; under Robolectric each test has its own
        // external storage, so this test keeps the one About's page was loaded with.
        Field aboutLogDir = InfoActivity.class.getDeclaredField("logDir");
        aboutLogDir.setAccessible(true);
        // logDir is a static field, read with a null receiver; its parent becomes the root for
        // every path set below.
        File root = new File((String) aboutLogDir.get(null)).getParentFile();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        AlogLogger.rootDir = root.getPath();
        AlogLogger.logDir = root + "/logger/";
        // About writes its zip to this same path, and packed reads it from there.
        AlogLogger.logFile = AlogLogger.logDir + "WlanPlay.log";
        ini = new File(root, "alogger.ini");
    }

    @After
    public void tearDown() {
        ini.delete();
        // Clears the csv lines so that a later test's absence checks start from an empty log.
        AlogLogger.clearLogs();
    }

    private void writeIni(String text) throws IOException {
        try (FileWriter w = new FileWriter(ini)) {
            w.write(text);
        }
    }

    private static String csvLogs() throws IOException {
        StringBuilder all = new StringBuilder();
        File[] files = new File(AlogLogger.logDir).listFiles();
        // listFiles returns null when the folder is missing, which is read here as no logs.
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith("logs_") && f.getName().endsWith(".csv")) {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    /** The logger and About's packing each write on their own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and gives up silently after 10 seconds; the assertion after each call
        // is what reports a failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean logged(String text) {
        try {
            return csvLogs().contains(text);
        } catch (IOException e) {
            // A read error counts as not yet logged, so waitFor keeps polling.
            return false;
        }
    }

    /** The csv files in About's log package (AlogLogger.logFile); "" while it is being written. */
    private static String packed() {
        StringBuilder all = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(AlogLogger.logFile))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Only entries under Log/ whose names start with logs_ are read; all other entries
                // are skipped.
                if (e.getName().startsWith("Log/logs_")) {
                    all.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            return "";
        }
        return all.toString();
    }

    @Test
    public void aLoggedLineReachesTheLogFileAndAboutsLogPackage() throws Exception {
        // DEBUG lets the debug line through; the ini is written before About is built and before
        // the line is logged.
        writeIni("level=DEBUG\n");
        InfoActivity about = Robolectric.buildActivity(InfoActivity.class).setup().get();
        AlogLogger.debug("AMB_NetScan", "peer lost");
        waitFor(() -> logged("peer lost"));
        // Each csv line carries the tag and the message separated by a comma.
        assertTrue(logged("AMB_NetScan,peer lost"));

        // Tapping the send-log button makes About pack the csv files into the zip; polling on
        // packed covers the time while the zip is being written.
        LoopbackEngine.tap(about.findViewById(R.id.send_log_package));
        waitFor(() -> packed().contains("peer lost"));
        assertTrue(packed().contains("AMB_NetScan,peer lost"));
    }

    @Test
    public void fiveTapsOnAboutsNameAndOneMoreTurnLogModeOn() {
        InfoActivity about = Robolectric.buildActivity(InfoActivity.class).setup().get();
        View name = about.findViewById(R.id.log_button);
        // a phone that has been on for a while: the tap times are counted from its boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 5; i++) {
            LoopbackEngine.tap(name);
        }
        // Five taps do not create the ini; only the sixth does.
        assertFalse(ini.exists());
        LoopbackEngine.tap(name);

        assertTrue(ini.exists());
        // The sixth tap also turns the logger on and shows both log-mode controls.
        assertTrue(AlogLogger.enabled);
        assertEquals(View.VISIBLE, about.findViewById(R.id.close_log_mode).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.send_log_package).getVisibility());
    }

    @Test
    public void iniFileSelectsTagsAndLevelForTheLogFile() throws Exception {
        // Tags Net and Player at level WARN. The info line is below the level, and the error
        // line's tag matches neither tag. Only the warn line from AMB_PlayerView passes both
        // filters.
        writeIni("tag=Net, Player\nlevel=WARN\n");
        // init rereads the ini that was just written and turns the logger on.
        AlogLogger.init();
        assertTrue(AlogLogger.enabled);

        AlogLogger.info("AMB_NetInfo", "scan started");
        AlogLogger.error("AMB_FILE_Browser", "scan failed");
        AlogLogger.warn("AMB_PlayerView", "frame dropped");
        waitFor(() -> logged("frame dropped"));

        String logs = csvLogs();
        assertTrue(logs.contains("frame dropped"));
        assertFalse(logs.contains("scan started"));
        assertFalse(logs.contains("scan failed"));
    }

    @Test
    public void withoutIniOnlyTheSystemLogIsWritten() throws IOException {
        // With no ini present, init leaves the logger off.
        AlogLogger.init();
        assertFalse(AlogLogger.enabled);
        AlogLogger.error("AMB_NetScan", "peer lost");
        // a cast screen left polling by an earlier test may still be writing its own lines
        assertFalse(csvLogs().contains("AMB_NetScan,peer lost"));
        // The line still reaches the system log, which Robolectric's ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("AMB_NetScan").size() > 0);
    }
}
