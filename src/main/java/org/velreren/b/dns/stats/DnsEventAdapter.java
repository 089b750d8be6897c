/*
 * Forwards the connection events of an OkHttp call to a DnsEventHandler: connect start, connect
 * success and failure, and dual-stack and single-stack failures. Each forward passes the call's
 * URL from HeaderUtils.urlOf. Protocols go through HeaderUtils.protocolName, so the handler
 * receives text. All other call, DNS, TLS, header and body events are overridden with empty bodies
 * and so are dropped. A null handler turns every method into a no-op.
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
import java.util.List;

import org.velreren.network.util.HeaderUtils;

public class DnsEventAdapter extends VendorEventListener {
    /**
     * May be null. Each forwarding method checks it before calling, so the adapter can be
     * installed without a handler.
     */
    private DnsEventHandler delegate;

    public DnsEventAdapter(DnsEventHandler handler) {
        delegate = handler;
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        if (delegate != null) {
            // OkHttp fires this once per connection attempt, so a call that tries several routes
            // reports several starts for the same URL.
            delegate.onConnectStart(HeaderUtils.urlOf(call), inetSocketAddress, proxy);
        }
    }

    /**
     * The overload carrying a protocol but no exception is reported as success. The one below,
     * which also carries an IOException, is reported as failure.
     */
    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
                   Proxy proxy, Protocol protocol) {
        if (delegate != null) {
            delegate.onConnectSuccess(
                    HeaderUtils.urlOf(call),
                    inetSocketAddress,
                    proxy,
                    HeaderUtils.protocolName(protocol));
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress,
                      Proxy proxy, Protocol protocol,
                      IOException ioe) {
        if (delegate != null) {
            // Receives the exception from this attempt only. A later attempt may still succeed and
            // report success for the same URL.
            delegate.onConnectFailed(HeaderUtils.urlOf(call),
                    inetSocketAddress, proxy,
                    HeaderUtils.protocolName(protocol), ioe);
        }
    }

    /**
     * This event is reported as a dual-stack failure. singleStackFailed below is reported as a
     * single-stack failure.
     */
    @Override
    public void dualStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
        if (delegate != null) {
            // The addresses and the exception are passed through unchanged; the adapter does not
            // inspect them.
            delegate.onDualStackFailed(HeaderUtils.urlOf(call), address6, address4, ex);
        }
    }

    @Override
    public void singleStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
        if (delegate != null) {
            delegate.onSingleStackFailed(HeaderUtils.urlOf(call), address6, address4, ex);
        }
    }

    /**
     * From here on the overrides do nothing, so only the five events above reach the handler. To
     * report another event, forward it the same way, with the same null check.
     */
    @Override
    public void dnsStart(Call call, String domain) {

    }

    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> list) {

    }

    @Override
    public void callStart(Call call) {

    }

    @Override
    public void secureConnectStart(Call call) {

    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {

    }

    @Override
    public void requestHeadersStart(Call call) {

    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {

    }

    @Override
    public void requestBodyStart(Call call) {

    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {

    }

    @Override
    public void responseHeadersStart(Call call) {

    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {

    }

    @Override
    public void responseBodyStart(Call call) {

    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {

    }

    @Override
    public void callEnd(Call call) {

    }

    @Override
    public void callFailed(Call call, IOException e) {

    }

}
