/*
 * Each test builds one settings activity, works its controls with LoopbackEngine.tap, and reads
 * the outcome back from the private SharedPreferences files named player, download and transfer,
 * or from AppPreferences. setUp initialises AppPreferences and FileDbManager before any activity
 * is built. FileScanFilterActivity reports to its caller through its result code.
 */
package com.iqiyi.amoeba.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the same named preference file the screens write to, so values seeded here are read in
     * setup and written values can be checked.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void playerSettingsStoreTheSeekStepAndPlayOrder() {
        // Seeding happens before the activity is built, so onCreate shows 10 and play order starts
        // off.
        prefs("player").edit().putInt("seconds", 10).putBoolean("orderPlay", false).apply();
        PlayerSettingActivity activity = Robolectric.buildActivity(PlayerSettingActivity.class).setup().get();
        TextView seconds = activity.findViewById(R.id.tv_seconds);
        assertEquals("10", seconds.getText().toString());

        LoopbackEngine.tap(activity.findViewById(R.id.iv_second_add));
        LoopbackEngine.tap(activity.findViewById(R.id.iv_second_add));
        LoopbackEngine.tap(activity.findViewById(R.id.iv_second_min));
        LoopbackEngine.tap(activity.findViewById(R.id.chb_order_play));

        // 10 plus one, plus one, minus one gives 11. The order-play box toggles from false to
        // true.
        assertEquals("11", seconds.getText().toString());
        assertEquals(11, prefs("player").getInt("seconds", 0));
        assertTrue(prefs("player").getBoolean("orderPlay", false));
    }

    @Test
    public void speedMinusAtTheLowestSpeedKeepsIt() {
        // 0.1 is the floor, so minus must not lower it.
        prefs("player").edit().putFloat("speeds", 0.1f).apply();
        PlayerSettingActivity activity = Robolectric.buildActivity(PlayerSettingActivity.class).setup().get();
        TextView speed = activity.findViewById(R.id.tv_speedx);
        assertEquals("0.1", speed.getText().toString());

        LoopbackEngine.tap(activity.findViewById(R.id.iv_speed_min));

        assertEquals("0.1", speed.getText().toString());
        // The expected value is a float, so it is compared within 0.001.
        assertEquals(0.1f, prefs("player").getFloat("speeds", 0f), 0.001f);
    }

    @Test
    public void theBackButtonOfASettingsScreenLeavesIt() {
        TransferSettingActivity activity = Robolectric.buildActivity(TransferSettingActivity.class).setup().get();
        LoopbackEngine.tap(activity.findViewById(R.id.button_back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadSettingsStoreAutoPopupAndPointTheDownloaderAtTheChosenFolder() {
        DownloadSettingActivity activity = Robolectric.buildActivity(DownloadSettingActivity.class).setup().get();
        CheckBox autoPopup = activity.findViewById(R.id.download_setting_auto_popup_remember);
        assertTrue(autoPopup.isChecked());
        LoopbackEngine.tap(autoPopup);
        // The default passed is true, so reading false proves the tap stored a value.
        assertFalse(prefs("download").getBoolean("AutoPopup", true));

        LoopbackEngine.tap(activity.findViewById(R.id.tv_cur_download_directoty));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 1 of the folder chooser; idling the main looper then runs the work the click
        // posts.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Environment.DIRECTORY_DCIM, prefs("download").getString("directory", null));
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        // The downloader's save folder becomes DCIM's Camera subfolder, with a trailing separator.
        assertEquals(dcim + File.separator + "Camera" + File.separator, FileStorage.saveDir);
        assertEquals(activity.getString(R.string.download_to_photo_album),
                ((TextView) activity.findViewById(R.id.tv_cur_download_directoty)).getText().toString());
    }

    @Test
    public void transferSettingsStoreTheirSwitches() {
        TransferSettingActivity activity = Robolectric.buildActivity(TransferSettingActivity.class).setup().get();
        CheckBox newDownload = activity.findViewById(R.id.chb_transfer_1);
        assertTrue(newDownload.isChecked());
        LoopbackEngine.tap(newDownload);
        // The default true means a false here can only come from the tap.
        assertFalse(prefs("transfer").getBoolean("enable_new_download", true));
    }

    @Test
    public void scanFilterIsSavedWhenLeavingAndReportsTheChange() {
        FileScanFilterActivity activity = Robolectric.buildActivity(FileScanFilterActivity.class).setup().get();
        CheckBox sizeFilter = activity.findViewById(R.id.cb_video_filter);
        // tap toggles, so it is tapped only when unchecked, leaving the filter on whatever the
        // stored state was.
        if (!sizeFilter.isChecked()) {
            LoopbackEngine.tap(sizeFilter);
        }
        ((EditText) activity.findViewById(R.id.et_size)).setText("20");
        activity.onBackPressed();

        assertTrue(AppPreferences.getInstance().isFileFilterVideoSizeOn());
        assertEquals(20, AppPreferences.getInstance().getFileFilterVideoSize());
        // The values are saved on back, and 48 is the result code this screen sets when the filter
        // changed.
        assertEquals(48, shadowOf((Activity) activity).getResultCode());
    }

    @Test
    public void scanFilterLeftUnchangedWithACardHiddenTwiceReportsNoChange() throws Exception {
        // the same folder hidden from the home list and again from its card page
        FileDbManager.getInstance().saveVideoCard(new CardData("/sdcard/Movies", "Movies", 1));
        FileDbManager.getInstance().saveVideoCard(new CardData("/sdcard/Movies", "Movies", 1));
        FileScanFilterActivity activity = Robolectric.buildActivity(FileScanFilterActivity.class).setup().get();
        View hidden = activity.findViewById(R.id.vg_hided_card);
        // Polls up to 1000 rounds, idling the main looper and sleeping 5 ms each round, until the
        // hidden-card group shows.
        for (int i = 0; i < 1000 && hidden.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(View.VISIBLE, hidden.getVisibility());

        LoopbackEngine.tap(activity.findViewById(R.id.button_back));

        assertTrue(activity.isFinishing());
        // Even with the duplicate card rows, leaving without edits reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf((Activity) activity).getResultCode());
    }

    @Test
    public void scanFilterSizeCanBeTypedOver() {
        FileScanFilterActivity activity = Robolectric.buildActivity(FileScanFilterActivity.class).setup().get();
        EditText size = activity.findViewById(R.id.et_size);
        size.setText("500");
        // Replacing the whole text range acts like selecting all and typing, so nothing of "500"
        // may remain.
        size.getText().replace(0, size.length(), "20"); // all of it selected and typed over
        assertEquals("20", size.getText().toString());
    }
}
