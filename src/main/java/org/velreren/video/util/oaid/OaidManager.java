/*
 * Gathers the OAID in-process and persists it. refresh loads the stored record and then, unless
 * the user opted out, starts the MDID SDK and, on devices that SystemUtils.isHuawei matches, binds
 * a system open-device-ID service. Each of these sources ends in saveOaidInfo, which merges into
 * oaidInfo under lock, writes the result to IqidStore, sets oaidReady and notifies the callback.
 * requestOaid is a separate path: it binds this app's OaidService, reads the IDs from it and
 * merges them in the same way. SDK, timer and binder threads all touch oaidInfo, and their merges
 * take lock.
 */
package org.velreren.video.util.oaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.opendevice.id.aidl.IOpenDeviceIdManager;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;
import org.velreren.basecore.log.CoreLogSink;
import org.velreren.video.device.helper.IqidStore;
import org.velreren.video.iqid.IqidManager;
import org.velreren.video.util.SystemUtils;
import org.velreren.video.util.report.ErrorReporter;

public class OaidManager {

    private final static String TAG = "QyContext_DeviceId";
    /**
     * 无效的OAID
     * */
    private static final List<String> invalidOaids = new ArrayList<>();
    private Context context;
    private OaidInfo oaidInfo = null;
    /**
     * Set by the first loadOaid. Later loadOaid calls return early only when a non-empty OAID is
     * already held.
     */
    private volatile boolean checked = false;
    private boolean enabled = false;

    private OaidServiceConnection bindConnection = null;

    /**
     * True from bindRemoteService until the connection reports connected or disconnected. While it
     * is set, requestOaid starts no second bind and only tries to read.
     */
    private volatile boolean binding = false;

    private final Object lock = new Object();

    boolean isReady() {
        return oaidReady && oaidInfo != null;
    }

    /**
     * 是否已保存过OAID信息
     * */
    private boolean oaidReady = false;

    private OaidCallback callback;

    /**
     * Posts the delayed OaidService unbind onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        invalidOaids.add("00000000-0000-0000-0000-000000000000");
        invalidOaids.add("00000000000000000000000000000000");
    }

    public interface OaidCallback {
        void onOaid(OaidInfo oaidInfo);
    }

    public OaidManager(Context context) {
        // Prefers the application context, because this object is kept in OaidProvider's static
        // field and uses the context later for binds and the store.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            this.context = appContext;
        } else {
            this.context = context;
        }
    }

    public boolean refresh() {
        // Check if user have opted out
        this.enabled = !OaidProvider.optedOut;
        loadOaid();
        return this.enabled;
    }

    public boolean isSupported() {
        return this.enabled && !OaidProvider.optedOut;
    }

    public OaidInfo getOaidInfo() {
        return oaidInfo;
    }

    private synchronized boolean isServiceBound() {
        return bindConnection != null && bindConnection.getService() != null;
    }

    /**
     * 向服务请求OAID信息
     * 
     * @param origin 客户端存储的OAID
     * @return OAID信息
     */
    OaidInfo requestOaid(Context context, OaidInfo origin) throws Exception {
        // Checks run in a fixed order. A stored result is returned first. A bound service is read
        // next. Otherwise, under lock, a bind is started unless one is already in flight.
        // bindService connects asynchronously, so the read right after a new bind returns null
        // unless the connection has already arrived.
        if (oaidReady && oaidInfo != null) {
            return oaidInfo;
        }
        if (isServiceBound()) {
            return readBoundOaid(context);
        }
        synchronized (lock) {
            if (binding) {
                return readBoundOaid(context);
            }
            bindRemoteService(context, origin);
        }
        return readBoundOaid(context);
    }

