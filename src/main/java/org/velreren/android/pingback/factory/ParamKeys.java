/*
 * Fixed sets of parameter names that PingbackFactory hands to Pingback as signature keys for each
 * pingback kind.
 */
package org.velreren.android.pingback.factory;

/**
 * 预定义的签名所需参数
 */
final class ParamKeys {
    static final String[] pageParams = {"t", "rpage", "block", "rseat"};
    static final String[] ctParams = {"t", "ct"};
    static final String[] ctOnly = {"ct"};
    static final String[] tOnly = {"t"};
}
