/*
 * Builds and runs the OkHttp client behind the library's RequestExecutor. The constructor builds
 * one shared client whose DNS is a chain of system or timeout resolver, optionally the DnsManager
 * singleton, and HybridDns on top, along with header and network interceptors and event listeners.
 * execute uses that client as it is for default requests; a request with its own host mapper, host
 * provider or non-default retry policy gets a derived client, which can swap timeouts, protocols,
 * DNS and TLS settings and rewrite the URL according to what the retry policy asks for. The OkHttp
 * response is then copied into an HttpResult.
 */
package org.velreren.b.i.request;

import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.util.Log;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionPoolCleaner;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Version;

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
import org.velreren.network.client.RetryPolicy;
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

    /**
     * OkHttp's own default agent string; the header interceptor drops any User-Agent that contains
     * it.
     */
    private static final String userAgent = Version.userAgent();

    private OkHttpClient okHttpClient;
    private SSLSocketFactory sslSocketFactory;

    /**
     * Used only by the HTTP DNS resolver that execute installs when the retry policy enables HTTP
     * DNS; its lookup server is discovered on first use and kept.
     */
    private HttpDnsResolver httpDnsFallback;
    /**
     * Created lazily on the first HTTP DNS lookup; volatile so the double-checked creation in
     * execute publishes it together with ipProvider.
     */
    private volatile DnsCache dnsCache;
    /**
     * Its current key is passed with every cache get and put, so addresses are stored and looked
     * up per key.
     */
    private NetworkKeyManager ipProvider;

    /**
     * Kept only when no certificates were given; initSslFactory turns it into sslSocketFactory on
     * the first non-default request.
     */
    private int[] certificateRawIds;

    public OkHttpStack(Context context, HttpManager.Builder builderDsl) {
        this.context = context;
        httpDnsFallback = new HttpDnsResolver("203.0.113.10", "httpdns.example" , "YOUR_BUSINESS_ID", 0);
        // Certificates given in the builder produce the socket factory at once, raw resource ids
        // defer it, and with neither the factory stays null.
        if (builderDsl.getCertificates() != null) {
            sslSocketFactory = SslSocketFactories.create(builderDsl.getCertificates(),
                    builderDsl.getClientKey(), builderDsl.getClientKeyPassword());
        }else if(builderDsl.getCertificateRawIds() != null){
            certificateRawIds = builderDsl.getCertificateRawIds();
        }
        // The single client that execute either uses directly or derives per-request clients from.
        okHttpClient = buildClient(builderDsl);
    }

    /**
     * Default timeouts come from a fresh RetryPolicy, so requests that keep the default policy run
     * with these values.
     */
    protected OkHttpClient buildClient(HttpManager.Builder builderDsl) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        RetryPolicy policy = new RetryPolicy();
        builder.readTimeout(policy.getReadTimeout(), TimeUnit.MILLISECONDS);
        builder.connectTimeout(policy.getConnectTimeout(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(policy.getWriteTimeout(), TimeUnit.MILLISECONDS);
        // This client neither stores nor sends cookies.
        builder.cookieJar(CookieJar.NO_COOKIES);

        Version.userAgent();
        //初始化连接池
        configureConnectionPool(builderDsl, builder);

        //初始化拦截器
        addHeaderInterceptor(builder);
        // The system proxy is applied only when it has a host and a positive port; otherwise
        // connections go direct.
        if (builderDsl.useSystemProxy) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            if (proxyHost != null && proxyPort > 0) {
                DebugLog.info("System default proxy configuration: host=%s, port=%d", proxyHost, proxyPort);
                InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyAddress);
                builder.proxy(proxy);
            }
        }

        configureDns(builderDsl, builder);

        // A zero or negative value leaves the client without a whole-call timeout.
        if (builderDsl.getTimeoutValue() > 0) {
            builder.callTimeout(builderDsl.getTimeoutValue(), TimeUnit.MILLISECONDS);
        }

        builder.retryOnConnectionFailure(builderDsl.isRetryOnConnectionFailure());

        configureListeners(builder, builderDsl);

        OkHttpClient client = builder.build();

        // The cleaner needs the built client and its pool, so it can only be created after
        // build(); it is set as the listener of the process-wide DnsManager singleton.
        if (builderDsl.isDnsManagerEnabled()
                && builderDsl.isLogging()) {
            ConnectionPoolCleaner handler =
                    new ConnectionPoolCleaner(client, client.connectionPool(), DnsManager.getInstance());
            DnsManager.getInstance().setListener(handler);
        }

        return client;
    }

    /**
     * Runs one attempt synchronously and returns the status, headers and body; the body is passed
     * on unread rather than consumed here.
     */
    @Override
    public HttpResult execute(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        OkHttpClient client = okHttpClient;
        if (DebugLog.isDebug) {
            request.addMarker("is anti dns hijack request:" + request.getRetryPolicy().isHttpDnsEnabled());
        }

        // Default requests with no mapper or provider reuse the shared client and its settings
        // directly; anything else gets a derived client built from it.
        if (request.getHostMapper() != null
                || !request.isDefault()
                || request.getHostProvider() != null) {
            final OkHttpClient.Builder newBuilder = client.newBuilder();
            Dns dns = okHttpClient.dns();
            // Wraps the shared HybridDns so the request's mapper is asked first while the client's
            // own mapper, fallback and listener still apply behind it; with any other Dns type the
            // request mapper is not used.
            if (dns instanceof HybridDns && request.getHostMapper() != null) {
                HybridDns hybridDns = new HybridDns(dns);
                hybridDns.setHostMapper(request.getHostMapper());
                newBuilder.dns(hybridDns);
            }
            if (!request.isDefault()) {
                RetryPolicy policy = request.getRetryPolicy();
                newBuilder.readTimeout(policy.getReadTimeout(),
                        TimeUnit.MILLISECONDS);
                newBuilder.connectTimeout(policy.getConnectTimeout(),
                        TimeUnit.MILLISECONDS);
                newBuilder.writeTimeout(policy.getWriteTimeout(),
                        TimeUnit.MILLISECONDS);

                // Limits the derived client to HTTP/1.1 when getRetryCount() is 1.
                if(request.getRetryCount() == 1){
                    //只使用 HTTP/1.1
                    List<Protocol> protocols = new ArrayList<>();
                    protocols.add(Protocol.HTTP_1_1);
                    newBuilder.protocols(protocols);
                }

                // Installed after the mapper wrapper, so for these requests this resolver replaces
                // it and the request's host mapper is not consulted.
                if (policy.isHttpDnsEnabled()) {
                    newBuilder.dns(new Dns() {
                        @Override
                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                            if (hostname == null) {
                                throw new UnknownHostException("hostname == null");
                            }
                            // Double-checked creation under the stack's monitor; ipProvider is
                            // written before the volatile dnsCache, so a thread that sees a
                            // non-null cache also sees the provider.
                            if (dnsCache == null) {
                                synchronized (OkHttpStack.this) {
                                    if (dnsCache == null) {
                                        ipProvider = new NetworkKeyManager(context);
                                        dnsCache = new DnsCache(600L);
                                    }
                                }
                            }

                            // On a cache miss the name goes to HTTP DNS; a failure or a null
                            // result becomes UnknownHostException, so the client sees a failed
                            // lookup.
                            List<InetAddress> all = dnsCache.get(ipProvider.getCurrentKey(), hostname, false);
                            if (all == null) {
                                try {
                                    all = httpDnsFallback.resolveDomainIps(hostname);
                                } catch (IOException ignored) {

                                }

                                if (all == null) {
                                    throw new UnknownHostException("httpdns retry failed");
                                }

                                // Only successful results are cached, so a failed name is tried
                                // again on the next lookup.
                                dnsCache.put(ipProvider.getCurrentKey(), hostname, all);
                            }
                            if (DebugLog.isDebug) {
                                request.addMarker("dns loop up ip:" + (all == null || all.size() == 0 ? "null" : all.get(0)));
                            }
                            return all;
                        }
                    });
                }
                // Loads the raw-resource certificates on the first non-default request, if any
                // were given.
                if (sslSocketFactory == null) {
                    initSslFactory();
                }
                policy = request.getRetryPolicy();
                // The branches are exclusive and tried in this order; the first that applies sets
                // the tracker's fallback flag to 1, 2, 3, 4, or attempt count plus 4.
                if (policy.shouldRetryWithCertificate() && sslSocketFactory != null) {
                    request.addMarker("certificate retry");
                    newBuilder.sslSocketFactory(sslSocketFactory);
                    request.getTracker().setFallbackFlag(1);
                } else if (policy.shouldFallbackToHttp()
                        && request.getUrl().startsWith("https")) {
                    request.addMarker("fallback to http retry");
                    String newUrl = "http" + request.getUrl().substring(5);
                    request.setUrl(newUrl);
                    request.getTracker().setFallbackFlag(2);
                } else if (policy.shouldRetryTimeoutWithHttp()
                        && request.getUrl().startsWith("https")) {
                    request.addMarker("Timeout, retry with http");
                    String newUrl = "http" + request.getUrl().substring(5);
                    request.setUrl(newUrl);
                    request.getTracker().setFallbackFlag(3);
                } else if (policy.shouldRetryWithSystemDns()) {
                    request.addMarker("retry with schedule system");

                    //解析域名并且重试
                    String scheduledUrl = UrlScheduler.scheduleUrl(request.getUrl());
                    // A null scheduled URL leaves both the URL and the fallback flag unchanged.
                    if (scheduledUrl != null) {
                        request.setUrl(scheduledUrl);
                        request.getTracker().setFallbackFlag(4);
                    }

                } else if (policy.isHttpDnsEnabled()) {
                    request.addMarker("retry with httpdns");
                    // Example: with an attempt count of 2 the flag becomes 6, and the count is
                    // then reset to 0.
                    request.getTracker().setFallbackFlag(policy.getAttemptCount() + 4);
                    policy.setAttemptCount(0);
                }
            }

            // Added to the derived builder after the copied shared interceptors, so it sees the
            // request after they have run, and only for this request.
            if (request.getHostProvider() != null) {
                //增加配置型拦截器。
                addRequestInterceptor(newBuilder, request);
            }
            client = newBuilder.build();
        }

        okhttp3.Request.Builder httpBuilder = new okhttp3.Request.Builder();
        Map<String, String> headers = request.getHeaders();
        // addHeader appends, so a name present in both maps is sent twice, request headers first.
        for (final String name : headers.keySet()) {
            httpBuilder.addHeader(name, headers.get(name));
        }

        for (final String name : additionalHeaders.keySet()) {
            httpBuilder.addHeader(name, additionalHeaders.get(name));
        }
        applyMethod(httpBuilder, request);

        Response response = null;
        okhttp3.Request okHttpRequest;
        try {
            // Setting the URL inside the try lets the IllegalArgumentException from a malformed
            // URL be handled below.
            httpBuilder.url(request.getUrl());
            okHttpRequest = httpBuilder.build();
            Call call = client.newCall(okHttpRequest);
            // The attempt is recorded with the call's hash code before the call runs.
            request.getTracker().recordAttemptStart(request.getSequence(), call.hashCode());
            // The listener for this call, if the factory kept one, is looked up before execute;
            // its metrics object is attached to the tracker and the factory's entry for the call
            // is removed.
            EventListenerFanout listener = ListenerFactory.getListener(call);

            if (listener != null) {
                request.addMarker(listener.getMetrics().toString());
                request.getTracker().setStatisticsEntity(listener.getMetrics());
                ListenerFactory.removeListener(call);
            }
            request.addMarker("okhttp3 request start...");

            response = call.execute();
            request.addMarker("okhttp3 request end.");
            HttpResult netResult = new HttpResult(response.code());
            netResult.statusMessage = response.message();
            netResult.headers = headersToMap(response.headers());
            netResult.setResponseHeaders(response.headers().toMultimap());
            netResult.setBody(response.body());
            netResult.setRequest(okHttpRequest);
            netResult.headerCount = response.headers().size();
            // The URL of the final request, after any redirects, which can differ from
            // request.getUrl().
            netResult.requestUrl = response.request().url().toString();
            return netResult;
        } catch (UnsatisfiedLinkError | NoSuchMethodError | IllegalArgumentException e) {
            // In debug builds these errors propagate unchanged; otherwise they are wrapped in an
            // IOException so callers that handle only IOException still catch them.
            if (DebugLog.isDebug) {
                DebugLog.info("throw exception " + request.getUrl());
                throw e;
            } else {
                throw new IOException(e.getMessage(), e);
            }
        }

    }

    /**
     * Passes each request of the derived client through RequestRewriter, together with the library
     * request captured here.
     */
    private void addRequestInterceptor(OkHttpClient.Builder newBuilder, final Request<?> request) {
        newBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Request original = chain.request();
                okhttp3.Request newRequest = RequestRewriter
                        .generateNewRequest(original, request);

                return chain.proceed(newRequest);
            }
        });

    }

    /**
     * POST and PUT always get a body, an empty one when the request has none, because OkHttp
     * rejects those methods without a body.
     */
    private static void
    applyMethod(okhttp3.Request.Builder builder, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            case GET:
                builder.get();
                break;
            case DELETE:
                builder.delete();
                break;
            case POST:
                builder.post(buildRequestBody(request));
                break;
            case PUT:
                builder.put(buildRequestBody(request));
                break;
            case HEAD:
                builder.head();
                break;
            default:
                // Thrown outside the try in execute, so it is not turned into an IOException.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static RequestBody buildRequestBody(Request request)
            throws AuthFailureError {
        if (request.getBody() != null) {
            return request.getBody().toRequestBody();
        }
        return RequestBody.create(null, new byte[0]);
    }

    /**
     * Collapses headers into a case-insensitive map that keeps the last value of a repeated name:
     * "Set-Cookie: a" then "set-cookie: b" leaves one entry, b. execute keeps the full set
     * separately through toMultimap.
     */
    protected static Map<String, String> headersToMap(Headers headers) {
        Map<String, String> result = new TreeMap<>(
                String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            if (name != null) {
                result.put(name, value);
            }
        }
        return result;
    }

    /**
     * configure okhttp listeners
     * */
    public void configureListeners(OkHttpClient.Builder httpBuilder, HttpManager.Builder builder) {
        // Factories are added to the ListenerFactory singleton, which then becomes the client's
        // listener factory, so calls get listeners from whichever factories were added here.
        ListenerFactory instance = ListenerFactory.getInstance();
        if (builder.getDnsEventHandler() != null) {
            // One adapter instance is returned for every call.
            final DnsEventAdapter adapter =
                    new DnsEventAdapter(builder.getDnsEventHandler());
            instance.addFactory(new EventListener.Factory() {
                @Override
                public EventListener create(Call call) {
                    return adapter;
                }
            });
        }
        if (builder.isDnsManagerEnabled()) {
            instance.addFactory(new EventListener.Factory() {
                @Override
                public EventListener create(Call call) {
                    return DnsManager.getInstance();
                }
            });
        }
        httpBuilder.eventListenerFactory(instance);
    }
    
    /**
     * Returns the host part of each URL, or null when the set is null; a URL with no host
     * contributes a null entry.
     */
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

    /**
     * Synchronized so concurrent first requests create the factory only once; with no raw ids the
     * factory stays null and the certificate retry branch is skipped.
     */
    private synchronized void initSslFactory() {
        if (sslSocketFactory == null) {
            if (certificateRawIds != null) {
                sslSocketFactory = SslSocketFactories.create(context, certificateRawIds);
            }
        }
    }

    /**
     * Adds the application interceptor that strips the default agent, the network interceptor that
     * needs the live socket and, in verbose debug, request logging.
     */
    private void addHeaderInterceptor(OkHttpClient.Builder builder) {
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Request original = chain.request();
                okhttp3.Request.Builder builder = original.newBuilder();

                String requestUserAgent = original.header("User-Agent");
                // Any User-Agent containing OkHttp's default string is dropped; a custom agent
                // without it is kept.
                if (requestUserAgent != null && requestUserAgent.contains(userAgent)) {
                    builder.removeHeader("User-Agent");
                }

                return chain.proceed(builder.build());
            }
        });

        // A network interceptor because chain.connection() is only non-null at that level; the
        // socket supplies the local port and address.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Request original = chain.request();
                okhttp3.Request.Builder builder = original.newBuilder();

                // The wsc_header marker adds the local port and address as query parameters, empty
                // when there is no socket, and is then removed so it is not sent.
                if (original.header("wsc_header") != null) {
                    Socket socket = null;
                    if (chain.connection() != null) {
                        socket = chain.connection().socket();
                    }
                    HttpUrl.Builder newUrl = original.url().newBuilder();
                    if (socket != null) {
                        newUrl.addQueryParameter("wsc_sp", String.valueOf(socket.getLocalPort()));
                        newUrl.addQueryParameter("wsc_iip", socket.getLocalAddress().getHostAddress());
                    } else {
                        newUrl.addQueryParameter("wsc_sp", "");
                        newUrl.addQueryParameter("wsc_iip", "");
                    }
                    builder.url(newUrl.build()).removeHeader("wsc_header");
                }
                // Turns off Nagle's algorithm on HTTPS sockets that still have it; the setting
                // stays on the socket for later requests over the same pooled connection.
                if (chain.connection() != null) {
                    Socket socket = chain.connection().socket();
                    if (socket != null
                            && !socket.getTcpNoDelay()
                            && original.url().isHttps()) {
                        if (DebugLog.isDebug) {
                            DebugLog.info("enable tcp no delay. url = " + original.url());
                        }
                        socket.setTcpNoDelay(true);
                    }
                }

                return chain.proceed(builder.build());
            }
        });

        // Logging is added only when debug is on and the tag allows VERBOSE.
        if (DebugLog.isDebug && Log.isLoggable(DebugLog.TAG, Log.VERBOSE)) {
            builder.addInterceptor(new LoggingInterceptor());
        }
    }

    /**
     * Resolution order for the shared client: the HybridDns mapper first, then DnsManager when
     * enabled, which receives the system or timeout resolver as its own system resolver.
     */
    private void configureDns(HttpManager.Builder builder, OkHttpClient.Builder okHttpBuilder) {
        Dns dns;
        if (builder.isDnsTimeoutEnabled()) {
            int poolSize = builder.getThreadCount();
            int timeOut = builder.getConnectTimeout();
            // The timeout resolver receives the hosts of the builder's host set and wraps a plain
            // system resolver.
            dns = new TimeoutDnsResolver(poolSize, timeOut, builder.getDnsTimeout(),
                    extractHosts(builder.getHostSet()), new SystemDnsResolver());
        } else {
            dns = new SystemDnsResolver();
        }

        if (builder.isDnsManagerEnabled()) {
            // These settings go to the process-wide singleton, so they affect every other user of
            // it as well.
            DnsManager.getInstance().setCacheTtl(builder.getDnsCacheTtl());
            DnsManager.getInstance().setSystemResolver(dns);
            DnsManager.getInstance().setDnsMode(builder.getDnsMode());
            DnsManager.getInstance().setIgnoredHosts(builder.getDnsIgnoredHosts());
            dns = DnsManager.getInstance();
        }
        HybridDns hybridDns = new HybridDns(dns);
        if (builder.getHostMapper() != null) {
            hybridDns.setHostMapper(builder.getHostMapper());
        }
        if (builder.getDnsCallback() != null) {
            hybridDns.setDnsListener(builder.getDnsCallback());
        }
        okHttpBuilder.dns(hybridDns);
    }

    private void configureConnectionPool(HttpManager.Builder builder, OkHttpClient.Builder okHttpBuilder) {
        int maxIdleConnections = builder.getMaxIdleConnections();

        // Counts below 5 are raised to 5: 3 becomes 5, 8 stays 8. Idle connections are kept for up
        // to five minutes.
        if (maxIdleConnections < 5) {
            maxIdleConnections = 5;
        } else {
            maxIdleConnections = builder.getMaxIdleConnections();
        }
        // Stock OkHttp has one final pool class; the vendor pool that warmed up the hosts of
        // builder.getHeaders() is not available, and ConnectionPoolCleaner stands in for its
        // network-change eviction.
        ConnectionPool pool = new ConnectionPool(maxIdleConnections, 5L, TimeUnit.MINUTES);
        okHttpBuilder.connectionPool(pool);
    }

}
