/*
 * Builds preconfigured Pingback requests for each kind of event. buildPingback does the shared
 * setup. It prefixes relative paths with the base URL from PingbackManager2 and takes a Pingback
 * from obtain(). It sets POST, copies the caller's parameters, and then sets "t", the common
 * parameter processor, a tag, the signature key set and whether the pingback may be cached. Each
 * public factory then adds its own traits, such as guaranteed delivery, retry, locking, a "ct"
 * value or a delay.
 */
package org.velreren.android.pingback.factory;

import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.processor.CommonParamsProcessor;

/**
 * Pingback 工厂类，统一处理默认参数等
 */
public final class PingbackFactory {

    public static Pingback createStartupExit(Map<String, String> param) {
        // Type "3" on /b, with only t signed, cacheable and guaranteed. The V2 variant below
        // differs only by using type "14".
        return buildPingback("3", "/b", param, true, ParamKeys.tOnly, "startupexit_pbcldctr")
                .setGuaranteed(true);
    }

    public static Pingback createStartupExitV2(Map<String, String> param) {
        return buildPingback("14", "/b", param, true, ParamKeys.tOnly, "startupexit_pbcldctr")
                .setGuaranteed(true);
    }

    public static Pingback createActPingback(String t, Map<String, String> param) {
        return buildPingback(t, "/act", param, true, ParamKeys.pageParams, "act_pbcldctr")
                .withRetry();
    }

    public static Pingback createActPingbackWithParams(String t, String rpage, String block, String rseat, Map<String, String> param) {
        // Null arguments add nothing, so any rpage, block or rseat value taken from the caller's
        // map stands.
        Pingback pingback = createActPingback(t, param);
        if (rpage != null) {
            pingback.addParam("rpage", rpage);
        }
        if (block != null) {
            pingback.addParam("block", block);
        }
        if (rseat != null) {
            pingback.addParam("rseat", rseat);
        }
        return pingback;
    }

    public static Pingback createPlayerPingback(String t, Map<String, String> param) {
        return buildPingback(t, "/b", param,
                true,
                ParamKeys.tOnly, "player_pbcldctr")
                .setLocked(true)
                .setGuaranteed(true);
    }

    public static Pingback createEvtPingback(String ct, Map<String, String> param) {
        // Sent with an empty t. The event code goes into ct, which is the only signed key, and evt
        // pingbacks are not cached.
        return buildPingback("", "/evt", param,
                false,
                ParamKeys.ctOnly, "evt_pbcldctr")
                .addParam("ct", ct);
    }

    public static Pingback createQosPingback(String ct, Map<String, String> param, long delay) {
        Pingback pingback = buildPingback("11", "/qos", param,
                false,
                ParamKeys.ctParams, "qos_pbcldctr")
                .addParam("ct", ct);
        // A delay of 0 or less skips setDelay and leaves whatever delay obtain() produced. For
        // example, a delay of 0 means setDelay is not called.
        if (delay > 0) {
            pingback.setDelay(delay);
        }
        return pingback;
    }

    /**
     * 组装公用部分
     */
    private static Pingback buildPingback(String t, String url, Map<String, String> param, boolean cacheable, String[] signParams, String tag) {
        // Any url starting with "http" (https included) is used as is. Otherwise "/act" becomes
        // getBaseUrl() + "/act".
        if (!url.startsWith("http")) {
            url = PingbackManager2.getBaseUrl() + url;
        }
        return Pingback.obtain()
                .setUrl(url)
                .setPostMethod()
                .addParams(param)
                .addParam("t", t)
                .setParamsHandler(CommonParamsProcessor.getInstance())
                .setTag(tag)
                .setSignatureKeys(signParams)
                .setCacheable(cacheable);
    }

}
