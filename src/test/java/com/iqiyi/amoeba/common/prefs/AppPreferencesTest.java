/*
 * Checks that AppPreferences values persist in SharedPreferences. Each test writes through the
 * singleton, calls init again to get a fresh instance over the same storage, and reads the values
 * back. The password test also reads the raw stored string to check that it is not kept as typed.
 */
package com.iqiyi.amoeba.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPreferences.init(context);
    }

    @Test
    public void settingsOutliveANewPreferencesInstance() {
        AppPreferences.getInstance().setMenuGuideLevel(2);
        AppPreferences.getInstance().markPrivacyAgreed();
        AppPreferences.getInstance().markFirstOpened("4.0.22.16");

        // Calling init again replaces the instance, so the values below are read back from
        // storage.
        AppPreferences.init(context);

        assertEquals(2, AppPreferences.getInstance().getMenuGuideLevel());
        assertTrue(AppPreferences.getInstance().isPrivacyAgreed());
        // The guide is skipped for the version marked as first opened and shown for any other
        // version string.
        assertFalse(AppPreferences.getInstance().needShowGuide("4.0.22.16"));
        assertTrue(AppPreferences.getInstance().needShowGuide("4.0.23.0"));
    }

    @Test
    public void encryptionPasswordIsStoredEncodedAndReadBack() {
        AppPreferences.getInstance().setEncryptedPassword("8642");
        // The default preferences file, named packageName plus "_preferences", holds the value
        // under the key pref_enprypt_pwd.
        String stored = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("pref_enprypt_pwd", "");
        assertFalse("8642".equals(stored));
        AppPreferences.init(context);
        assertEquals("8642", AppPreferences.getInstance().getEncryptedPassword());
    }
}
