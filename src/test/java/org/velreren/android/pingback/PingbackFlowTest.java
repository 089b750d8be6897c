/*
 * Drives the pingback SDK end to end against a LoopbackServer under Robolectric. setUp starts the
 * server, initialises HttpManager, sets the default biz key and builds a manager for that key,
 * with AppParams supplying client, source, device and platform ids. Tests build events through
 * PingbackFactory or Pingback.obtain, send them, and read what arrived with awaitEvents, which
 * turns the main looper and polls the server. Delays, retries and the deferred schema load are
 * reached by advancing the main looper clock with ShadowLooper.idleMainLooper, while Thread.sleep
 * gives background threads real time to finish. Connectivity is switched by editing the shadow
 * ConnectivityManager of the context the SDK holds.
 */
package org.velreren.android.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.velreren.android.pingback.context.BaseContext;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.device.SessionManager;
import org.velreren.android.pingback.factory.PingbackFactory;
import org.velreren.android.pingback.internal.DedupRecord;
import org.velreren.android.pingback.internal.global.GlobalSessionSync;
import org.velreren.android.pingback.stub.LoopbackServer;
import org.velreren.network.HttpManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PingbackFlowTest {
    /**
     * One biz key shared by setUp, the manager lookups and each extra manager that the schema
     * tests build.
     */
    private static final String BIZ = "com.iqiyi.amoeba.common";
    private LoopbackServer server;

    /** The app's parameter source, as the app's DeviceInfo2 gives it. */
    static class AppParams extends BaseContext {
        /**
         * Each getter returns a fixed value that actEventReachesCollectorWithCommonParams expects
         * back in the event: client id as u, source tag as p1, device id as de and platform id as
         * mkey.
         */
        @Override
        public String getClientId() {
            return "qyid-1";
        }

        @Override
        public String getSourceTag() {
            return "2_22_113";
        }

        @Override
        public String getDeviceId() {
            return "dev-1";
        }

        @Override
        public String getPlatformId() {
            return "mkey-1";
        }
    }

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.startAndPointSettings();
        Context context = RuntimeEnvironment.getApplication();
        // As the app's QosReporter.init does: the request stack, the biz key, then the manager.
        HttpManager.getInstance().init(context, new HttpManager.Builder());
        PingbackManager2.setDefaultBizKey(BIZ);
        // Cloud control is on so switchedOffEventIsNotSent can apply rules; log and QoS reporting
        // are off.
        new PingbackManagerBuilder(context, BIZ, new AppParams())
                .setLogEnabled(false)
                .setQosEnabled(false)
                .setCloudControlEnabled(true)
                .init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s of real time), idling the main looper before
     * each read so posted work runs. Returns as soon as at least count events are on the path,
     * otherwise whatever arrived, so the caller's size check reports any shortfall.
     */
    private List<Map<String, String>> awaitEvents(String path, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            List<Map<String, String>> events = server.getEvents(path);
            if (events.size() >= count) {
                return events;
            }
            Thread.sleep(50);
        }
        return server.getEvents(path);
    }

    /** The connectivity the SDK reads: that of the context it was first set up with. */
    private static ShadowConnectivityManager connectivity() {
        Context first = ContextHolder.getContext();
        return shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static void setOnline(boolean online) {
        ShadowConnectivityManager cm = connectivity();
        if (online) {
            // Online means an active, connected Wi-Fi network. Offline clears every network and
            // sets the active one to null, so nothing reports as connected.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            cm.setActiveNetworkInfo(info);
        } else {
            cm.clearAllNetworks();
            cm.setActiveNetworkInfo(null);
        }
    }

    @Test
    public void initRegistersTheManagerAndContext() {
        // After setUp alone, the factory must hold a PingbackManagerImpl for BIZ, ContextHolder
        // must have a context, and the default biz key must equal BIZ.
        assertTrue(PingbackManagerFactory.findManager(BIZ) instanceof PingbackManagerImpl);
        assertNotNull(ContextHolder.getContext());
        assertEquals(BIZ, PingbackManager2.getDefaultBizKey());
    }

    @Test
    public void actEventReachesCollectorWithCommonParams() throws Exception {
        // An event of type 20 with rpage home, block menu and rseat share, plus an added s2
        // parameter. It must also carry AppParams' values and os=android as common parameters.
        PingbackFactory.createActPingbackWithParams("20", "home", "menu", "share", null)
                .addParam("s2", "from")
                .send();

        List<Map<String, String>> events = awaitEvents("/act", 1);
        assertEquals(1, events.size());
        Map<String, String> e = events.get(0);
        assertEquals("20", e.get("t"));
        assertEquals("home", e.get("rpage"));
        assertEquals("share", e.get("rseat"));
        assertEquals("2_22_113", e.get("p1"));
        assertEquals("qyid-1", e.get("u"));
        assertEquals("dev-1", e.get("de"));
        assertEquals("mkey-1", e.get("mkey"));
        assertEquals("android", e.get("os"));
    }

    @Test
    public void delayedQosEventIsSentOnceAfterItsDelay() throws Exception {
        // A QoS event delayed by 2000 ms. Nothing may arrive within 300 ms of real time.
        PingbackFactory.createQosPingback("wndebug", Collections.singletonMap("p_type", "cast_qos"), 2000L)
                .send();

        Thread.sleep(300);
        assertTrue(server.getEvents("/qos").isEmpty());
        // Advancing the looper 3 s passes the 2 s delay, and exactly one event must then arrive
        // with p_type cast_qos and ct wndebug.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<Map<String, String>> events = awaitEvents("/qos", 1);
        assertEquals(1, events.size());
        assertEquals("cast_qos", events.get(0).get("p_type"));
        assertEquals("wndebug", events.get(0).get("ct"));
    }

    @Test
    public void delayedEventIsSentAtItsTimeWhenALaterOneWasQueuedFirst() throws Exception {
        // Three QoS events are queued with delays of 10 s, 200 s and 100 s, in that order. Moving
        // the clock 15 s passes only the first. A further 100 s brings it to 115 s, past the
        // middle event's 100 s but not the last event's 200 s. So first then middle must arrive,
        // showing the 100 s event is not held behind the 200 s one queued before it.
        PingbackFactory.createQosPingback("wndebug", Collections.singletonMap("p_type", "first"), 10000L)
                .send();
        Thread.sleep(300);
        PingbackFactory.createQosPingback("wndebug", Collections.singletonMap("p_type", "last"), 200000L)
                .send();
        Thread.sleep(300);
        PingbackFactory.createQosPingback("wndebug", Collections.singletonMap("p_type", "middle"), 100000L)
                .send();
        Thread.sleep(300);

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, awaitEvents("/qos", 1).size());
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        List<Map<String, String>> events = awaitEvents("/qos", 2);
        assertEquals(2, events.size());
        assertEquals("first", events.get(0).get("p_type"));
        assertEquals("middle", events.get(1).get("p_type"));
    }

    @Test
    public void eventToAnAddressWithoutPathIsSent() throws Exception {
        // The URL has a query but no path after the server's base address. The POST must still
        // arrive at the root path, carrying the query's from value and the added t parameter.
        Pingback.obtain()
                .setUrl(server.getBaseUrl() + "?from=home/menu")
                .addParam("t", "50318_1")
                .setPostMethod()
                .send();

        List<Map<String, String>> events = awaitEvents("/", 1);
        assertEquals(1, events.size());
        assertEquals("50318_1", events.get(0).get("t"));
        assertEquals("home/menu", events.get(0).get("from"));
    }

    @Test
    public void offlineEventIsStoredAndSentWhenConnectivityReturns() throws Exception {
        // Offline, the event must not reach the server within 500 ms. The finally block restores
        // connectivity even if that assertion fails, so later tests are not left offline.
        setOnline(false);
        try {
            PingbackFactory.createActPingbackWithParams("20", "files", "list", "offline-seat", null)
                    .send();
            Thread.sleep(500);
            assertTrue(server.getEvents("/act").isEmpty());
        } finally {
            setOnline(true);
        }
        // The system delivers the connectivity change, which schedules a sweep of the store; the
        // next event sent online also takes the stored ones along.
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Six minutes of looper time lets any sweep scheduled by the connectivity change come due.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        PingbackFactory.createActPingbackWithParams("20", "files", "list", "online-seat", null)
                .send();

        // The two events may arrive in either order, so their rseat values are gathered into a set
        // instead of being compared by position.
        List<Map<String, String>> events = awaitEvents("/act", 2);
        assertEquals(2, events.size());
        Set<String> seats = new HashSet<>();
        for (Map<String, String> e : events) {
            seats.add(e.get("rseat"));
        }
        assertTrue(seats.contains("offline-seat"));
        assertTrue(seats.contains("online-seat"));
    }

    @Test
    public void failedSendIsRetriedLater() throws Exception {
        // With the server down, the event must not arrive within 800 ms.
        server.setDown(true);
        PingbackFactory.createActPingbackWithParams("20", "files", "list", "retry-seat", null)
                .send();
        Thread.sleep(800);
        assertTrue(server.getEvents("/act").isEmpty());

        server.setDown(false);
        // Once the server is back and 15 s of looper time have passed, the event must arrive
        // exactly once, with retry_times set to 1.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        List<Map<String, String>> events = awaitEvents("/act", 1);
        assertEquals(1, events.size());
        assertEquals("retry-seat", events.get(0).get("rseat"));
        assertEquals("1", events.get(0).get("retry_times"));
    }

    @Test
    public void switchedOffEventIsNotSent() throws Exception {
        // The rule joins t, rpage, block and rseat with "||". It names only blocked-seat, so only
        // the event with that seat is switched off.
        JSONObject rules = new JSONObject()
                .put("pingback_ctrl", new JSONObject().put("act_pbcldctr", "20||home||menu||blocked-seat"));
        ((PingbackManagerImpl) PingbackManagerFactory.findManager(BIZ)).applyCloudControl(rules);

        PingbackFactory.createActPingbackWithParams("20", "home", "menu", "blocked-seat", null).send();
        PingbackFactory.createActPingbackWithParams("20", "home", "menu", "open-seat", null).send();

        // Wait for the open event, then 300 ms more, so that a blocked event, had it been sent,
        // would also be counted.
        awaitEvents("/act", 1);
        Thread.sleep(300);
        List<Map<String, String>> events = server.getEvents("/act");
        assertEquals(1, events.size());
        assertEquals("open-seat", events.get(0).get("rseat"));
    }

    @Test
    public void dedupDropsARepeat() {
        // Dedup works on a plain set of DedupRecord. p is new, gets recorded, and is then seen as
        // a repeat. other, built with the same arguments, must still not count as a duplicate of
        // p.
        HashSet<DedupRecord> sent = new HashSet<>();
        Pingback p = PingbackFactory.createActPingback("20", null);
        Pingback other = PingbackFactory.createActPingback("20", null);

        assertFalse(PingbackDedup.isDuplicate(sent, p));
        PingbackDedup.record(sent, p);
        assertTrue(PingbackDedup.isDuplicate(sent, p));
        assertFalse(PingbackDedup.isDuplicate(sent, other));
    }

    @Test
    public void sessionIsReadBackThroughTheSharedProvider() {
        // The bundle read through GlobalSessionSync must carry SessionManager's current session id
        // under de, and that id must not be empty.
        Bundle session = GlobalSessionSync.querySession(RuntimeEnvironment.getApplication());

        assertNotNull(session);
        assertEquals(SessionManager.getSessionId(), session.getString("de"));
        assertFalse(session.getString("de").isEmpty());
    }

    @Test
    public void schemaKeepsOnlyTheFieldsItListsForAnEventType() throws Exception {
        // The schema has version 7 and lists only t, rpage and p1 for type 30.
        server.setSchemaResponse("{\"code\":\"E0001\",\"data\":{\"v\":\"7\",\"e\":[{\"t\":\"30\","
                + "\"nf\":[{\"k\":\"t\"},{\"k\":\"rpage\"},{\"k\":\"p1\"}]}]}}");
        // A new manager loads the schema when it is started, which the app defers by 10 s.
        new PingbackManagerBuilder(RuntimeEnvironment.getApplication(), BIZ, new AppParams()).init();
        PingbackManager2.initDefault();
        // Passes the 10 s deferral, then waits up to about 5 s of real time for the listEvent
        // request to reach the server.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && server.getReceived("/openapi/v2/frontend/listEvent").isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Ten rounds of idling plus 50 ms sleeps let the answer be handled before the event is
        // built.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        PingbackFactory.createActPingbackWithParams("30", "home", null, null, null)
                .addParam("extra", "x")
                .send();

        // The event keeps the listed fields t, rpage and p1 and gains pbv set to the schema
        // version 7. The unlisted extra and the common parameter u are dropped.
        List<Map<String, String>> events = awaitEvents("/act", 1);
        assertEquals(1, events.size());
        Map<String, String> e = events.get(0);
        assertEquals("30", e.get("t"));
        assertEquals("home", e.get("rpage"));
        assertEquals("2_22_113", e.get("p1"));
        assertEquals("7", e.get("pbv"));
        assertFalse(e.containsKey("extra"));
        assertFalse(e.containsKey("u"));

        // The server's "ignored" answer drops the schema again, so it filters no later event.
        server.setSchemaResponse("{\"code\":\"E9999\"}");
        // A second init triggers a second listEvent request. The loop waits until the server has
        // seen two, then the looper and a short sleep let the E9999 answer be handled.
        new PingbackManagerBuilder(RuntimeEnvironment.getApplication(), BIZ, new AppParams()).init();
        PingbackManager2.initDefault();
        for (int i = 0; i < 100 && server.getReceived("/openapi/v2/frontend/listEvent").size() < 2; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
    }

    @Test
    public void schemaRequestCarriesTheAppVersionAsItIs() throws Exception {
        // AppParams is overridden so the app version reads 2.3.0+5. The server must see exactly
        // one listEvent request, carrying that string unchanged as bv and the source tag as p1.
        new PingbackManagerBuilder(RuntimeEnvironment.getApplication(), BIZ, new AppParams() {
            @Override
            public String getAppVersion() {
                return "2.3.0+5";
            }
        }).init();
        PingbackManager2.initDefault();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && server.getReceived("/openapi/v2/frontend/listEvent").isEmpty(); i++) {
            Thread.sleep(50);
        }

        List<LoopbackServer.Received> requests = server.getReceived("/openapi/v2/frontend/listEvent");
        assertEquals(1, requests.size());
        assertEquals("2.3.0+5", requests.get(0).params.get("bv"));
        assertEquals("2_22_113", requests.get(0).params.get("p1"));
    }
}
