/*
 * Singleton appender for event pingbacks. It writes the hu and qyidv2 context values first, then
 * lets GlobalParameters append the shared set (u, pu, rn, p1, v, dfp, de, stime) to the same
 * pingback.
 */
package org.velreren.android.pingback.parameters;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.annotations.GetInstance;
import org.velreren.android.pingback.context.PingbackContext;

/**
 * 事件通用参数<p>
 * 在 {@link GlobalParameters} 基础上，添加了以下参数：
 * <ul>
 * <li>hu (hardware unique)
 * <li>qyidv2 (QYID v2.0)
 * </ul>
 */
public class EvtCommonParameter extends GlobalParameters {
    private static volatile EvtCommonParameter sInstance;

    private EvtCommonParameter() {
    }

    /**
     * 获取单例对象
     *
     * @return {@link EvtCommonParameter}
     */
    @GetInstance
    public static EvtCommonParameter getInstance() {
        if (sInstance == null) {
            synchronized (EvtCommonParameter.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (sInstance == null)
                    sInstance = new EvtCommonParameter();
            }
        }
        return sInstance;
    }

    @Override
    public boolean appendParameter(Pingback pingback) {
        PingbackContext context = PingbackManager.getPingbackContext();
        pingback.addParamIfNotContains("hu", context.getHu())
                .addParamIfNotContains("qyidv2", context.getQyIdV2());
        // Because the parent runs last, this method returns true once both steps finish.
        return super.appendParameter(pingback);
    }
}
