/*
 * Runs in the host process and gives other processes a binder for reaching modules registered with
 * ModuleManager. dispatch forwards one-way requests to a module. When the request carries a
 * callback binder, dispatch relays the module's success or failure back across processes as an
 * IpcResponse. call asks a module for data synchronously and wraps the result the same way.
 * onTransact wraps each incoming transaction so that runtime exceptions are reported instead of
 * simply propagating, except in debug builds.
 */
package org.velreren.video.module.icommunication.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.Keep;

import java.io.Serializable;

import org.velreren.video.module.icommunication.Callback;
import org.velreren.video.module.icommunication.ModuleManager;
import org.velreren.video.module.icommunication.ipc.remote.CallbackAidl;
import org.velreren.video.module.icommunication.ipc.remote.ModuleManagerAidl;
import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;

@Keep
public class HostService extends Service {
    private static final String TAG = "HostService";

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.v(TAG, "HostService onBind....");
        // initBinder builds a new anonymous stub on each call, so no state lives in the stub
        // itself; all routing goes through the ModuleManager singleton.
        return initBinder();
    }

    private ModuleManagerAidl.Stub initBinder() {
        return new ModuleManagerAidl.Stub() {

            @Override
            public void dispatch(final IpcRequest ireq) throws RemoteException {
                if (ireq == null) {
                    LogUtils.v(TAG, "sendDataToModule but mRequest is null");
                    return;
                }

                LogUtils.v(TAG, "sendDataToModule:", ireq.toString());

                // A request without a binder is fire-and-forget: the module gets the payload and
                // no Callback is created.
                if (ireq.getBinder() == null) {
                    ModuleManager.getInstance().getModule(ireq.getModuleName(), false).sendDataToModule(ireq.getPayload());
                } else {
                    // asInterface turns the caller's binder into a proxy, so onSuccess and onFail
                    // below run in the calling process.
                    final CallbackAidl callback = CallbackAidl.Stub.asInterface(ireq.getBinder());
                    ModuleManager.getInstance().getModule(ireq.getModuleName(), false).sendDataToModule(ireq.getPayload(), new Callback<Object>() {

                        @Override
                        public void onSuccess(Object result) {
                            if (callback != null) {
                                IpcResponse iRsp = new IpcResponse();
                                // A null result still produces an empty IpcResponse, so the
                                // caller's onSuccess fires with neither field set. Parcelable is
                                // tested first, so an object that is both Parcelable and
                                // Serializable travels as Parcelable.
                                if (result != null) {
                                    if (result instanceof Parcelable) {
                                        iRsp.setParcelableData((Parcelable) result);
                                    } else if (result instanceof Serializable) {
                                        iRsp.setSerializableData((Serializable) result);
                                    } else {
                                        LogUtils.e(TAG, "sendDataToModule not support result...", ireq.toString());
                                        // The throw happens inside the module's callback, so the
                                        // caller's onSuccess is not invoked for this result.
                                        throw new IllegalArgumentException("sendDataToModule not support result...");
                                    }
                                }

                                // A RemoteException, such as one caused by the calling process
                                // having died, is only logged.
                                try {
                                    callback.onSuccess(iRsp);
                                } catch (RemoteException e) {
                                    LogUtils.e(TAG, "error=", e);
                                }
                            }
                        }

                        @Override
                        public void onFail(Object obj) {
                            IpcResponse iRsp = new IpcResponse();
                            try {
                                // Failure details always cross the boundary as a String: the
                                // object's toString(), or a fixed text when the object is null.
                                iRsp.setSerializableData(null!=obj ? obj.toString() : "unknow error!");
                                callback.onFail(iRsp);
                            } catch (RemoteException e) {
                                LogUtils.e(TAG, "error=", e);
                            }
                        }

                    });
                }
            }

            @Override
            public IpcResponse call(IpcRequest ireq) throws RemoteException {
                // This is the synchronous path: the module's result becomes the return value of
                // the binder call, and a null result yields an empty response.
                Object result = ModuleManager.getInstance().getModule(ireq.getModuleName(), false).getDataFromModule(ireq.getPayload());
                IpcResponse iResp = new IpcResponse();
                if (result != null) {
                    if (result instanceof Parcelable) {
                        iResp.setParcelableData((Parcelable) result);
                    } else if (result instanceof Serializable) {
                        iResp.setSerializableData((Serializable) result);
                    } else {
                        // This exception is caught by the onTransact override below.
                        throw new IllegalArgumentException("getDataFromModule not support result...");
                    }
                }

                return iResp;
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Runtime exceptions from dispatch or call, including the unsupported-result ones,
                // are reported to APMUtils. Debug builds rethrow them so the failure is visible,
                // and release builds report the transaction as unhandled by returning false.
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RuntimeException e) {
                    APMUtils.reportBizException(e, "onTransact error");
                    if (LogUtils.isDebug()) {
                        throw e;
                    }
                }
                return false;
            }
        };
    }
}
