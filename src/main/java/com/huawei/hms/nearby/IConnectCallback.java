/*
 * Defines the four connection callbacks and a Binder stub that unpacks incoming transactions into
 * them. onTransact reads each call's arguments from the parcel in a fixed order, invokes the
 * matching method on this object and writes an empty success reply; code 1 is initiated, 2 status
 * changed, 3 disconnected and 4 connect result. Subclasses supply the four methods.
 */
package com.huawei.hms.nearby;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.nearby.discovery.ConnectInfo;

public interface IConnectCallback extends IInterface {
    void onConnectInitiated(String endpointId, ConnectInfo connectInfo) throws RemoteException;

    void onConnectResult(String endpointId, int connectResult) throws RemoteException;

    void onStatusChanged(String endpointId, int status) throws RemoteException;

    void onDisconnected(String endpointId) throws RemoteException;

    abstract class ConnectCallbackStub extends Binder implements IConnectCallback {
        public ConnectCallbackStub() {
            // Registering under the descriptor lets a caller in the same process get this object
            // back from queryLocalInterface rather than a proxy.
            this.attachInterface(this, "com.huawei.hms.nearby.discovery.IConnectCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.huawei.hms.nearby.discovery.IConnectCallback";
            // For 1598968902 the stub only writes the descriptor string to the reply, without
            // enforceInterface; every other code is dispatched below.
            if (code != 1598968902) {
                ConnectInfo connectInfo;
                switch (code) {
                    case 1:
                        // enforceInterface checks the descriptor the sender wrote first, so a
                        // parcel for another interface is rejected before any argument is read.
                        data.enforceInterface(descriptor);
                        String endpointId = data.readString();
                        // A non-zero int marks a ConnectInfo parcel that follows; zero means the
                        // sender passed null.
                        if (0 != data.readInt()) {
                            connectInfo = ConnectInfo.CREATOR.createFromParcel(data);
                        } else {
                            connectInfo = null;
                        }

                        this.onConnectInitiated(endpointId, connectInfo);
                        // writeNoException lets the sender's reply parsing treat the call as
                        // successful.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        // Codes 2 and 4 both carry a string then an int, so only the code tells a
                        // status change from a connect result.
                        String statusEndpointId = data.readString();
                        int status = data.readInt();
                        this.onStatusChanged(statusEndpointId, status);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        String disconnectedEndpointId = data.readString();
                        this.onDisconnected(disconnectedEndpointId);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        String resultEndpointId = data.readString();
                        int connectResult = data.readInt();
                        this.onConnectResult(resultEndpointId, connectResult);
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes are left to Binder.onTransact.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }
}
