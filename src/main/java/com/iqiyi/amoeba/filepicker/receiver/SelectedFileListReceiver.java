/*
 * Base receiver whose subclasses react to the "ACTION_CHOOSE_FILE_LIST_CHANGED" broadcast by
 * implementing onSelectedFileListChanged; any other action is ignored.
 */
package com.iqiyi.amoeba.filepicker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iqiyi.amoeba.common.log.AlogLogger;

public abstract class SelectedFileListReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION_CHOOSE_FILE_LIST_CHANGED")) {
            AlogLogger.info("AMB_FILE_SeletedFileListChangedBroadcastReceiver", "ACTION_CHOOSE_FILE_LIST_CHANGED--->>>");
            onSelectedFileListChanged();
        }
    }

    public abstract void onSelectedFileListChanged();
}
