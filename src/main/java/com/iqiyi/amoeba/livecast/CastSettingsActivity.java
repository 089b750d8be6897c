/*
 * Settings screen for screen casting: whether device audio is sent, and which of three video
 * quality presets is used. The audio choice is stored through CastPrefs. Quality is stored in the
 * "live_cast" SharedPreferences as a type index plus the derived bit rate, frame rate and size.
 * When a screenRecordService instance exists on CastingActivity, changes are pushed to it straight
 * away. showList opens the preset dialog, and applyStatusBarColor saves and applies the chosen
 * preset.
 */
package com.iqiyi.amoeba.livecast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ToastUtil;

public class CastSettingsActivity extends BaseActivity {
    private CheckBox transferCheckBox;
    private TextView qualityText;
    private AlertDialog qualityDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.version_toast));
            // finish() only schedules the close, so the layout below is still set up on those
            // versions.
            finish();
        }
        setContentView(R.layout.activity_cast_settings);
        findViewById(R.id.button_back).setOnClickListener(v -> onBackButtonClick(v));
        transferCheckBox = findViewById(R.id.chb_transfer_d1);
        qualityText = findViewById(R.id.screen_quality);
        if (CastPrefs.isAudioEnabled(getBaseContext())) {
            transferCheckBox.setChecked(true);
        } else {
            transferCheckBox.setChecked(false);
        }
        updateQualityText();
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    private void updateQualityText() {
        // Index 0, 1 and 2 map to quality_type_0 through quality_type_2, and 0 is the default when
        // nothing is stored; any other stored value shows the quality_type_1 text.
        int qualityType = getSharedPreferences("live_cast", 0).getInt("quality_type", 0);
        String text = getString(R.string.quality_type_1);
        if (qualityType == 0) {
            text = getString(R.string.quality_type_0);
        } else if (qualityType == 2) {
            text = getString(R.string.quality_type_2);
        }
        qualityText.setText(text);
    }

    /**
     * Runs after the checkbox has toggled, so isChecked already holds the new state. Muting is the
     * inverse of audio: turning audio on calls setMuted(false).
     */
    public void checkboxClick(View v) {
        String pingbackValue = TrackingKeys.ytpTpszAudioOff;
        boolean mainAudio = true;
        if (!transferCheckBox.isChecked()) {
            transferCheckBox.setChecked(false);
            CastPrefs.setAudioEnabled(getBaseContext(), false);
        } else {
            transferCheckBox.setChecked(true);
            CastPrefs.setAudioEnabled(getBaseContext(), true);
            pingbackValue = TrackingKeys.ytpTpszAudioOn;
            mainAudio = false;
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.ytpTpsz, "", TrackingKeys.ytpTpsz, pingbackValue);
        // Pushed live only when the service is running and a recorder instance exists; otherwise
        // only the preference changes.
        if (LiveCastService.isRunning() && CastingActivity.screenRecordService != null) {
            CastingActivity.screenRecordService.setMuted(mainAudio);
        }
    }

    private boolean isChineseLocale(Context context) {
        String languageEnStr = context.getResources().getConfiguration().locale.getLanguage();
        // Compares the locale's language code, so any language code ending in "zh" counts as
        // Chinese.
        if (languageEnStr.endsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    public void showList(View v) {
        final String[] qualityItems = new String[]{getString(R.string.quality_type_0),
                             getString(R.string.quality_type_1),
                             getString(R.string.quality_type_2)};
        if (isChineseLocale(getBaseContext())) {
            qualityItems[0] = "       " + qualityItems[0];
            qualityItems[1] = "       " + qualityItems[1];
            qualityItems[2] = "       " + qualityItems[2];
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(qualityItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, 0 to 2, matching the preset indices used by
                // applyStatusBarColor.
                if ((which < 3) && (qualityItems[which] != null)) {
                    String phoneName = qualityItems[which].trim();
                    qualityText.setText(phoneName);
                    applyStatusBarColor(which);
                }
                // qualityDialog is assigned below before the dialog is shown, so it is set by the
                // time a row can be tapped.
                qualityDialog.dismiss();
            }
        });
        qualityDialog = builder.create();
        qualityDialog.show();
        Window dialogWindow = qualityDialog.getWindow();
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 60% of the display; for example, a 1080 px wide screen gives a 648 px dialog.
        layoutParams.width =  (int) (display.getWidth() * 0.6);
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Preset table: 0 gives 5*1024 bit rate, 25 fps and 1920x1080; 1 keeps the defaults of 3*1024,
     * 20 fps and 1280x720; 2 gives 1*1024, 15 fps and 1280x720. Values outside 0 to 2 are ignored.
     */
    private void applyStatusBarColor(int qualityType) {
        if (qualityType < 0 || qualityType > 2) {
            return;
        } else {
            String pingbackValue = TrackingKeys.ytpTpszZdhz;
            int bitRate = 3 * 1024;
            int frameRate = 20;
            int height = 720;
            int width = 1280;

            if (qualityType == 0) {
                pingbackValue = TrackingKeys.ytpTpszHzyx;
                bitRate = 5 * 1024;
                frameRate = 25;
                height = 1080;
                width = 1920;
            } else if (qualityType == 2) {
                pingbackValue = TrackingKeys.ytpTpszLcyx;
                bitRate = 1 * 1024;
                frameRate = 15;
            }
            QosReporter.getInstance().postItemClick(TrackingKeys.ytpTpsz, "", TrackingKeys.ytpTpsz, pingbackValue);
            SharedPreferences codeConfig = getSharedPreferences("live_cast", 0);
            // Each value is written through its own editor with apply, starting with quality_type,
            // which updateQualityText reads back.
            codeConfig.edit().putInt("quality_type", qualityType).apply();
            codeConfig.edit().putInt("bit_rate", bitRate).apply();
            codeConfig.edit().putInt("frame_rate", frameRate).apply();
            codeConfig.edit().putInt("video_height", height).apply();
            codeConfig.edit().putInt("video_width", width).apply();

            if (CastingActivity.screenRecordService != null) {
                // Passes height before width, matching the order of the stored values.
                CastingActivity.screenRecordService.setVideoCodecParams(bitRate, frameRate, height, width);
            }
        }

    }
}
