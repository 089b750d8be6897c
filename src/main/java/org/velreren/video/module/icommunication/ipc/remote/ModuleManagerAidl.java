/*
 * Binder interface through which a client reaches a module manager in another process. call sends
 * an IpcRequest and blocks for an IpcResponse, while dispatch sends a request one-way with no
 * result. Proxy2 writes a request as interface token, presence int and parcelable body, and
 * Stub.onTransact reads that layout back and invokes the subclass. For call, the stub writes an
 * exception header, a presence int and the response, and the proxy reads them in that order, so
 * both sides must change together.
 */
package org.velreren.video.module.icommunication.ipc.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import org.velreren.video.module.icommunication.ipc.IpcRequest;
import org.velreren.video.module.icommunication.ipc.IpcResponse;

public interface ModuleManagerAidl extends IInterface {

    IpcResponse call(IpcRequest request) throws RemoteException;

    void dispatch(IpcRequest request) throws RemoteException;

    abstract class Stub extends Binder implements ModuleManagerAidl {
        /**
         * Token that proxies write and onTransact enforces. The constructor and asInterface repeat
         * it as a literal, so all three must match.
         */
        private static final String DESCRIPTOR = "org.velreren.video.module.icommunication.ipc.aidl.ModuleManagerAidl";
        /**
         * Codes shared by proxy and stub: dispatch is 1 and call is 2.
         */
        static final int TRANSACTION_dispatch = 1;
        static final int TRANSACTION_call = 2;

        public Stub() {
            this.attachInterface(this, "org.velreren.video.module.icommunication.ipc.aidl.ModuleManagerAidl");
        }

        /**
         * Returns null for a null binder, and the local stub when this process registered one
         * under the descriptor. Otherwise it returns a Proxy2 wrapping the remote binder.
         */
        public static ModuleManagerAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface("org.velreren.video.module.icommunication.ipc.aidl.ModuleManagerAidl");
                return (ModuleManagerAidl) ((iIn != null && iIn instanceof ModuleManagerAidl)
                        ? (ModuleManagerAidl) iIn
                        : new Proxy2(obj));
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_dispatch:
                    data.enforceInterface(DESCRIPTOR);
                    IpcRequest _arg0;
                    if (data.readInt() != 0) {
                        _arg0 = IpcRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    // No reply is written here, because dispatch arrives as a one-way transaction
                    // without a reply parcel.
                    this.dispatch(_arg0);
                    return true;
                case TRANSACTION_call:
                    data.enforceInterface(DESCRIPTOR);
                    IpcRequest _arg01;
                    if (data.readInt() != 0) {
                        _arg01 = IpcRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg01 = null;
                    }

                    // The writes below must mirror the proxy's reads: exception header, then a
                    // presence int, then the response body.
                    IpcResponse _result = this.call(_arg01);
                    reply.writeNoException();
                    if (_result != null) {
                        // TRANSACTION_dispatch equals 1 and serves only as the non-zero marker
                        // saying a response follows; a null result writes 0 instead.
                        reply.writeInt(TRANSACTION_dispatch);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy2 implements ModuleManagerAidl {
            private IBinder mRemote;
            /**
             * Fallback implementation, consulted only when transact returns false.
             */
            public static ModuleManagerAidl sDefaultImpl;

            Proxy2(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void dispatch(IpcRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (request != null) {
                        // The value 1 here is only the non-zero presence flag that onTransact
                        // reads.
                        data.writeInt(TRANSACTION_dispatch);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // With IBinder.FLAG_ONEWAY, transact returns without waiting and there is
                    // no reply parcel, so remote exceptions never reach the caller.
                    if (!(this.mRemote.transact(TRANSACTION_dispatch, data, null, IBinder.FLAG_ONEWAY)) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().dispatch(request);
                    }

                } finally {
                    data.recycle();
                }
            }

            @Override
            public IpcResponse call(IpcRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IpcResponse obj;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(TRANSACTION_dispatch);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Blocking call. When the transaction succeeded or there is no fallback,
                    // readException rethrows any remote exception. Then a non-zero int means an
                    // IpcResponse follows, and zero yields null.
                    if (this.mRemote.transact(TRANSACTION_call, data, reply, 0) ||
                            Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            obj = IpcResponse.CREATOR.createFromParcel(reply);
                        } else {
                            obj = null;
                        }

                        return obj;
                    }

                    // Reached only when transact returned false and a default implementation
                    // exists.
                    return Stub.getDefaultImpl().call(request);
                } finally {
                    // Both pooled parcels are recycled on every path, including the early return
                    // and any exception.
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        public static ModuleManagerAidl getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
