/*
 * Holds one playlist entry: its URL as written, duration in seconds, an optional resolved full URL
 * and an index; entries order by URL string.
 */
package com.iqiyi.amoeba.common.m3u8.model;

public class TsSegment implements Comparable {
    //ts的相对路径或绝对路径，根据m3u8在网络上还是本地而有差异，
    //如：http://***/***/000022.ts 或22.ts
    private String url;
    /**
     * The playlist parsers set this to -1 for encryption-key entries.
     */
    public int index;
    private float duration;
    //ts的网络路径
    public String fullUrl;


    @Override
    public int compareTo(Object o) {
        return compareByUrl((TsSegment) o);
    }


    public TsSegment(String url, float duration) {
        this.url = url;
        this.duration = duration;
    }

    public TsSegment(String url, float duration, String fullUrl) {
        this.url = url;
        this.duration = duration;
        this.fullUrl = fullUrl;
    }


    public String getUrl() {
        return url;
    }

    /**
     * Text after the last slash minus any query, e.g. a/b/22.ts?t=1 gives 22.ts; with no slash the
     * whole URL is kept.
     */
    public String getFileName() {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        return fileName;
    }


    @Override
    public String toString() {
        return url + " (" + duration + "sec)";
    }


    /**
     * A null argument, or a null URL on the other side, sorts after this one; exceptions count as
     * equal.
     */
    public int compareByUrl(TsSegment tt) {
        if (null == tt) return -1;
        try {
            if (this.url == null && tt.url == null) {
                return 0;
            }
            if (this.url == null) {
                return 1;
            }
            if (tt.url == null) {
                return -1;
            }
            return this.url.compareTo(tt.url);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }
}
