/*
 * Carries two calls across a binder: one reads a string and one reads a flag. asInterface returns
 * the in-process object when the binder holds one under the descriptor, and otherwise wraps the
 * binder in a Proxy. Each Proxy method writes the interface token, sends the numbered transaction,
 * then reads an exception header and the result. Stub.onTransact answers in that same order.
 */
package com.opendevice.id.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface of the Huawei (HMS) open device id service, which is not in a
 * public registry. The client side talks to the service's binder with the service's descriptor and
 * transaction codes; the Stub side lets a local stand-in service answer.
 */
public interface IOpenDeviceIdManager extends IInterface {

    String getOaid() throws RemoteException;

    boolean isOaidTrackLimited() throws RemoteException;

    abstract class Stub extends Binder implements IOpenDeviceIdManager {
        private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isOaidTrackLimited = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenDeviceIdManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenDeviceIdManager) {
                return (IOpenDeviceIdManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOaid:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getOaid());
                    return true;
                case TRANSACTION_isOaidTrackLimited:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(isOaidTrackLimited() ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenDeviceIdManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isOaidTrackLimited() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isOaidTrackLimited, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
