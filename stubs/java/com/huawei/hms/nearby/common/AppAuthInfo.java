// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who calls HMS Core's Nearby service: the app's package, version and API key, sent when the
 * engine is initialized.
 */
public class AppAuthInfo implements Parcelable {
    private final String packageName;
    private final String versionName;
    private final String apiKey;

    public AppAuthInfo(String packageName, String versionName, String apiKey) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.apiKey = apiKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(apiKey);
    }
}
