package com.velreren.security.fingerprint.action;

/**
 * Result of a fingerprint request.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailed(String errMsg);
}
