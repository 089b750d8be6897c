package com.iqiyi.amoeba.sdk.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.ConnectCallbackWrapper;
import com.huawei.hms.nearby.DiscoveryEngineImpl;
import com.huawei.hms.nearby.IConnectCallback;
import com.huawei.hms.nearby.INearbyEngineService;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;

import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The HMS Nearby transport runs the SDK copy's own engines (DiscoveryEngineImpl and
 * its service proxy) up to HMS Core, which this phone does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class HmsNearbyNetworkTest {
    /** What the Nearby service proxy answers when HMS Core is missing and no update page can open. */
    private static final String NO_HMS_CORE = "ApiException: 10: update failed, because no activity incoming";

    @Before
    public void setUp() throws Exception {
        LoopbackEngine.openHome();
    }

    @After
    public void tearDown() throws Exception {
        LoopbackEngine.stop();
        AppConfig.hmsEnabled = false;
    }

    @Test
    public void scanAndConnectComeBackWithTheAnswerOfAPhoneWithoutHmsCore() throws Exception {
        // the user turned HMS Nearby on in the Transfer settings
        AppConfig.hmsEnabled = true;
        // the receivers list starts discovery, HMS Nearby scan included
        AmoebaClient.getInstance().startDiscovery(true, true, null);
        assertTrue(waitFor(() -> logged("start discovery failure")).contains(NO_HMS_CORE));

        // receiving advertises (HMS broadcast), then a peer the HMS scan had found is picked
        AmoebaClient.getInstance().configure(true, false);
        waitFor(() -> logged("start broadcast failure"));
        AmoebaDevice peer = new AmoebaDevice();
        peer.setDeviceId("peer0001");
        peer.hmsNearbyId = "endpoint-1";
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        AmoebaClient.getInstance().connectToAp(peer, new StatusListener() {
            @Override
            public void onStateChanged(int step) {
                states.add(step);
            }

            @Override
            public void onConnected() {
                states.add(0);
            }
        }, null);

        assertEquals(2, (int) waitFor(states::poll));
        assertTrue(logged("connect fail endpoint-1").contains(NO_HMS_CORE));
        // marked DISCONNECTED, which the device list's refresh then drops
        waitFor(() -> {
            AmoebaDevice device = WifiDirectManager.getInstance().getDeviceMap().get("peer0001");
            return device == null || device.getState() == CommonDevice.DeviceState.DISCONNECTED ? "" : null;
        });
    }

    private static String logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HmsNearbyNetwork")) {
            if (item.msg.startsWith(start)) {
                return item.msg;
            }
        }
        return null;
    }

    /** Waits on the engine's threads, letting the main looper run meanwhile. */
    private static <T> T waitFor(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void discoveryWithTheHmsSwitchOffLeavesHmsNearbyUntouched() throws Exception {
        // HMS Nearby off, as the Transfer settings' check box or a phone without HMS Core leaves it
        AppConfig.hmsEnabled = false;
        ShadowLog.clear();
        AmoebaClient.getInstance().startDiscovery(true, true, null);
        AmoebaClient.getInstance().configure(true, false);
        AmoebaClient.getInstance().stopDiscovery();
        // a marker task after them shows the engine has run them
        CountDownLatch done = new CountDownLatch(1);
        AmoebaService.postTask(done::countDown);
        waitFor(() -> done.getCount() == 0 ? "" : null);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.tag.equals("HmsNearbyNetwork") || item.tag.startsWith("HmsNearbyKit"));
        }
    }

    @Test
    public void requestConnectWaitsForItsOwnResultNotForAnotherOnTheSameEngine() throws Exception {
        DiscoveryEngineImpl discovery = new DiscoveryEngineImpl(RuntimeEnvironment.getApplication());
        AtomicReference<IConnectCallback> own = new AtomicReference<>();
        AtomicReference<Thread> waiter = new AtomicReference<>();
        // HMS Core takes the request (0); its answer comes later through the callback
        discovery.engine = (INearbyEngineService) Proxy.newProxyInstance(INearbyEngineService.class.getClassLoader(),
                new Class<?>[] {INearbyEngineService.class}, (proxy, method, args) -> {
                    own.set((IConnectCallback) args[2]);
                    waiter.set(Thread.currentThread());
                    return 0;
                });
        ConnectCallback callback = new ConnectCallback() {
            @Override
            public void onEstablish(String endpointId, ConnectInfo connectInfo) {
            }

            @Override
            public void onResult(String endpointId, ConnectResult result) {
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        };
        Task<Void> task = discovery.requestConnect("service", "endpoint-1", callback);
        waitFor(() -> waiter.get() != null && waiter.get().getState() == Thread.State.TIMED_WAITING ? "" : null);

        // the broadcast's wrapper shares the lock: a peer connecting to this phone answers first
        new ConnectCallbackWrapper(discovery.permissionHelper, callback, discovery.lock).onConnectResult("endpoint-2", 0);
        Thread.sleep(300);
        assertFalse(task.isSuccessful());
        // then endpoint-1's own answer comes: already connected
        own.get().onConnectResult("endpoint-1", 8006);
        assertEquals(8006, ((ApiException) waitFor(task::getException)).getStatusCode());
    }
}
