/*
 * Holds device facts in public string fields that callers fill directly; toString writes them as
 * one JSON object for the iqid request. Most JSON keys match the field names, except that
 * macAddress is written as "mac" and packageName as "pkgName".
 */
package org.velreren.video.device.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts sent to the iqid service; {@link #toString()} gives them as JSON.
 */
public class DeviceInfo2 {
    public String iqid;
    public String deviceId;
    public String imei;
    public String androidId;
    public String wifiMac;
    /**
     * The plain MAC address, kept apart from wifiMac and sent under its own key.
     */
    public String macAddress;
    public String cpuAbi;
    public String product;
    public String display;
    public String xdpi;
    public String ydpi;
    public String board;
    public String cpuName;
    public String brand;
    public String screenSize;
    public String manufacturer;
    public String osVersion;
    public String storageSize;
    public String memorySize;
    public String hwVersion;
    public String appKey;
    public String resolution;
    public String commonDeviceId;
    public String model;
    public String packageName;
    public String apkList;
    public String oaid;
    public String qyid;
    public String platformId;
    public String cachedIqid;

    /**
     * Because this overrides toString, any string concatenation or log call with this object
     * prints the full JSON, ids included.
     */
    @Override
    public String toString() {
        // With org.json, put with a null value removes the key instead of writing JSON null, so
        // unset fields are simply absent from the output.
        JSONObject json = new JSONObject();
        try {
            json.put("iqid", iqid);
            json.put("deviceId", deviceId);
            json.put("imei", imei);
            json.put("androidId", androidId);
            json.put("wifiMac", wifiMac);
            json.put("mac", macAddress);
            json.put("cpuAbi", cpuAbi);
            json.put("product", product);
            json.put("display", display);
            json.put("xdpi", xdpi);
            json.put("ydpi", ydpi);
            json.put("board", board);
            json.put("cpuName", cpuName);
            json.put("brand", brand);
            json.put("screenSize", screenSize);
            json.put("manufacturer", manufacturer);
            json.put("osVersion", osVersion);
            json.put("storageSize", storageSize);
            json.put("memorySize", memorySize);
            json.put("hwVersion", hwVersion);
            json.put("appKey", appKey);
            json.put("resolution", resolution);
            json.put("commonDeviceId", commonDeviceId);
            json.put("model", model);
            json.put("pkgName", packageName);
            json.put("apkList", apkList);
            json.put("oaid", oaid);
            json.put("qyid", qyid);
            json.put("platformId", platformId);
            json.put("cachedIqid", cachedIqid);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
