package org.velreren.b.i.request;

import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.util.Log;

import e.aa;
import e.ac;
import e.ad;
import e.ae;
import e.af;
import e.j;
import e.n;
import e.p;
import e.q;
import e.s;
import e.t;
import e.u;
import e.x;
import e.y;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.velreren.network.DebugLog;
import org.velreren.network.HttpManager;
import org.velreren.network.Request;
import org.velreren.net.client.RetryPolicy;
import org.velreren.network.client.UrlScheduler;
import org.velreren.dns.DnsCache;
import org.velreren.dns.DnsManager;
import org.velreren.dns.NetworkKeyManager;
import org.velreren.dns.SystemDnsResolver;
import org.velreren.dns.TimeoutDnsResolver;
import org.velreren.b.error.AuthFailureError;
import org.velreren.network.response.HttpResult;
import org.velreren.network.ssl.SslSocketFactories;
import org.velreren.b.dns.RequestExecutor;
import org.velreren.b.i.logging.LoggingInterceptor;
import org.velreren.b.dns.stats.DnsEventAdapter;
import org.velreren.b.dns.stats.EventListenerFanout;
import org.velreren.b.dns.stats.ListenerFactory;

public class OkHttpStack implements RequestExecutor {

    private Context context;

    private static final String userAgent = e.a.d_2.a();

    private x okHttpClient;
    private SSLSocketFactory sslSocketFactory;

    private HttpDnsResolver httpDnsFallback;
    private DnsCache dnsCache;
    private NetworkKeyManager ipProvider;

    private int[] priorityPorts;

    public OkHttpStack(Context context, HttpManager.Builder builderDsl) {
        this.context = context;
        httpDnsFallback = new HttpDnsResolver("203.0.113.10", "httpdns.example" , "YOUR_BUSINESS_ID", 0);
        if (builderDsl.getInputStreams() != null) {
            sslSocketFactory = SslSocketFactories.create(builderDsl.getInputStreams(),
                    builderDsl.getBodyStream(), builderDsl.getBodyString());
        }else if(builderDsl.getRange() != null){
            priorityPorts = builderDsl.getRange();
        }
        okHttpClient = buildClient(builderDsl);
    }

