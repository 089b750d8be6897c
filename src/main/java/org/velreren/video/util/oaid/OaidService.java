package org.velreren.video.util.oaid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

/**
 * Reads the OAID in its own process (MSA SDK, then the Huawei id service) and hands it to the
 * other processes of the app. Clients read the ids now held and register a callback for the result
 * that arrives later.
 */
public class OaidService extends Service {
    private final RemoteCallbackList<IOpenDeviceIdCallback> callbacks = new RemoteCallbackList<>();
    private OaidManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new OaidManager(this);
        manager.setCallback(new OaidManager.OaidCallback() {
            @Override
            public void onOaid(OaidInfo oaidInfo) {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onOaidResult(oaidInfo);
                    } catch (RemoteException ignored) {
                        // the client is gone; RemoteCallbackList drops it
                    }
                }
                callbacks.finishBroadcast();
            }
        });
        manager.refresh();
    }

    private OaidInfo held() {
        OaidInfo info = manager == null ? null : manager.getOaidInfo();
        return info == null ? new OaidInfo() : info;
    }

    private final IOpenDeviceIdService.Stub binder = new IOpenDeviceIdService.Stub() {
        @Override
        public String getOaid() {
            return held().oaid;
        }

        @Override
        public String getVaid() {
            return held().vaid;
        }

        @Override
        public String getAaid() {
            return held().aaid;
        }

        @Override
        public void registerCallback(IOpenDeviceIdCallback callback) {
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IOpenDeviceIdCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        callbacks.kill();
        super.onDestroy();
    }
}
