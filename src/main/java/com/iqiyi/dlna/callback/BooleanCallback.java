/*
 * Callback interface that hands a single boolean result back to its caller.
 */
package com.iqiyi.dlna.callback;

public interface BooleanCallback {
    void onResult(boolean flag);
}
