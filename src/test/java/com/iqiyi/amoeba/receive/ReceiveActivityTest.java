/*
 * Checks that ReceiveActivity is in the WlanReceiveManager's listener list once created and gone
 * from it once destroyed, reading the private list by reflection. Preferences and the file
 * database are initialised before the activity is built.
 */
package com.iqiyi.amoeba.receive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        FileDbManager.getInstance().init(app);
    }

    private List<?> stateListeners() throws Exception {
        // The field is looked up by name, so renaming stateListeners makes this throw
        // NoSuchFieldException.
        Field listeners = WlanReceiveManager.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(WlanReceiveManager.getInstance(app));
    }

    @Test
    public void closedScreenNoLongerListensToTheReceiveManager() throws Exception {
        ActivityController<ReceiveActivity> controller = Robolectric.buildActivity(ReceiveActivity.class).setup();
        ReceiveActivity activity = controller.get();
        // contains compares with equals, so the activity object itself must be the registered
        // listener.
        assertTrue(stateListeners().contains(activity));

        // the user leaves the received-files screen
        controller.pause().stop().destroy();

        assertFalse(stateListeners().contains(activity));
    }
}
