package com.huawei.hms.nearby;

import android.content.Intent;

public class IntentResult {

    public Intent intent;

    public int resultCode;

    public IntentResult(int statusCode, Intent intent) {
        resultCode = statusCode;
        this.intent = intent;
    }

    /**
     * Keeps no intent, so getIntent returns null; the reason text is not stored.
     */
    public IntentResult(int code, String errorReason) {
        resultCode = code;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isUpdateRequired() {
        // 1212 means the kit has to be updated, so retrying is pointless
        return resultCode == 1212;
    }

}
