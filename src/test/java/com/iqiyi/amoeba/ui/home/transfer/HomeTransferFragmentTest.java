/*
 * Robolectric tests for the home transfer tab. Each opens home through LoopbackEngine and switches
 * the bottom navigation to the fragment tagged transfer. The tests check four things: the records
 * button starts ReceiveSendRecordsActivity; receive shows the group's SSID and password from
 * WifiDirectManager's self device; the tab's fragment is added to and removed from
 * WifiDirectManager's listener lists across a recreate; and a Wi-Fi Direct disconnect broadcast
 * takes home out of its ready-to-receive text. tearDown stops the engine after each test.
 */
package com.iqiyi.amoeba.ui.home.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

/** The home transfer tab's buttons, with home started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeTransferFragmentTest {

    @After
    public void tearDown() throws Exception {
        LoopbackEngine.stop();
    }

    /**
     * Idling runs the navigation's fragment transaction, so the fragment tagged transfer exists
     * and has a view to return.
     */
    private static View transferTab(HomeActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.tabs)).setSelectedItemId(R.id.navigation_transfer);
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentByTag("transfer").getView();
    }

    @Test
    public void tappingRecordsOpensTheRecordsScreen() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        View text = LoopbackEngine.find(transferTab(home), home.getString(R.string.transfer_records));

        // the tap lands on the text; the nearest clickable view around it answers
        LoopbackEngine.tap(text);

        assertEquals(ReceiveSendRecordsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiveShowsTheNetworkAndPasswordOfTheGroup() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        // The dialog shows the SSID and password, which the test expects to be a formed group's,
        // so it waits for the group first.
        LoopbackEngine.waitFor(LoopbackEngine::groupFormed);

        LoopbackEngine.tap(transferTab(home).findViewById(R.id.tv_receive));

        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("showTransferReceiveHelpDialog");
        assertNotNull(dialog);
        AmoebaDevice self = WifiDirectManager.getInstance().getSelfDevice();
        // Wi-Fi Direct group names begin with "DIRECT-", so this proves the self device holds a
        // real group's SSID and not an empty one.
        assertTrue(self.getSsid().startsWith("DIRECT-"));
        List<String> shown = LoopbackEngine.texts(dialog.getView());
        // The network line is tip_wifi_name formatted with the SSID, and the password appears as
        // its own text.
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.tip_wifi_name, self.getSsid())));
        assertTrue(shown.toString(), shown.contains(self.getPassword()));
    }

    @Test
    public void transferTabLeavesTheEngineWhenItsViewIsDestroyed() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        transferTab(home);
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("transfer");
        // Both lists must contain the tab before the recreate; otherwise the check after it would
        // pass without proving anything.
        LoopbackEngine.waitFor(() -> engineListeners("systemListeners").contains(tab)
                && engineListeners("eventListeners").contains(tab));

        // the phone is turned: home and its tabs are built anew
        home.recreate();
        // Idling runs the teardown of the old views and the building of the new ones.
        ShadowLooper.idleMainLooper();

        // Only the old instance, kept in tab, is checked: it must have left both lists once its
        // view was destroyed.
        LoopbackEngine.waitFor(() -> !engineListeners("systemListeners").contains(tab)
                && !engineListeners("eventListeners").contains(tab));
    }

    /**
     * Reads the private list fields of WifiDirectManager by name through reflection. A missing or
     * unreadable field becomes an AssertionError, so the test fails with the cause.
     */
    private static List<?> engineListeners(String name) {
        try {
            Field listeners = WifiDirectManager.class.getDeclaredField(name);
            listeners.setAccessible(true);
            return (List<?>) listeners.get(WifiDirectManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeLeavesReadyToReceiveWhenTheGroupIsLost() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        TextView description = transferTab(home).findViewById(R.id.send_description);
        // Waits for the receive_ready text first, so the disconnect below starts from the ready
        // state.
        LoopbackEngine.waitFor(() -> home.getString(R.string.receive_ready).contentEquals(description.getText()));

        // the radio reports the Wi-Fi Direct connection lost, as the system does when the group goes away
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED);
        // The info built above says DISCONNECTED for TYPE_WIFI_P2P. Sending it with the
        // connection-changed action reaches receivers registered for that action, as the system's
        // broadcast would.
        home.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, lost));

        LoopbackEngine.waitFor(() -> !home.getString(R.string.receive_ready).contentEquals(description.getText()));
        // A false groupFormed shows the loss reached the engine's state as well as the text.
        assertFalse(LoopbackEngine.groupFormed());
    }
}
