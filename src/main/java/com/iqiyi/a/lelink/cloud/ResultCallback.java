/*
 * Receives the outcome of an asynchronous operation, such as a device load or save.
 */
package com.iqiyi.a.lelink.cloud;

public interface ResultCallback {
	void onResult(OperationResult result);
}
