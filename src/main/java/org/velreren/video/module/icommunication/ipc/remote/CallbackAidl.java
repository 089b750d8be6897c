/*
 * Defines a two-method binder callback, onSuccess and onFail, each carrying one optional
 * IpcResponse, plus the Stub and Proxy2 pair that carries it across processes. A caller in another
 * process gets a Proxy2 from asInterface. Its methods write the interface token, a presence int
 * and the response into a parcel, then send a blocking transaction. The receiving Stub.onTransact
 * checks the token, rebuilds the response and calls the subclass's method. Both ends must agree on
 * the descriptor string and on transaction codes 1 and 2.
 */
package org.velreren.video.module.icommunication.ipc.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.velreren.video.module.icommunication.ipc.IpcResponse;

public interface CallbackAidl extends IInterface {
    void onSuccess(IpcResponse response) throws RemoteException;

    void onFail(IpcResponse response) throws RemoteException;

    abstract class Stub extends Binder implements CallbackAidl {
        /**
         * Interface token that the proxy writes first in every parcel and that enforceInterface
         * checks on receipt.
         */
        private static final String DESCRIPTOR = "org.velreren.video.module.icommunication.ipc.aidl.CallbackAidl";
        /**
         * Transaction codes that pick which callback a parcel targets; the proxy and the stub must
         * use the same numbers.
         */
        static final int TRANSACTION_onFail = 2;
        static final int TRANSACTION_onSuccess = 1;

        /**
         * Registers this object under the descriptor, so asInterface in the same process returns
         * it directly instead of wrapping it in a proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local object when queryLocalInterface finds one
         * under the descriptor. Otherwise it returns a Proxy2 that forwards calls over the binder.
         */
        public static CallbackAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                return (CallbackAidl) ((iIn != null && iIn instanceof CallbackAidl) ? (CallbackAidl) iIn :new Proxy2(obj));
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onSuccess:
                    // Rejects the parcel unless it starts with the interface token that
                    // writeInterfaceToken put there.
                    data.enforceInterface(DESCRIPTOR);
                    IpcResponse _arg0;
                    // A non-zero int means a response follows; zero means the sender passed null,
                    // so nothing more is read for this argument.
                    if (data.readInt() != 0) {
                        _arg0 = IpcResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    this.onSuccess(_arg0);
                    // Writes an empty exception header, so the proxy's readException finds no
                    // error and returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFail:
                    data.enforceInterface(DESCRIPTOR);
                    IpcResponse _arg02;
                    if (data.readInt() != 0) {
                        _arg02 = IpcResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg02 = null;
                    }

                    this.onFail(_arg02);
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with the same token this stub
                // registered.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy2 implements CallbackAidl {
            /**
             * Fallback implementation, read through Stub.getDefaultImpl and used only when
             * transact returns false.
             */
            public static CallbackAidl sDefaultImpl;
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onSuccess(IpcResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (response != null) {
                        // TRANSACTION_onSuccess equals 1 here and serves only as the non-zero
                        // presence marker that onTransact tests, not as a code.
                        data.writeInt(TRANSACTION_onSuccess);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // transact is synchronous (flags 0). If it returns true, or no default is set,
                    // readException rethrows any exception the remote side wrote. Otherwise the
                    // call is repeated on the default implementation with the same response.
                    if (this.mRemote.transact(TRANSACTION_onSuccess, data, reply, 0) ||
                            Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onSuccess(response);
                } finally {
                    // Both parcels come from a shared pool, so they are recycled whether the call
                    // returned or threw.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onFail(IpcResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (response != null) {
                        // As in onSuccess, this constant only supplies a non-zero presence marker;
                        // the receiver tests for non-zero, not for this value.
                        data.writeInt(TRANSACTION_onSuccess);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (this.mRemote.transact(TRANSACTION_onFail, data, reply, 0) ||
                            Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onFail(response);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        public static CallbackAidl getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

}
