package com.velreren.baselib.privacy.visit;

/**
 * Description: 隐私访问代理接口
 */
public interface PrivacyAccess {

    /**
     * 是否允许读
     *
     * @param tag 自定义标记字符串
     * @return true：允许读，false：禁止读
     */
    boolean isAllowed(String tag);

    /**
     * 获取访问频率等级
     *
     * @return 频率等级
     */
    int getIntervalLevel();

    /**
     * 是否需要权限
     *
     * @return true：是，false：否
     */
    boolean isReadWithPermission();

    /**
     * 获取对应的权限
     *
     * @return 权限名
     */
    String getPermission();

    /**
     * 获取执行读的时间戳,毫秒
     *
     * @return 毫秒时间戳
     */
    long getTimeStamp();
}
