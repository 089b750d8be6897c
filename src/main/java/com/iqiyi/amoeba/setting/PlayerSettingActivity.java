/*
 * Shows the video player preferences and saves every change to the private "player"
 * SharedPreferences file, except the note switch, which goes to AppPreferences. onCreate reads the
 * stored values, writes them straight back, fills the widgets and starts a background load of two
 * stored file lists. That load, and each onResume, works out which app opens a sample video by
 * default and sets defaultState, which in turn picks the dialog the default-player checkbox shows.
 * Results from launched activities come back through onActivityResult, and the cache label is kept
 * up to date by an AsyncTask that deletes files under the external cache folder.
 */
package com.iqiyi.amoeba.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.FileOpenUtils;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerSettingActivity extends BaseActivity {
    /**
     * Its selected index is saved as "remberContinue", both at startup and on each selection.
     */
    private Spinner spinnerPos;
    private CheckBox rememberCheck,
            orderPlayCheck,
            autoSwitchCheck,
            onlineCheck,
            defaultVideoCheck,
            defaultAudioCheck,
            noteCheck;
    private List<String> positionNames;

    /**
     * Together with the two text fields below, this is the state showThrottledToast uses to hold
     * back repeats of the same message for toastInterval milliseconds.
     */
    private long lastToastTimeTime = 0;
    private final int toastInterval = 2000;
    private String lastToastText = null;
    private String currentToastText = null;
    /**
     * Both lists are filled by loadDefaultPlayerLists on a background thread and are queried again
     * only while null or empty; the video list is the source of the sample file used to find the
     * default app.
     */
    private List<DownloadTask> defaultVideoPlayers = null;
    private List<DownloadTask> defaultAudioPlayers = null;
    private TextView secondsText = null;
    private TextView speedText = null;
    private LongClickImageView secondAddButton = null;
    private LongClickImageView secondMinButton = null;
    private LongClickImageView speedAddButton = null;
    private LongClickImageView speedMinButton = null;
    /**
     * Comes from the "fromplayer" intent extra; only when it is true do most handlers show the
     * "setting saved" toast.
     */
    private boolean fromPlayer = false;
    /**
     * Holds the package last found by refreshDefaultPlayerState; it is written there and not read
     * elsewhere in this class.
     */
    private String currentDefaultPackage = "";
    /**
     * Set when a chooser was opened to pick a default, or when request 132 returns; while set, the
     * show methods count resumes toward the set-default report.
     */
    private boolean awaitingDefaultResult = false;
    /**
     * Written by the three show methods and, on each activity result, by
     * FileOpenUtils.getItemOpenType; the video checkbox handler branches on it.
     */
    private int defaultState = 0; //0未默认,1默认,2其它

    /**
     * Starts empty and is set to getPackageName() only in the clear-default paths;
     * onActivityResult offers the set-again dialog only while this still differs from the real
     * package name.
     */
    private String ownPackageName = ""; //amoeba包名
    /**
     * Static, so the count outlives a single activity instance; it is reset to 0 when it reaches 2
     * and a report is sent.
     */
    static int defaultSetCount = 0; //设置默认播放器次数

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_setting);

        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.player_setting));
        findViewById(R.id.button_back).setOnClickListener(this::onBackButtonClick);
        Intent intent = getIntent();
        fromPlayer = intent.getBooleanExtra("fromplayer", false);
        // Defaults when a key is absent: remember on, order play off, auto switch off, both
        // default flags off, online play on, index 2, 10 seconds and speed 2.0.
        SharedPreferences sp = getSharedPreferences("player", android.content.Context.MODE_PRIVATE);

        Boolean remember = sp.getBoolean("RemeberSelected", true);
        Boolean orderPlay = sp.getBoolean("orderPlay", false);
        Boolean autoSwitch = sp.getBoolean("autoSwitch", false);
        Boolean defaultVideoPlayer = sp.getBoolean("defaultVideoPlayer", false);
        Boolean defaultAudioPlayer = sp.getBoolean("defaultAudioPlayer", false);
        Boolean autoOnline = sp.getBoolean("onlineplay", true);
        int rembercontinue = sp.getInt("remberContinue", 2);
        int seconds = sp.getInt("seconds", 10);
        float speeds = sp.getFloat("speeds", 2.0f);

        spinnerPos = (Spinner) findViewById(R.id.spinner_pos);
        spinnerPos.setPrompt("请选择");
        // Cleared on each creation, so a wait for a default-player result does not carry over from
        // an earlier instance of this screen.
        awaitingDefaultResult = false;
        // Copies the R.array.player_pos strings into positionNames; the spinner's entries are not
        // set from that list here.
        loadPlayerPositions();
        spinnerPos.setSelection(rembercontinue);
        // Writing the value read (or its default) back means the key exists from the first launch
        // onward, so other readers see the same default. The blocks below do the same for each
        // checkbox.
        sp.edit().putInt("remberContinue", rembercontinue).apply();
        spinnerPos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                 @Override
                                                 public void onItemSelected(AdapterView<?> parent, View view,
                                                                            int position, long id) {
                                                     // Stores the raw position index, so the order of
                                                     // items in the spinner must match whatever reads
                                                     // "remberContinue".
                                                     SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
                                                     sp.edit().putInt("remberContinue", position).apply();


                                                 }

                                                 @Override
                                                 public void onNothingSelected(AdapterView<?> parent) {
                                                 }
                                             }

        );

        secondsText = (TextView) findViewById(R.id.tv_seconds);
        speedText = (TextView) findViewById(R.id.tv_speedx);
        this.rememberCheck = ((CheckBox) findViewById(R.id.chb_remember));
        this.orderPlayCheck = ((CheckBox) findViewById(R.id.chb_order_play));
        this.autoSwitchCheck = ((CheckBox) findViewById(R.id.chb_switch));
        this.defaultVideoCheck = ((CheckBox) findViewById(R.id.chb_player_default));
        this.defaultAudioCheck = (CheckBox) findViewById(R.id.chb_player_audio);
        this.onlineCheck = ((CheckBox) findViewById(R.id.chb_online));
        this.noteCheck = ((CheckBox) findViewById(R.id.chb_note));
        if (this.rememberCheck != null) {
            this.rememberCheck.setChecked(remember);
            sp.edit().putBoolean("RemeberSelected", remember).apply();
        }

        if (this.orderPlayCheck != null) {
            this.orderPlayCheck.setChecked(orderPlay);
            sp.edit().putBoolean("orderPlay", orderPlay).apply();
        }
        if (this.autoSwitchCheck != null) {
            this.autoSwitchCheck.setChecked(autoSwitch);
            sp.edit().putBoolean("autoSwitch", autoSwitch).apply();
        }
        if (this.defaultVideoCheck != null) {
            this.defaultVideoCheck.setChecked(defaultVideoPlayer);
            sp.edit().putBoolean("defaultVideoPlayer", defaultVideoPlayer).apply();
        }
        if (this.defaultAudioCheck != null) {
            this.defaultAudioCheck.setChecked(defaultAudioPlayer);
            sp.edit().putBoolean("defaultAudioPlayer", defaultAudioPlayer).apply();
        }
        // Unlike the boxes around it, the note state is read from AppPreferences rather than the
        // "player" file.
        noteCheck.setChecked(AppPreferences.getInstance().isPlayerNoteOpen());
        if (this.onlineCheck != null) {
            this.onlineCheck.setChecked(autoOnline);
            sp.edit().putBoolean("onlineplay", autoOnline).apply();
        }
        this.secondsText.setText("" + seconds);
        // "#########.#" keeps at most one decimal place and drops a trailing zero, so the stored
        // 2.0f shows as "2" and 1.5f as "1.5".
        DecimalFormat df = new DecimalFormat("#########.#");
        double dd = Float.parseFloat(String.valueOf(speeds));
        String s = df.format(dd);
        this.speedText.setText(s);

        secondAddButton = (LongClickImageView) findViewById(R.id.iv_second_add);
        secondMinButton = (LongClickImageView) findViewById(R.id.iv_second_min);
        speedAddButton = (LongClickImageView) findViewById(R.id.iv_speed_add);
        speedMinButton = (LongClickImageView) findViewById(R.id.iv_speed_min);
        // Each step button gets a repeat callback with the argument 50; the plain-click handlers
        // onMinClick, onAddClick, onMinSpeedClick and onAddSpeedClick are separate public methods
        // further down.
        secondMinButton.setRepeatListener(() -> decreaseSeconds(), 50);
        secondAddButton.setRepeatListener(() -> increaseSeconds(), 50);
        ((TextView) findViewById(R.id.tv_clear_cache)).setText(getString(R.string.download_setting_clear_play_cache, MediaFileUtils.formatFileSize(computeCacheSize())));
        speedMinButton.setRepeatListener(() -> decreaseSpeed(), 50);
        speedAddButton.setRepeatListener(() -> increaseSpeed(), 50);

        // Runs the database queries off the main thread. refreshDefaultPlayerState then posts its
        // view changes back with runOnUiThread for this reason.
        TaskExecutor.execute(() -> loadDefaultPlayerLists());
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Repeat-callback version of onMinClick: it lowers the seconds shown by one but never below 1,
     * so "1" stays "1". It then parses the text again and saves that number.
     */
    private void decreaseSeconds() {
        int value = Integer.valueOf(this.secondsText.getText().toString());
        if (value > 1)
            this.secondsText.setText(String.valueOf(value - 1));
        else
            this.secondsText.setText(String.valueOf(1));

        int newSeconds = Integer.valueOf(this.secondsText.getText().toString());
        SharedPreferences sp = getSharedPreferences("player", android.content.Context.MODE_PRIVATE);
        sp.edit().putInt("seconds", newSeconds).apply();
        if (fromPlayer) {
            this.showThrottledToast(getString(R.string.player_setting_toast));
        }
    }

    /**
     * Adds one second with no upper limit and saves the number parsed back from the text;
     * Integer.valueOf throws if the label ever holds non-digits.
     */
    private void increaseSeconds() {
        int value = Integer.valueOf(this.secondsText.getText().toString());
        this.secondsText.setText(String.valueOf(value + 1));
        int newSeconds = Integer.valueOf(this.secondsText.getText().toString());

        SharedPreferences sp = getSharedPreferences("player", android.content.Context.MODE_PRIVATE);
        sp.edit().putInt("seconds", newSeconds).apply();
        if (this.fromPlayer) {
            this.showThrottledToast(getString(R.string.player_setting_toast));
        }
    }

    /**
     * Lowers the speed by 0.1 but never below 0.1, and saves the value parsed back from the label,
     * so the stored float always matches the text. Example: "1.9" becomes 1.9f − 0.1 = 1.7999…,
     * formatted as "1.8", and 1.8f is stored.
     */
    private void decreaseSpeed() {
        float value = Float.valueOf(this.speedText.getText().toString());
        if (value > 0.1f) {
            DecimalFormat df = new DecimalFormat("#########.#");
            double dd = Float.parseFloat(String.valueOf(value - 0.1));
            String s = df.format(dd);
            this.speedText.setText(s);
        } else
            this.speedText.setText(String.valueOf(0.1));

        float newSpeed = Float.valueOf(this.speedText.getText().toString());
        SharedPreferences sp = getSharedPreferences("player", android.content.Context.MODE_PRIVATE);
        sp.edit().putFloat("speeds", newSpeed).apply();
    }

    /**
     * Raises the speed by 0.1 up to a cap of 5. Example: "4.9" becomes 4.9f + 0.1 = 5.0000000953…,
     * which formats as "5". A value already at or above 5 is shown as "5". The saved float is
     * parsed from the label.
     */
    private void increaseSpeed() {
        float value = Float.valueOf(this.speedText.getText().toString());
        if (value >= 5)
            this.speedText.setText(String.valueOf(5));
        else {
            DecimalFormat df = new DecimalFormat("#########.#");
            double dd = Float.parseFloat(String.valueOf(value + 0.1));
            String s = df.format(dd);
            this.speedText.setText(s);
        }

        float newSpeed = Float.valueOf(this.speedText.getText().toString());
        SharedPreferences sp = getSharedPreferences("player", android.content.Context.MODE_PRIVATE);
        sp.edit().putFloat("speeds", newSpeed).apply();
    }

    /**
     * Runs on the TaskExecutor thread. Each list is queried only if it is still null or empty, so
     * a later call reuses rows already loaded; then the default-player state is resolved.
     */
    private void loadDefaultPlayerLists() {
        if (defaultVideoPlayers == null || defaultVideoPlayers.size() == 0) {
            defaultVideoPlayers = FileDbManager.getInstance().queryFilesByType(5);
        }

        if (defaultAudioPlayers == null || defaultAudioPlayers.size() == 0) {
            defaultAudioPlayers = FileDbManager.getInstance().queryFilesByType(4);
        }
        refreshDefaultPlayerState();
    }

    private void loadPlayerPositions() {
        positionNames = new ArrayList<>();
        String[] playerPos = getResources().getStringArray(R.array.player_pos);

        positionNames.addAll(Arrays.asList(playerPos));
    }

    /**
     * Saves the remember box, sends the remember-position click report and, when opened from the
     * player, shows the throttled toast.
     */
    public void rememberSelected(View view) {
        if (this.rememberCheck != null) {
            boolean rememberCheck = this.rememberCheck.isChecked();
            SharedPreferences sp = this.getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putBoolean("RemeberSelected", rememberCheck).apply();
            QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.REMEMBER_POSITION);
            if (fromPlayer) {
                this.showThrottledToast(getString(R.string.player_setting_toast));
            }
        }
    }

    /**
     * Only saves and logs: no click report and no toast, unlike the other check handlers.
     */
    public void orderPlayChecked(View view) {
        if (this.orderPlayCheck != null) {
            boolean orderCheckBox = this.orderPlayCheck.isChecked();
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putBoolean("orderPlay", orderCheckBox).apply();
            AlogLogger.debug("AMB_SET_PlayerSettingActivity", "orderCheckBox " + orderCheckBox);

        }
    }

    public void autoSwitchChecked(View view) {
        if (this.autoSwitchCheck != null) {
            boolean checked = this.autoSwitchCheck.isChecked();
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putBoolean("autoSwitch", checked).apply();
            AlogLogger.debug("AMB_SET_PlayerSettingActivity", "autoSwitch " + checked);
            if (fromPlayer) {
                this.showThrottledToast(getString(R.string.player_setting_toast));
            }
        }
    }

    /**
     * Runs after the box has already toggled. When it becomes checked and a playable sample video
     * exists, the app that opens it decides the path. In state 0 a set-default dialog is shown. In
     * state 2 a dialog offers to open the other app's settings, but only if that package is
     * non-empty and not this app. In state 1 nothing happens.
     */
    public void defaultPlayerVideoChecked(View view) {
        if (this.defaultVideoCheck != null) {
            boolean defaultVideoCheck = this.defaultVideoCheck.isChecked();
            AlogLogger.debug("AMB_SET_PlayerSettingActivity", defaultVideoCheck ? "选中" : "未选中");
            if (defaultVideoCheck) {
                if ((defaultVideoPlayers != null) && (defaultVideoPlayers.size() > 0)) {

                    DownloadTask playableVideo = FileOpenUtils.pickPlayableItem(defaultVideoPlayers);
                    if (playableVideo != null) {
                        String mime = FileOpenUtils.getMimeType(playableVideo.getPath());
                        String packageName = FileOpenUtils.getDefaultAppPackage(this.getApplicationContext(), mime, playableVideo.getPath());
                        // Both dialog answers are reached only through the lambdas, so the package
                        // and sample item captured here are the ones checked at tap time.
                        if (defaultState == 0) {
                            QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.SET_DEFAULT_VIDEO);
                            AmobaDialog dialog = new AmobaDialog()
                                    .setPositiveButton(getString(R.string.perm_dialog_set), () -> onDefaultPlayerConfirmed(packageName, playableVideo))
                                    .setNegativeButton(getString(R.string.cancel), () -> onDefaultPlayerCancelled())
                                    .setIcon(PlayerUtils.isChinese() ? R.drawable.set_default_cn : R.drawable.set_default_en);
                            QosReporter.getInstance().postItemShow(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.SET_DEFAULT_DIALOG);
                            dialog.show(getSupportFragmentManager(), "ClearHttpHistoryDialog");
                        } else if (defaultState == 2) {
                            QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.CLEAR_OTHER_DEFAULT);
                            // Records the real package name, which also stops onActivityResult
                            // from showing the set-again dialog afterward.
                            ownPackageName = this.getPackageName();
                            if (!TextUtils.isEmpty(packageName) && !ownPackageName.equals(packageName)) {
                                AmobaDialog clearDefaultPlayerDialog = new AmobaDialog()
                                        .setTitle(getString(R.string.clear_defaults) + "?")
                                        .setMessage(getString(R.string.clear_default_player_info)).setPositiveButton(getString(R.string.goto_clear), () -> {
                                    clearDefaultPlayer(packageName);
                                })
                                        .setNegativeButton(getString(R.string.cancel), () -> {
                                            onClearDefaultCancelled();
                                        });
                                QosReporter.getInstance().postItemShow(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.CLEAR_DEFAULT_DIALOG);
                                clearDefaultPlayerDialog.show(getSupportFragmentManager(), "ClearPlayerSettingDialog");
                            }
                        }
                    }
                }
            } else {
                // Unchecking asks before clearing. Confirming opens this app's own settings, and
                // cancelling re-checks the box through onKeepDefaultChecked. The dialog appears
                // only when the video list has entries.
                QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.UNSET_DEFAULT_VIDEO);
                if ((defaultVideoPlayers != null) && (defaultVideoPlayers.size() > 0)) {
                    AmobaDialog dialog = new AmobaDialog()
                            .setTitle(getString(R.string.clear_defaults) + "?").setMessage(getString(R.string.clear_default_dlg_info))
                            .setPositiveButton(getString(R.string.goto_clear), () -> {
                                clearOwnDefaultPlayer();
                            })
                            .setNegativeButton(getString(R.string.cancel), () -> {
                                onKeepDefaultChecked();
                            });
                    QosReporter.getInstance().postItemShow(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.CLEAR_DEFAULT_DIALOG);
                    dialog.show(getSupportFragmentManager(), "ClearPlayerSettingDialog");
                }

            }
        }
    }

    /**
     * A chooser package name means no default app is set yet. In that case the sample is opened so
     * the user can pick one, and the wait flag is raised so the next resumes count toward a
     * report. For any other package, only the checkbox state is saved.
     */
    private void onDefaultPlayerConfirmed(String packageName, DownloadTask playableVideo) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("android".equals(packageName) || "com.huawei.android.internal.app".equals(packageName)) {
                FileOpenUtils.openMediaFile(this, playableVideo.getPath());
                awaitingDefaultResult = true;
            }
        }
        boolean defaultVideoCheck = this.defaultVideoCheck.isChecked();
        SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
        sp.edit().putBoolean("defaultVideoPlayer", defaultVideoCheck).apply();
        AlogLogger.debug("AMB_SET_PlayerSettingActivity", "defaultVideoPlayer " + defaultVideoCheck);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.SET_DEFAULT_CONFIRM);
    }

    /**
     * Undoes the tick made before the dialog and drops any pending wait for a result.
     */
    private void onDefaultPlayerCancelled() {
        defaultVideoCheck.setChecked(false);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.SET_DEFAULT_CANCEL);
        awaitingDefaultResult = false;
    }

    /**
     * Sends the user to the other default app's settings page, where its defaults can be cleared;
     * the screen updates on the next onResume.
     */
    private void clearDefaultPlayer(String packageName) {
        FileOpenUtils.openAppSettings(this, packageName);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.GOTO_CLEAR_DEFAULT);
    }

    private void onClearDefaultCancelled() {
        defaultVideoCheck.setChecked(false);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.CLEAR_DEFAULT_CANCEL);
    }

    /**
     * Opens app settings only when this app is the current default for the sample's MIME type; the
     * click is reported either way. Storing ownPackageName here also turns off the set-again
     * dialog in onActivityResult.
     */
    private void clearOwnDefaultPlayer() {
        DownloadTask playableVideo = FileOpenUtils.pickPlayableItem(defaultVideoPlayers);
        if (playableVideo != null) {
            String mime = FileOpenUtils.getMimeType(playableVideo.getPath());
            String packageName = FileOpenUtils.getDefaultAppPackage(this.getApplicationContext(), mime, playableVideo.getPath());
            if (!TextUtils.isEmpty(packageName)) {
                ownPackageName = this.getPackageName();
                if (ownPackageName.equals(packageName)) {
                    FileOpenUtils.openAppSettings(this, packageName);
                }
            }
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.GOTO_CLEAR_DEFAULT);
    }

    /**
     * Cancelling the clear keeps the default, so the box goes back to checked.
     */
    private void onKeepDefaultChecked() {
        defaultVideoCheck.setChecked(true);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.CLEAR_DEFAULT_CANCEL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AlogLogger.debug("AMB_SET_PlayerSettingActivity", "requestCode：" + requestCode);
        // The open type is recomputed from the video list on every result, whatever the request
        // code, before the branches below read it.
        defaultState = FileOpenUtils.getItemOpenType(this, defaultVideoPlayers);
        if (requestCode == 132 || requestCode == 133) {
            // 132 is the request code openMediaFile uses, so returning from that chooser raises
            // the wait flag.
            if (requestCode == 132) {
                awaitingDefaultResult = true;
            } else if (requestCode == 133) {
                // For 133, state 2 means another app is still the default, so the user is told
                // that cancelling the default failed.
                if (defaultState == 2) {
                    Toast toast = Toast.makeText(this.getApplicationContext(),
                            getString(R.string.cancel_default_failed),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    QosReporter.getInstance().postItemShow(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.CANCEL_DEFAULT_FAILED);
                } else {
                    if ((defaultVideoPlayers != null) && (defaultVideoPlayers.size() > 0)) {
                        DownloadTask playableVideo = FileOpenUtils.pickPlayableItem(defaultVideoPlayers);
                        if (playableVideo != null) {
                            String mime = FileOpenUtils.getMimeType(playableVideo.getPath());
                            String ownPackageName = this.getPackageName();
                            String packageName = FileOpenUtils.getDefaultAppPackage(this.getApplicationContext(), mime, playableVideo.getPath());

                            // When no default is set, the set-again dialog appears only if
                            // this.ownPackageName (still "" unless a clear path set it) differs
                            // from the local package name of the same name.
                            if (defaultState == 0) {
                                if ((this.ownPackageName != null) && !(this.ownPackageName.equalsIgnoreCase(ownPackageName))) {
                                    AmobaDialog dialog = new AmobaDialog()
                                            .setPositiveButton(getString(R.string.perm_dialog_set), () -> onDefaultPlayerResult(packageName, playableVideo))
                                            .setNegativeButton(getString(R.string.cancel), () -> uncheckDefaultVideo())
                                            .setIcon(PlayerUtils.isChinese() ? R.drawable.set_default_cn : R.drawable.set_default_en);
                                    QosReporter.getInstance().postItemShow(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.SET_DEFAULT_AGAIN_DIALOG);
                                    dialog.show(getSupportFragmentManager(), "ClearHttpHistoryDialog");
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Same steps as onDefaultPlayerConfirmed; only the reported click key differs, marking the
     * second attempt.
     */
    private void onDefaultPlayerResult(String packageName, DownloadTask playableVideo) {
        if (!TextUtils.isEmpty(packageName)) {
            if ("android".equals(packageName) || "com.huawei.android.internal.app".equals(packageName)) {
                FileOpenUtils.openMediaFile(this, playableVideo.getPath());
                awaitingDefaultResult = true;
            }
        }
        boolean defaultVideoCheck = this.defaultVideoCheck.isChecked();
        SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
        sp.edit().putBoolean("defaultVideoPlayer", defaultVideoCheck).apply();
        AlogLogger.debug("AMB_SET_PlayerSettingActivity", "defaultVideoPlayer " + defaultVideoCheck);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.SET_DEFAULT_AGAIN_CONFIRM);
    }

    /**
     * Declining the second attempt unchecks the box and stops waiting for a result.
     */
    private void uncheckDefaultVideo() {
        defaultVideoCheck.setChecked(false);
        QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.SET_DEFAULT_AGAIN_CANCEL);
        awaitingDefaultResult = false;
    }

    /**
     * Whenever the audio list has entries, this opens its first file through openMediaFile
     * (request 132), whichever way the box was toggled. It then saves the box state. With an empty
     * list, nothing is saved.
     */
    public void defaultPlayerAudioChecked(View view) {
        if (this.defaultAudioCheck != null) {
            if ((defaultAudioPlayers != null) && (defaultAudioPlayers.size() > 0)) {
                DownloadTask audioTask = defaultAudioPlayers.get(0);
                if (audioTask != null) {
                    this.openMediaFile(this, audioTask.getPath());
                }
                boolean defaultAudioCheck = this.defaultAudioCheck.isChecked();
                SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
                sp.edit().putBoolean("defaultAudioPlayer", defaultAudioCheck).apply();
                AlogLogger.debug("AMB_SET_PlayerSettingActivity", "defaultAudioPlayer# defaultAudioPlayer " + defaultAudioCheck);
                if (fromPlayer) {
                    this.showThrottledToast(getString(R.string.player_setting_toast));
                }
            }
        }
    }

    /**
     * Saves online play and reports the on or off click separately, so both directions show up in
     * tracking.
     */
    public void autoOnlineChecked(View view) {
        if (this.onlineCheck != null) {
            boolean checked = this.onlineCheck.isChecked();
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putBoolean("onlineplay", checked).apply();
            if (checked) {
                QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.ONLINE_PLAY_ON);
            } else {
                QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.ONLINE_PLAY_OFF);
            }
            if (fromPlayer) {
                this.showThrottledToast(getString(R.string.player_setting_toast));
            }
        }
    }

    /**
     * Uses the plain toast, not the throttled one, so every toggle shows its on or off message.
     */
    public void playNoteCheck(View view) {
        if (this.noteCheck != null) {
            boolean checked = this.noteCheck.isChecked();
            AppPreferences.getInstance().setPlayerNoteOpen(checked);
            this.showToast(checked ? getString(R.string.note_open) : getString(R.string.note_off));
        }
    }

    /**
     * Starts the delete task only when the cache has bytes to remove; otherwise it shows the
     * no-need toast, throttled so repeated taps don't stack.
     */
    public void clearPlayerCache(View v) {
        if (computeCacheSize() > 0) {
            QosReporter.getInstance().postItemClick(TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING, TrackingKeys.CLEAR_PLAY_CACHE);
            // The activity is passed weakly so a task that finishes after the screen closes skips
            // its UI work.
            ClearCacheTask task = new com.iqiyi.amoeba.setting.PlayerSettingActivity.ClearCacheTask(new WeakReference<Activity>(PlayerSettingActivity.this), true);
            task.execute();
        } else {
            this.showThrottledToast(getString(R.string.no_need_to_clear));
        }
    }

    /**
     * Click counterpart of decreaseSeconds with a null guard. It computes the new value directly
     * instead of parsing the label again: it never goes below 1, and 1 is saved when the value is
     * at or under 1.
     */
    public void onMinClick(View view) {
        if (this.secondsText != null) {
            int value = Integer.valueOf(this.secondsText.getText().toString());
            int newSeconds = 1;
            if (value > 1) {
                this.secondsText.setText(String.valueOf(value - 1));
                newSeconds = value - 1;
            } else {
                this.secondsText.setText(String.valueOf(1));
                newSeconds = 1;
            }
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putInt("seconds", newSeconds).apply();
            if (this.fromPlayer) {
                this.showThrottledToast(getString(R.string.player_setting_toast));
            }
        }
    }

    /**
     * Adds one second and saves value + 1 with no upper limit.
     */
    public void onAddClick(View view) {
        if (this.secondsText != null) {
            int value = Integer.valueOf(this.secondsText.getText().toString());
            int newSeconds = value + 1;
            this.secondsText.setText(String.valueOf(newSeconds));
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putInt("seconds", newSeconds).apply();
            if (fromPlayer) {
                this.showThrottledToast(getString(R.string.player_setting_toast));
            }
        }
    }

    /**
     * The label shows the rounded double result, but the saved value is fvalue − 0.1f worked out
     * in float, for example 2.0f − 0.1f. At or below 0.1 the label shows "0.1" and 0.1f is saved.
     */
    public void onMinSpeedClick(View view) {
        if (this.speedText != null) {
            float fvalue = Float.valueOf(this.speedText.getText().toString());
            double value = fvalue;
            float newSpeed = 0.1f;
            if (fvalue > 0.1f) {
                DecimalFormat df = new DecimalFormat("#########.#");
                double dd = Float.parseFloat(String.valueOf(value - 0.1));
                String s = df.format(dd);
                this.speedText.setText(s);
                newSpeed = fvalue - 0.1f;
            } else
                this.speedText.setText(String.valueOf(0.1));
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putFloat("speeds", newSpeed).apply();
        }
    }

    /**
     * Saves fvalue + 0.1f as computed in float, while the label shows the one-decimal form. At or
     * above 5 the label shows "5" and 5f is saved.
     */
    public void onAddSpeedClick(View view) {
        if (this.speedText != null) {
            float fvalue = Float.valueOf(this.speedText.getText().toString());
            float value = fvalue;
            float newSpeed = 5f;
            if (value >= 5)
                this.speedText.setText(String.valueOf(5));
            else {
                DecimalFormat df = new DecimalFormat("#########.#");
                newSpeed = fvalue + 0.1f;
                double dd = Float.parseFloat(String.valueOf(newSpeed));
                String s = df.format(dd);
                this.speedText.setText(s);
            }
            SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
            sp.edit().putFloat("speeds", newSpeed).apply();
        }
    }

    @Override
    public void onStart() {
        // Reports the page view before the base class starts.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.PLAYER_SETTING, TrackingKeys.PLAYER_SETTING, "", TrackingKeys.PLAYER_SETTING_SHOW);
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Records this page in both tracking slots before the time report is sent.
        PrefsHolder.getInstance().setS2(TrackingKeys.PLAYER_SETTING);
        PrefsHolder.getInstance().setS3(TrackingKeys.PLAYER_SETTING);
        QosReporter.getInstance().postTimeQos(TrackingKeys.PLAYER_SETTING, "");
        super.onPause();
    }


    @Override
    protected void onResume() {
        // Runs on the main thread when returning from settings or a chooser. If the background
        // load has not set the video list yet, the null check makes this a no-op.
        refreshDefaultPlayerState();
        if (awaitingDefaultResult) {
        }
        super.onResume();
    }

    /**
     * Always long and centred, with no throttling; showThrottledToast calls this when its check
     * passes.
     */
    public void showToast(String text) {
        Toast toast = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Picks a playable sample from the video list and finds the app that opens its MIME type. This
     * app's own package leads to state 1, the two chooser packages to state 0, and anything else
     * to state 2. An empty package name changes nothing. Views are changed through runOnUiThread
     * because this method is also called from the background load.
     */
    private void refreshDefaultPlayerState() {
        if (defaultVideoPlayers != null) {
            DownloadTask playableVideo = FileOpenUtils.pickPlayableItem(defaultVideoPlayers);
            if (playableVideo != null) {
                String mime = FileOpenUtils.getMimeType(playableVideo.getPath());
                this.currentDefaultPackage = FileOpenUtils.getDefaultAppPackage(this.getApplicationContext(), mime, playableVideo.getPath());
                if (!TextUtils.isEmpty(this.currentDefaultPackage)) {
                    if (this.getPackageName().equals(this.currentDefaultPackage)) { // 是本软件
                        runOnUiThread(() -> showDefaultIsSelf());
                    } else if ("android".equals(this.currentDefaultPackage) || "com.huawei.android.internal.app".equals(this.currentDefaultPackage)) { //系统
                        runOnUiThread(() -> showDefaultIsSystem());
                    } else { //其它
                        runOnUiThread(() -> showOtherPlayerInfo());
                    }
                }
            }
        }
    }

    /**
     * Shows the default-player section checked and sets state 1. While a result is awaited, each
     * call adds to the static counter, and the second call reports "1" and clears both the counter
     * and the flag.
     */
    private void showDefaultIsSelf() {
        findViewById(R.id.ll_setting_player_default_container).setVisibility(View.VISIBLE);
        findViewById(R.id.id_section_divider).setVisibility(View.VISIBLE);
        defaultVideoCheck.setVisibility(View.VISIBLE);
        defaultVideoCheck.setChecked(true);
        ((TextView) findViewById(R.id.tv_default_player)).setText(getString(R.string.clear_default_info));
        defaultState = 1;
        if (awaitingDefaultResult) {
            defaultSetCount++;
            if (defaultSetCount == 2) {
                QosReporter.getInstance().postSetDefaultPlayer("1");
                defaultSetCount = 0;
                awaitingDefaultResult = false;
            }
        }
    }

    /**
     * Same as showDefaultIsSelf, but it leaves the box unchecked, sets state 0 and reports "0" on
     * the second counted call.
     */
    private void showDefaultIsSystem() {
        findViewById(R.id.ll_setting_player_default_container).setVisibility(View.VISIBLE);
        findViewById(R.id.id_section_divider).setVisibility(View.VISIBLE);
        defaultVideoCheck.setVisibility(View.VISIBLE);
        defaultVideoCheck.setChecked(false);
        ((TextView) findViewById(R.id.tv_default_player)).setText(getString(R.string.clear_default_info));
        defaultState = 0;
        if (awaitingDefaultResult) {
            defaultSetCount++;
            if (defaultSetCount == 2) {
                QosReporter.getInstance().postSetDefaultPlayer("0");
                defaultSetCount = 0;
                awaitingDefaultResult = false;
            }
        }
    }

    /**
     * Changes only the text, the box and the state: section visibility, the wait flag and the
     * counter are left as they were.
     */
    private void showOtherPlayerInfo() {
        ((TextView) findViewById(R.id.tv_default_player)).setText(getString(R.string.current_player_info));
        defaultVideoCheck.setChecked(false);
        defaultState = 2;
    }

    /**
     * Builds a VIEW intent for a local file and starts it for result 132, which onActivityResult
     * treats as a return from the chooser. An empty path does nothing, and any exception, such as
     * no matching activity, is only printed.
     */
    public void openMediaFile(Activity activity, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("from", 106);
            String mime = "video/*";
            String extension = FileOpenUtils.getFileExtension(path).toLowerCase();
            int fileType = MediaFileUtils.getFileType(extension);
            if (fileType == 3) {
                mime = "audio/*";
            } else {
                mime = "video/*";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
                intent.setDataAndType(photoUri, mime);
                FileUtils2.grantUriPermissions(activity, photoUri, intent);
            } else {
                Uri photoUri = Uri.fromFile(new File(path));
                intent.setDataAndType(photoUri, mime);
            }
            activity.startActivityForResult(intent, 132);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same text shown again within 2000 ms of its last display is dropped, while a different
     * text always shows. Example: "A" at 0 ms shows, at 1500 ms is dropped, and at 2500 ms shows.
     * Because the time is updated only on display, dropped calls don't extend the window.
     */
    private void showThrottledToast(String message) {

        currentToastText = message;
        long now = System.currentTimeMillis();

        if (currentToastText.equals(lastToastText)) {
            if (now - lastToastTimeTime > toastInterval) {
                showToast(message);
                lastToastTimeTime = now;
                lastToastText = currentToastText;
            }
        } else {
            showToast(message);
            lastToastTimeTime = now;
            lastToastText = currentToastText;
        }
    }

    /**
     * Adds up the lengths of plain files directly inside <external storage>/amoeba/.cache/;
     * subfolders are not counted. A missing folder makes listFiles return null, which gives 0.
     */
    private long computeCacheSize() {
        long size = 0;
        String playCachePath = Environment.getExternalStorageDirectory() + "/amoeba/.cache/";
        File file = new File(playCachePath);
        File[] files = file.listFiles();
        if (files != null) {
            if (files.length > 0) {
                for (File subFile : files) {
                    if (subFile.isFile()) {
                        size = size + subFile.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * An inner, non-static class, so the findViewById, getString and computeCacheSize calls in
     * showResult act on the enclosing activity. Only the null check on activityRef guards them.
     */
    public class ClearCacheTask extends AsyncTask<String, String, Integer> {
        boolean showResultToast = false;
        WeakReference<Activity> activityRef;


        public ClearCacheTask(WeakReference<Activity> activityRef, boolean showResultToast) {
            this.activityRef = activityRef;
            this.showResultToast = showResultToast;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            showResult(resultCode);
        }

        /**
         * @param n 0 不操作 n>0 succeed n==-1 failed
         */
        protected void showResult(Integer n) {
            // All UI work is skipped once the activity has been collected; toasts appear only when
            // showResultToast is true.
            Activity activity = activityRef.get();
            if (activity != null) {
                if (n > 0) {
                    if (showResultToast) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.play_clear_success),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    ((TextView) findViewById(R.id.tv_clear_cache)).setText(getString(R.string.download_setting_clear_play_cache, MediaFileUtils.formatFileSize(computeCacheSize())));
                } else if (n == -1) {
                    if (showResultToast) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.play_clear_fail),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }

        /**
         * Deletes each plain file in the cache folder. The first success sets 1, and any failed
         * delete sets -1, which later successes can't undo. Example: a deleted, then b fails,
         * gives -1. An empty folder gives 1. A missing folder, or one with only subfolders, leaves
         * 0, so showResult does nothing.
         */
        protected Integer clearCache(String... paths) {
            Integer n = 0;
            try {
                String playCachePath = Environment.getExternalStorageDirectory() + "/amoeba/.cache/";
                File file = new File(playCachePath);
                File[] files = file.listFiles();
                if (files != null) {
                    if (files.length > 0) {
                        for (File subFile : files) {
                            if (subFile.isFile()) {
                                boolean flag = subFile.delete();
                                if (!flag) {
                                    n = -1;
                                }
                                if (n == 0) {
                                    n = 1;
                                }
                            }
                        }
                    } else {
                        n = 1;
                    }
                }


                return n;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Runs on the AsyncTask worker thread; the returned code reaches onPostExecute and
         * showResult on the main thread.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            return clearCache(strings);
        }
    }
}
