/*
 * Checks HomeActivity's navigation: the drawer items, the toolbar's more menu, the download tab's
 * browser and the handling of scanner results. setUp marks the welcome flow as done and grants the
 * permissions. Most tests then go through home(), which records privacy consent first, because the
 * no-consent test shows the drawer opens nothing without it. opened selects a drawer item and
 * returns the class of the started activity, or null. Scan results are fed in by calling
 * onActivityResult with the integrator's request code.
 */
package com.iqiyi.amoeba.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.livecast.LiveCastInterfaceActivity;
import com.iqiyi.amoeba.note.VideoNoteListActivity;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.search.SearchActivity;
import com.iqiyi.amoeba.setting.SettingActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        WelcomeActivity.isInitialized = true; // home is opened by the welcome flow
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Class<?> opened(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the selection handler directly rather than opening the drawer and tapping it.
        home.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Returns null when nothing was started or when the intent has no component; otherwise it
        // returns the target class.
        return next == null ? null : next.getComponent() == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        AppPreferences.getInstance().markPrivacyAgreed();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(ReceiveSendRecordsActivity.class, opened(home, R.id.nav_recordshare));
        assertEquals(ListPasswordActivity.class, opened(home, R.id.nav_encryption_list));
        assertEquals(VideoNoteListActivity.class, opened(home, R.id.nav_play_note));
        assertEquals(LiveCastInterfaceActivity.class, opened(home, R.id.nav_livecast));
        assertEquals(HelpActivity.class, opened(home, R.id.nav_help));
        assertEquals(InfoActivity.class, opened(home, R.id.nav_about));
        assertEquals(SettingActivity.class, opened(home, R.id.nav_setting));
        // The score item starts no activity; it shows a RatingDialog fragment instead.
        assertNull(opened(home, R.id.nav_score));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
    }

    @Test
    public void withoutPrivacyConsentTheDrawerOpensNothing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No consent is recorded in this test, so both items must start nothing.
        assertNull(opened(home, R.id.nav_recordshare));
        assertNull(opened(home, R.id.nav_setting));
    }

    private static HomeActivity home() {
        AppPreferences.getInstance().markPrivacyAgreed();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The toolbar's more menu of the Play tab opens search. */
    @Test
    public void theToolbarsMoreMenuOpensSearch() {
        HomeActivity home = home();
        LoopbackEngine.tap(home.findViewById(R.id.top_bar_more_view));
        // The more menu is a PopupWindow, found as the latest one the application shadow has seen.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The search entry is found by its localized label.
        LoopbackEngine.tap(LoopbackEngine.find(menu.getContentView(), home.getString(R.string.more_menu_search)));
        assertEquals(SearchActivity.class, shadowOf(shadowOf(home).getNextStartedActivity()).getIntentClass());
    }

    /** Types the address into the box and sends it from the keyboard. */
    private static void enter(EditText box, String address) {
        box.setText(address);
        // Passing the box's own IME action acts as pressing the keyboard's action key, which
        // submits the address.
        box.onEditorAction(box.getImeOptions());
        ShadowLooper.idleMainLooper();
    }

    /** The download tab's browser: refresh reloads the page; back on the first page and home return to the sites. */
    @Test
    public void theBrowsersRefreshBackAndHomeWork() {
        HomeActivity home = home();
        LoopbackEngine.tap(home.findViewById(R.id.navigation_download));
        EditText sitesBox = home.findViewById(R.id.url);
        enter(sitesBox, "http://127.0.0.1/first.html");
        FragmentManager pages = home.getSupportFragmentManager();
        // Tag "webview" holds the browser page and tag "web" holds the sites list.
        View browser = pages.findFragmentByTag("webview").getView();
        WebView web = browser.findViewById(R.id.web);

        LoopbackEngine.tap(browser.findViewById(R.id.refrash));
        // The refresh view (id refrash) must call reload exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Back on the first loaded page must hide the browser and show the sites list again.
        LoopbackEngine.tap(browser.findViewById(R.id.back));
        assertTrue(pages.findFragmentByTag("webview").isHidden());
        assertFalse(pages.findFragmentByTag("web").isHidden());

        // A second address reuses the same WebView, which becomes visible again and loads the new
        // URL.
        enter(sitesBox, "http://127.0.0.1/second.html");
        assertFalse(pages.findFragmentByTag("webview").isHidden());
        assertEquals("http://127.0.0.1/second.html", shadowOf(web).getLastLoadedUrl());
        LoopbackEngine.tap(browser.findViewById(R.id.home));
        assertTrue(pages.findFragmentByTag("webview").isHidden());
        assertFalse(pages.findFragmentByTag("web").isHidden());
    }

    /** A scanned rtsp link whose text has no dot is played. */
    @Test
    public void aScannedRtspLinkWithoutADotIsPlayed() throws Exception {
        HomeActivity home = home();
        Intent scanned = new Intent().putExtra(Intents.Scan.RESULT, "rtsp://camera/live");

        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);

        // Polled, since the start can come later, and the link must reach the player unchanged as
        // http_path.
        LoopbackEngine.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && PlayerActivity.class.getName().equals(next.getComponent().getClassName())
                    && "rtsp://camera/live".equals(next.getStringExtra("http_path"));
        });
    }

    /** A scanned share code for one file plays it from its pos, also when the pos has no "-". */
    @Test
    public void aScannedFileCodeWhosePosHasNoDashIsPlayed() throws Exception {
        HomeActivity home = home();
        // A share code naming one file, one IP and port 23333, with a pos of "12" that has no
        // dash.
        Intent scanned = new Intent().putExtra(Intents.Scan.RESULT, "{\"svc\":\"share\",\"v\":\"1\","
                + "\"vcode\":\"a1\",\"fn\":\"a.mp4\",\"ips\":[\"127.0.0.1\"],\"port\":\"23333\",\"pos\":\"12\"}");

        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);

        // No wait is used here: the player intent must already be started when onActivityResult
        // returns.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // A pos of 12 is passed on as "12000", scaled by a thousand.
        assertEquals("12000", next.getStringExtra("pos"));
    }
}
