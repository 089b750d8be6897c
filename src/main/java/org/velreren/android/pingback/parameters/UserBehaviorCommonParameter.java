/*
 * Singleton appender for user-behavior pingbacks that builds its whole parameter set itself
 * instead of extending GlobalParameters. It reads the shared pingback context once, stamps rn with
 * the current time, and chains sixteen addParamIfNotContains calls on the pingback. The device
 * model comes from Build. Network type, iqid and biqid each take the Android Context from
 * PingbackContextHolder.
 */
package org.velreren.android.pingback.parameters;

import android.os.Build;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.annotations.GetInstance;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.context.PingbackContextHolder;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.params.BaseCommonParameterAppender;
import org.velreren.video.DeviceIdFacade;

/**
 * UserBehavior 通用参数<p>
 * 添加以下参数：
 * <ul>
 * <li>p1 (product type)
 * <li>u (QiyiId)
 * <li>pu (userid)
 * <li>v (client version)
 * <li>rn (random number)
 * <li>de (sid)
 * <li>hu (hardware unique)
 * <li>mkey (phone type key)
 * <li>stime (local create time)
 * <li>mod (mode)
 * <li>ua_model (UserAgent model)
 * <li>net_work (network type)
 * <li>qyidv2 (QYID v2.0)
 * <li>dfp (device fingerprint)
 * <li>iqid
 * <li>biqid
 * </ul>
 *
 */
public class UserBehaviorCommonParameter extends BaseCommonParameterAppender {
    /**
     * Volatile, so the double-checked getInstance never hands out a partly built object.
     */
    private static volatile UserBehaviorCommonParameter sInstance;

    private UserBehaviorCommonParameter() {
    }

    /**
     * 获取单例对象
     *
     * @return {@link UserBehaviorCommonParameter}
     */
    @GetInstance
    public static UserBehaviorCommonParameter getInstance() {
        if (sInstance == null) {
            synchronized (UserBehaviorCommonParameter.class) {
                if (sInstance == null)
                    sInstance = new UserBehaviorCommonParameter();
            }
        }
        return sInstance;
    }

    @Override
    public boolean appendParameter(Pingback pingback) {
        PingbackContext context = PingbackManager.getPingbackContext();
        // rn is the current wall-clock time in milliseconds as a decimal string, read when
        // parameters are appended. stime instead comes from pingback.getCreateAt(), so the two
        // values can differ.
        String rn = String.valueOf(System.currentTimeMillis());

        // p1 is added first here, unlike GlobalParameters' order. Beyond the shared keys, this set
        // also carries hu, mkey, mod, ua_model, net_work, qyidv2, iqid and biqid.
        pingback.addParamIfNotContains("p1", context.getP1())
                .addParamIfNotContains("u", context.getQiyiId())
                .addParamIfNotContains("pu", context.getUid())
                .addParamIfNotContains("v", context.getClientVersion())
                .addParamIfNotContains("rn", rn)
                .addParamIfNotContains("de", context.getSid())
                .addParamIfNotContains("hu", context.getHu())
                .addParamIfNotContains("mkey", context.getParamKeyPhone())
                .addParamIfNotContains("stime", String.valueOf(pingback.getCreateAt()))
                .addParamIfNotContains("mod", context.getMode())
                .addParamIfNotContains("ua_model", Build.MODEL)
                .addParamIfNotContains("net_work", PingbackNetworkUtils.getNetworkType(PingbackContextHolder.getContext()))
                .addParamIfNotContains("qyidv2", context.getQyIdV2())
                .addParamIfNotContains("dfp", context.getDfp())
                .addParamIfNotContains("iqid", DeviceIdFacade.getIqid(PingbackContextHolder.getContext()))
                .addParamIfNotContains("biqid", DeviceIdFacade.getDeviceId(PingbackContextHolder.getContext()));
        // Always reports true; none of the lookups above change the return value.
        return true;
    }
}
