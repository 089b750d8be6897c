/*
 * Singleton that obtains the bind Intent for the Nearby engine service from the API client, binds
 * to it, and retries with doubling delays until a binder connects. requestIntent posts
 * fetchNearbyIntent to the main thread, which registers an IntentCallback on the client's result
 * task and starts a stub timeout. A resolvable Intent triggers bindService with a bind timeout.
 * onServiceConnected links a death recipient, stores the service, clears retry state and notifies
 * the registered notifier. Failures, timeouts, disconnects and unresolvable intents lead to
 * retryFetchIntent, which allows one pending retry at a time through postRetry.
 */
package com.huawei.hms.nearby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

public class NearbyServiceConnector {

    private static final String TAG = "NearbyServiceConnection";

    /**
     * Retry delays start at 2000 ms and double with each retry up to MAX_RETRY_INTERVAL: 2000,
     * 4000, 8000, 16000, 16000. A gap of more than 16000 ms since the last retry resets the delay
     * to 2000.
     */
    private static final long INITIAL_RETRY_DELAY = 2000L;
    /**
     * How long a bind may wait for a connection callback before bindTimeoutTask unbinds and
     * retries.
     */
    private static final long BIND_TIMEOUT = 10000L;
    /**
     * How long fetchNearbyIntent waits for the intent task before stubTimeoutTask starts a retry.
     */
    private static final long STUB_TIMEOUT = 2000L;
    private static final long MAX_RETRY_INTERVAL = 16000L;

    public static volatile NearbyServiceConnector sInst;

    public final Object lock = new Object();

    public Context appContext;
    public AuthInfoProvider apiClient;

    public INearbyEngineService nearbyService;

    public ServiceConnectionNotify notifier;
    public NearbyServiceProxy proxy;
    public IntentCallback intentCallback;

    public Intent bindIntent;
    public BinderDeathRecipient deathRecipient;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            NearbyLog.debug(TAG, "Service connected.");

            // The connection callback has arrived, so the pending bind timeout is cancelled before
            // it can unbind this connection.
            handler.removeCallbacks(bindTimeoutTask);

            synchronized (lock) {
                if (binder != null) {
                    try {
                        // The death recipient is linked before the service is stored. A
                        // RemoteException here leaves nearbyService null and schedules a retry
                        // instead.
                        binder.linkToDeath(deathRecipient, 0);
                        nearbyService = INearbyEngineService.NearbyEngineServiceStub.asInterface(binder);
                        // resetRetryStatus also removes every pending callback on the handler,
                        // including any queued retry and the stub timeout.
                        resetRetryStatus();
                    } catch (RemoteException e) {
                        nearbyService = null;
                        scheduleIntentRetry();
                        NearbyLog.error(TAG, "register linkToDeath function fail.");
                    }
                } else {
                    scheduleIntentRetry();
                    NearbyLog.debug(TAG, "Service connected, but get null binder: " + name);
                }
            }

