package com.iqiyi.amoeba.common.scanning;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.iqiyi.amoeba.common.scanning.bean.QrCode;

import java.util.List;

public class QrCodeUtils {

    /**
     * Returns an empty QrCode instead of throwing when Gson rejects the string with
     * IllegalStateException or JsonSyntaxException.
     */
    public static QrCode parseQrCode(String qrCodeString) {
        Gson gson = new Gson();
        QrCode qrCode = new QrCode();

        boolean parseFail = true;
        try {
            qrCode = gson.fromJson(qrCodeString, QrCode.class);
            parseFail = false;
        } catch (IllegalStateException ignored) {
        } catch (JsonSyntaxException ignored) {
        }

        if (parseFail) {
            return qrCode;
        }

        return qrCode;
    }

    /**
     * A version that is not a number counts as unsupported, like one above 2.
     */
    public static boolean isSupportedVersion(String version) {
        try {
            return Math.abs(Integer.parseInt(version)) <= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddr = wifiInfo.getIpAddress();
        return intToIp(ipAddr);
    }

    private static String intToIp(int ipAddr) {
        return (ipAddr & 0xFF) + "." +
                ((ipAddr >> 8) & 0xFF) + "." +
                ((ipAddr >> 16) & 0xFF) + "." +
                (ipAddr >> 24 & 0xFF);
    }

    /**
     * Picks the IP with the longest common character prefix with localIp. Ties keep the earlier
     * one. Returns the first IP if none shares the first character, and null if the list is
     * empty.
     */
    public static String matchIp(List<String> ips, String localIp) {
        String ip = ips.isEmpty() ? null : ips.get(0);
        int maxMatchLength = 0;
        for (String i : ips) {
            int l = 0;
            for (int idx = 0; idx < i.length() && idx < localIp.length() && i.charAt(idx) == localIp.charAt(idx); idx++) {
                l++;
            }

            if (l > maxMatchLength) {
                maxMatchLength = l;
                ip = i;
            }
        }

        return ip;
    }

    public static String buildShareUrl(Context context, QrCode qrCode) {
        return "http://" + matchIp(qrCode.getIps(), getLocalIp(context)) + ":" + qrCode.getPort()
                + "/amoeba_share/" + qrCode.getVcode()
                + "?pos=" + qrCode.getPos();
    }
}
