package org.velreren.android.pingback.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解打点字段任务集合
 */
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.CLASS)
public @interface PingbackContract {

    /**
     * 打点url
     * @return PingbackUrl
     */
    String url();

    /**
     * name
     * @return
     */
    String name() default "";

    /**
     * supportBatch
     * @return
     */
    boolean supportBatch() default true;

    /**
     * supportPost
     * @return
     */
    boolean supportPost() default true;

    /**
     * 是否使用对象池
     * @return
     */
    boolean useObjectPool() default true;

    /**
     * no setter，默认都是通过@extraParam 或@queryString 添加参数
     * @return NoSetter
     */
    boolean noSetters() default false;


    /**
     * 是否是Babel打点协议
     * @return
     */
    boolean isBabel() default true;

    /**
     * 公参
     * @return Extras
     */
    Class<?> defaultParamClazz() default Object.class;

    /**
     * 是否允许额外的参数
     * @return ExtendedParams
     */
    boolean allowExtendedParams() default true;

    /**
     * 重试的次数
     * @return 重试的次数
     */
    int retry() default 0;

    /**
     * 延迟发送的毫秒数
     * @return 延迟发送的毫秒数
     */
    long delayInMillis() default 0;

    /**
     * 禁掉公参
     * @return
     */
    boolean disableAutoParams() default false;
}
