/*
 * Package-private abstract model that holds the fields. It carries @PingbackContract values naming
 * the upload address, UserBehaviorCommonParameter as default parameter class and isBabel false.
 * With CLASS retention these values stay in the class file and cannot be read by reflection at run
 * time. It leaves getUrl to subclasses and builds signature values only for three values of t.
 */
package org.velreren.android.pingback.contract;

import android.text.TextUtils;

import org.velreren.android.pingback.annotations.PingbackContract;
import org.velreren.android.pingback.parameters.UserBehaviorCommonParameter;

@PingbackContract(url = "http://collector.example/v5/alt/act",
        defaultParamClazz = UserBehaviorCommonParameter.class,
        name = "act_pbcldctr",
        isBabel = false)
/* package */ abstract class UserBehaviorPingback extends BasePingbackModel {

    /**
     * 必传，参考数据选项
     */
    String t;

    /**
     * 必传，预页ID
     */
    String rpage;

    /**
     * 预定义区域ID，可为空，但建议有值，提升数据质量
     */
    String block;

    /**
     * 预定义格子ID，可为空，但建议有值，提升数据质量
     */
    String rseat;

    /**
     * 选传，页面提及的专辑ID
     */
    String aid;

    /**
     * 选传，当前播放的单视频专辑ID，和aid是1对多关系
     */
    String qpid;

    /**
     * 必传（PC集团规定），电视猫集团规定：(t=21||t=22)不需要传此字段；(t=23）必传此字段
     * 该参数是标识客户端来源的唯一参数。
     * 如果是某个业务对接我们的数据，则会固定此参数。
     * 如果是跨业务，参数内容格式：一级页面->二级页面
     */
    String c1;

    /**
     * 预定义子屏，取值预页ID_子屏
     */
    String mcnt;

    /**
     * 预定义字段，带横切面的platform参数规则
     */
    String p2;

    /**
     * 选传，专属t=23，业务线前后台标识，0为后台，1为前台
     */
    String bstp;

    /**
     * 必传 demo:dianshijuji
     */
    String position;
    /**
     * 选传，demo:21/mclt_o/20126
     */
    String s2;

    /**
     * 选传，在是t值20中用来标识播放时间，如"|videotime=1000|"
     */
    String s3;

    /**
     * 必传，点击品位id号
     */
    String s4;

    /**
     * 选传，产品定义专用字段，t=20
     */
    String purl;

    @Override
    protected String[] getSignatureValues() {
        // Empty or null t, and any t other than "20", "21" or "22", give an empty array, which
        // getSignature turns into an empty string.
        if (TextUtils.isEmpty(t)) {
            return new String[0];
        }
        if ("20".equals(t)) {
            // Each later t keeps fewer fields: t "21", rpage "p" and a null block yield "21||p||"
            // after the trailing separator is trimmed.
            return new String[] { t, rpage, block, rseat };
        } else if ("21".equals(t)) {
            return new String[] { t, rpage, block };
        } else if ("22".equals(t)) {
            return new String[] { t, rpage };
        }
        return new String[0];
    }
}
