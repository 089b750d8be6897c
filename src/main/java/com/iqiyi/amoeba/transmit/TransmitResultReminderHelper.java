/*
 * Turns the final outcome of a send or a receive into user feedback and then files a transfer
 * report. The three shorter entry points fill in defaults and all lead into showResultDetailed. It
 * picks, by direction and result, a long toast, a non-cancelable failure dialog or, for a
 * successful receive, a summary dialog. Most messages embed the code from ResultCodeHelper.
 * Dialogs are shown on the activity that ActivityHolder holds, cast to BaseActivity, and
 * confirming the receive summary opens ReceiveActivity.
 */
package com.iqiyi.amoeba.transmit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.stats.TransInfoManager;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

public class TransmitResultReminderHelper {

    /**
     * Passes fromIOSFolder as false. The receive-success dialog then gets a null file name and a
     * total size of 0.
     */
    public static void showResult(Context context, boolean isReceiver, EventListener2.ResourceResult2 result, int fileCount) {
        showResultWithFlag(context, isReceiver, result, fileCount, false);
    }

    /**
     * fromIOSFolder changes only the sender's transmit-reject message.
     */
    public static void showResultWithFlag(Context context, boolean isReceiver, EventListener2.ResourceResult2 result, int fileCount, boolean fromIOSFolder) {
        showResultDetailed(context, isReceiver, result, null, fileCount, 0, fromIOSFolder);
    }

    /**
     * Supplies the file name and total byte size that the receive-success dialog shows.
     */
    public static void showResultWithFile(Context context, boolean isReceiver, EventListener2.ResourceResult2 result, String fileName, int fileCount, long totalSize) {
        showResultDetailed(context, isReceiver, result, fileName, fileCount, totalSize, false);
    }

