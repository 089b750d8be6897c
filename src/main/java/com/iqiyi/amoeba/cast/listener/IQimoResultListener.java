/*
 * Callback receiving one QimoActionBaseResult; @Keep stops shrinking from removing it.
 */
package com.iqiyi.amoeba.cast.listener;

import androidx.annotation.Keep;

@Keep
public interface IQimoResultListener {
    void onQimoResult(QimoActionBaseResult result);
}
