/*
 * Describes a controller by uid, name and a host:port address, which it splits on the last colon.
 */
package com.iqiyi.a.lelink.cloud;

import android.text.TextUtils;

import org.cybergarage.util.Debug;

public class ControllerInfo {

  private static final String TAG = "d";

  private String uid;
  private String name;
  private String address;

  public String getUid() {
    return this.uid;
  }

  public String getName() {
    return this.name;
  }

  public String getHost() {
    return !TextUtils.isEmpty(this.address) && this.address.contains(":") ? this.address.substring(0, this.address.lastIndexOf(":")) : "";
  }

  public int getPort() {
    if (!TextUtils.isEmpty(this.address) && this.address.contains(":")) {
      String portStr = this.address.substring(this.address.lastIndexOf(":") + 1);
      try {
        return Integer.parseInt(portStr);
      } catch (NumberFormatException e) {
        Debug.error(TAG, portStr, e);
        return -1;
      }
    } else {
      return -1;
    }
  }

}
