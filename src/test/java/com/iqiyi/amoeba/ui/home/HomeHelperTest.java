/*
 * Robolectric tests that drive HomeActivity's drawer and HomeHelper's scan-result handling, then
 * check which activity starts or which fragment appears. Each test opens home through
 * LoopbackEngine and acts once, either by selecting a drawer item or by calling handleScanResult
 * with a scanner result extra. It then polls with LoopbackEngine.waitFor or idles the main looper,
 * because the start or dialog can come after work the action posts. The failed-group test edits
 * the shared self device from WifiDirectManager in place and reads it back at the end.
 */
package com.iqiyi.amoeba.ui.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.sharezone.ShareZoneActivity;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the drawer: the share zone opens once the transfer group the app asks for is up. */
@RunWith(RobolectricTestRunner.class)
public class HomeHelperTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failing ones, as JUnit does for @After methods.
        LoopbackEngine.stop();
    }

    @Test
    public void shareZoneOpensFromTheDrawer() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        NavigationView nav = home.findViewById(R.id.nav_view);

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share_zone));

        // The start is polled, not checked once. getNextStartedActivity removes the start it
        // returns, so each poll looks at the next recorded start until one names
        // ShareZoneActivity.
        LoopbackEngine.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && ShareZoneActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void shareZoneFromAFailedGroupAsksForTheGroupAgainAndOpensOnceConnected() throws Exception {
        // The device object is shared through WifiDirectManager's singleton, so the edits below
        // are what the app itself sees.
        AmoebaDevice self = WifiDirectManager.getInstance().getSelfDevice();
        // a new process: this phone has no group yet
        self.setSsidAndPassword("", "");
        HomeActivity home = LoopbackEngine.openHome();
        // Waiting for the group first means the FAIL status and the emptied credentials below are
        // set after a group was formed, not before.
        LoopbackEngine.waitFor(LoopbackEngine::groupFormed);
        // the group fails: the app marks it so and the phone is left without the group's network
        TransferState.getInstance().setStatus(TransferState.InitStatus.FAIL);
        self.setSsidAndPassword("", "");
        NavigationView nav = home.findViewById(R.id.nav_view);

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share_zone));

        LoopbackEngine.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && ShareZoneActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // A non-empty SSID once the share zone opened shows that the drawer path asked for the
        // group again and did not reuse the failed one.
        assertFalse(self.getSsid().isEmpty());
    }

    @Test
    public void scannedCodeWithAWordForItsVersionShowsTheVersionTip() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        // The scanned payload is JSON whose v field holds the word "beta" rather than a number.
        // The test expects a fragment tagged HomeHelperScanResult to appear.
        Intent data = new Intent().putExtra(Intents.Scan.RESULT, "{\"svc\":\"sz\",\"v\":\"beta\"}");

        // REQUEST_CODE and RESULT_OK are the pair the scanner integration returns, as
        // onActivityResult would pass them.
        HomeHelper.handleScanResult(home, IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);

        // Idling runs the work posted to the main looper, so the fragment has been added before
        // findFragmentByTag looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HomeHelperScanResult"));
    }

    @Test
    public void scannedRtspLinkWithoutADotOpensThePlayer() throws Exception {
        LoopbackEngine.consentingUser();
        HomeActivity home = LoopbackEngine.homeAfter(LoopbackEngine.launch());
        // The host "camera" has no dot. The player must still receive the link unchanged under the
        // http_path extra.
        Intent data = new Intent().putExtra(Intents.Scan.RESULT, "rtsp://camera/live");

        HomeHelper.handleScanResult(home, IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);

        LoopbackEngine.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && PlayerActivity.class.getName().equals(next.getComponent().getClassName())
                    && "rtsp://camera/live".equals(next.getStringExtra("http_path"));
        });
    }
}
