/*
 * Shows the app version and drives the hidden switch that turns on log mode. If the logger config
 * is present when the view is created, the close and send buttons are shown and logging starts.
 * Otherwise logging is flagged off and a click listener counts taps on the log button. Once log
 * mode is armed, the next tap creates alogger.ini on external storage, starts the logger and
 * reveals the buttons that InfoActivity's closeLogMode and sendLog handle.
 */
package com.iqiyi.amoeba.info;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.io.IOException;

public class InfoFragment extends BaseFragment {


    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        final TextView verText = rootView.findViewById(R.id.app_version);
        final LinearLayout openLogMode = rootView.findViewById(R.id.log_button);

        if (AlogLogger.isConfigPresent()) {
            rootView.findViewById(R.id.close_log_mode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.send_log_package).setVisibility(View.VISIBLE);
            // With log mode already on, taps on the log button do nothing.
            openLogMode.setOnClickListener(null);
            AlogLogger.init();
        } else {
            AlogLogger.enabled = false;
            // Five taps within five seconds arm log mode; the next tap turns it on
            openLogMode.setOnClickListener(new View.OnClickListener() {
                // The last five tap times in uptime milliseconds, oldest at index 0; it starts as
                // zeros.
                long[] mClickTimeMills = new long[5];
                private boolean logMode = false;

                @Override
                public void onClick(View v) {
                    // Checked before this tap is recorded, so the tap that turns logging on is the
                    // one after the arming tap.
                    if (logMode) {
                        logMode = false;
                        Button closeBtn = rootView.findViewById(R.id.close_log_mode);
                        Button sendBtn = rootView.findViewById(R.id.send_log_package);
                        String logPath = Environment.getExternalStorageDirectory().getPath();
                        String configFilePath = logPath + "/alogger.ini";
                        File configFile = new File(configFilePath);
                        boolean configReady = configFile.exists();
                        if (!configReady) {
                            try {
                                // createNewFile returns false when the file already exists, so the
                                // extra exists() check still counts a file that appeared in the
                                // meantime as ready.
                                configReady = configFile.createNewFile() || configFile.exists();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (configReady) {
                            AlogLogger.init();
                            closeBtn.setVisibility(View.VISIBLE);
                            sendBtn.setVisibility(View.VISIBLE);
                            String prompt = getString(R.string.logmode_enable) + logPath + "/logger/";
                            ToastUtil.showAppToast(getContext(), prompt);
                            // Stops further taps on the button once logging is on for this view.
                            openLogMode.setClickable(false);
                        }
                    }

                    // Shifts the window left by one and appends the current tap.
                    System.arraycopy(mClickTimeMills, 1, mClickTimeMills, 0, mClickTimeMills.length - 1);
                    mClickTimeMills[mClickTimeMills.length - 1] = SystemClock.uptimeMillis();

                    // For example, taps at uptimes 10000, 11000, 12000, 13000 and 14000 ms leave
                    // 10000 at index 0; since 10000 >= 14000 - 5000 = 9000, log mode arms. A first
                    // tap at 8000 would fail the test.
                    if (mClickTimeMills[0] >= SystemClock.uptimeMillis() - 5 * 1000) {
                        for (int i = 0; i < mClickTimeMills.length; i++) {
                            // Reset to zeros so that arming again needs five fresh taps.
                            mClickTimeMills[i] = 0;
                        }
                        ToastUtil.showAppToast(getContext(), getString(R.string.tip_logmode));
                        logMode = true;
                    }
                }
            });
        }

        if (verText != null) {
            String appVersion = "";
            try {
                // If the package lookup fails, the label shows " V" with an empty version.
                PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                if (info != null) {
                    appVersion = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = getString(R.string.about_version) + " V" + appVersion;
            verText.setText(version);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.PAGE_INFO;
    }


}
