package org.velreren.android.pingback.parameters;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.params.BaseCommonParameterAppender;

/**
 * 公共参数<p>
 * 公共参数的添加顺序是固定的
 * <ul>
 * <li>u (QiyiId)
 * <li>pu (userid)
 * <li>rn (random number)
 * <li>p1 (product type)
 * <li>v (client version)
 * <li>dfp (device fingerprint)
 * <li>de (sid)
 * <li>stime (local create time)
 * </ul>
 *
 */
public class GlobalParameters extends BaseCommonParameterAppender {
    @Override
    public boolean appendParameter(Pingback pingback) {
        PingbackContext context = PingbackManager.getPingbackContext();
        // rn is the current wall-clock time in milliseconds, not a random value, while stime below
        // is the pingback's own creation time.
        String rn = String.valueOf(System.currentTimeMillis());

        // Keys already on the pingback keep their value, so subclasses that add keys first win.
        pingback.addParamIfNotContains("u", context.getQiyiId())
                .addParamIfNotContains("pu", context.getUid())
                .addParamIfNotContains("rn", rn)
                .addParamIfNotContains("p1", context.getP1())
                .addParamIfNotContains("v", context.getClientVersion())
                .addParamIfNotContains("dfp", context.getDfp())
                .addParamIfNotContains("de", context.getSid())
                .addParamIfNotContains("stime", String.valueOf(pingback.getCreateAt()));
        // Always reports success, and subclasses that return super's result inherit this.
        return true;
    }
}
