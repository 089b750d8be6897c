/*
 * Parcelable envelope that carries a ModuleBean payload, the target module name and an optional
 * callback binder from a client process to HostService. writeToParcel and the Parcel constructor
 * must agree on the field order: module name, binder, payload class name, payload. Each write also
 * logs and reports the parcel when its size exceeds 1024 bytes.
 */
package org.velreren.video.module.icommunication.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.velreren.video.module.icommunication.ModuleBean;
import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.exception.BizException;

public class IpcRequest<T extends ModuleBean> implements Parcelable {
    public static final Creator<IpcRequest> CREATOR = new Creator<IpcRequest>() {

        @Override
        public IpcRequest createFromParcel(Parcel source) {
            return new IpcRequest(source);
        }

        @Override
        public IpcRequest[] newArray(int size) {
            return new IpcRequest[size];
        }
    };

    private T payload;
    private String moduleName;
    private IBinder binder;

    public IBinder getBinder() {
        return binder;
    }

    public void setBinder(IBinder binder) {
        this.binder = binder;
    }

    public IpcRequest(T payload, String moduleName) {
        this.payload = payload;
        this.moduleName = moduleName;
    }

    public T getPayload() {
        return payload;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly; a change on one side only would
        // misread every later field.
        dest.writeString(moduleName);
        dest.writeStrongBinder(binder);
        // With a null payload nothing more is written, and the reader's isEmpty check on the class
        // name then leaves payload null.
        if (payload != null) {
            // The class name lets the receiver load the payload through that class's own class
            // loader.
            dest.writeString(payload.getClass().getName());
            dest.writeParcelable(payload, flags);
        }
        //check parcel size
        reportOversizedParcel(payload, moduleName, dest.dataSize());
    }

    /**
     * report if parcel size too much
     */
    private void reportOversizedParcel(T payload, String moduleName, int size) {
        // dataSize is the size of the whole parcel so far, including data written before this
        // object. For example, a size of 1500 is logged and reported along with the payload's
        // action.
        if (size > 1024) {
            String message = String.format("To Module=%s, Action=%d, Parcel size=%d",
                    moduleName, payload != null ? payload.getAction() : 0, size);
            LogUtils.e("MM_IPCRequest", "[MM IPC]", message);
            APMUtils.reportBizException(new BizException(message), "MM IPC");
        }
    }

    public IpcRequest(Parcel source) {
        moduleName = source.readString();
        binder = source.readStrongBinder();
        String className = source.readString();
        try {
            if (!TextUtils.isEmpty(className)) {
                // The class loader comes from the named class; an unknown name is logged and
                // payload stays null.
                payload = source.readParcelable(Class.forName(className).getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            LogUtils.e("MM_IPCRequest", "error=", e);
        }
    }

    @Override
    public String toString() {
        try {
            // A null payload throws here; the catch logs it and falls back to Object.toString.
            return "toModule:" + moduleName + "mAction:" + payload.getAction() + "className:" + payload.getClass().getName();
        }catch (Exception e){
            LogUtils.e("MM_IPCRequest", "error=", e);
        }
        return super.toString();
    }
}
