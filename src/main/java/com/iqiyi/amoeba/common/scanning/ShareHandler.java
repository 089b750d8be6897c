/*
 * Lets the app pick which of a code's IPs to query and receive the finished share details.
 */
package com.iqiyi.amoeba.common.scanning;

import android.app.Activity;

import java.util.List;

public interface ShareHandler {
    public void share(Activity activity, String fileName, String url, String shareDeviceName, boolean isImage);
    public String selectShareIp(List<String> ips);
}
