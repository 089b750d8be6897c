/*
 * Runs a network diagnosis screen that first checks that its native libraries are present. When
 * NetDoctorHelper.checkLibsReady() fails, it downloads them through ConfigDownloader and switches
 * between the loading, error and main views. Download and diagnosis progress arrive through
 * listener callbacks and are posted to ProgressHandler, which updates the bars only while the
 * fragment is added. Starting a diagnosis checks an optional phone contact, then calls
 * NetDoctorHelper init followed by startDetect. onDetectResult either closes the screen on success
 * or shows the failure text, which the submit button writes to a file and shares. While a
 * diagnosis or download runs, back asks for confirmation before cancelling.
 */
package com.iqiyi.amoeba.netdoctor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.FileDeleteExecutor;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class NetDoctorFragment extends BaseFragment implements View.OnClickListener,
        ConfigDownloadListener, NetDoctorHelper.DetectCallback {
    private static final String TAG = "AMB_NETDOC_NetDoctorFragment";
    /**
     * Message codes for ProgressHandler. The refresh message redraws diagnosis progress from
     * diagnoseProgress, and the download message carries its percentage in msg.obj.
     */
    private static final int MSG_REFRESH_PROGRESS = 0x0101;
    /**
     * Shared by saveLogToFile, which writes netdoctor_ files here, and by the start button, which
     * deletes files with that prefix before a new run.
     */
    private static final String LOG_DIR = StoragePaths.getRootDir() + "log/";
    private static final int MSG_SET_DOWNLOAD_PROGRESS = 0x0102;

    private TextView contentText;
    private ViewGroup startGroup;
    private Button startButton;

    private ViewGroup diagnosingGroup;
    private ProgressBar diagnosingProgressBar;
    private TextView diagnosingProgressText;

    private ViewGroup failedGroup;
    private Button submitButton;

    /**
     * True from a successful startDetect until onDetectResult. Together with a non-null
     * downloadTask, it decides whether back press asks for confirmation.
     */
    private boolean diagnosing = false;
    private TextView contactInfo;
    /**
     * The last value from onProgress, truncated to an int and read when a refresh message is
     * handled.
     */
    private int diagnoseProgress = 0;

    private NetDoctorHelper netDoctorHelper;

    /**
     * Set only on a failed result. The submit button writes it out, and that button is shown only
     * after such a failure.
     */
    private String resultText;

    /**
     * Built with the no-argument Handler constructor during field initialization, so it delivers
     * to the Looper of the thread that constructs the fragment.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    private View loadingView;
    private View loadErrorView;
    private View mainView;

    private TextView loadingProgressText;
    private ProgressBar loadingProgressBar;
    private Button restartButton;

    /**
     * Non-null only while a library download is running. It is cleared in onDownloadResult and in
     * stopAndFinish.
     */
    private ConfigDownloader downloadTask;

    public static NetDoctorFragment newInstance() {
        return new NetDoctorFragment();
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.rpageZcdWlzd;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentText = view.findViewById(R.id.tv_net_doctor_content);
        contentText.setMovementMethod(new ScrollingMovementMethod());

        startGroup = view.findViewById(R.id.group_start_diagnose);
        startButton = view.findViewById(R.id.bt_start_diagnose);
        startButton.setOnClickListener(this);

        diagnosingGroup = view.findViewById(R.id.group_diagnosing);
        diagnosingProgressBar = view.findViewById(R.id.progress_diagnose);
        diagnosingProgressText = view.findViewById(R.id.tv_diagnosing_progress);

        failedGroup = view.findViewById(R.id.group_failed);
        submitButton = view.findViewById(R.id.submit_failed_send_result);
        submitButton.setOnClickListener(this);

        contactInfo = view.findViewById(R.id.nd_contact_info);

        loadingView = view.findViewById(R.id.layout_nd_loading);
        loadErrorView = view.findViewById(R.id.layout_nd_load_error);
        mainView = view.findViewById(R.id.layout_nd_main);

        loadingProgressText = view.findViewById(R.id.tv_nd_loading_progress);
        loadingProgressBar = view.findViewById(R.id.progress_nd_loading);

        restartButton = view.findViewById(R.id.bt_restart_loading);
        restartButton.setOnClickListener(this);

        netDoctorHelper = new NetDoctorHelper(getContext(), this);

        // The libraries are missing, so only the loading view is shown and a download starts. Its
        // progress and result return through onDownloadProgress and onDownloadResult, because this
        // fragment is the downloader's listener.
        if (!NetDoctorHelper.checkLibsReady()) {
            loadingView.setVisibility(View.VISIBLE);
            loadErrorView.setVisibility(View.GONE);
            mainView.setVisibility(View.GONE);
            AlogLogger.info(TAG, "onViewCreated: checkNetDoctorLibs failed, now start loading...");

            downloadTask = new ConfigDownloader(this);
            ConfigUtil.loadConfig(getContext(), 2, downloadTask);
        } else {
            loadingView.setVisibility(View.GONE);
            loadErrorView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returning true consumes the back press. When a download and a diagnosis are both active,
        // the download texts are used.
        if (diagnosing || downloadTask != null) {

            AmobaDialog dialog = new AmobaDialog()
                    .setTitle(getString(downloadTask != null ? R.string.netdoctor_stop_download_nd_dialog_title : R.string.netdoctor_stop_diagnosing_dialog_title))
                    .setMessage(getString(downloadTask != null ? R.string.netdoctor_stop_download_nd_dialog_content : R.string.netdoctor_stop_diagnosing_dialog_content))
                    .setNegativeButton(getString(R.string.netdoctor_stop_diagnosing_dialog_negative), null)
                    .setPositiveButton(getString(R.string.netdoctor_stop_diagnosing_dialog_positive), () -> stopAndFinish())
                    ;

            // Stops the dialog from being dismissed by back or an outside touch, so the user must
            // pick one of its two buttons.
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "StopNetdoctorDialog");

            return true;
        }

        return false;
    }

    /**
     * Cancels the download first and clears downloadTask, then stops a running detection without
     * waiting. It closes the activity whether or not anything was running.
     */
    private void stopAndFinish() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        if (diagnosing) {
            netDoctorHelper.stopDetectAsync();
        }

        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Drops queued progress messages so none are handled after destruction. ProgressHandler's
        // weak reference and isAdded check cover any posted later.
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void sendRefreshMessage() {
        Message msg = progressHandler.obtainMessage();
        msg.what = MSG_REFRESH_PROGRESS;
        progressHandler.sendMessage(msg);
    }

    private void sendProgressMessage(int progress) {
        Message msg = progressHandler.obtainMessage();
        msg.what = MSG_SET_DOWNLOAD_PROGRESS;
        // Boxed because msg.obj holds an Object, and handleMessage unboxes it with an Integer
        // cast.
        msg.obj = new Integer(progress);

        progressHandler.sendMessage(msg);
    }

    private void updateDiagnosingProgress() {
        diagnosingProgressText.setText(getString(R.string.netdoctor_diagnosing_progress, diagnoseProgress));
        diagnosingProgressBar.setProgress(diagnoseProgress);
    }

    /**
     * getString needs an attached fragment, so the update is skipped once getActivity() is null.
     * Other exceptions are printed and ignored.
     */
    private void updateLoadingProgress(int progress) {
        if (getActivity() != null) {
            try {
                loadingProgressText.setText(getString(R.string.netdoctor_diagnosing_progress, progress));
                loadingProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetectResult(boolean isSuccess, String result) {
        // Cleared first so that back no longer offers to stop. The UI changes are posted with
        // runOnUiThread, and if the activity is gone the result is dropped without storing
        // resultText.
        diagnosing = false;
        if (getActivity() != null) {
            if (isSuccess) {
                // Submission successfully returned.
                getActivity().runOnUiThread(() -> showSubmitSuccess());
            } else {
                this.resultText = result;
                getActivity().runOnUiThread(() -> showDiagnoseFailure(result));
            }
        }
    }

    /**
     * Finishing the activity returns to the previous screen, so the toast is the only
     * confirmation.
     */
    private void showSubmitSuccess() {
        ToastUtil.showLongToast(getContext(), getString(R.string.netdoctor_submit_success_toast));

        // Now we should go back to the parent page.
        getActivity().finish();
    }

    private void showDiagnoseFailure(String result) {
        contentText.setVisibility(View.VISIBLE);
        contentText.setText(result);

        diagnosingGroup.setVisibility(View.GONE);
        failedGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(float progress) {
        // The cast truncates, so 99.7 becomes 99. At 100 or above no refresh is posted, and the
        // bar keeps its last lower value until onDetectResult replaces the view.
        diagnoseProgress = (int) progress;
        if (diagnoseProgress < 100) {
            sendRefreshMessage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start_diagnose:
                // 1. Hide the keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (imm != null && view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // An empty contact is accepted, but a non-empty one must pass
                // PhoneNumberUtils.isGlobalPhoneNumber. For example, "+1234567" passes and "abc"
                // fails.
                String contact = contactInfo.getText().toString().trim();

                // 2. See if the contact is blank or a valid phone.
                if (contact != null && !contact.isEmpty() && !PhoneNumberUtils.isGlobalPhoneNumber(contact)) {
                    ToastUtil.showLongToast(getContext(), getString(R.string.netdoctor_invalid_phone_number));
                    break;
                }

                // 3. Now we can start diagnose. Initialize.
                if (!netDoctorHelper.init(contact) || !netDoctorHelper.startDetect()) {
                    ToastUtil.showLongToast(getContext(), getString(R.string.netdoctor_initialize_failed));
                    break;
                }

                diagnosing = true;

                // 4. Refresh UI
                FileDeleteExecutor.submitDelete(LOG_DIR, true, "netdoctor_");
                startGroup.setVisibility(View.GONE);
                diagnosingGroup.setVisibility(View.VISIBLE);
                sendRefreshMessage();

                QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdWlzd, "", TrackingKeys.rpageZcdWlzd, TrackingKeys.netdoctorDiagnose);
                break;

            case R.id.submit_failed_send_result:
                // Share the file
                String path = saveLogToFile(resultText);
                FileActions.shareFile(getContext(), path);

                QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdWlzd, "", TrackingKeys.rpageZcdWlzd, TrackingKeys.netdoctorSendResult);
                break;

            case R.id.bt_restart_loading:
                // Resets the bar so that a retry does not start from the previous attempt's
                // percentage.
                updateLoadingProgress(0);
                loadingView.setVisibility(View.VISIBLE);
                loadErrorView.setVisibility(View.GONE);
                mainView.setVisibility(View.GONE);
                downloadTask = new ConfigDownloader(this);
                ConfigUtil.loadConfig(getContext(), 2, downloadTask);

                QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdWlzd, "", TrackingKeys.rpageZcdWlzd, TrackingKeys.netdoctorRetry);
                break;
        }
    }

    /**
     * Synchronized on the class, so calls never write at the same time. The file is named LOG_DIR
     * + "netdoctor_" + timestamp + ".txt", and the method returns null on unmounted storage or an
     * IOException. getBytes encodes with the platform default charset.
     */
    private synchronized static String saveLogToFile(String log) {
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File logDir = new File(LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            String timeStamp = DateUtil.formatDateTimeForFileName(System
                    .currentTimeMillis());
            path = LOG_DIR + "netdoctor_" + timeStamp + ".txt";
            File logFile = new File(path);
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(log.getBytes());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }
        } else {
            AlogLogger.error(TAG, "Failed to read SD card!");
        }
        return path;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_netdoctor;
    }

    @Override
    public void onDownloadProgress(long totalSize, long downloadedSize) {
        AlogLogger.debug(TAG, "onDownloadProgress: total: " + totalSize + ", progress: " + downloadedSize);
        if (totalSize != 0L) {
            // Computed in long before the cast. For example, 512000 of 2048000 bytes gives
            // 51200000 / 2048000 = 25. A zero total is skipped, which avoids dividing by zero.
            int progress = (int) (downloadedSize * 100 / totalSize);
            sendProgressMessage(progress);
        }
    }

    @Override
    public void onDownloadResult(boolean isSuccess, ConfigDownloader.ConfigDownloadResult error) {
        AlogLogger.debug(TAG, "onDownloadResult: isSuccess: " + isSuccess + ", errorCode: " + error);
        // Reported for success and failure alike.
        QosReporter.getInstance().postLazyLoadQos(
                "netdoctor",
                error
        );

        if (isSuccess) {
            NetDoctorHelper.deleteLibs();
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showLoadState(isSuccess));
        }

        // Cleared even when no activity is attached, so back press stops offering to cancel the
        // download.
        downloadTask = null;
    }

    private void showLoadState(boolean isSuccess) {
        if (isSuccess) {
            // Show
            loadingView.setVisibility(View.GONE);
            loadErrorView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
        } else {
            // Error
            loadingView.setVisibility(View.GONE);
            loadErrorView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragment weakly so that queued messages do not keep it alive. Updates are skipped
     * when the fragment is gone or not added.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<NetDoctorFragment> fragmentRef;


        ProgressHandler(NetDoctorFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NetDoctorFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                switch (msg.what) {
                    case MSG_REFRESH_PROGRESS:
                        fragment.updateDiagnosingProgress();
                        break;

                    case MSG_SET_DOWNLOAD_PROGRESS:
                        fragment.updateLoadingProgress((Integer) msg.obj);
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
