/*
 * Holds the fields of one chosen update: version, release notes in two languages, download url,
 * md5, update method and percent, plus a toString that prints them all.
 */
package com.iqiyi.amoeba.info;

class MatchedUpdateInfo {
    String version;
    String releaseNotes;
    String releaseNotesEn;
    String url;
    String md5;
    int updateMethod;
    int percent;

    @Override
    public String toString() {
        return "MatchedUpdateInfo{" +
                "version='" + version + '\'' +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", releaseNotesEn='" + releaseNotesEn + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", updateMethod=" + updateMethod +
                ", percent=" + percent +
                '}';
    }
}
