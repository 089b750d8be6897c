/*
 * Holds the app-rating logic: init copies the first score rule matching this build's version and
 * signature into AppPreferences, and showGuide reads those stored parameters plus usage counters
 * to decide whether to show RatingDialogFragment. init must run before showGuide for current rules
 * to apply, and showGuide updates the show count and time that init may reset on a new version.
 * gotoMarket opens the app's store page, trying the configured market package first and falling
 * back to a chooser limited to installed markets.
 */
package com.iqiyi.amoeba.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.Score;
import com.iqiyi.amoeba.common.config.bean.ScoreCond;
import com.iqiyi.amoeba.common.config.bean.ScoreRule;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.MarketUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class SdkInitializer {
    /**
     * init rating params from score config
     */
    public static void init(Context context) {
        Score scoreBean = ConfigUtil.getScore();
        if (scoreBean == null) {
            AlogLogger.error("AMB_OTHER_RatingUtil", "initParams: scoreBean is null");
            return;
        }
        // The switch is stored before the rules are checked, so turning it off in config stops
        // showGuide while the other stored parameters stay as they were.
        AppPreferences.getInstance().setRatingParamsSwitchOn(scoreBean.getScoreSwitch() != 0);
        if (scoreBean.getScoreSwitch() == 0 || CollectionUtils.isEmpty(scoreBean.getScoreRules())) {
            AlogLogger.debug("AMB_OTHER_RatingUtil", "initParams: switch is off or no rules: " + scoreBean.getScoreSwitch() + ", " + CollectionUtils.isEmpty(scoreBean.getScoreRules()));
            return;
        }
        List<ScoreRule> scoreRules = scoreBean.getScoreRules();
        // Rules are tried in list order and the method returns after the first match; later
        // matching rules are ignored, and with no match nothing more is written.
        for (ScoreRule scoreRule : scoreRules) {
            String currentVersion = FileUtils3.getVersionName(context);
            if (matches(scoreRule.getVersion(), currentVersion) && matches(scoreRule.getMkey(), AppInfo.getSignature())) {
                AlogLogger.debug("AMB_OTHER_RatingUtil", "initParams: found matched rule: version: " + scoreRule.getVersion());
                //match the rule
                //if a new version is found, reset the counter
                if (scoreRule.getNeedReset() == 1 && !StringUtil.isEqual(AppPreferences.getInstance().getRatingLastResetVersion(), currentVersion)) {
                    AlogLogger.debug("AMB_OTHER_RatingUtil", "initParams: reset score rule: version: " + scoreRule.getVersion());
                    AppPreferences.getInstance().setRatingDialogCount(0);
                    AppPreferences.getInstance().setRatingDialogLastTime(0);
                    AppPreferences.getInstance().setRatingLastResetVersion(currentVersion);
                }
                // The random sample is redrawn only when the configured ratio changes, so a device
                // keeps its in-or-out result across starts. nextInt(100) gives 0 to 99, so with a
                // ratio of 30 the values 0 to 29 enable the rating, about 30 percent of devices; a
                // ratio of 0 disables it.
                if (scoreRule.getRatio() != AppPreferences.getInstance().getRatingParamsRatio()) {
                    AppPreferences.getInstance().setRatingParamsRatio(scoreRule.getRatio());
                    Random r = new Random();
                    int value = r.nextInt(100);
                    //0-99
                    AppPreferences.getInstance().setShowRating(value < scoreRule.getRatio());
                    AppPreferences.getInstance().setRatingParamsRatio(scoreRule.getRatio());
                }
                ScoreCond scoreCond = scoreRule.getScoreCond();
                AppPreferences.getInstance().setRatingParamsVersion(scoreRule.getVersion());
                AppPreferences.getInstance().setRatingParamsMarketScore(scoreRule.getMarketScore());

                AppPreferences.getInstance().setRatingParamsPlayDurationInMinutes(scoreCond.getPlayDuration());
                AppPreferences.getInstance().setRatingParamsTransferTimes(scoreCond.getTransferTimes());

                AppPreferences.getInstance().setRatingParamsIntervalInDays(scoreCond.getInterval());
                AppPreferences.getInstance().setRatingParamsLimit(scoreCond.getLimit());
                return;
            }
        }
    }

    /**
     * Returns false for a null pattern or target; otherwise it matches when the pattern is "*",
     * equals the target, or is a comma-separated list containing the target, e.g. "1.2.0,1.3.0"
     * matches "1.3.0". Elements are not trimmed, so "1.2.0, 1.3.0" does not match "1.3.0".
     */
    private static boolean matches(String pattern, String target) {
        if (pattern == null || target == null) return false;
        if (pattern.equals("*")) return true;
        if (pattern.equals(target)) return true;
        else if (pattern.split(",").length > 0) {
            String[] split = pattern.split(",");
            for (String s : split) {
                if (s.equals(target)) return true;
            }
            return false;
        } else return false;
    }

    public static boolean isMarketInstalled(Context context) {
        return CollectionUtils.isNotEmpty(MarketUtils.getInstalledMarkets(Objects.requireNonNull(context)));
    }

    //跳转应用市场的逻辑
    public static void gotoMarket(Context context) {
        try {
            // The toast is shown before any launch attempt, so it appears even if no store
            // activity can be started.
            Toast toast = Toast.makeText(context, context.getString(R.string.rating_dialog_score_toast), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + FileUtils3.getPackageName(context));
            intent.setData(uri);
            // If a preferred market package is set and can handle the URI, the store opens
            // directly; otherwise the package is cleared so the chooser query sees every handler.
            if (!StringUtil.isBlank(MarketUtils.getMarketPackage())) {
                intent.setPackage(MarketUtils.getMarketPackage());
                if (intent.resolveActivity(context.getPackageManager()) != null) { // 可以接收
                    context.startActivity(intent);
                } else {
                    intent.setPackage(null);
                    startMarketChooser(intent, uri, context);
                }
            } else {
                startMarketChooser(intent, uri, context);
            }
        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException from a launch is caught and printed, so a failed launch
            // does nothing beyond the toast.
            e.printStackTrace();
        }
    }

    /**
     * Intersects the activities that handle the market intent with the installed markets, building
     * one explicit intent per match. The first becomes the chooser's main target and the rest go
     * in EXTRA_INITIAL_INTENTS; with no installed market or no match, nothing is launched.
     */
    private static void startMarketChooser(Intent marketIntent, Uri uri, Context context) {
        if (SdkInitializer.isMarketInstalled(context)) {
            List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);

            ArrayList<Intent> targetIntents = new ArrayList<Intent>();
            for (ResolveInfo otherApp : otherApps) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                for (String packageName : MarketUtils.getInstalledMarkets(Objects.requireNonNull(context))) {
                    if (StringUtil.isEqual(otherAppActivity.packageName, packageName)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setPackage(otherAppActivity.packageName);
                        intent.setClassName(otherAppActivity.packageName, otherAppActivity.name);
                        targetIntents.add(intent);
                    }
                }
            }

            if (targetIntents.isEmpty()) {
                return;
            }
            Intent chooser = Intent.createChooser(targetIntents.remove(0), context.getString(R.string.rating_go_app_market));
            Intent[] arr = targetIntents.toArray(new Intent[0]);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arr);
            context.startActivity(chooser);
        }
    }

    /**
     * Returns true only when it shows the dialog. It needs the sampling flag, the config switch
     * and a connected network, then a show count below the limit and at least the configured
     * number of whole days since the last show.
     */
    public static boolean showGuide(FragmentActivity activity, GuideType scene) {
        AlogLogger.debug("AMB_OTHER_RatingUtil", "showRatingDialog: checking");
        if (!AppPreferences.getInstance().isShowRating() || !AppPreferences.getInstance().isRatingParamsSwitchOn() || !isNetworkConnected(activity)) {
            AlogLogger.debug("AMB_OTHER_RatingUtil", "showRatingDialog: no need to do rating");
            return false;
        }
        boolean shouldShow = false;
        int ratingShowCount = AppPreferences.getInstance().getRatingDialogCount();
        long lastRatingShowTime = AppPreferences.getInstance().getRatingDialogLastTime();
        long currentTime = System.currentTimeMillis();
        // Milliseconds are truncated to whole days: a dialog shown 47 hours ago gives 1, so a
        // 2-day interval still blocks it.
        long interval = (currentTime - lastRatingShowTime) / 1000 / 3600 / 24;
        if (ratingShowCount < AppPreferences.getInstance().getRatingParamsLimit()
                && interval >= AppPreferences.getInstance().getRatingParamsIntervalInDays()
        ) {
            AlogLogger.debug("AMB_OTHER_RatingUtil", "showRatingDialog: checking rating conditions");
            //check conditions
            if (scene == GuideType.AFTER_SEND_SUCCESS) {
                if (AppPreferences.getInstance().getSendSuccessCount() >= AppPreferences.getInstance().getRatingParamsTransferTimes()) {
                    AlogLogger.debug("AMB_OTHER_RatingUtil", "showRatingDialog: hit rating condition as transfer");
                    shouldShow = true;
                }
            } else {
                if (AppPreferences.getInstance().getPlayTotalTime() / 60 > AppPreferences.getInstance().getRatingParamsPlayDurationInMinutes()) {
                    AlogLogger.debug("AMB_OTHER_RatingUtil", "showRatingDialog: hit rating condition as play");
                    shouldShow = true;
                }
            }
        }
        if (shouldShow) {

            RatingDialogFragment dialog = RatingDialogFragment.newInstance(scene);
            dialog.show(activity.getSupportFragmentManager(),  "RatingDialog");
            // The count and time are stored right after show is requested, so the limit and
            // interval apply even if the user closes the dialog at once.
            ratingShowCount++;
            AppPreferences.getInstance().setRatingDialogCount(ratingShowCount);
            AppPreferences.getInstance().setRatingDialogLastTime(System.currentTimeMillis());
            return true;
        }

        return false;
    }

    /**
     * A missing ConnectivityManager or no active network counts as offline, which blocks the
     * rating dialog.
     */
    private static boolean isNetworkConnected(Context context) {
        //无网络时不弹评分窗
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }
}
