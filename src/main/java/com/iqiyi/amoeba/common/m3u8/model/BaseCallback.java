/*
 * Reports how a job ends: failure with its cause, or completion.
 */
package com.iqiyi.amoeba.common.m3u8.model;

public interface BaseCallback {
    void onError(Throwable throwable);

    void onComplete();
}
