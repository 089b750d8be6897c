/*
 * Drives the About page's upgrade check against a loopback web server that serves the update
 * config. Each test puts a config body at a fixed path, taps the check item, and then polls the
 * main looper until the result reaches the UI. A newer version makes the upgrade dot appear and
 * the upgrade dialog show the version. A body that is not JSON leads to the parse-failure toast
 * and leaves the dot hidden.
 */
package com.iqiyi.amoeba.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityUpgradeTest {
    /**
     * Path at which the upgrade check fetches its config from the loopback server.
     */
    private static final String CONFIG_PATH = "/product/wnplay/android/wlanplay_update_config.json";
    private LoopbackWebServer server;

    @Before
    public void setUp() throws Exception {
        // Preferences are initialised before any activity is built, since the page reads them
        // during setup.
        AppPreferences.init(RuntimeEnvironment.getApplication());
        // A fresh server is started for each test, and tearDown stops it.
        server = LoopbackWebServer.startAndPointSettings();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One update entry and one rule whose range 0.0.0 to 999.999.999 at percent 100 covers any
     * installed version, so the target version is always offered.
     */
    private static String config(String targetVersion) {
        return "{\"update_switch\":1,"
                + "\"update_info\":[{\"version\":\"" + targetVersion + "\",\"release_notes\":\"修复问题\","
                + "\"release_notes_en\":\"Fixes\",\"download_info\":[{\"url\":\"http://127.0.0.1/app.apk\",\"md5\":\"00\"}]}],"
                + "\"update_rule\":[{\"min_ver\":\"0.0.0\",\"max_ver\":\"999.999.999\",\"target_ver\":\"" + targetVersion + "\","
                + "\"method\":1,\"percent\":100}]}";
    }

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so results posted from the network
     * thread get delivered. A final idle runs whatever was posted just as the condition turned
     * true. It returns quietly on timeout, and the assertions that follow then report the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkingForUpgradeOnTheAboutPageShowsTheNewerVersion() throws Exception {
        server.put(CONFIG_PATH, "application/json", config("4.3.0"));
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        View dot = activity.findViewById(R.id.id_upgrade_dot);
        // The dot starts hidden, so seeing it visible later proves the check found the upgrade.
        assertEquals(View.GONE, dot.getVisibility());

        LoopbackEngine.tap(activity.findViewById(R.id.item_check_upgrade));
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, dot.getVisibility());
        // Exactly one fetch of the config per tap.
        assertEquals(1, server.getReceived(CONFIG_PATH).size());
        // The dialog is found by the tag it was shown with, and the new version appears in its
        // title.
        UpgradeFragment upgrade = (UpgradeFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_upgrade_dialog");
        TextView version = upgrade.getView().findViewById(R.id.id_display_upgrade_title_ver);
        assertTrue(version.getText().toString().contains("4.3.0"));
    }

    @Test
    public void anUnreadableUpgradeConfigReportsNoUpgrade() throws Exception {
        // A body that cannot be parsed as JSON drives the failure path.
        server.put(CONFIG_PATH, "application/json", "not json");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        LoopbackEngine.tap(activity.findViewById(R.id.item_check_upgrade));
        // Any toast ends the wait, and the one shown is then checked to be the parse-failure text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.upgrade_parse_config_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.id_upgrade_dot).getVisibility());
    }
}
