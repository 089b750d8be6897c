/*
 * Opens PrivacySettingsActivity under Robolectric with chosen permission grants and checks its
 * permission list: each row's status label follows the permission state, tapping the status opens
 * the system app-details settings, and tapping the detail link opens PrivacyDetailActivity for
 * that permission. The second test grants the permission while away and returns a result,
 * expecting the label to change. AppPreferences is initialised before any activity is built.
 */
package com.iqiyi.amoeba.privacysetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsActivityTest {

    @Before
    public void setUp() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
    }

    private static View row(ListView list, int position) {
        // A fixed layout of 1080 by 4000 gives the list a size before the adapter builds a row
        // against it.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // A null convertView makes the adapter build a new row from its current data, which is how
        // the second test sees the refreshed label.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row at the position as the list shows it on the screen. */
    private static View shownRow(ListView list, int position) {
        // Requesting a layout and idling the main looper lets the list attach its children, so
        // taps land on the row the list owns rather than a detached adapter copy.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts from the first visible row, so the position is shifted by it; with the
        // list at its top, position 0 is child 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void permissionRowsShowTheirStateAndOpenTheirExplanation() {
        // Storage is denied and camera granted, so the rows read at positions 0 and 5 must show
        // opposite labels.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.rv_permission);
        String[] titles = activity.getResources().getStringArray(R.array.permission_title);

        View storage = row(list, 0);
        assertEquals(titles[0], ((TextView) storage.findViewById(R.id.permission_title)).getText().toString());
        assertEquals(activity.getString(R.string.system_permission_set),
                ((TextView) storage.findViewById(R.id.permission_status)).getText().toString());
        View camera = row(list, 5);
        assertEquals(activity.getString(R.string.system_permission_seted),
                ((TextView) camera.findViewById(R.id.permission_status)).getText().toString());

        LoopbackEngine.tap(shownRow(list, 0).findViewById(R.id.permission_status));
        // getNextStartedActivity removes the intent it returns, so the later read sees only the
        // detail page's intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        LoopbackEngine.tap(shownRow(list, 0).findViewById(R.id.privacy_detail));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Building the detail page from the captured intent carries its extras; the page is then
        // expected to show the first permission name and storage text.
        PrivacyDetailActivity page = Robolectric.buildActivity(PrivacyDetailActivity.class, detail).setup().get();
        String[] names = page.getResources().getStringArray(R.array.privacy_permission_name);
        assertEquals(names[0], ((TextView) page.findViewById(R.id.tv_page_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.privacy_content)).getText().toString().contains("Storage permission"));
    }

    @Test
    public void grantingInSystemSettingsRefreshesTheLabelOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PrivacySettingsActivity> controller = Robolectric.buildActivity(PrivacySettingsActivity.class).setup();
        PrivacySettingsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.rv_permission);
        LoopbackEngine.tap(shownRow(list, 0).findViewById(R.id.permission_status));
        Intent settings = shadowOf(activity).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A cancelled result is returned, so the refresh must not depend on the settings screen
        // reporting success.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.system_permission_seted),
                ((TextView) row(list, 0).findViewById(R.id.permission_status)).getText().toString());
    }
}
