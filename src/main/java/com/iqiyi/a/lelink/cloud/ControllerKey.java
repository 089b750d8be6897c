/*
 * Identifies a controller by uid, name and address and serves as the hash key for managers.
 */
package com.iqiyi.a.lelink.cloud;

import android.text.TextUtils;

public class ControllerKey {

  private static final String TAG = "e";

  private String uid;
  private String name;
  private String address;

  public String getUid() {
    return uid;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof ControllerKey)) {
      return false;
    } else {
      ControllerKey key = (ControllerKey) obj;
      // Equal only when all three fields match; TextUtils.equals treats two nulls as equal.
      return TextUtils.equals(this.uid, key.uid) && TextUtils.equals(this.name, key.name) && TextUtils.equals(this.address, key.address);
    }
  }

  @Override
  public int hashCode() {
    // Equal keys concatenate to the same text, so they hash alike; a null field adds the text
    // "null".
    return (uid + name + address).hashCode();
  }
}
