package com.velreren.baselib.privacy;

import android.content.Context;

/**
 * 隐私策略接口，通过setPolicy()设置进去
 */
public interface PrivacyPolicy {
    /**
     * 获取时间间隔
     *
     * @param intervalLevel 间隔等级
     * @return 限制时间
     */
    long getLimitSeconds(int intervalLevel);

    /**
     * 隐私访问策略是否生效
     *
     * @return true:生效 false:不生效
     */
    boolean isLicensed();

    /**
     * 是否允许访问隐私信息
     *
     * @param context context
     * @return true/false
     */
    boolean isPrivacyAllowed(Context context);

    /**
     * Context that PrivacyChecker passes to its permission check.
     */
    Context getContext();
}
