/*
 * Decides, from server configuration and stored preferences, whether to prompt the user about the
 * default video player, and shows that prompt at most once. initParams matches a configured rule
 * against the app's version name. It writes the switch, a sampled show flag, the rule version and
 * the required play duration into AppPreferences. showDefaultDialog later reads those values, the
 * accumulated play time and a private "PopedDefault" flag. Depending on the open type of a
 * playable search result, it shows either a set-default or a clear-default dialog, whose buttons
 * post click statistics and open a file or the app settings page.
 */
package com.iqiyi.amoeba.defaultplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.DefaultPlayer;
import com.iqiyi.amoeba.common.config.bean.DefaultRule;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.FileOpenUtils;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.wlanplay.R;

import java.util.List;
import java.util.Random;

public class DefaultPlayerUtil {
    /**
     * 初始化参数
     */
    public static void initParams (Context context)
    {
        // With no configuration the method returns before touching preferences, so values written
        // by an earlier call stay in effect.
        DefaultPlayer defaultPlayer = ConfigUtil.getDefaultPlayer();
        if (defaultPlayer == null) {
            AlogLogger.error("AMB_PLAY_SetDefaultUtil", "initParams: defaultPlayer is null");
            return;
        }

        // The switch is stored before the rule checks, so a switch of 0 disables showDefaultDialog
        // even though the loop below never runs.
        AppPreferences.getInstance().setDefaultPlayerParamsSwitchOn(defaultPlayer.getDefaultSwitch() != 0);
        // 非总开关
        if (defaultPlayer.getDefaultSwitch() == 0
                || CollectionUtils.isEmpty(defaultPlayer.getDefaultRules()) ) {  // 服务器没有下发规则
            AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "initParams: switch is off or no rules: " + defaultPlayer.getDefaultSwitch() + ", " + CollectionUtils.isEmpty(defaultPlayer.getDefaultRules()));
            return;
        }

