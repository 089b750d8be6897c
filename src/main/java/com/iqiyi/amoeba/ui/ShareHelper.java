/*
 * Opens SendActivity in share mode for one file, but only after a chain of guards passes. If the
 * transfer state is off or still turning on, it shows an alert whose OK button refreshes the
 * calling activity. Otherwise it requires storage permission and a non-empty path, and it requires
 * that SendActivity is not already the held activity.
 */
package com.iqiyi.amoeba.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

public class ShareHelper {

    public static void shareFile(Activity activity, String path, int requestCode) {
        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        // Both OFF and TURING_ON block sharing; the dialog is the only feedback and nothing is
        // sent.
        if (status == TransferState.InitStatus.OFF
                || status == TransferState.InitStatus.TURING_ON) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onGroupOffConfirmed(activity, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.color_blue));
            return;
        }
        // A failed check ends the share here; nothing in this class resumes it after a permission
        // result for requestCode.
        if (!HomeHelper.ensureStoragePermission(activity, requestCode)) {
            return;
        }

        if (TextUtils.isEmpty(path)) {
            return;
        }

        Activity act = ActivityHolder.getInstance().getActivity();
        // Keeps a second SendActivity from being stacked when one is already the activity held by
        // ActivityHolder.
        if (act instanceof SendActivity) {
            return;
        }

        Intent intent = new Intent(activity, SendActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("isShare", true);
        activity.startActivity(intent);
    }

    private static void onGroupOffConfirmed(Activity activity, DialogInterface dialog, int which) {
        HomeHelper.refreshActivity(activity);
    }
}
