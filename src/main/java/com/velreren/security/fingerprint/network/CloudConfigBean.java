/*
 * Holds a response envelope of a status code and a content object, which carries two instances of
 * one config shape: one under dfp_config and one under i18_dfp_config.
 */
package com.velreren.security.fingerprint.network;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class CloudConfigBean {

    /**
     * code has no validation, and when unset it reads 0, as do the int fields below.
     */
    public int code;
    public ContentBean content;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ContentBean getContent() {
        return content;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    @Keep
    public static class ContentBean {

        /**
         * Both fields share DfpConfigBean, so the same getters serve either. Nothing here chooses
         * between them, and either is null if never set.
         */
        public DfpConfigBean dfp_config;
        public DfpConfigBean i18_dfp_config;

        public DfpConfigBean getDfp_config() {
            return dfp_config;
        }

        public void setDfp_config(DfpConfigBean dfp_config) {
            this.dfp_config = dfp_config;
        }

        public DfpConfigBean getI18_dfp_config() {
            return i18_dfp_config;
        }

        public void setI18_dfp_config(DfpConfigBean i18_dfp_config) {
            this.i18_dfp_config = i18_dfp_config;
        }
        @Keep
        public static class DfpConfigBean {

            /**
             * String fields default to null rather than empty, so a caller has to null-check
             * before parsing any of them. The sw_ fields are held as strings, not booleans or
             * ints, which leaves their meaning to whoever reads them.
             */
            public String da_url;
            public String cloud_config_android_v4;
            public String sign_ips;
            public String sw_dfp;
            public String sw_sig;
            public String sw_all;
            public String sw_nv;
            public String sw_sm;
            public String sw_rd_i;
            public String sw_sc_i;
            public String sw_ra_i;
            /**
             * Int fields cannot tell an absent value from an explicit 0. For example, a retry
             * limit or retry interval of 0 looks the same as one that was never set.
             */
            public int pb_switch_android;
            public int pb_limit_android;
            public int dynamic_switch;
            public int daily_report_switch;
            public int request_retry_limit;
            public int request_retry_interval;

            public String getDa_url() {
                return da_url;
            }

            public void setDa_url(String da_url) {
                this.da_url = da_url;
            }

            public String getCloud_config_android_v4() {
                return cloud_config_android_v4;
            }

            public void setCloud_config_android_v4(String cloud_config_android_v4) {
                this.cloud_config_android_v4 = cloud_config_android_v4;
            }

            public String getSign_ips() {
                return sign_ips;
            }

            public void setSign_ips(String sign_ips) {
                this.sign_ips = sign_ips;
            }

            public String getSw_dfp() {
                return sw_dfp;
            }

            public void setSw_dfp(String sw_dfp) {
                this.sw_dfp = sw_dfp;
            }

            public String getSw_sig() {
                return sw_sig;
            }

            public void setSw_sig(String sw_sig) {
                this.sw_sig = sw_sig;
            }

            public String getSw_all() {
                return sw_all;
            }

            public void setSw_all(String sw_all) {
                this.sw_all = sw_all;
            }

            public String getSw_nv() {
                return sw_nv;
            }

            public void setSw_nv(String sw_nv) {
                this.sw_nv = sw_nv;
            }

            public String getSw_sm() {
                return sw_sm;
            }

            public void setSw_sm(String sw_sm) {
                this.sw_sm = sw_sm;
            }

            public String getSw_rd_i() {
                return sw_rd_i;
            }

            public void setSw_rd_i(String sw_rd_i) {
                this.sw_rd_i = sw_rd_i;
            }

            public String getSw_sc_i() {
                return sw_sc_i;
            }

            public void setSw_sc_i(String sw_sc_i) {
                this.sw_sc_i = sw_sc_i;
            }

            public String getSw_ra_i() {
                return sw_ra_i;
            }

            public void setSw_ra_i(String sw_ra_i) {
                this.sw_ra_i = sw_ra_i;
            }

            public int getPb_switch_android() {
                return pb_switch_android;
            }

            public void setPb_switch_android(int pb_switch_android) {
                this.pb_switch_android = pb_switch_android;
            }

            public int getPb_limit_android() {
                return pb_limit_android;
            }

            public void setPb_limit_android(int pb_limit_android) {
                this.pb_limit_android = pb_limit_android;
            }

            public int getDynamic_switch() {
                return dynamic_switch;
            }

            public void setDynamic_switch(int dynamic_switch) {
                this.dynamic_switch = dynamic_switch;
            }

            public int getDaily_report_switch() {
                return daily_report_switch;
            }

            public void setDaily_report_switch(int daily_report_switch) {
                this.daily_report_switch = daily_report_switch;
            }

            public int getRequest_retry_limit() {
                return request_retry_limit;
            }

            public void setRequest_retry_limit(int request_retry_limit) {
                this.request_retry_limit = request_retry_limit;
            }

            public int getRequest_retry_interval() {
                return request_retry_interval;
            }

            public void setRequest_retry_interval(int request_retry_interval) {
                this.request_retry_interval = request_retry_interval;
            }
            /**
             * The deprecation marker only warns at compile time; the field and its accessors still
             * store and return a value like any other.
             */
            @Deprecated
            public int daily_report_period;

            public int getDaily_report_period() {
                return daily_report_period;
            }

            public void setDaily_report_period(int daily_report_period) {
                this.daily_report_period = daily_report_period;
            }
            /**
             * ipsList is independent of sign_ips: no code here splits the string into the list or
             * keeps the two in step, and the setter stores the given list reference as is.
             */
            public List<String> ipsList;

            public List<String> getIpsList() {
                return ipsList;
            }

            public void setIpsList(List<String> ipsList) {
                this.ipsList = ipsList;
            }

            /**
             * Returns cloud_config_android_v4 through its getter, so callers of this accessor get
             * null when that field is unset, and switching the source field here needs no change
             * on their side.
             */
            public String getRealCloudConfigAndroid() {
                return getCloud_config_android_v4();
            }
        }
    }
}
