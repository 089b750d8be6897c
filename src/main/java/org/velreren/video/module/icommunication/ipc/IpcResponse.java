/*
 * Parcelable result holder sent back across processes, carrying either a Parcelable or a
 * Serializable value. isParcelable records which setter ran last and decides whether a parcelable
 * section is written.
 */
package org.velreren.video.module.icommunication.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.velreren.video.module.utils.LogUtils;

public class IpcResponse<T extends Parcelable, V extends Serializable> implements Parcelable {
    private boolean isParcelable = false;
	private T parcelableData;
	private V serializableData;

    public static final Creator<IpcResponse> CREATOR = new Creator<IpcResponse>() {
        @Override
        public IpcResponse createFromParcel(Parcel source) {
            return new IpcResponse(source);
        }

        @Override
        public IpcResponse[] newArray(int size) {
            return new IpcResponse[size];
        }
    };

    public T getParcelableData() {
        return parcelableData;
    }

    public void setParcelableData(T parcelableData) {
        // Setting one kind flips the flag but does not clear the other field.
        isParcelable = true;
        this.parcelableData = parcelableData;
    }

    public V getSerializableData() {
        return serializableData;
    }

    public void setSerializableData(V serializableData) {
        isParcelable = false;
        this.serializableData = serializableData;
    }

    public boolean isParcelable() {
        return isParcelable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the flag, then the class name and parcelable only when flagged, then the
        // serializable field in every case. The constructor reads the same sequence.
        dest.writeInt(isParcelable ? 1 : 0);
        if (isParcelable) {
			if (parcelableData != null) {
				dest.writeString(parcelableData.getClass().getName());
				dest.writeParcelable(parcelableData, flags);
			} else {
				// A null class name marks an absent parcelable, so the reader skips
				// readParcelable.
				dest.writeString(null);
			}
        }
		dest.writeSerializable(serializableData);
    }

    IpcResponse(Parcel source) {
        isParcelable = source.readInt() == 1;
        if (isParcelable) {
			String className = source.readString();
			try {
				if (className != null) {
					parcelableData = source.readParcelable(Class.forName(className).getClassLoader());
				}
			} catch (ClassNotFoundException e) {
				LogUtils.e("ModuleManager", "error=", e);
			}
        }

		// The cast is unchecked, so a value of the wrong type surfaces only when the caller uses
		// it.
		serializableData = (V) source.readSerializable();
    }

    public IpcResponse() {
    }
}
