/*
 * Records which file categories have changed as ten boolean flags and carries them between Android
 * components as a Parcelable. markChanged sets flags from integer type codes. writeToParcel writes
 * each flag as one byte, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order.
 */
package com.iqiyi.amoeba.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FileChange implements Parcelable {

    /**
     * All flags start false, and nothing in this class clears them. To reset, create a new
     * instance or assign the fields directly.
     */
    public boolean photoChange;
    public boolean otherPicturesChange;
    public boolean videoChange;
    public boolean audioChange;
    public boolean apkChange;
    public boolean ebookChange;
    public boolean docChange;
    public boolean zipChange;
    public boolean receiveOtherChange;
    public boolean receiveOthersChange;

    @Override
    public String toString() {
        return "FileChange{" +
                "isPhotoChange=" + photoChange +
                ", isOrtherPicturesChange=" + otherPicturesChange +
                ", isVideoChange=" + videoChange +
                ", isAudioChange=" + audioChange +
                ", isApkChange=" + apkChange +
                ", isEbookChange=" + ebookChange +
                ", isDocChange=" + docChange +
                ", isZipChange=" + zipChange +
                ", isReceiveOrtherChange=" + receiveOtherChange +
                ", isReceiveOrthersChange=" + receiveOthersChange +
                '}';
    }


    /**
     * The byte order here must match the read order in the Parcel constructor. Adding or moving a
     * field on one side only shifts every later flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.photoChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.otherPicturesChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.videoChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.audioChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.apkChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.ebookChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.docChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.zipChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.receiveOtherChange ? (byte) 1 : (byte) 0);
        dest.writeByte(this.receiveOthersChange ? (byte) 1 : (byte) 0);
    }

    public FileChange() {
    }

    /**
     * Any nonzero byte reads as true, and the reads follow the exact order used by writeToParcel.
     */
    protected FileChange(Parcel in) {
        this.photoChange = in.readByte() != 0;
        this.otherPicturesChange = in.readByte() != 0;
        this.videoChange = in.readByte() != 0;
        this.audioChange = in.readByte() != 0;
        this.apkChange = in.readByte() != 0;
        this.ebookChange = in.readByte() != 0;
        this.docChange = in.readByte() != 0;
        this.zipChange = in.readByte() != 0;
        this.receiveOtherChange = in.readByte() != 0;
        this.receiveOthersChange = in.readByte() != 0;
    }

    public static final Parcelable.Creator<FileChange> CREATOR = new Parcelable.Creator<FileChange>() {
        @Override
        public FileChange createFromParcel(Parcel source) {
            return new FileChange(source);
        }

        @Override
        public FileChange[] newArray(int size) {
            return new FileChange[size];
        }
    };

    /**
     * Returns 0 because the parcel holds only plain bytes and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps a type code to one flag: 1 and 2 both set apkChange, 3 photo, 4 audio, 5 video, 10 doc,
     * 11 zip, 12 ebook. Any other code, such as 6, changes nothing. otherPicturesChange and the
     * two receive flags are never set here.
     */
    public void markChanged(int type) {
        switch (type) {
            case 1:
                apkChange = true;
                break;
            case 2:
                apkChange = true;
                break;
            case 3:
                photoChange = true;
                break;
            case 4:
                audioChange = true;
                break;
            case 5:
                videoChange = true;
                break;
            case 10:
                docChange = true;
                break;
            case 11:
                zipChange = true;
                break;
            case 12:
                ebookChange = true;
                break;
        }
    }
}
