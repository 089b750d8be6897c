package com.iqiyi.amoeba.common.stats;

/**
 * Each trailing comment names the tracking key the field is reported under. channel defaults to
 * "DEFAULT" and extra to null.
 */
public class TransInfo {
    public String extra;//resultReason
    public String network          = "0";//wifiFb
    public String carrier          = "0";//txType
    public String platform         = "0";//isWeb
    public String channel          = "DEFAULT";//result
    public String version          = "0";//nwType
    public long   startTime        = 0;//filesNum
    public long   endTime          = 0;//totalSize
    public String userAgent        = "";//txListId
    public long   duration         = 0;//txEt
    public long   count            = 0;//txConEt
    public long   lastTime         = 0;//btEt
    public String region           = "0";//isTx
}
