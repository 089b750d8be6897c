/*
 * Binder callback for endpoints that appear or disappear during a scan, with a Stub that turns
 * incoming Parcels into onFound and onLost calls on the extending object.
 */
package com.huawei.hms.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.nearby.discovery.ScanEndpointInfo;

public interface IScanEndpointCallback extends IInterface {
    void onFound(String endpointId, ScanEndpointInfo info) throws RemoteException;

    void onLost(String endpointId) throws RemoteException;

    abstract class Stub extends Binder implements IScanEndpointCallback {
        public Stub() {
            this.attachInterface(this, "com.huawei.hms.nearby" + ".discovery.IScanEndpointCallback");
        }


        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case 1: {
                data.enforceInterface("com.huawei.hms.nearby" + ".discovery.IScanEndpointCallback");
                String _arg0 = data.readString();
                ScanEndpointInfo _arg1;
                // A nonzero int flag precedes a ScanEndpointInfo parcelable; zero means no info
                // was sent, and onFound receives null.
                if (0 != data.readInt()) {
                    _arg1 = ScanEndpointInfo.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }

                this.onFound(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 2: {
                // Lost events carry only the endpoint id, so nothing after the string is read.
                data.enforceInterface("com.huawei.hms.nearby" + ".discovery.IScanEndpointCallback");
                String _arg0 = data.readString();
                this.onLost(_arg0);
                reply.writeNoException();
                return true;
            }
            // Answers with the descriptor alone; codes other than 1, 2 and this one go to
            // Binder.onTransact.
            case 1598968902:
                reply.writeString("com.huawei.hms.nearby" + ".discovery.IScanEndpointCallback");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