            // The notifier runs after lock is released, so the proxy's own locking does not nest
            // inside this lock.
            if (nearbyService != null) {
                notifier.onConnected(nearbyService);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            NearbyLog.warn(TAG, "service on binding died: " + name);

            handler.removeCallbacks(bindTimeoutTask);

            synchronized (lock) {
                nearbyService = null;
                scheduleIntentRetry();
            }

            notifier.onDisconnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            NearbyLog.debug(TAG, "service disconnected: " + name);
            handler.removeCallbacks(bindTimeoutTask);
            synchronized (lock) {
                nearbyService = null;
                scheduleIntentRetry();
            }

            notifier.onDisconnected();
        }
    };

    public Handler handler = new Handler(Looper.getMainLooper());

    public long lastRetryTime;
    public long retryDelay = INITIAL_RETRY_DELAY;
    public boolean retrying;

    public Runnable bindTimeoutTask = new Runnable() {
        @Override
        public void run() {
            NearbyLog.debug(TAG, "bindService timeout, retry bindService.");
            // If a connection has already arrived, the timeout does nothing. Otherwise the stalled
            // bind is dropped before a new intent fetch is scheduled.
            if (nearbyService != null) {
                return;
            }
            appContext.unbindService(connection);

            scheduleIntentRetry();
        }
    };

    public Runnable stubTimeoutTask = new Runnable() {
        @Override
        public void run() {
            NearbyLog.debug(TAG, "get StubService timeout, retry get.");

            // retryFetchIntent leaves intentCallback set, so fetchNearbyIntent keeps returning
            // early while retries run.
            retryFetchIntent();
        }
    };

    public NearbyServiceConnector(Context context) {
        appContext = context.getApplicationContext();
        apiClient = NearbyClientFactory.createNearbyClient(context);
        deathRecipient = new BinderDeathRecipient();
        bindIntent = null;
        proxy = new NearbyServiceProxy(appContext, apiClient.getAuthInfo());
        // The proxy becomes the notifier. registerNotifier replaces any previous notifier rather
        // than adding to a list.
        registerNotifier(proxy);
    }

    public static NearbyServiceConnector getInstance(Context context) {
        if (sInst == null) {
            synchronized (NearbyServiceConnector.class) {
                if (sInst == null) {
                    sInst = new NearbyServiceConnector(context);
                }
            }
        }
        return sInst;
    }

    public void requestIntent() {
        // Posting keeps the fetch on the main thread whatever thread calls this; the proxy calls
        // it from a worker thread just before waiting.
        handler.post(this::fetchNearbyIntent);
    }

    public synchronized INearbyEngineService getProxy() {
        return proxy;
    }

    public final void registerNotifier(ServiceConnectionNotify notify) {
        if (notify == null) {
            NearbyLog.warn(TAG, "add null ServiceConnectionNotify");
            return;
        }

        // A notifier registered after a service is already connected is told about it at once.
        notifier = notify;
        INearbyEngineService service = nearbyService;
        if (service != null) {
            notify.onConnected(service);
        }
    }

    public final void fetchNearbyIntent() {
        synchronized (lock) {
            // intentCallback works as a started flag. Only the update-required path clears it
            // again, so otherwise later requestIntent calls return here and recovery goes through
            // the retry path.
            if (intentCallback != null) {
                NearbyLog.debug(TAG, "already try to get intent, just return.");
                return;
            }

            NearbyLog.debug(TAG, "try to get nearby intent.");
            intentCallback = new IntentCallback();
            apiClient.getResultTask().addOnSuccessListener(intentCallback).addOnFailureListener(intentCallback);

            // The callback removes this timeout when a result or failure arrives. If neither comes
            // within 2000 ms, stubTimeoutTask starts a retry.
            handler.postDelayed(stubTimeoutTask, STUB_TIMEOUT);
        }
    }

    public final void scheduleIntentRetry() {
        retryFetchIntent();
    }

    public final void retryFetchIntent() {
        // Only one retry may be pending. The flag is cleared when the retry runs in
        // fetchIntentFromHms, or by resetRetryStatus.
        if (retrying) {
            NearbyLog.debug(TAG, "already retrying get hms intent.");
            return;
        }
        retrying = true;
        postRetry(NearbyServiceConnector.this::fetchIntentFromHms);
    }

    private void fetchIntentFromHms() {
        NearbyLog.debug(TAG, "retry get hms intent.");
        // Reuses the existing intentCallback, so a retry's result goes through handleIntentResult
        // or onFailure like the first attempt.
        apiClient.getResultTask().addOnSuccessListener(intentCallback).addOnFailureListener(intentCallback);
        retrying = false;
    }

    public final void bindService() {
        NearbyLog.debug(TAG, "try to bind hms kit service");
        synchronized (lock) {
            try {
                // When bindService returns false a retry is scheduled; the bind timeout below is
                // posted in either case.
                if (!appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)) {
                    NearbyLog.debug(TAG, "unable to bind kit service.");
                    scheduleIntentRetry();
                }
                handler.postDelayed(bindTimeoutTask, BIND_TIMEOUT);
            } catch (SecurityException e) {
                NearbyLog.debug(TAG, "bindHmsNearbyService SecurityException");
                scheduleIntentRetry();
            }
        }
    }

    public final boolean isIntentResolvable(Intent intent) {
        if (intent == null) {
            NearbyLog.debug(TAG, "Intent from hms is null.");
            return false;
        }
        // Any match with a non-null serviceInfo counts as resolvable. An empty query result
        // returns false, which leads the caller to retry.
        for (ResolveInfo info : appContext.getPackageManager().queryIntentServices(intent, 0)) {
            if (info.serviceInfo != null) {
                NearbyLog.debug(TAG, "hms stub service is exist, can bind it.");
                return true;
            }
        }
        NearbyLog.debug(TAG, "hms stub service is not exist, retry again after some delay");
        return false;
    }

    public final void postRetry(Runnable action) {
        long now = SystemClock.uptimeMillis();
        // Trace with calls close together: the first call sees lastRetryTime 0, resets to 2000,
        // posts after 2000 ms and stores 4000. The next calls post after 4000, 8000 and 16000 ms,
        // and the delay then stays at 16000.
        if (now - lastRetryTime > MAX_RETRY_INTERVAL) {
            retryDelay = INITIAL_RETRY_DELAY;
        }
        lastRetryTime = now;
        handler.postDelayed(action, retryDelay);

        NearbyLog.debug(TAG, "retryAction delay " + retryDelay);
        retryDelay = Math.min(retryDelay * 2, MAX_RETRY_INTERVAL);
    }

    public final void resetRetryStatus() {
        retrying = false;
        retryDelay = INITIAL_RETRY_DELAY;
        lastRetryTime = 0;
        // Removes every callback and message on this handler, not only retry actions, including
        // bindTimeoutTask and stubTimeoutTask.
        handler.removeCallbacksAndMessages(null);
        NearbyLog.debug(TAG, "resetRetryStatus remove all msg.");
    }

    public class IntentCallback
            implements OnSuccessListener, OnFailureListener {
        public IntentCallback() {
        }

        public void handleIntentResult(IntentResult result) {
            handler.removeCallbacks(stubTimeoutTask);
            synchronized (lock) {
                if (result.getIntent() != null && isIntentResolvable(result.getIntent())) {
                    NearbyLog.debug(TAG, "get intent success.");
                    bindIntent = result.getIntent();
                    // The reset must come before bindService, because bindService posts the bind
                    // timeout and the reset would otherwise remove it.
                    resetRetryStatus();
                    bindService();
                } else {
                    NearbyLog.debug(TAG, "get intent not right.");
                    // When an update is required, no retry is scheduled and intentCallback is
                    // cleared, so a later requestIntent can start a fresh fetch.
                    if (!result.isUpdateRequired()) {
                        retryFetchIntent();
                    } else {
                        intentCallback = null;
                        NearbyLog.debug(TAG, "Need Update kit, not need to retry. retry=" + retrying);
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            NearbyLog.debug(TAG, "get intent fail.");
            handler.removeCallbacks(stubTimeoutTask);
            synchronized (lock) {
                // On failure the stored intent is dropped, and the retry fetches again through
                // this same callback.
                bindIntent = null;
                retryFetchIntent();
            }
        }

        @Override
        public void onSuccess(Object result) {
            // The task's result is cast to IntentResult; any other type throws ClassCastException
            // here.
            handleIntentResult((IntentResult) result);
        }
    }

    public class BinderDeathRecipient
            implements IBinder.DeathRecipient {
        public BinderDeathRecipient() {
        }

        @Override
        public void binderDied() {
            NearbyLog.debug(TAG, "the HmsNearbyService has died!");
            synchronized (lock) {
                if (nearbyService != null) {
                    NearbyLog.debug(TAG, "the HmsNearbyService has died, unlinkToDeath");
                    // Only unlinks and clears the service under lock. It neither calls the
                    // notifier nor schedules a retry; those come from the ServiceConnection
                    // callbacks.
                    nearbyService.asBinder().unlinkToDeath(deathRecipient, 0);
                    nearbyService = null;
                }
            }
        }
    }

    public interface ServiceConnectionNotify {
        void onConnected(INearbyEngineService service);

        void onDisconnected();
    }
}
