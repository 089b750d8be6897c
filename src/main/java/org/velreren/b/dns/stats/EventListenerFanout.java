package org.velreren.b.dns.stats;

import e.ac;
import e.ae;
import e.e_2;
import e.q;
import e.r;
import e.y;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts every event to all listeners in insertion order. A MetricsListener is always first,
 * so its timings are recorded before other listeners run. If a listener throws, the later
 * listeners miss that event.
 */
public class EventListenerFanout extends q {
    private ArrayList<q> listeners;
    private MetricsListener metricsListener;

    /**
     * The call is not stored. One fanout serves one call, as ListenerFactory creates it.
     */
    public EventListenerFanout(e_2 call) {
        metricsListener = new MetricsListener();
        listeners = new ArrayList<>();
        listeners.add(metricsListener);
    }

    public void addListener(q listener) {
        // Null listeners are dropped, so factories may return null for calls they do not track.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void a(e_2 call) {
        for (q listener : listeners) {
            listener.a(call);
        }
    }

    @Override
    public void a(e_2 call, String s) {
        for (q listener : listeners) {
            listener.a(call, s);
        }
    }

    @Override
    public void a(e_2 call, String s, List<InetAddress> list) {
        for (q listener : listeners) {
            listener.a(call, s, list);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        for (q listener : listeners) {
            listener.a(call, inetSocketAddress, proxy);
        }
    }

    @Override
    public void b(e_2 call) {
        for (q listener : listeners) {
            listener.b(call);
        }
    }

    @Override
    public void a(e_2 call, r connection) {
        for (q listener : listeners) {
            listener.a(call, connection);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, y handshake) {
        for (q listener : listeners) {
            listener.a(call, inetSocketAddress, proxy, handshake);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, y handshake,
                   IOException ioe) {
        for (q listener : listeners) {
            listener.a(call, inetSocketAddress, proxy, handshake, ioe);
        }
    }

    @Override
    public void c(e_2 call) {
        for (q listener : listeners) {
            listener.c(call);
        }
    }

    @Override
    public void a(e_2 call, ac request) {
        for (q listener : listeners) {
            listener.a(call, request);
        }
    }

    @Override
    public void d(e_2 call) {
        for (q listener : listeners) {
            listener.d(call);
        }
    }

    @Override
    public void a(e_2 call, long byteCount) {
        for (q listener : listeners) {
            listener.a(call, byteCount);
        }
    }

    @Override
    public void e(e_2 call) {
        for (q listener : listeners) {
            listener.e(call);
        }
    }

    @Override
    public void a(e_2 call, ae response) {
        for (q listener : listeners) {
            listener.a(call, response);
        }
    }

    @Override
    public void f(e_2 call) {
        for (q listener : listeners) {
            listener.f(call);
        }
    }

    @Override
    public void b(e_2 call, long byteCount) {
        for (q listener : listeners) {
            listener.b(call, byteCount);
        }
    }

    @Override
    public void g(e_2 call) {
        for (q listener : listeners) {
            listener.g(call);
        }
    }

    @Override
    public void a(e_2 call, IOException e) {
        for (q listener : listeners) {
            listener.a(call, e);
        }
    }

    @Override
    public void a(e_2 call, Inet6Address address6, Inet4Address address4, Exception ex) {
        for (q listener : listeners) {
            listener.a(call, address6, address4, ex);
        }
    }

    @Override
    public void b(e_2 call, Inet6Address address6, Inet4Address address4, Exception ex) {
        for (q listener : listeners) {
            listener.b(call, address6, address4, ex);
        }
    }

    /**
     * Forwarded like the other events. MetricsListener records it as a follow-up URL with a
     * timestamp.
     */
    @Override
    public void a(ac request) {
        for (q listener : listeners) {
            listener.a(request);
        }
    }

    /**
     * Returns the built-in listener's statistics object itself, so its values keep changing while
     * the call runs.
     */
    public HttpStatistics getMetrics() {
        if (metricsListener != null) {
            return metricsListener.getMetrics();
        }
        return null;
    }
}
