/*
 * Defines the Binder callback for received data and transfer progress, plus a Stub that a local
 * object extends to receive these calls across processes. The Stub's onTransact decodes each
 * incoming Parcel and calls onReceived or onTransferUpdate on itself.
 */
package com.huawei.hms.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferStateUpdate;

public interface IDataCallback extends IInterface {
    void onReceived(String endpointId, Data data) throws RemoteException;

    void onTransferUpdate(String endpointId, TransferStateUpdate update) throws RemoteException;

    abstract class Stub extends Binder implements IDataCallback {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface with the same
            // descriptor returns it directly.
            this.attachInterface(this, "com.huawei.hms.nearby.transfer.IDataCallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case 1: {
                data.enforceInterface("com.huawei.hms.nearby.transfer.IDataCallback");
                String _arg0 = data.readString();
                Data _arg1;
                // Fields are read in the order the sender wrote them: the endpoint id, an int
                // flag, then the Data parcelable only if the flag is nonzero; a zero flag yields
                // null Data.
                if (0 != data.readInt()) {
                    _arg1 = Data.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }

                this.onReceived(_arg0, _arg1);
                // Writes the no-exception header the caller reads from the reply; returning true
                // marks the code as handled.
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.huawei.hms.nearby.transfer.IDataCallback");
                String _arg0 = data.readString();
                TransferStateUpdate _arg1;
                if (0 != data.readInt()) {
                    _arg1 = TransferStateUpdate.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }

                this.onTransferUpdate(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            // For this code the stub replies only with its descriptor string; unrecognized codes
            // fall through to Binder's own handling.
            case 1598968902:
                reply.writeString("com.huawei.hms.nearby.transfer.IDataCallback");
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