    protected x buildClient(HttpManager.Builder builderDsl) {
        final x.a_2 builder = new x.a_2();
        RetryPolicy policy = new RetryPolicy();
        builder.b(policy.getReadTimeout(), TimeUnit.MILLISECONDS);
        builder.a(policy.getConnectTimeout(), TimeUnit.MILLISECONDS);
        builder.c(policy.getWriteTimeout(), TimeUnit.MILLISECONDS);
        builder.a(n.a);

        e.a.d_2.a();
        //初始化连接池
        configureConnectionPool(builderDsl, builder);

        //初始化拦截器
        addHeaderInterceptor(builder);
        if (builderDsl.useSystemProxy) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            if (proxyHost != null && proxyPort > 0) {
                DebugLog.info("System default proxy configuration: host=%s, port=%d", proxyHost, proxyPort);
                InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyAddress);
                builder.a(proxy);
            }
        }

        configureDns(builderDsl, builder);

        if (builderDsl.getTimeoutValue() > 0) {
            builder.a(builderDsl.getTimeoutValue());
        }

        builder.a(builderDsl.isCacheEnabled());

        configureListeners(builder, builderDsl);

        x client = builder.a();

        if (builderDsl.isCompressed()
                && builderDsl.isLogging()
                && client.q() instanceof aa) {
            e.k handler =
                    new e.k(client, (aa) client.q(), DnsManager.getInstance());
            DnsManager.getInstance().setListener(handler);
        }

        return client;
    }

    @Override
    public HttpResult execute(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        x client = okHttpClient;
        if (DebugLog.isDebug) {
            request.addMarker("is anti dns hijack request:" + request.getRetryPolicy().isHttpDnsEnabled());
        }

        if (request.getInterceptor() != null
                || !request.isReadyToSend()
                || request.getResponseInterceptor() != null) {
            final x.a_2 newBuilder = client.A();
            p dns = okHttpClient.j();
            if (dns instanceof HybridDns && request.getInterceptor() != null) {
                HybridDns dns2 = (HybridDns) dns;
                dns2.setDnsListener(request.getInterceptor());
                newBuilder.a(dns);
            }
            if (!request.isReadyToSend()) {
                RetryPolicy policy = request.getRetryPolicy();
                newBuilder.b(policy.getReadTimeout(),
                        TimeUnit.MILLISECONDS);
                newBuilder.a(policy.getConnectTimeout(),
                        TimeUnit.MILLISECONDS);
                newBuilder.c(policy.getWriteTimeout(),
                        TimeUnit.MILLISECONDS);

                if(request.getRetryCount() == 1){
                    //只使用 HTTP/1.1
                    List<y> protocols = new ArrayList<>();
                    protocols.add(y.HTTP_1_1);
                    newBuilder.a(protocols);
                }

                if (policy.isHttpDnsEnabled()) {
                    newBuilder.a(new p() {
                        @Override
                        public List<InetAddress> a(String hostname) throws UnknownHostException {
                            if (hostname == null) {
                                throw new UnknownHostException("hostname == null");
                            }
                            if (dnsCache == null) {
                                synchronized (OkHttpStack.this) {
                                    if (dnsCache == null) {
                                        dnsCache = new DnsCache(600L);
                                        ipProvider = new NetworkKeyManager(context);
                                    }
                                }
                            }

                            List<InetAddress> all = dnsCache.get(ipProvider.getCurrentKey(), hostname, false);
                            if (all == null) {
                                try {
                                    all = httpDnsFallback.resolveDomainIps(hostname);
                                } catch (IOException ignored) {

                                }

                                if (all == null) {
                                    throw new UnknownHostException("httpdns retry failed");
                                }

                                dnsCache.put(ipProvider.getCurrentKey(), hostname, all);
                            }
                            if (DebugLog.isDebug) {
                                request.addMarker("dns loop up ip:" + (all == null || all.size() == 0 ? "null" : all.get(0)));
                            }
                            return all;
                        }
                    });
                }
                if (sslSocketFactory == null) {
                    initSslFactory();
                }
                policy = request.getRetryPolicy();
                if (policy.shouldRetryWithCertificate() && sslSocketFactory != null) {
                    request.addMarker("certificate retry");
                    newBuilder.a(sslSocketFactory);
                    request.getTracker().setTrafficTag(1);
                } else if (policy.shouldFallbackToHttp()
                        && request.getUrl().startsWith("https")) {
                    request.addMarker("fallback to http retry");
                    String newUrl = "http" + request.getUrl().substring(5);
                    request.setUrl(newUrl);
                    request.getTracker().setTrafficTag(2);
                } else if (policy.shouldRetryTimeoutWithHttp()
                        && request.getUrl().startsWith("https")) {
                    request.addMarker("Timeout, retry with http");
                    String newUrl = "http" + request.getUrl().substring(5);
                    request.setUrl(newUrl);
                    request.getTracker().setTrafficTag(3);
                } else if (policy.shouldRetryWithSystemDns()) {
                    request.addMarker("retry with schedule system");

                    //解析域名并且重试
                    String scheduledUrl = UrlScheduler.scheduleUrl(request.getUrl());
                    if (scheduledUrl != null) {
                        request.setUrl(scheduledUrl);
                        request.getTracker().setTrafficTag(4);
                    }

                } else if (policy.isHttpDnsEnabled()) {
                    request.addMarker("retry with httpdns");
                    request.getTracker().setTrafficTag(policy.getAttemptCount() + 4);
                    policy.setAttemptCount(0);
                }
            }

            if (request.getResponseInterceptor() != null) {
                //增加配置型拦截器。
                addRequestInterceptor(newBuilder, request);
            }
            client = newBuilder.a();
        }

        ac.a_2 httpBuilder = new ac.a_2();
        Map<String, String> headers = request.getHeaders();
        for (final String name : headers.keySet()) {
            httpBuilder.b(name, headers.get(name));
        }

        for (final String name : additionalHeaders.keySet()) {
            httpBuilder.b(name, additionalHeaders.get(name));
        }
        applyMethod(httpBuilder, request);

        ae response = null;
        ac okHttpRequest;
        try {
            httpBuilder.a(request.getUrl());
            okHttpRequest = httpBuilder.d();
            e.e_2 call = client.a(okHttpRequest);
            request.getTracker().record(request.getSequence(), call.hashCode());
            EventListenerFanout listener = ListenerFactory.getListener(call);

            if (listener != null) {
                request.addMarker(listener.getMetrics());
                request.getTracker().recordMetrics(listener.getMetrics());
                ListenerFactory.removeListener(call);
            }
            request.addMarker("okhttp3 request start...");

            response = call.b();
            request.addMarker("okhttp3 request end.");
            af body = response.h();
            HttpResult netResult = new HttpResult(response.c());
            netResult.statusCode = body.c();
            netResult.statusMessage = body.b();
            netResult.headers = headersToMap(response.g());
            netResult.setBody(response.b());
            netResult.setRequest(okHttpRequest);
            netResult.headerCount = response.g().c();
            netResult.requestUrl = response.a().a().toString();
            return netResult;
        } catch (UnsatisfiedLinkError | NoSuchMethodError | IllegalArgumentException e) {
            if (DebugLog.isDebug) {
                DebugLog.info("throw exception " + request.getUrl());
                throw e;
            } else {
                throw new IOException(e.getMessage(), e);
            }
        }

    }

    private void addRequestInterceptor(x.a_2 newBuilder, final Request<?> request) {
        newBuilder.a(new u() {

            @Override
            public ae a(u.a_2 chain) throws IOException {
                ac original = chain.a();
                ac newRequest = RequestRewriter
                        .generateNewRequest(original, request);

                return chain.a(newRequest);
            }
        });

    }

    private static void
    applyMethod(ac.a_2 builder, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            case GET:
                builder.a();
                break;
            case DELETE:
                builder.c();
                break;
            case POST:
                builder.a(buildRequestBody(request));
                break;
            case PUT:
                builder.c(buildRequestBody(request));
                break;
            case HEAD:
                builder.b();
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static ad buildRequestBody(Request request)
            throws AuthFailureError {
        if (request.getBody() != null) {
            return request.getBody().build();
        }
        return null;
    }

    protected static Map<String, String> headersToMap(s headers) {
        Map<String, String> result = new TreeMap<>(
                String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.a(); i++) {
            String name = headers.a(i);
            String value = headers.b(i);
            if (name != null) {
                result.put(name, value);
            }
        }
        return result;
    }

    /**
     * configure okhttp listeners
     * */
    public void configureListeners(x.a_2 httpBuilder, HttpManager.Builder builder) {
        ListenerFactory instance = ListenerFactory.getInstance();
        if (builder.getCacheController() != null) {
            final DnsEventAdapter adapter =
                    new DnsEventAdapter(builder.getCacheController());
            instance.addFactory(new q.a_2() {
                @Override
                public q a(e.e_2 call) {
                    return adapter;
                }
            });
        }
        if (builder.isCompressed()) {
            instance.addFactory(new q.a_2() {
                @Override
                public q a(e.e_2 call) {
                    return DnsManager.getInstance();
                }
            });
        }
        httpBuilder.a(instance);
    }
    
    private Set<String> extractHosts(Set<String> urls) {
        if (urls != null) {
            Set<String> hosts = new HashSet<>();
            for (String url : urls) {
                Uri uri = Uri.parse(url);
                hosts.add(uri.getHost());
            }
            return hosts;
        }

        return null;
    }

    private synchronized void initSslFactory() {
        if (sslSocketFactory == null) {
            if (priorityPorts != null) {
                sslSocketFactory = SslSocketFactories.create(context, priorityPorts);
            }
        }
    }

    private void addHeaderInterceptor(x.a_2 builder) {
        builder.a(new u() {
            @Override
            public ae a(u.a_2 chain) throws IOException {
                ac original = chain.a();
                ac.a_2 builder = original.e();

                String userAgent1 = original.a("User-Agent");
                if (userAgent1 != null && userAgent1.contains(userAgent)) {
                    builder.b("User-Agent");
                }

                if (original.a("wsc_header") != null) {
                    Socket socket = null;
                    if (chain.b() != null) {
                        socket = chain.b().b();
                    }
                    t.a_2 newUrl = original.a().n();
                    if (socket != null) {
                        newUrl.a("wsc_sp", String.valueOf(socket.getLocalPort()));
                        newUrl.a("wsc_iip", socket.getLocalAddress().getHostAddress());
                    } else {
                        newUrl.a("wsc_sp", "");
                        newUrl.a("wsc_iip", "");
                    }
                    builder.a(newUrl.c()).b("wsc_header");
                }
                if (chain.b() != null) {
                    Socket socket = chain.b().b();
                    if (socket != null
                            && !socket.getTcpNoDelay()
                            && original.a().c()) {
                        if (DebugLog.isDebug) {
                            DebugLog.info("enable tcp no delay. url = " + original.a());
                        }
                        socket.setTcpNoDelay(true);
                    }
                }

                return chain.a(builder.d());
            }
        });

        if (DebugLog.isDebug && Log.isLoggable(DebugLog.TAG, Log.VERBOSE)) {
            builder.a(new LoggingInterceptor());
        }
    }

    private void configureDns(HttpManager.Builder builder, x.a_2 okHttpBuilder) {
        p dns;
        if (builder.isAutoRetry()) {
            int poolSize = builder.getThreadCount();
            int timeOut = builder.getConnectTimeout();
            dns = new TimeoutDnsResolver(poolSize, timeOut, builder.getLength(),
                    extractHosts(builder.getHostSet()), new SystemDnsResolver());
        } else {
            dns = new SystemDnsResolver();
        }

        if (builder.isCompressed()) {
            DnsManager.getInstance().setCacheTtl(builder.getStartOffset());
            DnsManager.getInstance().setSystemResolver(dns);
            DnsManager.getInstance().setDnsMode(builder.getRetryCount());
            DnsManager.getInstance().setIgnoredHosts(builder.getExtraList());
            dns = DnsManager.getInstance();
        }
        HybridDns hybridDns = new HybridDns(dns);
        if (builder.getCacheStrategy() != null) {
            hybridDns.setNetworkStack(builder.getCacheStrategy());
        }
        if (builder.getResponseCache() != null) {
            hybridDns.setDnsListener(builder.getResponseCache());
        }
        okHttpBuilder.a(hybridDns);
    }

    private void configureConnectionPool(HttpManager.Builder builder, x.a_2 okHttpBuilder) {
        int mapSize = builder.getFlags();

        if (mapSize < 5) {
            mapSize = 5;
        } else {
            mapSize = builder.getFlags();
        }
        j pool;
        if (builder.isCompressed() && builder.isLogging()) {
            pool = new aa(mapSize, 5L, TimeUnit.MINUTES);
        } else {
            pool = new j(mapSize, 5L, TimeUnit.MINUTES);
        }

        try {
            pool.a(builder.getHeaders());
        } catch (Throwable ignored) {
        }
        okHttpBuilder.a(pool);
    }

}
