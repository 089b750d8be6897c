package app.fingerprint.device;

/**
 * The fingerprint in memory, as last read from storage or received from the server. The field
 * names are the ones the SDK reads: fingerprint holds the expiry time and androidId the ttl.
 */
public final class IdentityCache {
    public static volatile String deviceId = "";
    public static volatile String fingerprint = "";
    public static volatile String androidId = "";
    public static volatile long updateTime = 0;
    public static volatile String smid = "";
    public static volatile String pingbackId = "";

    private IdentityCache() {
    }
}
