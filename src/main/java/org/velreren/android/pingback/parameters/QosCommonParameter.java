/*
 * Singleton with no keys of its own. It inherits appendParameter from GlobalParameters unchanged,
 * so a QoS pingback receives only the common field set from it.
 */
package org.velreren.android.pingback.parameters;

import org.velreren.android.pingback.annotations.GetInstance;

/**
 * Qos 通用参数<p>
 * 固定 {@link GlobalParameters}
 *
 */
public class QosCommonParameter extends GlobalParameters {
    private static volatile QosCommonParameter sInstance;

    private QosCommonParameter() {
    }

    /**
     * 获取单例对象
     *
     * @return {@link QosCommonParameter}
     */
    @GetInstance
    public static QosCommonParameter getInstance() {
        if (sInstance == null) {
            synchronized (QosCommonParameter.class) {
                // Rechecked under the class lock so concurrent first callers share one instance.
                if (sInstance == null)
                    sInstance = new QosCommonParameter();
            }
        }
        return sInstance;
    }
}
