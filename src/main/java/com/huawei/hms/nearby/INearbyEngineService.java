/*
 * Client side of a Binder interface for a nearby engine service: each method packs its arguments
 * into a Parcel, sends it with a fixed transaction code and, where declared, reads back an int
 * result. asInterface chooses between an object already living in this process, found through the
 * interface descriptor, and a NearbyEngineServiceProxy that wraps the remote IBinder. Every proxy
 * call follows the same order: obtain request and reply parcels, write the descriptor token and
 * then the arguments in declared order, transact synchronously, rethrow any remote exception, read
 * the result, and recycle both parcels. Callbacks travel as binders so the other process can call
 * back into this one.
 */
package com.huawei.hms.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;

import java.util.List;

/**
 * Methods returning int hand back the int the service writes after a successful call; void methods
 * only check the reply for a remote exception.
 */
public interface INearbyEngineService extends IInterface {
    void initEngine(IBinder binder, AppAuthInfo authInfo) throws RemoteException;

    void registerBinder(IBinder binder) throws RemoteException;

    int startBroadcast(String first, String second, IConnectCallback connectCallback, BroadcastOption broadcastOption) throws RemoteException;

    void stopBroadcast(String id) throws RemoteException;

    int startScan2(String id, IScanEndpointCallback scanEndpointCallback, ScanOption scanOption) throws RemoteException;

    void stopScan2(String id) throws RemoteException;

    void stopAll() throws RemoteException;

    int registerListener(String id, IDataCallback dataCallback) throws RemoteException;

    void unregisterListener(String id) throws RemoteException;

    int queryEngine(String id) throws RemoteException;

    int startDiscovery(String first, String second, IConnectCallback connectCallback) throws RemoteException;

    int sendData2(List<String> list, Data data) throws RemoteException;

    int queryStatus(long value) throws RemoteException;

    public static abstract class NearbyEngineServiceStub extends Binder implements INearbyEngineService {
        /**
         * Returns null for a null binder. A binder whose local interface matches the descriptor
         * and is an INearbyEngineService is returned as is, so same-process calls skip parceling;
         * anything else is wrapped in a new proxy on each call.
         */
        public static INearbyEngineService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.huawei.hms.nearby.common.INearbyEngineService");
            if (iInterface != null && iInterface instanceof INearbyEngineService)
                return (INearbyEngineService)iInterface;
            // The descriptor passed to queryLocalInterface here must equal the token every proxy
            // method writes, or local lookups and remote checks disagree.
            return new INearbyEngineService.NearbyEngineServiceStub.NearbyEngineServiceProxy(binder);
        }

        public static class NearbyEngineServiceProxy implements INearbyEngineService {
            /**
             * Every transaction goes through this binder; asBinder returns it so the proxy itself
             * can be written as a strong binder elsewhere.
             */
            public IBinder remote;

            public NearbyEngineServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the given binder, then a 1 followed by authInfo's parcel form, or a lone 0
             * when authInfo is null, and sends code 1. The presence flag tells the reading side
             * whether a parcelable follows; write order must match what that side reads.
             */
            public void initEngine(IBinder binder, AppAuthInfo authInfo) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeStrongBinder(binder);
                    if (authInfo != null) {
                        parcel1.writeInt(1);
                        authInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: transact blocks until the service has
                    // filled the reply parcel.
                    this.remote.transact(1, parcel1, parcel2, 0);
                    // Rethrows any exception the remote method recorded in the reply, before
                    // anything else is read from it.
                    parcel2.readException();
                    return;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws; neither may be used after this point.
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends only the descriptor token and the caller's binder with code 2; there is no
             * result to read.
             */
            public void registerBinder(IBinder binder) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeStrongBinder(binder);
                    this.remote.transact(2, parcel1, parcel2, 0);
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Writes both strings, the callback's binder, then the option with the 1/0 presence
             * flag, and sends code 3; the int read after readException is the returned result.
             */
            public int startBroadcast(String first, String second, IConnectCallback connectCallback, BroadcastOption broadcastOption) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(first);
                    parcel1.writeString(second);
                    // The callback crosses processes as its binder so the service can call it
                    // back; a null callback is written as a null binder rather than skipped,
                    // keeping later fields in place.
                    if (connectCallback != null) {
                        iBinder = connectCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    if (broadcastOption != null) {
                        parcel1.writeInt(1);
                        broadcastOption.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // Codes do not follow declaration order: startBroadcast uses 3, startScan2 4,
                    // stopBroadcast 5, stopAll 6, stopScan2 7. Each must keep the number the
                    // service dispatches on; renumbering one sends its arguments to another
                    // method.
                    this.remote.transact(3, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends the id with code 5 and only checks for a remote exception.
             */
            public void stopBroadcast(String id) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    this.remote.transact(5, parcel1, parcel2, 0);
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Same shape as startBroadcast with a single string: id, callback binder, then
             * ScanOption with its presence flag, sent as code 4.
             */
            public int startScan2(String id, IScanEndpointCallback scanEndpointCallback, ScanOption scanOption) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    if (scanEndpointCallback != null) {
                        iBinder = scanEndpointCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    if (scanOption != null) {
                        parcel1.writeInt(1);
                        scanOption.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    this.remote.transact(4, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends the id with code 7; the counterpart of startScan2 despite the non-adjacent
             * code.
             */
            public void stopScan2(String id) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    this.remote.transact(7, parcel1, parcel2, 0);
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends nothing but the descriptor token with code 6; no arguments and no result.
             */
            public void stopAll() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    this.remote.transact(6, parcel1, parcel2, 0);
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Writes the id and the data callback's binder (null binder when absent) with code 8
             * and returns the service's int.
             */
            public int registerListener(String id, IDataCallback dataCallback) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    if (dataCallback != null) {
                        iBinder = dataCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    this.remote.transact(8, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends the id with code 9; no result.
             */
            public void unregisterListener(String id) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    this.remote.transact(9, parcel1, parcel2, 0);
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Sends the id with code 10 and returns the int the service writes.
             */
            public int queryEngine(String id) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(id);
                    this.remote.transact(10, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Like startBroadcast without an option parcelable: two strings and the callback
             * binder, code 11.
             */
            public int startDiscovery(String first, String second, IConnectCallback connectCallback) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeString(first);
                    parcel1.writeString(second);
                    if (connectCallback != null) {
                        iBinder = connectCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    this.remote.transact(11, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Writes the id list with writeStringList, which records a null list as length -1,
             * then Data behind the 1/0 presence flag, and sends code 12.
             */
            public int sendData2(List<String> list, Data data) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeStringList(list);
                    if (data != null) {
                        parcel1.writeInt(1);
                        data.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    this.remote.transact(12, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * The only call with a numeric argument: the long is written as-is with code 13 and an
             * int is read back.
             */
            public int queryStatus(long value) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.huawei.hms.nearby.common.INearbyEngineService");
                    parcel1.writeLong(value);
                    this.remote.transact(13, parcel1, parcel2, 0);
                    parcel2.readException();
                    int i = parcel2.readInt();
                    return i;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }
    }
}
