package com.iqiyi.amoeba.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.livecast.LiveCastInterfaceActivity;
import com.iqiyi.amoeba.note.VideoNoteListActivity;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.setting.SettingActivity;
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
        home.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home).getNextStartedActivity();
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
        assertNull(opened(home, R.id.nav_score));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
    }

    @Test
    public void withoutPrivacyConsentTheDrawerOpensNothing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(opened(home, R.id.nav_recordshare));
        assertNull(opened(home, R.id.nav_setting));
    }
}
