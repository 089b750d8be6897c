/*
 * Holds a cloud device's identifier, display name, type and status, and builds instances from
 * stored values after checking that the identifier is a decimal number.
 */
package com.iqiyi.a.lelink.cloud;

import android.text.TextUtils;

import org.cybergarage.util.Debug;

public class CloudDevice {

  private static final String TAG = "b";

  private int type = 1;
  private int status = 0;
  private final String uid;
  private String name;

  /**
   * Rejects a null or empty uid with IllegalArgumentException; name, type and status are stored as
   * given.
   */
  CloudDevice(String uid, String name, int type, int status) {
    if (TextUtils.isEmpty(uid)) {
      throw new IllegalArgumentException("Argument uid is null!");
    } else {
      this.uid = uid;
      this.name = name;
      this.type = type;
      this.status = status;
    }
  }

  /**
   * Returns null for any uid UidValidator rejects; a null name becomes empty, and type 1 and
   * status 0 are fixed.
   */
  public static CloudDevice fromSavedInfo(String uid, String remoteDeviceName) {
    if (!UidValidator.isValidUid(uid)) {
      Debug.w(TAG, "getLelinkCloudDeviceBySavedInfo # Argument uid is invalid!");
      return null;
    }
    if (remoteDeviceName == null) {
      remoteDeviceName = "";
    }
    return new CloudDevice(uid, remoteDeviceName, 1, 0);
  }

  public String getUid() {
    return this.uid;
  }

  public String getName() {
    return this.name;
  }
}
