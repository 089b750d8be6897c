/*
 * Sets the Robolectric application as the app context and expects it back, with the package name
 * as the process name and the process counted as the main one.
 */
package org.velreren.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QyContextTest {

    @Test
    public void givesTheAppContextAndTheProcessName() {
        Application app = RuntimeEnvironment.getApplication();
        QyContext.setAppContext(app);

        assertSame(app, QyContext.getAppContext());
        // The test passes null as the argument and still expects the package name, the name the
        // Robolectric process runs under.
        assertEquals(app.getPackageName(), QyContext.getCurrentProcessName(null));
        assertTrue(QyContext.isMainProcess(app));
        // Only the main process reads device data directly.
        assertTrue(QyContext.isPrivacyAllowed(app));
    }
}
