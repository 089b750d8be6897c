/*
 * Checks that SharedPreferenceUtils keeps values apart by file name: the same key "user" written
 * once without a file name and once under "other_sp" is expected to read back two different
 * strings, each from its own file.
 */
package org.velreren.basecore.sp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceUtilsTest {

    @Test
    public void valuesAreKeptPerFileName() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceUtils.putLong(app, "privacy_normal_api_period", 600L, true);
        SharedPreferenceUtils.putString(app, "user", "default-file", true);
        // The key is the same as the line above, but a file name is given, so neither value may
        // overwrite the other.
        SharedPreferenceUtils.putString(app, "user", "own-file", "other_sp", true);

        assertEquals(600L, SharedPreferenceUtils.getLong(app, "privacy_normal_api_period", 0L));
        assertEquals("default-file", SharedPreferenceUtils.getString(app, "user", ""));
        assertEquals("own-file", SharedPreferenceUtils.getString(app, "user", "", "other_sp"));
        // An empty key never touches storage and gives the default back.
        assertEquals("none", SharedPreferenceUtils.getString(app, "", "none"));
    }
}
