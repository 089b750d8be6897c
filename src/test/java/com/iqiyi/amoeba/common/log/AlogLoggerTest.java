package com.iqiyi.amoeba.common.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
// the app class joins the build with the START issue; until then the plain Application hosts the test
@Config(application = android.app.Application.class)
public class AlogLoggerTest {

    @After
    public void tearDown() {
        new File(AlogLogger.rootDir, "alogger.ini").delete();
        AlogLogger.clearLogs();
    }

    private static boolean loggerWrote(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag != null && item.tag.startsWith("PRETTY_LOGGER") && item.tag.endsWith(tag)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void iniFileSelectsTagsAndLevelForTheDetailedLog() throws IOException {
        File ini = new File(AlogLogger.rootDir, "alogger.ini");
        ini.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(ini)) {
            w.write("tag=Net, Player\nlevel=WARN\n");
        }
        AlogLogger.init();
        assertTrue(AlogLogger.enabled);

        AlogLogger.warn("AMB_NetScan", "peer lost");
        AlogLogger.info("AMB_NetInfo", "scan started");
        AlogLogger.error("AMB_FILE_Browser", "scan failed");

        assertTrue(loggerWrote("AMB_NetScan"));
        assertFalse(loggerWrote("AMB_NetInfo"));
        assertFalse(loggerWrote("AMB_FILE_Browser"));
    }

    @Test
    public void withoutIniOnlyTheSystemLogIsWritten() {
        AlogLogger.init();
        assertFalse(AlogLogger.enabled);
        AlogLogger.error("AMB_NetScan", "peer lost");
        assertFalse(loggerWrote("AMB_NetScan"));
        assertTrue(ShadowLog.getLogsForTag("AMB_NetScan").size() > 0);
    }
}
