/*
 * Holds one set of area settings: region, country, province, an integer ip value and language. It
 * is a Parcelable value that can be built from a JSON object, from a Parcel, or from Builder
 * defaults. toString writes the same JSON keys that the JSON constructor reads, with the region
 * stored as a JSON string under "mode", so a value survives being written out and parsed again.
 * The Parcel constructor and writeToParcel must keep the same field order. Region compares by code
 * and key, so a parsed region can equal CN or TW.
 */
package org.velreren.context.area;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Area information: region, country, province, ip and language.
 */
public class AreaMode implements Parcelable {
  public static final Region CN = new Region(0, "cn");
  public static final Region TW = new Region(1, "tw");
  /**
   * Fallback region, kept whenever the JSON input has no usable "mode" value.
   */
  private Region region = CN;
  private String country = "中国";
  private String province = "";
  /**
   * Defaults to 0 here, while Builder starts from 1.
   */
  private int ip = 0;
  private String lang = "cn";

  public AreaMode(JSONObject jsonObject) {
    // "mode" holds a JSON document encoded as a string, matching what toString writes. When it is
    // empty or absent the region stays CN. When it fails to parse, the exception is printed and
    // the region also stays CN.
    String modeStr = jsonObject.optString("mode");
    if (!TextUtils.isEmpty(modeStr)) {
      try {
        JSONObject modeJson = new JSONObject(modeStr);
        region = new Region(modeJson);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Each missing key falls back to the same default that the field initializer uses.
    this.country = jsonObject.optString("country", "中国");
    this.province = jsonObject.optString("province", "");
    this.ip = jsonObject.optInt("ip", 0);
    this.lang = jsonObject.optString("lang", "cn");
  }

  /**
   * Reads country, province, ip, lang, then the region code and key, in exactly the order
   * writeToParcel writes them. Reordering either side makes every later field read the wrong data.
   */
  private AreaMode(Parcel in) {
    this.country = in.readString();
    this.province = in.readString();
    this.ip = in.readInt();
    this.lang = in.readString();
    int modeCode = in.readInt();
    String modeKey = in.readString();
    this.region = new Region(modeCode, modeKey);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(country);
    dest.writeString(province);
    dest.writeInt(ip);
    dest.writeString(lang);
    dest.writeInt(region.code);
    dest.writeString(region.key);
  }

  private AreaMode(Builder b) {
    this.region = b.region;
    this.ip = b.ip;
    this.country = b.country;
    this.province = b.province;
    this.lang = b.lang;
  }

  @Override
  public String toString() {
    // For the defaults this yields
    // {"mode":"{\"code\":0,\"key\":\"cn\"}","country":…,"province":"","ip":0,"lang":"cn"}. On a
    // JSONException the trace is printed and the keys already put are still returned.
    JSONObject object = new JSONObject();
    try {
      object.put("mode", region.toString());
      object.put("country", country);
      object.put("province", province);
      object.put("ip", ip);
      object.put("lang", lang);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return object.toString();
  }

  /**
   * Android recreates instances through this static CREATOR field, which hands each Parcel to the
   * private Parcel constructor.
   */
  public static Parcelable.Creator<AreaMode> CREATOR = new Parcelable.Creator<AreaMode>() {
    @Override
    public AreaMode createFromParcel(Parcel source) {
      return new AreaMode(source);
    }

    @Override
    public AreaMode[] newArray(int size) {
      // Clamps a negative size to 0 so that array creation cannot throw
      // NegativeArraySizeException.
      return new AreaMode[Math.max(size, 0)];
    }
  };

  /**
   * Identity is the pair of code and key, and equals and hashCode both use exactly those two
   * fields, so new Region(0, "cn") equals CN.
   */
  public static class Region {
    public final int code;
    public final String key;
    public Region(int code, String key) {
      this.code = code;
      this.key = key;
    }

    public Region(JSONObject jsonObject) {
      // An empty JSON object yields code 0 and key "cn", which equals CN.
      code = jsonObject.optInt("code", 0);
      key = jsonObject.optString("key", "cn");
    }

    @Override
    public int hashCode() {
      return code * 31 + key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Region) {
        Region r = (Region) obj;
        return code == r.code
            && TextUtils.equals(key, r.key);
      }
      return false;
    }

    @Override
    public String toString() {
      JSONObject object = new JSONObject();
      try {
        object.put("code", code);
        object.put("key", key);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return object.toString();
    }
  }

  /**
   * build() passes the builder's current fields to the private constructor. From the initial
   * values that gives region CN, ip 1, an empty province and language "cn".
   */
  public static class Builder {
    private String lang = "cn";
    private int ip = 1;
    private String country = "中国";
    private String province = "";
    private Region region = CN;

    public AreaMode build() {
      return new AreaMode(this);
    }

    public Builder() {

    }
  }
}
