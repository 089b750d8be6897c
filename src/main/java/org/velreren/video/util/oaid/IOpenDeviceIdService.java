/*
 * Binder plumbing for a service that hands out three id strings and keeps a set of result
 * callbacks. Proxy turns each method into a transaction with its own code, and Stub.onTransact
 * maps the code back to the method. A getter sends only the interface token and gets one string
 * back. Register and unregister send the callback's binder, which the receiving Stub rewraps
 * through IOpenDeviceIdCallback.Stub.asInterface. Every call is two-way, so the caller blocks
 * until the service answers.
 */
package org.velreren.video.util.oaid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of OaidService (written out as the AIDL compiler would): the ids it holds and
 * the registration of result callbacks.
 */
public interface IOpenDeviceIdService extends IInterface {

    String getOaid() throws RemoteException;

    String getVaid() throws RemoteException;

    String getAaid() throws RemoteException;

    void registerCallback(IOpenDeviceIdCallback callback) throws RemoteException;

    void unregisterCallback(IOpenDeviceIdCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IOpenDeviceIdService {
        private static final String DESCRIPTOR = "org.velreren.video.util.oaid.IOpenDeviceIdService";
        /**
         * These codes are the wire contract. getOaid is FIRST_CALL_TRANSACTION, each next method
         * is one higher, and unregisterCallback is +4. Renumbering one side alone would send calls
         * to the wrong method.
         */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getVaid = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAaid = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In-process callers get the service object itself; remote ones get a Proxy. Null in gives
         * null out.
         */
        public static IOpenDeviceIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenDeviceIdService) {
                return (IOpenDeviceIdService) local;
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
                    // The no-exception header is written before the string, which matches the
                    // order Proxy.readString reads the reply: readException, then readString.
                    reply.writeNoException();
                    reply.writeString(getOaid());
                    return true;
                case TRANSACTION_getVaid:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getVaid());
                    return true;
                case TRANSACTION_getAaid:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getAaid());
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder. asInterface gives the local object
                    // when the client is in this process, a Proxy otherwise, and null when the
                    // client sent null.
                    registerCallback(IOpenDeviceIdCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IOpenDeviceIdCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenDeviceIdService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Used by the three getters. It sends only the interface token and returns the single
             * string of the reply, which may be null.
             */
            private String readString(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    // Rethrows a failure reported by the service before the string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void sendCallback(int code, IOpenDeviceIdCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. The receiving Stub then passes
                    // null on to registerCallback or unregisterCallback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // The pooled parcels are returned even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getOaid() throws RemoteException {
                return readString(TRANSACTION_getOaid);
            }

            @Override
            public String getVaid() throws RemoteException {
                return readString(TRANSACTION_getVaid);
            }

            @Override
            public String getAaid() throws RemoteException {
                return readString(TRANSACTION_getAaid);
            }

            @Override
            public void registerCallback(IOpenDeviceIdCallback callback) throws RemoteException {
                sendCallback(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(IOpenDeviceIdCallback callback) throws RemoteException {
                sendCallback(TRANSACTION_unregisterCallback, callback);
            }
        }
    }
}
