/*
 * Builds the string that partitions the DNS caches by network. On Wi-Fi it is the SSID plus the
 * BSSID, on 3G and 4G it is the SIM operator code, and otherwise it is null. getCurrentKey returns
 * the stored key and picks the refresh path by the key's age: inline after ten minutes, or through
 * a message to a private HandlerThread after 30 seconds. updateKey is reached from both paths and
 * from DnsManager on network changes. It replaces the key only when the stored one is older than
 * 30 seconds, and it does so under the object lock.
 */
package org.velreren.dns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.velreren.network.DebugLog;
import org.velreren.network.HttpManager;
import org.velreren.network.utils.NetworkUtils;

/**
 * 负责获取当前网络状态的key
 */
public class NetworkKeyManager {
    /**
     * Used only to read the network status in refreshKey; the key itself is built from
     * HttpManager's context.
     */
    private Context context;
    private String currentKey = null;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * The elapsedRealtime of the last accepted key; 0 until the first update.
     */
    private long keyTime = 0L;

    public NetworkKeyManager(Context ctx) {
        this.context = ctx;

        // A dedicated looper thread, started in the constructor, runs background refreshes off the
        // caller's thread.
        handlerThread = new HandlerThread("NetworkKeyManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Refreshes with the time the update was scheduled, not the time the
                        // message is handled.
                        refreshKey(((Long) msg.obj).longValue());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The thresholds are KEY_EXPIRED_INTERVAL (600000 ms) and DNS_CACHE_TTL / 20 (30000 ms).
     * Example: a key set 45 s ago is returned as is while a refresh is queued, but a key set 11
     * minutes ago makes the caller wait for the rebuild. Returns null until a key has been built,
     * and whenever the network has no usable key.
     */
    public String getCurrentKey() {
        long now = SystemClock.elapsedRealtime();

        if (now - keyTime > DnsManager.KEY_EXPIRED_INTERVAL) {
            refreshKey(now);
        } else if (now - keyTime > DnsManager.DNS_CACHE_TTL / 20) {
            scheduleKeyUpdate(now);
        }

        DebugLog.log("getCurrentKey costs %s", SystemClock.elapsedRealtime() - now);
        return currentKey;
    }

    /**
     * Each call queues a message, so several refreshes can pile up; updateKey rejects those that
     * come within 30 s of an accepted one.
     */
    public void scheduleKeyUpdate(long now) {
        handler.sendMessage(Message.obtain(handler, 1, Long.valueOf(now)));
    }

    public void refreshKey(long now) {
        updateKey(now, NetworkUtils.getNetworkStatus(context));
    }

    /**
     * The key is built outside the lock, then stored only if the current one is older than 30 s.
     * Example: keyTime 100000 and now 120000 give a gap of 20000, which is not above 30000, so the
     * old key stays even if the status changed.
     */
    public void updateKey(long now, NetworkUtils.NetworkStatus status) {
        String key = buildKey(HttpManager.getInstance().getContext(), status);
        synchronized (this) {
            if (now - keyTime > DnsManager.DNS_CACHE_TTL / 20) {
                currentKey = key;
                keyTime = now;
            }
        }

        DebugLog.log("updateCurrentKey costs %s", SystemClock.elapsedRealtime() - now);
    }

    /**
     * Statuses other than WIFI, MOBILE_4G and MOBILE_3G give null, which makes the caches skip
     * both reads and writes.
     */
    private String buildKey(Context ctx, NetworkUtils.NetworkStatus status) {
        if (status == NetworkUtils.NetworkStatus.WIFI) {
            return wifiKey(ctx);
        } else if (status == NetworkUtils.NetworkStatus.MOBILE_4G || status == NetworkUtils.NetworkStatus.MOBILE_3G) {
            return mobileKey(ctx);
        }
        return null;
    }

    private String wifiKey(Context ctx) {
        String ssid = null, bssid = null;

        if (ctx != null) {
            WifiInfo info = null;
            WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                try {
                    info = wifiMgr.getConnectionInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (info != null) {
                    ssid = info.getSSID();
                    bssid = info.getBSSID();
                }
            }
        }

        // Without a BSSID there is no key. A missing SSID becomes empty, which gives a key that
        // starts with the underscore.
        if (bssid == null) {
            return null;
        }

        if (ssid == null) {
            ssid = "";
        }

        return ssid + "_" + bssid;
    }

    /**
     * All mobile networks on one SIM share a key, whether 3G or 4G: the fixed prefix plus the
     * operator code. An empty operator gives null.
     */
    private String mobileKey(Context ctx) {
        if (ctx != null) {
            TelephonyManager tele = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tele != null) {
                String operator = tele.getSimOperator();
                if (!TextUtils.isEmpty(operator)) {
                    return "[MOBILE_NETWORK]_" + operator;
                }
            }
        }

        return null;
    }
}
