/*
 * Singleton appender for player pingbacks. It adds only hu from the shared pingback context and
 * then delegates to GlobalParameters for the common fields; unlike the activity and event
 * appenders, it adds no qyidv2.
 */
package org.velreren.android.pingback.parameters;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.annotations.GetInstance;
import org.velreren.android.pingback.context.PingbackContext;

/**
 * Player通用参数<p>
 * 在 {@link GlobalParameters} 基础上新增了以下参数：
 * <ul>
 * <li>hu (hardware unique)
 * </ul>
 *
 */
public class PlayerCommonParameter extends GlobalParameters {
    private static volatile PlayerCommonParameter sInstance;

    /**
     * The constructor is private, so getInstance is the only way to obtain the appender.
     */
    private PlayerCommonParameter() {
    }

    /**
     * 获取单例对象
     *
     * @return {@link PlayerCommonParameter}
     */
    @GetInstance
    public static PlayerCommonParameter getInstance() {
        if (sInstance == null) {
            synchronized (PlayerCommonParameter.class) {
                if (sInstance == null)
                    sInstance = new PlayerCommonParameter();
            }
        }
        return sInstance;
    }

    @Override
    public boolean appendParameter(Pingback pingback) {
        PingbackContext context = PingbackManager.getPingbackContext();
        pingback.addParamIfNotContains("hu", context.getHu());
        // Reports whatever GlobalParameters.appendParameter returns, which is true.
        return super.appendParameter(pingback);
    }
}
