/*
 * Broadcasts each OkHttp call event to a list of listeners, so one call can feed several
 * EventListener instances at once. The constructor creates a MetricsListener and puts it first in
 * the list. It therefore records each event before any listener added later, and getMetrics reads
 * its statistics. Standard events go to every listener in insertion order. The vendor-only events
 * (stack failures and follow-up requests) go only to listeners that are VendorEventListener
 * instances. No exception is caught, so a listener that throws ends the loop, and the listeners
 * after it miss that event.
 */
package org.velreren.b.dns.stats;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.VendorEventListener;


import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class EventListenerFanout extends VendorEventListener {
    /**
     * Holds the metrics listener at index 0, followed by the listeners from addListener in the
     * order they were added.
     */
    private ArrayList<EventListener> listeners;
    /**
     * Kept as a separate field so getMetrics can reach it without searching the list or checking
     * types.
     */
    private MetricsListener metricsListener;

    public EventListenerFanout(Call call) {
        metricsListener = new MetricsListener();
        listeners = new ArrayList<>();
        listeners.add(metricsListener);
    }

    /**
     * Null is ignored, so a factory that returns null for a call adds nothing.
     */
    public void addListener(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void callStart(Call call) {
        for (EventListener listener : listeners) {
            // Every standard event below follows this pattern: the same arguments go to each
            // listener in list order.
            listener.callStart(call);
        }
    }

    @Override
    public void dnsStart(Call call, String domain) {
        for (EventListener listener : listeners) {
            listener.dnsStart(call, domain);
        }
    }

    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> list) {
        for (EventListener listener : listeners) {
            listener.dnsEnd(call, domain, list);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        for (EventListener listener : listeners) {
            listener.connectStart(call, inetSocketAddress, proxy);
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        for (EventListener listener : listeners) {
            listener.secureConnectStart(call);
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        for (EventListener listener : listeners) {
            listener.secureConnectEnd(call, handshake);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        for (EventListener listener : listeners) {
            listener.connectEnd(call, inetSocketAddress, proxy, protocol);
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol,
                   IOException ioe) {
        for (EventListener listener : listeners) {
            listener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        for (EventListener listener : listeners) {
            listener.requestHeadersStart(call);
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        for (EventListener listener : listeners) {
            listener.requestHeadersEnd(call, request);
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        for (EventListener listener : listeners) {
            listener.requestBodyStart(call);
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        for (EventListener listener : listeners) {
            listener.requestBodyEnd(call, byteCount);
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        for (EventListener listener : listeners) {
            listener.responseHeadersStart(call);
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        for (EventListener listener : listeners) {
            listener.responseHeadersEnd(call, response);
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        for (EventListener listener : listeners) {
            listener.responseBodyStart(call);
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        for (EventListener listener : listeners) {
            listener.responseBodyEnd(call, byteCount);
        }
    }

    @Override
    public void callEnd(Call call) {
        for (EventListener listener : listeners) {
            listener.callEnd(call);
        }
    }

    @Override
    public void callFailed(Call call, IOException e) {
        for (EventListener listener : listeners) {
            listener.callFailed(call, e);
        }
    }

    @Override
    public void dualStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
        for (EventListener listener : listeners) {
            // Plain EventListener has no stack-failure callbacks, so listeners of that base type
            // are skipped. MetricsListener extends VendorEventListener, so it always receives this
            // event.
            if (listener instanceof VendorEventListener) ((VendorEventListener) listener).dualStackFailed(call, address6, address4, ex);
        }
    }

    @Override
    public void singleStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
        for (EventListener listener : listeners) {
            if (listener instanceof VendorEventListener) ((VendorEventListener) listener).singleStackFailed(call, address6, address4, ex);
        }
    }

    @Override
    public void followUpRequest(Request request) {
        for (EventListener listener : listeners) {
            // Uses the same filter as the stack failures: only VendorEventListener instances hear
            // about follow-up requests.
            if (listener instanceof VendorEventListener) ((VendorEventListener) listener).followUpRequest(request);
        }
    }

    public HttpStatistics getMetrics() {
        // Returns the built-in listener's live HttpStatistics, which keeps changing while the call
        // is still running.
        if (metricsListener != null) {
            return metricsListener.getMetrics();
        }
        return null;
    }
}
