/*
 * Receives binder callbacks in the caller's process and hands each payload to a local Callback set
 * through setCallback. Calls that arrive while no callback is set are dropped.
 */
package org.velreren.video.module.icommunication.ipc.remote;

import android.os.RemoteException;

import org.velreren.video.module.icommunication.Callback;
import org.velreren.video.module.icommunication.ipc.IpcResponse;

public class ResponseCallback<V> extends CallbackAidl.Stub {

    private Callback<V> callback;

    public void setCallback(Callback<V> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(IpcResponse response) throws RemoteException {
        if (callback == null) return;
        if (response != null) {
            // The payload comes from the parcelable or the serializable slot, chosen by
            // isParcelable. It is cast unchecked to V, so a wrong type shows up only where the
            // value is later used as V.
            @SuppressWarnings("unchecked")
            V data = (V) (response.isParcelable() ? response.getParcelableData() : response.getSerializableData());
            callback.onSuccess(data);
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onFail(IpcResponse response) throws RemoteException {
        if (callback == null) return;
        if (response != null) {
            // Unlike onSuccess, the failure payload is passed on as stored, without a cast to V.
            callback.onFail(response.isParcelable() ? response.getParcelableData() : response.getSerializableData());
        } else {
            callback.onFail(null);
        }
    }
}
