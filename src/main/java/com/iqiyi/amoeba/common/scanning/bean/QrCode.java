/*
 * Holds the fields of a scanned QR code payload as a plain data object with read-only getters.
 * There are no setters, so its private fields are filled from outside the class, and @Keep stops
 * code shrinking from removing or renaming them.
 */
package com.iqiyi.amoeba.common.scanning.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class QrCode {
    /**
     * Getter names differ from some field names: dev is read by getDeviceName, fn by getFilename
     * and v by getVersion, while the other getters match their fields.
     */
    private String dev;
    private List<String> ips;
    private String port;
    private String vcode;
    private String svc;
    private String fn;
    private String pos;
    private String v;
    private String desc;
    private String castid;

    public QrCode() {
    }

    public String getDesc() {
        return desc;
    }

    public String getPort() {
        return port;
    }

    public String getSvc() {
        return svc;
    }

    public String getDeviceName() {
        return dev;
    }

    public List<String> getIps() {
        return ips;
    }

    public String getVcode() {
        return vcode;
    }

    public String getFilename() {
        return fn;
    }

    public String getPos() {
        return pos;
    }

    public String getVersion() {
        return v;
    }

    public String getCastid() {
        return castid;
    }
}
