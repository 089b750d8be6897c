/*
 * Relays package added, replaced and removed broadcasts to an optional PackageListener. It passes
 * along the intent's data string, which for these actions is the package Uri string, such as
 * "package:<name>". Other actions are ignored, and events are dropped while no listener is set.
 */
package com.iqiyi.amoeba.filepicker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class PackageReceiver extends BroadcastReceiver {
    /**
     * Can be set at any time; while it is null, broadcasts are only logged.
     */
    PackageListener listener = null;

    public void setListener(PackageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getDataString();
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            AlogLogger.debug("AMB_FILE_PackageReceiver", "onReceive: PACKAGE_ADDED: " + packageName);
            if (listener != null) {
                listener.onPackageAdded(packageName);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            AlogLogger.debug("AMB_FILE_PackageReceiver", "onReceive: PACKAGE_REPLACED: " + packageName);
            if (listener != null) {
                listener.onPackageReplaced(packageName);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            AlogLogger.debug("AMB_FILE_PackageReceiver", "onReceive: PACKAGE_REMOVED: " + packageName);
            if (listener != null) {
                listener.onPackageRemoved(packageName);
            }
        }
    }

    public interface PackageListener {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);

        void onPackageReplaced(String packageName);
    }
}
