/*
 * Read-only holder for the values of a scanned code: nothing here assigns the private fields, so
 * every getter returns null until they are set from outside.
 */
package com.iqiyi.amoeba.scanning.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Keeps the class and its names from being removed or renamed by code shrinking.
 */
@Keep
public class QrCode {

    private String desc;
    private String pos;
    private String port;
    private String svc;
    private String dev;
    private List<String> ips;
    private String vcode;
    private String fn;
    private String v;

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
}
