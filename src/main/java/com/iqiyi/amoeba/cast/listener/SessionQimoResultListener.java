/*
 * Callback receiving a QimoActionBaseResult together with its session string.
 */
package com.iqiyi.amoeba.cast.listener;

public interface SessionQimoResultListener {
    void onQimoResult(QimoActionBaseResult result, String session);
}
