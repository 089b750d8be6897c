package com.velreren.baselib.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.iqiyi.amoeba.PrivacyApiConfig;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.context.QyContext;
import org.velreren.context.license.LicenseManager;

/**
 * The privacy gate as the app sets it up: PrivacyApiConfig's policy asks LicenseManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyApiTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QyContext.setAppContext(app);
        // The app keeps a granted licence for the whole process; each test starts a new one.
        Field granted = PrivacyApiConfig.class.getDeclaredField("privacyGrantedCache");
        granted.setAccessible(true);
        granted.setBoolean(null, false);
        PrivacyApiConfig.registerPrivacyCallback();
    }

    @Test
    public void deviceDataIsHandedOutOnlyAfterTheLicence() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        assertEquals("", PrivacyApi.getAndroidId(app));

        LicenseManager.setLicensed(app, true);
        assertEquals("a1b2c3d4", PrivacyApi.getAndroidId(app));

        // The android id is a major-level value: with the default period it is read once and then
        // served from the cache.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff0000");
        assertEquals("a1b2c3d4", PrivacyApi.getAndroidId(app));
    }

    @Test
    public void theWifiPlaceholderAddressIsNotHandedOutAsTheMac() throws Exception {
        Field initialized = PrivacyHelper.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        LicenseManager.setLicensed(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);

        // Wi-Fi reports 02:00:00:00:00:00 on API 23+; an address usable as a device id or nothing.
        String mac = PrivacyHelper.getWhiteMacAddress(app);

        assertFalse(mac, PrivacyApi.FAKE_MAC_ADDRESSES.contains(mac));
    }
}
