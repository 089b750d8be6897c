/*
 * A bean of string parameters for a post request, with one getter and setter per field and nothing
 * else. @Keep stops code shrinking from removing or renaming the class and its members, so field
 * and accessor names stay exactly as written.
 */
package com.iqiyi.amoeba.common.data;

import androidx.annotation.Keep;

@Keep
public class PostParam {
    /**
     * Only t, ct and os start with non-empty values ("11", "wndebug" and "android"). Every other
     * field starts as an empty string, so getters return "" rather than null until a setter stores
     * null.
     */
    private String t = "11";
    private String ct = "wndebug";
    private String p_type = "";
    private String p_key1 = "";
    private String p_key2 = "";
    private String p_key3 = "";
    private String p_measure1 = "";
    private String p_measure2 = "";
    private String u = "";
    private String pu = "";
    private String p1 = "";
    private String v = "";
    private String dfp = "";
    private String de = "";
    private String sid = "";
    private String stime = "";
    private String mod = "";
    /**
     * Device identifiers such as MAC address, Android ID, IMEI and OAID are held as plain strings
     * with no format check. Whatever the caller sets is returned unchanged.
     */
    private String mac_address = "";
    private String android_id = "";
    private String imei = "";
    private String iqid = "";
    private String biqid = "";
    private String oaid = "";
    private String mkey = "";
    private String model = "";
    /**
     * Defaults to "android" and keeps that value unless setOs replaces it.
     */
    private String os = "android";
    private String osv = "";
    private String wifimac = "";
    private String ntwk = "";
    private String citime = "";
    private String hu = "";
    private String gps = "";
    private String pbv = "";

    /**
     * Every accessor reads or writes its field directly, with no validation, trimming or null
     * handling.
     */
    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    /**
     * Accessor names keep the underscores of their fields, as in getP_type and setP_type. Renaming
     * a field therefore means renaming both accessors to match.
     */
    public String getP_type() {
        return p_type;
    }

    public void setP_type(String p_type) {
        this.p_type = p_type;
    }

    public String getP_key1() {
        return p_key1;
    }

    public void setP_key1(String p_key1) {
        this.p_key1 = p_key1;
    }

    public String getP_key2() {
        return p_key2;
    }

    public void setP_key2(String p_key2) {
        this.p_key2 = p_key2;
    }

    public String getP_key3() {
        return p_key3;
    }

    public void setP_key3(String p_key3) {
        this.p_key3 = p_key3;
    }

    public String getP_measure1() {
        return p_measure1;
    }

    public void setP_measure1(String p_measure1) {
        this.p_measure1 = p_measure1;
    }

    public String getP_measure2() {
        return p_measure2;
    }

    public void setP_measure2(String p_measure2) {
        this.p_measure2 = p_measure2;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public String getPu() {
        return pu;
    }

    public void setPu(String pu) {
        this.pu = pu;
    }

    public String getP1() {
        return p1;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getDfp() {
        return dfp;
    }

    public void setDfp(String dfp) {
        this.dfp = dfp;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    /**
     * getMac_address and setMac_address follow the same underscore pattern. wifimac below is a
     * separate field with its own accessors.
     */
    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIqid() {
        return iqid;
    }

    public void setIqid(String iqid) {
        this.iqid = iqid;
    }

    public String getBiqid() {
        return biqid;
    }

    public void setBiqid(String biqid) {
        this.biqid = biqid;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs() {
        return os;
    }

    /**
     * Passing null replaces the "android" default, and getOs then returns null.
     */
    public void setOs(String os) {
        this.os = os;
    }

    public String getOsv() {
        return osv;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public String getWifimac() {
        return wifimac;
    }

    public void setWifimac(String wifimac) {
        this.wifimac = wifimac;
    }

    public String getNtwk() {
        return ntwk;
    }

    public void setNtwk(String ntwk) {
        this.ntwk = ntwk;
    }

    public String getCitime() {
        return citime;
    }

    public void setCitime(String citime) {
        this.citime = citime;
    }

    public String getHu() {
        return hu;
    }

    public void setHu(String hu) {
        this.hu = hu;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public String getPbv() {
        return pbv;
    }

    /**
     * This is the last accessor pair. A new parameter needs a field with an empty-string default
     * plus its own getter and setter to match the rest of the class.
     */
    public void setPbv(String pbv) {
        this.pbv = pbv;
    }
}
