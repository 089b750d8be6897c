/*
 * Singleton used for start and exit pingbacks. It adds nothing beyond GlobalParameters, whose
 * appendParameter it inherits as is.
 */
package org.velreren.android.pingback.parameters;

import org.velreren.android.pingback.annotations.GetInstance;

/**
 * 启动、退出公共参数<p>
 * 固定 {@link GlobalParameters}
 *
 */
public class StartExitCommonParameter extends GlobalParameters {
    private static volatile StartExitCommonParameter sInstance;

    private StartExitCommonParameter() {
    }

    /**
     * 获取单例对象
     *
     * @return {@link StartExitCommonParameter}
     */
    @GetInstance
    public static StartExitCommonParameter getInstance() {
        // The unlocked first check keeps calls lock-free once the instance exists.
        if (sInstance == null) {
            synchronized (StartExitCommonParameter.class) {
                if (sInstance == null)
                    sInstance = new StartExitCommonParameter();
            }
        }
        return sInstance;
    }
}
