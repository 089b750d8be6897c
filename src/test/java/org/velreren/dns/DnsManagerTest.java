/*
 * Checks that DnsManager caches answers. HttpManager is initialised first, and its context is
 * given a connected LTE mobile network with a SIM operator. An injected system resolver then
 * counts its calls, and two lookups of one host are expected to reach it once and to give equal
 * address lists.
 */
package org.velreren.dns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.velreren.network.HttpManager;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    @Test
    public void secondLookupOfAHostIsAnsweredFromTheCache() throws UnknownHostException {
        Context app = RuntimeEnvironment.getApplication();
        HttpManager.getInstance().init(app, new HttpManager.Builder().setCacheDir(new File(app.getCacheDir(), "http")));
        // A 4G network with a SIM operator gives the cache its network key.
        Context netContext = HttpManager.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) netContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) netContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));

        // Counts calls into the injected resolver; an answer served from the cache leaves the
        // count at 1.
        final AtomicInteger lookups = new AtomicInteger();
        DnsManager dns = DnsManager.getInstance();
        dns.setSystemResolver(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                lookups.incrementAndGet();
                return Collections.singletonList(InetAddress.getByAddress(hostname, new byte[]{127, 0, 0, 7}));
            }
        });

        List<InetAddress> first = dns.lookup("cached.host.test");
        List<InetAddress> second = dns.lookup("cached.host.test");

        assertEquals(1, lookups.get());
        assertEquals("127.0.0.7", second.get(0).getHostAddress());
        // Equal lists show that the second answer matches what the resolver gave the first time.
        assertEquals(first, second);
    }
}
