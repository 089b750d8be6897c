/*
 * Plain data model for an update configuration. It holds a switch, a list of releases, each with
 * its own list of download entries, and a list of rules that tie version ranges and an mkey to a
 * target version, update method and percentage. Fields are package-private with no accessors, so
 * classes in this package read and write them directly. The nested classes are inner, not static,
 * so each instance belongs to an enclosing instance.
 */
package com.iqiyi.amoeba.info;

import java.util.List;

class UpdateConfig {
    /**
     * Stays 0 unless set.
     */
    int updateSwitch = 0;
    List<UpdateInfo> updateInfoList;
    List<UpdateRule> updateRuleList;

    /**
     * One published release, identified by both a version name and a numeric versionCode.
     */
    class UpdateInfo {
        long versionCode = 0;
        String version;
        String releaseNotes;
        String releaseNotesEn;
        List<DownloadInfo> downloadInfoList;

        @Override
        public String toString() {
            return "UpdateInfo{" +
                    "version='" + version + '\'' +
                    ", versionCode=" + versionCode +
                    ", releaseNotes='" + releaseNotes + '\'' +
                    ", releaseNotesEn='" + releaseNotesEn + '\'' +
                    ", downloadInfoList=" + downloadInfoList +
                    '}';
        }

        /**
         * One download location for a release, with its md5 and mkey.
         */
        class DownloadInfo {
            String mkey;
            String url;
            String md5;

            @Override
            public String toString() {
                return "DownloadInfo{" +
                        "mkey='" + mkey + '\'' +
                        ", url='" + url + '\'' +
                        ", md5='" + md5 + '\'' +
                        '}';
            }
        }
    }

    /**
     * One rule over a version range with a target version; the code bounds default to 0 and
     * 999999999 whenever they are left unset.
     */
    class UpdateRule {
        String minVersion;
        long minVersionCode = 0;
        String maxVersion;
        long maxVersionCode = 999999999;
        String mkey;
        String targetVersion;
        long targetVersionCode = 0;
        int updateMethod = 0;
        int updatePercent = 0;

        @Override
        public String toString() {
            return "UpdateRule{" +
                    "minVersion='" + minVersion + '\'' +
                    ", minVersionCode=" + minVersionCode +
                    ", maxVersion='" + maxVersion + '\'' +
                    ", maxVersionCode=" + maxVersionCode +
                    ", mkey='" + mkey + '\'' +
                    ", targetVersion='" + targetVersion + '\'' +
                    ", targetVersionCode=" + targetVersionCode +
                    ", updateMethod=" + updateMethod +
                    ", updatePercent=" + updatePercent +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "UpdateConfig{" +
                "updateSwitch=" + updateSwitch +
                ", updateInfoList=" + updateInfoList +
                ", updateRuleList=" + updateRuleList +
                '}';
    }
}