    private void bindRemoteService(Context context, OaidInfo origin) {
        // binding is set before bindService while lock is held, so a second caller that waits on
        // lock sees it and does not bind again.
        binding = true;
        Context appContext = context.getApplicationContext();
        bindConnection = new OaidServiceConnection(appContext, origin);
        Intent intent = new Intent(context, OaidService.class);
        intent.setPackage(context.getPackageName());
        boolean result = appContext.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
        if (DebugLog.isDebug()) {
            DebugLog.info(TAG, "bindRemoteService, result=", result, " isConnected=", isServiceBound(),
                    " origin=", origin, " package=", context.getPackageName());
        }
    }

    private OaidInfo readBoundOaid(Context context) throws Exception {
        // Returns null when there is no connection, or when its service was cleared by a
        // disconnect or a binder death.
        if (!isServiceBound()) {
            return null;
        }
        IOpenDeviceIdService service = bindConnection.getService();
        OaidInfo remote = new OaidInfo();
        remote.oaid = service.getOaid();
        remote.vaid = service.getVaid();
        remote.aaid = service.getAaid();
        // Stamps the current sign so the merged record matches this build when
        // isFingerprintChanged compares it later.
        remote.sdkSign = OaidInfo.computeSign(context);
        synchronized (lock) {
            if (oaidInfo == null) {
                oaidInfo = new OaidInfo();
            }
            oaidInfo.merge(remote);
        }
        // Returns only what the service reports now, not the merged record. fetchFromSdk merges
        // this result into its own cache.
        return remote;
    }

