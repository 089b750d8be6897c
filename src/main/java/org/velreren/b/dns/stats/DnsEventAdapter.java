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
import java.util.List;

import org.velreren.network.util.HeaderUtils;

/**
 * Forwards only connect start, connect success, connect failure and the two stack-failure events
 * to the handler. Every other event is received and dropped.
 */
public class DnsEventAdapter extends q {
    private DnsEventHandler delegate;

    public DnsEventAdapter(DnsEventHandler handler) {
        delegate = handler;
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // A null handler makes every callback a no-op.
        if (delegate != null) {
            delegate.onConnectStart(HeaderUtils.urlOf(call), inetSocketAddress, proxy);
        }
    }

    /**
     * The overload carrying a handshake but no exception is reported as success. The one below,
     * which also carries an IOException, is reported as failure.
     */
    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress,
                   Proxy proxy, y handshake) {
        if (delegate != null) {
            delegate.onConnectSuccess(
                    HeaderUtils.urlOf(call),
                    inetSocketAddress,
                    proxy,
                    HeaderUtils.handshakeInfo(handshake));
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress,
                      Proxy proxy, y handshake,
                      IOException ioe) {
        if (delegate != null) {
            delegate.onConnectFailed(HeaderUtils.urlOf(call),
                    inetSocketAddress, proxy,
                    HeaderUtils.handshakeInfo(handshake), ioe);
        }
    }

    /**
     * This overload is reported as a dual-stack failure. The b overload below is reported as a
     * single-stack failure.
     */
    @Override
    public void a(e_2 call, Inet6Address address6, Inet4Address address4, Exception ex) {
        if (delegate != null) {
            delegate.onDualStackFailed(HeaderUtils.urlOf(call), address6, address4, ex);
        }
    }

    @Override
    public void b(e_2 call, Inet6Address address6, Inet4Address address4, Exception ex) {
        if (delegate != null) {
            delegate.onSingleStackFailed(HeaderUtils.urlOf(call), address6, address4, ex);
        }
    }

    /**
     * The events from here down are not forwarded to the handler.
     */
    @Override
    public void a(e_2 call, String s) {

    }

    @Override
    public void a(e_2 call, String s, List<InetAddress> list) {

    }

    @Override
    public void a(e_2 call) {

    }

    @Override
    public void b(e_2 call) {

    }

    @Override
    public void a(e_2 call, r connection) {

    }

    @Override
    public void c(e_2 call) {

    }

    @Override
    public void a(e_2 call, ac request) {

    }

    @Override
    public void d(e_2 call) {

    }

    @Override
    public void a(e_2 call, long byteCount) {

    }

    @Override
    public void e(e_2 call) {

    }

    @Override
    public void a(e_2 call, ae response) {

    }

    @Override
    public void f(e_2 call) {

    }

    @Override
    public void b(e_2 call, long byteCount) {

    }

    @Override
    public void g(e_2 call) {

    }

    @Override
    public void a(e_2 call, IOException e) {

    }

}
