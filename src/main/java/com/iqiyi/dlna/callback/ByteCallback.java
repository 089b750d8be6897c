/*
 * Callback interface that hands a single byte value back to its caller.
 */
package com.iqiyi.dlna.callback;

public interface ByteCallback {
    void onValue(byte b);
}
