/*
 * Walks the licence flag on and then off. A fresh app starts unlicensed. Setting the flag is
 * expected to store HAVE_LICENSED=true in the private preferences file LICENSED_NAME and to leave
 * mini mode. Clearing it is expected to bring mini mode back.
 */
package org.velreren.context.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velreren.baselib.privacy.PrivacyApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.context.QyContext;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Test
    public void licenceFlagIsStoredAndWithdrawn() {
        Application app = RuntimeEnvironment.getApplication();
        QyContext.setAppContext(app);
        // isLicensed takes no context argument, so the app context is set on the line above before
        // the flag is first read.
        assertFalse(LicenseManager.isLicensed());

        LicenseManager.setLicensed(app, true);
        assertTrue(LicenseManager.isLicensed());
        assertTrue(app.getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE).getBoolean("HAVE_LICENSED", false));
        assertFalse(PrivacyApi.isMiniMode(app));

        LicenseManager.setLicensed(app, false);
        assertFalse(LicenseManager.isLicensed());
        assertTrue(PrivacyApi.isMiniMode(app));
    }
}
