/*
 * Callback that hands an activity result, with its request code, result code and Intent, to a
 * handler.
 */
package com.iqiyi.amoeba.livecast;

import android.app.Activity;
import android.content.Intent;

public interface ScanResultHandler {
    void handleScanResult(Activity activity, int requestCode, int resultCode, Intent data);
}
