/*
 * Checks that QiyiApiProvider.obtainData with the key "string/getPhAndId" returns the same
 * non-empty android id PrivacyApi gives once the licence is granted. It also checks that a call
 * made while the thread is interrupted leaves the provider's concurrencySemaphore with as many
 * permits as before.
 */
package com.velreren.baselib.privacy.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;
import android.text.TextUtils;

import com.velreren.baselib.privacy.PrivacyApi;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.context.license.LicenseManager;

/** Other processes (e.g. :plugin1) get the device data through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class QiyiApiProviderTest {

    @Test
    public void theProviderAnswersTheAndroidId() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LicenseManager.setLicensed(app, true);

        String answer = QiyiApiProvider.obtainData(app, "string/getPhAndId");

        assertFalse(TextUtils.isEmpty(answer));
        assertEquals(PrivacyApi.getAndroidId(app), answer);
    }

    @Test
    public void anInterruptedCallerGivesBackNoPermitItDidNotTake() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field field = QiyiApiProvider.class.getDeclaredField("concurrencySemaphore");
        field.setAccessible(true);
        // The semaphore is read by reflection from a static field, so the permit count can be
        // compared before and after the call.
        Semaphore lookups = (Semaphore) field.get(null);
        int before = lookups.availablePermits();

        // A worker cancelled while it asks for a value: acquire() throws before taking a permit.
        Thread.currentThread().interrupt();
        try {
            QiyiApiProvider.obtainData(app, "string/getPhAndId");
        } finally {
            // Clears the interrupt flag even if obtainData throws, so it does not carry into later
            // tests on this thread.
            Thread.interrupted();
        }

        assertEquals(before, lookups.availablePermits());
    }
}
