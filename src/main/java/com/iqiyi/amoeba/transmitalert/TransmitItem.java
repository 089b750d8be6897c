/*
 * Holds one alert entry as three immutable strings and carries it between Android components as a
 * Parcelable, writing and reading the fields in one fixed order.
 */
package com.iqiyi.amoeba.transmitalert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file shown in the incoming-transfer alert: its type tag ("image", "video", "folder"...),
 * its display name and the uri of its thumbnail.
 */
public class TransmitItem implements Parcelable {
    private final String type;
    private final String displayName;
    private final String thumbUri;

    public TransmitItem(String type, String displayName, String thumbUri) {
        this.type = type;
        this.displayName = displayName;
        this.thumbUri = thumbUri;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: type, display name, thumbnail uri.
     * Changing one order without the other shifts every value into the wrong field.
     */
    protected TransmitItem(Parcel in) {
        type = in.readString();
        displayName = in.readString();
        thumbUri = in.readString();
    }

    /**
     * The type tag that FileTypeParser reads.
     */
    public String getFileName() {
        return type;
    }

    public String getTitle() {
        return displayName;
    }

    public String getPath() {
        return thumbUri;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(displayName);
        dest.writeString(thumbUri);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a parcel and to size typed
     * arrays.
     */
    public static final Creator<TransmitItem> CREATOR = new Creator<TransmitItem>() {
        @Override
        public TransmitItem createFromParcel(Parcel in) {
            return new TransmitItem(in);
        }

        @Override
        public TransmitItem[] newArray(int size) {
            return new TransmitItem[size];
        }
    };
}
