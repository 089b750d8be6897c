package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.common.AppAuthInfo;

/**
 * 获取权限信息接口
 */
public interface AuthInfoProvider {

    /**
     * 获取权限信息
     *
     * @return 结果类
     */
    AppAuthInfo getAuthInfo();

    /**
     * 获取结果类task
     *
     * @return 获取结果类task
     */
    Task<IntentResult> getResultTask();
}