    /**
     * A null context skips the feedback. The report is skipped too, because the method returns
     * before the report step.
     */
    public static void showResultDetailed(Context context, boolean isReceiver, EventListener2.ResourceResult2 result, String fileName, int fileCount, long totalSize, boolean fromIOSFolder) {
        if (context == null) {
            AlogLogger.error("AMB_TRANS_TransmitResultReminderHelper", "no context to show " + result);
            return;
        }
        // Fetched once at the start. Only the dialog branches and the final report use it.
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (!isReceiver) {
            switch (result) {
                case RESOURCE_RESULT_SUCCESS:
                    ToastUtil.showLongToast(context, context.getString(R.string.send_success_toast));
                    break;
                case RESOURCE_RESULT_FAIL_FREE_SPACE:
                    ToastUtil.showLongToast(context, context.getString(R.string.send_fail_free_space, ResultCodeHelper.computeResultCode(result, context)));
                    break;
                case RESOURCE_RESULT_USER_CANCEL:
                    // A sender cancel has three cases: cancelled by us before connecting, with no
                    // code shown; cancelled by us later; or cancelled by the peer. The last two
                    // name the file count through the plural resource, so a fileCount of 3 selects
                    // the plural form for three.
                    if (TransferState.getInstance().wasCancelledByUs()) {
                        if (TransferState.getInstance().wasCancelledAtStartup()) {
                            ToastUtil.showLongToast(context, context.getString(R.string.send_cancelled_before_connected_toast));
                        } else {
                            ToastUtil.showLongToast(context,
                                    context.getString(R.string.send_cancelled_by_self_toast, context.getResources().getQuantityString(R.plurals.text_file, fileCount, fileCount), ResultCodeHelper.computeResultCode(result, context)));
                        }
                    } else {
                        ToastUtil.showLongToast(context,
                                context.getString(R.string.send_cancelled_by_peer_toast, context.getResources().getQuantityString(R.plurals.text_file, fileCount, fileCount), ResultCodeHelper.computeResultCode(result, context)));
                    }
                    break;
                case RESOURCE_RESULT_USER_REJECT:
                    ToastUtil.showLongToast(context, context.getString(R.string.send_rejected_by_peer_toast, ResultCodeHelper.computeResultCode(result, context)));
                    break;
                case RESOURCE_RESULT_TRASMIT_REJECT:
                    // A transfer from an iOS folder gets its own rejection text, and the code is
                    // the same either way.
                    if (fromIOSFolder) {
                        ToastUtil.showLongToast(context, context.getString(R.string.send_rejected_by_ios_folder_unsupported, ResultCodeHelper.computeResultCode(result, context)));
                    } else {
                        ToastUtil.showLongToast(context, context.getString(R.string.send_rejected_by_transmit_toast, ResultCodeHelper.computeResultCode(result, context)));
                    }
                    break;
                case RESOURCE_RESULT_MESSAGE_SENT:
                    ToastUtil.showLongToast(context, context.getString(R.string.send_message_success));
                    break;
                // Every other send result gets a non-cancelable dialog whose single OK button only
                // dismisses it.
                default:
                    AmobaDialog sendFailDialog = new AmobaDialog()
                            .setMessage(context.getString(R.string.send_fail_default, ResultCodeHelper.computeResultCode(result, context)))
                            .setPositiveButton(context.getString(R.string.confirm_ok), null);
                    sendFailDialog.setCancelable(false);
                    sendFailDialog.show(((BaseActivity) activity).getSupportFragmentManager(), "SendFailedDialog");
                    break;
            }
        } else {
            switch (result) {
                case RESOURCE_RESULT_SUCCESS:
                    // Only a successful receive uses fileName and totalSize.
                    showReceiveResultAlert(context, fileName, fileCount, totalSize);
                    break;
                case RESOURCE_RESULT_FAIL_FREE_SPACE:
                    ToastUtil.showLongToast(context, context.getString(R.string.receive_fail_free_space, ResultCodeHelper.computeResultCode(result, context)));
                    break;
                case RESOURCE_RESULT_USER_CANCEL:
                    if (TransferState.getInstance().wasCancelledByUs()) {
                        // The reason is written before computeResultCode runs so the code includes
                        // it. apply() updates the in-memory preferences at once, so the read that
                        // follows sees user (detail 2) or remote (detail 3). Example: with ordinal
                        // 3 and a cancel by us, the toast shows 3002.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("TransInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(TrackingKeys.resultReason, TrackingKeys.user).apply();
                        ToastUtil.showLongToast(context,
                                context.getString(R.string.receive_cancelled_by_self_toast,
                                        context.getResources().getQuantityString(R.plurals.text_file, fileCount, fileCount),
                                        ResultCodeHelper.computeResultCode(result, context)));
                    } else {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("TransInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(TrackingKeys.resultReason, TrackingKeys.remote).apply();
                        ToastUtil.showLongToast(context,
                                context.getString(R.string.receive_cancelled_by_peer_toast,
                                        context.getResources().getQuantityString(R.plurals.text_file, fileCount, fileCount),
                                        ResultCodeHelper.computeResultCode(result, context)));
                    }
                    break;
                case RESOURCE_RESULT_USER_REJECT:
                    ToastUtil.showLongToast(context, context.getString(R.string.receive_rejected_by_self_toast, ResultCodeHelper.computeResultCode(result, context)));
                    break;
                default:
                    // Any receive result not listed above is logged before the failure dialog
                    // appears.
                    AlogLogger.error("AMB_TRANS_TransmitResultReminderHelper", "result is " + result);
                    AmobaDialog receiveFailDialog = new AmobaDialog()
                            .setMessage(context.getString(R.string.receive_fail_default, ResultCodeHelper.computeResultCode(result, context)))
                            .setPositiveButton(context.getString(R.string.confirm_ok), null);
                    receiveFailDialog.setCancelable(false);
                    receiveFailDialog.show(((BaseActivity) activity).getSupportFragmentManager(), "ReceiveFailDialog");
                    break;
            }
        }
        // Runs after every branch: it loads the saved transfer info for the held activity and
        // reports it, whichever message was shown.
        TransInfoManager transInfoManager = new TransInfoManager();
        transInfoManager.fillParams(transInfoManager.loadInfo(activity));
        transInfoManager.report();
        AlogLogger.debug("AMB_TRANS_TransmitResultReminderHelper", "transmit Qos post success");
    }

    /**
     * Builds the summary from the file name, the pluralised count and the formatted total size.
     * setCancelable(false) means only its buttons close the dialog.
     */
    private static void showReceiveResultAlert(final Context context, String fileName, int fileCount, long totalSize) {
        String text = context.getString(R.string.alert_receive_result,
                fileName,
                context.getResources().getQuantityString(R.plurals.text_file, fileCount, fileCount),
                MediaFileUtils.formatFileSize(totalSize));
        Activity activity = ActivityHolder.getInstance().getActivity();
        // The positive button leads to the received files, and the negative OK button just closes
        // the dialog.
        AmobaDialog dialog = new AmobaDialog()
                .setMessage(text)
                .setPositiveButton(context.getString(R.string.alert_receive_result_positive_button), TransmitResultReminderHelper::onReceiveAlertConfirmed)
                .setNegativeButton(context.getString(R.string.confirm_ok), null);
        dialog.setCancelable(false);
        dialog.show(((BaseActivity) activity).getSupportFragmentManager(), "ReceiveFinishDialog");

        AlogLogger.error("AMB_TRANS_TransmitResultReminderHelper", "showAlert to: " + context);
    }

    /**
     * Releases the progress held by the application object, then moves to the receive page.
     */
    private static void onReceiveAlertConfirmed() {
        AmoebaApplication.getInstance().releaseProgress();
        TransmitResultReminderHelper.openReceiveActivity();
    }

    /**
     * Does nothing when no activity is held. Otherwise it clears the receive red-dot flag. If the
     * current activity is already ReceiveActivity, it also marks the page position as changed
     * before starting ReceiveActivity again.
     */
    private static void openReceiveActivity() {
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
            AppPreferences.getInstance().setShowReceiveRedDot(false);
            if (activity instanceof ReceiveActivity) {
                AppPreferences.getInstance().markReceivePagePositionChanged();
            }
            Intent intent = new Intent(activity, ReceiveActivity.class);
            activity.startActivity(intent);
        }
    }
}
