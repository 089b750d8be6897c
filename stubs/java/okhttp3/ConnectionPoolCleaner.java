package okhttp3;

/**
 * Stand-in for the vendor build's connection-pool hook that drops pooled connections when the
 * network changes, so the next calls connect again through fresh DNS answers.
 */
public class ConnectionPoolCleaner {
    private final OkHttpClient client;
    private final ConnectionPool pool;
    private final Dns dns;

    public ConnectionPoolCleaner(OkHttpClient client, ConnectionPool pool, Dns dns) {
        this.client = client;
        this.pool = pool;
        this.dns = dns;
    }

    /**
     * Called after a network change: idle connections are closed.
     */
    public void onNetworkChanged() {
        pool.evictAll();
    }
}
