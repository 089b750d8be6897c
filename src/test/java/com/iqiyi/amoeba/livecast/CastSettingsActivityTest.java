/*
 * Checks that the live-cast settings page stores its choices so a later visit shows them. The
 * quality test picks an item in the quality dialog, destroys the page, opens a new one, and reads
 * both the shown label and the stored bit rate. The sound test unticks the sound box and checks
 * the setting through CastPrefs and through a fresh page.
 */
package com.iqiyi.amoeba.livecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.iqiyi.amoeba.livecast.R;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The live-cast settings page keeps the chosen screen quality and the sound switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSettingsActivityTest {
    @Test
    public void chosenQualityIsKeptAcrossVisits() {
        ActivityController<CastSettingsActivity> first = Robolectric.buildActivity(CastSettingsActivity.class).setup();
        CastSettingsActivity activity = first.get();
        TextView quality = activity.findViewById(R.id.screen_quality);
        // Quality type 0 is the label shown before anything is chosen.
        assertEquals(activity.getString(R.string.quality_type_0), quality.getText().toString());

        // showList opens the choice dialog, which the shadow then exposes as the latest alert
        // dialog.
        activity.showList(quality);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is chosen, and the label updates at once.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(activity.getString(R.string.quality_type_2), quality.getText().toString());
        // The first page is taken through its whole teardown before the second one opens, so the
        // second can only see the stored value.
        first.pause().stop().destroy();

        CastSettingsActivity again = Robolectric.buildActivity(CastSettingsActivity.class).setup().get();
        assertEquals(again.getString(R.string.quality_type_2),
                ((TextView) again.findViewById(R.id.screen_quality)).getText().toString());
        // Choosing item 2 also stores 1024 under bit_rate in the live_cast preferences.
        assertEquals(1024, again.getSharedPreferences("live_cast", Context.MODE_PRIVATE).getInt("bit_rate", 0));
    }

    @Test
    public void soundSwitchIsKept() {
        CastSettingsActivity activity = Robolectric.buildActivity(CastSettingsActivity.class).setup().get();
        CheckBox sound = activity.findViewById(R.id.chb_transfer_d1);
        // Sound starts enabled.
        assertTrue(sound.isChecked());
        LoopbackEngine.tap(sound);
        // The tap is stored at once, as seen through CastPrefs before any new page exists.
        assertFalse(CastPrefs.isAudioEnabled(activity));
        CastSettingsActivity again = Robolectric.buildActivity(CastSettingsActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.chb_transfer_d1)).isChecked());
    }
}
