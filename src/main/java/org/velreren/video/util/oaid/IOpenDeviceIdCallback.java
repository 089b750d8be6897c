/*
 * Binder plumbing for a callback that carries one OaidInfo between processes. Proxy packs the call
 * on the caller's side, and Stub.onTransact unpacks it and invokes onOaidResult on the callee's
 * side. Both sides must agree on the descriptor string and the transaction code. A null OaidInfo
 * crosses as a 0 flag with no body and arrives as null.
 */
package org.velreren.video.util.oaid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from OaidService to its clients with the ids it read (binder interface, written out as
 * the AIDL compiler would).
 */
public interface IOpenDeviceIdCallback extends IInterface {

    void onOaidResult(OaidInfo oaidInfo) throws RemoteException;

    abstract class Stub extends Binder implements IOpenDeviceIdCallback {
        private static final String DESCRIPTOR = "org.velreren.video.util.oaid.IOpenDeviceIdCallback";
        static final int TRANSACTION_onOaidResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, so calls skip
         * parceling. Otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IOpenDeviceIdCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenDeviceIdCallback) {
                return (IOpenDeviceIdCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onOaidResult) {
                data.enforceInterface(DESCRIPTOR);
                // Reads the presence flag written by Proxy.onOaidResult. Nonzero means an OaidInfo
                // body follows in the parcel; zero yields null.
                OaidInfo info = data.readInt() != 0 ? OaidInfo.CREATOR.createFromParcel(data) : null;
                onOaidResult(info);
                reply.writeNoException();
                return true;
            }
            // Answers the framework's descriptor query, so a caller can check which interface the
            // binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOpenDeviceIdCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOaidResult(OaidInfo oaidInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (oaidInfo != null) {
                        data.writeInt(1);
                        oaidInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that blocks until the callee returns.
                    // readException then rethrows a failure the callee reported.
                    remote.transact(TRANSACTION_onOaidResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned to it even when the
                    // transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