    private void loadOaid() {
        // Loads the persisted record lazily. A null result (nothing stored, bad JSON, or no ID at
        // all) leaves the field null, and the next call tries the store again.
        if (oaidInfo == null) {
            oaidInfo = loadSavedOaid(this.context);
        }
        // After the first pass, both sources are skipped only when an OAID is already in hand.
        // Without one, every refresh tries them again.
        if (checked && oaidInfo != null && !TextUtils.isEmpty(oaidInfo.oaid)) {
            return;
        }
        checked = true;

        // 通过 MSA OAID SDK 获取
        if (isSupported()) {
            try {
                startMdidSdk(this.context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        //  直接去绑定系统自带的服务获取 OAID
        if (isSupported()) {
            bindHuaweiService();
        }

    }

    protected static OaidInfo loadSavedOaid(Context context) {
        String oaid = IqidStore.getOemOaidInfo(context);
        return parseOaidInfo(oaid);
    }

    /**
     * Returns null for an empty string, JSON that fails to parse, or a record with none of the
     * three IDs.
     */
    protected static OaidInfo parseOaidInfo(String savedOaid) {
        if (!TextUtils.isEmpty(savedOaid)) {
            try {
                JSONObject json = new JSONObject(savedOaid);
                OaidInfo oaidInfo = new OaidInfo(json);
                if (oaidInfo.isValid()) {
                    return oaidInfo;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 通过 MSA OAID SDK 获取，60秒后无论结果如何都会保存一次
     * */
    private void startMdidSdk(final Context context) {
        // Below API 21 the SDK is not started, so this path never saves anything and no timer is
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {// android 5.0
            return;
        }
        final OaidInfo mdidInfo = new OaidInfo();

        // The SDK calls back on its own schedule after initSdk. The callback fills mdidInfo and
        // saves it at once.
        final MdidListener listener = new MdidListener(new MdidListener.IdsCallback() {
            @Override
            public void onIdsAvailable(boolean isSupport, String oaid, String vaid, String aaid) {
                mdidInfo.isSupport = isSupport;
                mdidInfo.oaid = oaid;
                mdidInfo.vaid = vaid;
                mdidInfo.aaid = aaid;
                mdidInfo.timeStamp = System.currentTimeMillis();
                mdidInfo.sdkSign = OaidInfo.computeSign(OaidManager.this.context);
                saveOaidInfo(OaidManager.this.context, mdidInfo);

                if (SystemUtils.isHuawei()) {
                    Map<String, String> appData = new HashMap<>();
                    appData.put("oaid", oaid);
                    ErrorReporter.report(new Exception("HW-OAID-FROM-SDK"), "HW-OAID-FROM-SDK", appData);
                }
            }
        });
        listener.initSdk(context);
        // Timestamp and sign are set right after init so the delayed save below has them even if
        // the SDK never calls back.
        mdidInfo.timeStamp = System.currentTimeMillis();
        mdidInfo.sdkSign = OaidInfo.computeSign(this.context);
        // Whatever mdidInfo holds after 60 s is saved, even with empty IDs. saveOaidInfo then
        // keeps any OAID already held rather than clearing it. Each call creates its own Timer.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                saveOaidInfo(context, mdidInfo);
            }
        }, 60000);
    }

    private void bindHuaweiService() {
        if (!SystemUtils.isHuawei()){
            return;
        }
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        intent.setPackage("com.huawei.hwid");
        try {
            // The result arrives in the ServiceConnection field declared below. A failed bind is
            // only printed.
            context.bindService(intent, huaweiConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context  上下文对象
     * @param oaidInfo OAID信息
     */
    private void saveOaidInfo(Context context, OaidInfo oaidInfo) {
        // Sends the oaidClose event when the new OAID is a listed invalid value, or when it is
        // empty while a non-empty OAID is already held. For example, held "x" and new "" sends the
        // event.
        if (!TextUtils.isEmpty(oaidInfo.oaid) && invalidOaids.contains(oaidInfo.oaid)
                || TextUtils.isEmpty(oaidInfo.oaid) && this.oaidInfo != null && !TextUtils.isEmpty(this.oaidInfo.oaid)) {
            CoreLogSink.send("oaidClose", new HashMap<String, String>());
        }
        // An invalid or empty new OAID is replaced by the held OAID, or emptied, before the merge.
        // This keeps a bad read from overwriting a good stored OAID; merge alone would skip empty
        // values but not listed ones.
        if (!TextUtils.isEmpty(oaidInfo.oaid) && invalidOaids.contains(oaidInfo.oaid)
                || TextUtils.isEmpty(oaidInfo.oaid)) {// 避免无效oaid覆盖有效oaid
            if (this.oaidInfo != null && !TextUtils.isEmpty(this.oaidInfo.oaid)) {
                oaidInfo.oaid = this.oaidInfo.oaid;
            } else {
                oaidInfo.oaid = "";
            }
        }
        synchronized (lock) {
            if (this.oaidInfo == null) {
                this.oaidInfo = new OaidInfo();
            }
            this.oaidInfo.merge(oaidInfo);
            // The persisted JSON is the merged record, so loadSavedOaid later sees the union of
            // every source saved so far.
            IqidStore.setOemOaidInfo(context, this.oaidInfo.toString());
        }
        oaidReady = true;
        if (callback != null) {
            callback.onOaid(this.oaidInfo);
        }
        // Runs after every save, whether or not an OAID was found.
        IqidManager.getInstance().retryIfNeeded();
        if (DebugLog.isDebug()) {
            DebugLog.info(TAG, "saveOaidInfo#mOaidInfo:", this.oaidInfo.toString(), " mOaidCallback=", callback);
        }
    }

    private ServiceConnection huaweiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The OAID read here is saved through saveOaidInfo like any other source. Any
                // failure is printed, and the unbind below still runs.
                IOpenDeviceIdManager manager = IOpenDeviceIdManager.Stub.asInterface(service);
                String oaid = manager.getOaid();
                manager.isOaidTrackLimited();
                OaidInfo oaidInfo = new OaidInfo();
                oaidInfo.oaid = oaid;
                oaidInfo.timeStamp = System.currentTimeMillis();
                oaidInfo.sdkSign = OaidInfo.computeSign(context);
                OaidManager.this.saveOaidInfo(context, oaidInfo);

                Map<String, String> appData = new HashMap<>();
                appData.put("oaid", oaid);
                ErrorReporter.report(new Exception("HW-OAID-FROM-SERVICE"), "HW-OAID-FROM-SERVICE", appData);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            unbindSelf();
        }

        private void unbindSelf() {
            Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
            intent.setPackage("com.huawei.hwid");
            try {
                // unbindService throws if this connection is not registered; that exception is
                // caught and printed.
                context.unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * 与 OaidService 的连接
     */
    private final class OaidServiceConnection implements ServiceConnection {

        Context context;
        OaidInfo originInfo;

        public OaidServiceConnection(Context context, OaidInfo originInfo) {
            this.context = context;
            this.originInfo = originInfo;
        }

        /**
         * Set on connect, cleared on disconnect or binder death. isServiceBound treats a null here
         * as not bound.
         */
        IOpenDeviceIdService service = null;

        boolean unbound = false;

        /**
         * If the service process dies, the proxy is dropped so later reads see the connection as
         * unbound instead of calling a dead binder.
         */
        IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                if (service != null)
                    service.asBinder().unlinkToDeath(this, 0);
                service = null;
            }
        };

        /**
         * OaidService delivers its result here. Under lock it is merged into the shared record and
         * then into originInfo, and oaidReady is set. The callback then unregisters itself and
         * schedules the unbind.
         */
        private IOpenDeviceIdCallback oaidCallback = new IOpenDeviceIdCallback.Stub() {
            @Override
            public void onOaidResult(OaidInfo oaidInfo) throws RemoteException {
                synchronized (lock) {
                    if (OaidManager.this.oaidInfo == null) {
                        OaidManager.this.oaidInfo = new OaidInfo();
                    }
                    OaidManager.this.oaidInfo.merge(oaidInfo);
                    oaidReady = true;
                    if (originInfo != null) {
                        originInfo.merge(OaidManager.this.oaidInfo);
                    }
                }
                if (DebugLog.isDebug()) {
                    DebugLog.info(TAG, "IOpenDeviceIdCallback, ", OaidManager.this.oaidInfo,
                            " mOriginOaidInfo=", originInfo);
                }
                registerCallback(true);
            }
        };

        /**
         * Unregisters oaidCallback from the service if one is connected. With scheduleUnbind true,
         * it also posts unbind to run 5 s later on the main thread.
         */
        private void registerCallback(boolean scheduleUnbind) {
            if (service != null) {
                try {
                    service.unregisterCallback(oaidCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (!scheduleUnbind) {
                return;
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    unbind();
                }
            }, 5000);
        }

        private void unbind() {
            // Keeps a second unbindService call on this connection from happening.
            if (unbound) {
                return;
            }
            unbound = true;
            Intent xman = new Intent(context, org.velreren.video.util.oaid.OaidService.class);
            xman.setPackage(context.getPackageName());
            try {
                context.unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Clearing binding here lets a waiting requestOaid read, and later allows a rebind
            // after a disconnect.
            service = IOpenDeviceIdService.Stub.asInterface(binder);
            binding = false;

            try {
                if (binder != null)
                    binder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                if (service != null) {
                    // The callback is registered before the current IDs are read, so both the
                    // immediate values and the service's later result reach the records.
                    service.registerCallback(oaidCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (service != null) {
                    OaidInfo remote = new OaidInfo();
                    remote.oaid = service.getOaid();
                    remote.vaid = service.getVaid();
                    remote.aaid = service.getAaid();
                    remote.sdkSign = OaidInfo.computeSign(context);
                    // originInfo is the record the caller passed to requestOaid, so it is updated
                    // in place.
                    originInfo.merge(remote);
                    if (DebugLog.isDebug()) {
                        DebugLog.verbose(TAG, "onServiceConnected===", originInfo);
                    }
                }
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
        }

        public IOpenDeviceIdService getService() {
            return service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing binding lets the next requestOaid bind again.
            service = null;
            binding = false;
        }
    }

    /**
     * Only results saved after this call are delivered; nothing already stored is replayed.
     */
    public void setCallback(OaidCallback callback) {
        this.callback = callback;
    }
}
