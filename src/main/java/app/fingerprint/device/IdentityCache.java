package app.fingerprint.device;

/**
 * The fingerprint in memory, as last read from storage or received from the server.
 */
public final class IdentityCache {
    public static volatile String dfp = "";
    public static volatile String expireAt = "";
    public static volatile String ttl = "";
    public static volatile long updateTime = 0;
    public static volatile String smid = "";
    public static volatile String pingbackId = "";

    private IdentityCache() {
    }
}
