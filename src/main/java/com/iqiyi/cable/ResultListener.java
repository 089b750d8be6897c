package com.iqiyi.cable;

/**
 * Result of a module call made through Cable.
 */
public interface ResultListener {
    void onSuccess(Object result);

    void onFail(Object result);
}