        // Rules are tried in server order and only the first matching one is applied. If none
        // matches, the ratio, version and duration keep their stored values.
        for (DefaultRule rule: defaultPlayer.getDefaultRules()) {
            String curVersion = FileUtils3.getVersionName(context);
            // A rule matches when its version is exactly "*" or contains the current version name
            // as a substring, e.g. rule "2.1.0,2.2.0" matches version name "2.2.0"; a null rule
            // version matches nothing.
            if (StringUtil.isEqual(rule.getVersion(), "*")
                    || (rule.getVersion() != null && rule.getVersion().contains(curVersion))) {
                // Version and play duration below are written for the matching rule whether or not
                // the ratio changed; showDefaultDialog compares that duration in minutes with the
                // total play time.
                AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "initParams: found matched rule: version: " + rule.getVersion());

                // The random draw happens only when the ratio differs from the stored one, so a
                // user keeps the same sampled outcome across launches until the server changes the
                // percentage.
                if (rule.getRatio() != AppPreferences.getInstance().getDefaultPlayerParamsRatio()) {  // 百分比改变的话，重新计算百分比
                    AppPreferences.getInstance().setDefaultPlayerParamsRatio(rule.getRatio());
                    // nextInt(100) yields 0..99, so a ratio of 30 shows the dialog for draws
                    // 0..29, about 30% of users; 0 never shows it and 100 or more always does.
                    int value = new Random().nextInt(100);
                    AppPreferences.getInstance().setShowDefaultPlayer(value < rule.getRatio());
                    AppPreferences.getInstance().setDefaultPlayerParamsRatio(rule.getRatio());
                }

                // 版本
                AppPreferences.getInstance().setDefaultPlayerParamsVersion(rule.getVersion());
                // 观看时长info
                AppPreferences.getInstance().setDefaultPlayerParamsPlayDurationInMinutes(rule.getPlayDuration());
                break;
            }
        }
    }

    /**
     * Returns true once play time has passed the threshold, even when no dialog appears (no search
     * results, no playable item, open type 1, no resolved default package, or this app already
     * being the default). Returns false when the switch or sampling excludes the user or the
     * prompt was already shown.
     */
    public static boolean showDefaultDialog (FragmentActivity activity) {
        boolean hitPlayCondition = false;
        AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "showDefaultDialog: checking");

        if (AppPreferences.getInstance().isShowDefaultPlayer()
                && AppPreferences.getInstance().isDefaultPlayerParamsSwitchOn()) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("player", Context.MODE_PRIVATE);

            // The flag lives in the "player" preferences file rather than in AppPreferences, and
            // once it is true every later call returns false here.
            Boolean hasShown = sharedPreferences.getBoolean("PopedDefault", false);

            if (hasShown) {
                return false;
            }

            AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "seconds = " + AppPreferences.getInstance().getPlayTotalTime() + "; minitus=" + AppPreferences.getInstance().getDefaultPlayerParamsPlayDurationInMinutes());

            // Play time is logged as seconds and the rule duration as minutes, so a 30-minute rule
            // needs more than 1800; equality does not count.
            if (AppPreferences.getInstance().getPlayTotalTime() > AppPreferences.getInstance().getDefaultPlayerParamsPlayDurationInMinutes() * 60) {
                hitPlayCondition = true;
                AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "showDefaultDialog: hit rating condition as play");
            }

            if (hitPlayCondition) {
                // An empty or null result list returns true without writing the shown flag, so a
                // later call can still prompt.
                List<DownloadTask> sortedList = DownloadManager.getInstance().getSearchResults();
                if (sortedList == null || sortedList.size() <= 0) {
                    return hitPlayCondition;
                }

                // Only 0 and 2 lead to a dialog; 1 returns early and any other value falls through
                // without one.
                int result = FileOpenUtils.getItemOpenType(activity, sortedList);
                DownloadTask task = FileOpenUtils.pickPlayableItem(sortedList);

                if (task == null) {
                    return hitPlayCondition;
                }

                String mimeType = FileOpenUtils.getMimeType(task.getPath());
                String defaultAppPackage = FileOpenUtils.getDefaultAppPackage(activity.getApplicationContext(), mimeType, task.getPath());

                if (1 == result) {
                    return hitPlayCondition;
                }

                if (0 == result) {
                    AmobaDialog dialog = new AmobaDialog()
                            .setTitle(activity.getString(R.string.default_player) + "?")
                            .setMessage(activity.getString(R.string.set_default_player_info))
                            .setPositiveButton(activity.getString(R.string.background_set), () -> showSetDefaultDialog(activity, defaultAppPackage, task))
                            .setNegativeButton(activity.getString(R.string.cancel), () -> onSetDefaultCancelled());

                    QosReporter.getInstance().postItemShow(TrackingKeys.sy, "", TrackingKeys.blockDefaultPlayer);

                    // The flag is written before the dialog is displayed, so the prompt is not
                    // repeated even if the user closes it without choosing.
                    sharedPreferences.edit().putBoolean("PopedDefault", true).apply();

                    dialog.show(activity.getSupportFragmentManager(), "ClearPlayerSettingDialog");
                } else if (2 == result) {
                    String myPackageName = activity.getPackageName();

                    // The clear prompt is skipped when no default package was resolved or this app
                    // is already the default; the flag is then left unset.
                    if (!TextUtils.isEmpty(defaultAppPackage) && !myPackageName.equals(defaultAppPackage)) {
                        AmobaDialog dialog = new AmobaDialog()
                                .setTitle(activity.getString(R.string.default_player) + "?")
                                .setMessage(activity.getString(R.string.clear_default_player_info))
                                .setPositiveButton(activity.getString(R.string.goto_clear), () -> onClearDefaultClicked(activity, defaultAppPackage))
                                .setNegativeButton(activity.getString(R.string.cancel), () -> onClearCancelled());

                        QosReporter.getInstance().postItemShow(TrackingKeys.sy, "", TrackingKeys.blockCancelDefaultPlayer);

                        sharedPreferences.edit().putBoolean("PopedDefault", true).apply();

                        dialog.show(activity.getSupportFragmentManager(), "ClearPlayerSettingDialog");
                    }
                }
            }
        } else {
          AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "showDefaultDialog: no need to do rating");
            return false;
        }

        return hitPlayCondition;
    }

    /**
     * Second step of the set-default flow, reached from the first dialog's positive button:
     * records that click and shows a guide with a language-specific illustration whose buttons
     * lead to onSetDefaultClicked or onBackgroundSetCancelled.
     */
    private static void showSetDefaultDialog (FragmentActivity activity, String defaultAppPackage, DownloadTask task) {
        QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.sy, TrackingKeys.defaultPlayerOk);

        AmobaDialog dialog = new AmobaDialog()
                .setPositiveButton(activity.getString(R.string.background_set), () -> onSetDefaultClicked(defaultAppPackage, activity, task))
                .setNegativeButton(activity.getString(R.string.cancel),() -> onBackgroundSetCancelled())
                .setIcon(PlayerUtils.isChinese() ? R.drawable.set_default_cn: R.drawable.set_default_en);

        QosReporter.getInstance().postItemShow(TrackingKeys.zcdBfsz, "", TrackingKeys.blockDefaultPlayerGuide);

        dialog.show(activity.getSupportFragmentManager(), "ClearDefaultetDialog");
    }

    private static void onSetDefaultClicked (String defaultAppPackage, FragmentActivity activity, DownloadTask task) {
        // The file is opened only when the resolved default is one of these two system package
        // names; for any other package, including an empty one, only the click is reported.
        if (!TextUtils.isEmpty(defaultAppPackage) && ("android".equals(defaultAppPackage) || "com.huawei.android.internal.app".equals(defaultAppPackage))) {
            FileOpenUtils.openMediaFile(activity, task.getPath());
        }

        QosReporter.getInstance().postItemClick(TrackingKeys.zcdBfsz, "", TrackingKeys.zcdBfsz, TrackingKeys.cancelDefaultPlayerGuideOk);
    }

    private static void onBackgroundSetCancelled () {
        QosReporter.getInstance().postItemClick(TrackingKeys.zcdBfsz, "", TrackingKeys.zcdBfsz, TrackingKeys.cancelDefaultPlayerGuideCancel);
    }

    private static void onSetDefaultCancelled () {
        QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.sy, TrackingKeys.defaultPlayerCancel);
        AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "cancel");
    }

    /**
     * Reports the click, then opens the settings page of the package currently resolved as default
     * for the file type.
     */
    private static void onClearDefaultClicked (FragmentActivity activity, String defaultAppPackage) {
        QosReporter.getInstance().postItemClick(TrackingKeys.zcdBfsz, "", TrackingKeys.zcdBfsz, TrackingKeys.cancelDefaultPlayerOk);
        FileOpenUtils.openAppSettings(activity, defaultAppPackage);
    }

    private static void onClearCancelled () {
        QosReporter.getInstance().postItemClick(TrackingKeys.zcdBfsz, "", TrackingKeys.zcdBfsz, TrackingKeys.cancelDefaultPlayerCancel);
        AlogLogger.debug("AMB_PLAY_SetDefaultUtil", "cancel");
    }
}
