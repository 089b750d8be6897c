/*
 * Posts pingback events through QosReporter and checks what a local collector receives. The
 * collector is started once for the class and stopped after all tests. Each test posts an event,
 * then idles the main looper and sleeps in a loop so that posted work can run and the request can
 * arrive. It then checks the newest event on that collector path.
 */
package com.iqiyi.amoeba.common.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import com.iqiyi.amoeba.common.AppInfo;
import org.velreren.android.pingback.stub.LoopbackServer;

import java.util.List;
import java.util.Map;

/** Through the app: the Application's start builds the pingback manager, and a click reaches the collector. */
@RunWith(RobolectricTestRunner.class)
public class QosReporterTest {
    private static LoopbackServer server;

    @BeforeClass
    public static void startCollector() throws Exception {
        // Shared by both tests, so events posted by one test can still be listed when the other
        // test reads.
        server = LoopbackServer.startAndPointSettings();
    }

    @AfterClass
    public static void stopCollector() {
        server.stop();
    }

    @Test
    public void aClickPostedByTheAppReachesTheCollector() throws Exception {
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, "wn_test_click");

        List<Map<String, String>> events = server.getEvents("/act");
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, ending as soon as an
        // event arrives.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            events = server.getEvents("/act");
        }
        assertFalse("no click event reached the collector", events.isEmpty());
        // Takes the newest event on /act.
        Map<String, String> click = events.get(events.size() - 1);
        // Clicks arrive on /act with t set to 20, the page as rpage and the seat name as rseat.
        assertEquals("20", click.get("t"));
        assertEquals(TrackingKeys.PAGE_HOME, click.get("rpage"));
        assertEquals("wn_test_click", click.get("rseat"));
    }

    @Test
    public void anAppExitCarriesTheAppChannel() throws Exception {
        QosReporter.getInstance().postAppExit(TrackingKeys.APP_EXIT);

        List<Map<String, String>> events = server.getEvents("/b");
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            events = server.getEvents("/b");
        }
        assertFalse("no exit event reached the collector", events.isEmpty());
        // The exit event on /b carries the app's channel in mod.
        assertEquals(AppInfo.getChannel(), events.get(events.size() - 1).get("mod"));
    }
}
