/*
 * Holds the product-line parameter appender that pingbacks use: a static slot callers can fill
 * with their own PingbackParameterAppender, with a shared DefaultP1Parameters instance used while
 * the slot is empty. The default appender adds mode, MAC and Wi-Fi MAC, Android ID, IMEI, iqid,
 * biqid, phone key, model and network type, drawn from the pingback context, Build and helper
 * utilities.
 */
package org.velreren.android.pingback.params;

import android.os.Build;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.context.PingbackContextHolder;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.video.DeviceIdFacade;

/**
 * 产品线通用参数<p>
 * 1. 默认添加以下参数
 * <ul>
 * <li>mod (mode)
 * <li>mac_address
 * <li>android_id
 * <li>imei
 * <li>iqid
 * <li>biqid
 * <li>mkey (phone type key)
 * <li>model
 * <li>wifimac
 * <li>ntwk (network type)
 * </ul>
 * <p>
 * 2. 可通过 {@link #setProductCommonParameters(PingbackParameterAppender)} 设置
 *
 */
public class ProductCommonParameters {

    /**
     * Created once when the class loads and returned by every get() call while no override is set.
     */
    private static final PingbackParameterAppender DEFAULT_P1_PARAMETERS = new DefaultP1Parameters();
    /**
     * Null means no override is set.
     */
    private static PingbackParameterAppender sProductCommonParameters = null;

    private ProductCommonParameters() {
    }

    /**
     * 获取产品线通用参数
     */
    public static PingbackParameterAppender get() {
        return sProductCommonParameters != null ? sProductCommonParameters : DEFAULT_P1_PARAMETERS;
    }

    /**
     * 设置产品线通用参数
     *
     * @param productCommonParameters {@link PingbackParameterAppender}
     */
    public static void setProductCommonParameters(PingbackParameterAppender productCommonParameters) {
        // Passing null clears an earlier override, and get() falls back to the default appender.
        ProductCommonParameters.sProductCommonParameters = productCommonParameters;
    }

    public static class DefaultP1Parameters extends BaseCommonParameterAppender {
        @Override
        public boolean appendParameter(Pingback pingback) {
            PingbackContext context = PingbackManager.getPingbackContext();
            pingback.addParamIfNotContains("mod", context.getMode())
                    .addParamIfNotContains("mac_address", context.getMacAddress())
                    .addParamIfNotContains("android_id", context.getAndroidId())
                    .addParamIfNotContains("imei", context.getImei())
                    .addParamIfNotContains("iqid", DeviceIdFacade.getIqid(PingbackContextHolder.getContext()))
                    .addParamIfNotContains("biqid", DeviceIdFacade.getDeviceId(PingbackContextHolder.getContext()))
                    .addParamIfNotContains("mkey", context.getParamKeyPhone())
                    .addParamIfNotContains("model", Build.MODEL)
                    .addParamIfNotContains("wifimac", PingbackNetworkUtils.getWifiMac(context.getContext()))
                    .addParamIfNotContains("ntwk", PingbackNetworkUtils.getNetworkType(PingbackContextHolder.getContext()));
            // Returns true regardless of which values were found.
            return true;
        }
    }
}
