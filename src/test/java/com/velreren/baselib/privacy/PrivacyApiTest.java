package com.velreren.baselib.privacy;

import static org.junit.Assert.assertEquals;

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
}
