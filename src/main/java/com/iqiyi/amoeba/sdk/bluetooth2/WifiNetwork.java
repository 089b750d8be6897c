/*
 * Drives the device's Wi-Fi radio in two roles: as a client that joins a named network, and as a
 * hotspot host. The hotspot uses the local-only hotspot API on API 26 and later, and the
 * reflective setWifiApEnabled call below that. The public entry points connect, startHotspot and
 * startDiscovery set fields and the numeric state, and return quickly. The periodic tick() and the
 * broadcasts handled in onReceive then advance that state, retry, time out, and finish by calling
 * the StatusListener once and clearing it. Results such as connections, scan results, hotspot
 * addresses and Wi-Fi on/off changes reach WifiDirectManager through tasks posted with
 * AmoebaService.postTask. The constructor registers the receiver, and unregister removes it.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.wlanplay.R;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the receiver in the constructor, and again for AP state changes once
 * startHotspot runs; the single unregisterReceiver call in unregister removes this receiver for
 * every filter it was registered with.
 */
public class WifiNetwork extends BroadcastReceiver {
    Context context;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    /**
     * Rebuilt on every connect call; its SSID and key are stored in quoted form, which the
     * saved-network lookups in connect rely on.
     */
    WifiConfiguration clientConfig = null;
    /**
     * Makes registerApReceiver add the AP state filter once, however many times startHotspot is
     * called.
     */
    boolean apReceiverRegistered = false;

    /**
     * Client-side progress only; retryConnect does nothing unless this is STATE_CONNECTING, and
     * onReceive moves it to STATE_CONNECTED when the target network comes up.
     */
    private int clientState = STATE_IDLE;
    static final int STATE_IDLE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * Volatile because public calls, handler posts and broadcasts write it while tick reads it.
     * Each flow sets it back to 7 when it finishes or fails, and every poller stops as soon as the
     * value it expects is gone.
     */
    volatile int state = 7; // 1 scanning, 2 switch wifi, 3 creating wifi ap, 4 waiting wifi ap ip, 5 connecting wifi, 6 waiting wifi ip, 7 IDLE
    /**
     * On API 25 the first doStartHotspot pass only disables the AP, reports code 5 and sets this;
     * a later pass with it set goes straight to checking the hotspot address.
     */
    boolean apDisableAttempted = false;

    /**
     * Counts non-empty scan results since startDiscovery; doScan stops rescheduling once two have
     * arrived.
     */
    private int scanHitCount = 0;

    private int pendingNetId = -1;

    /**
     * Id returned by addNetwork: 0 means no network is held, and -1 means addNetwork failed.
     * disconnect removes the network only when the id is positive.
     */
    int netId = 0;
    /**
     * In client mode this holds the quoted SSID, for example "\"Home\"". onReceive matches with
     * contains, so both a reported "Home" and a reported "\"Home\"" count as the target.
     */
    String ssid = "";
    String password = "";
    /**
     * 1 when startHotspot asked for 5 GHz, 0 otherwise; written reflectively into apBand on the
     * pre-26 path.
     */
    int band = 0;

    long startTime;
    /**
     * Incremented by each retryConnect call since connect; with a listener set, the second call
     * ends the attempt.
     */
    int retryCount;
    long connectTime;
    long lastRetryTime;
    /**
     * Set by onReceive when the device joins some other network while netId is held. It makes tick
     * retry 7 seconds earlier than the normal window.
     */
    boolean fasterRetry;

    /**
     * Rewritten on every NETWORK_STATE_CHANGED broadcast that is not cut short by an early return;
     * connect checks it between steps to skip reconnecting once the target is already reached.
     */
    volatile boolean targetConnected = false;

    StatusListener callback = null;

    /**
     * Start of the 15-second wait for a hotspot address; checkHotspotIp resets it only when first
     * entering state 4.
     */
    long hotspotStartTime;
    /**
     * Counts tick passes spent in state 2 (turning Wi-Fi or AP off); the fifth pass gives up.
     */
    int hotspotRetries;

    /**
     * Start of the current local-only hotspot attempt; tick retries 5 seconds after a failure and
     * gives up after 25 seconds.
     */
    long retryStartTime;
    int localHotspotRetries;
    /**
     * Set by onFailed or by an AP state broadcast ending in digit 4, and cleared at the start of
     * each doStartHotspot; pollApState and tick read it.
     */
    boolean hotspotFailed = false;
    boolean hotspotStarted = false;
    WifiConfiguration apConfig = null;
    /**
     * Raw value of the AP state broadcast extra; callers compare only its last decimal digit
     * (apState % 10).
     */
    int apState = 0;
    WifiManager.LocalOnlyHotspotReservation reservation = null;
    /**
     * Closed reservations are kept here instead of being dropped; tick empties the list once it
     * holds more than 100.
     */
    ArrayList<WifiManager.LocalOnlyHotspotReservation> retiredReservations = new ArrayList<WifiManager.LocalOnlyHotspotReservation>();

    boolean is5GhzSupported = false;
    /**
     * Time after which tick re-runs detect5GhzSupport; 0 means no re-check is pending.
     */
    long bandCheckTime = 0;
    /**
     * True on one device model; it forces an open hotspot, skips 5 GHz detection and adds an
     * enable call before the API 25 disable step.
     */
    boolean redmi3Hack = false;

    static final int RETRY_COUNT = 1;
    static final int RETRY_INTERVAL = 15 * 1000;
    static final int FASTER_RETRY_OFFSET = 7 * 1000;
    /**
     * 15000 * (1 + 1) = 30000 ms from connect until tick ends a client attempt in state 5.
     */
    static final int RETRY_TIMEOUT = RETRY_INTERVAL * (1 + RETRY_COUNT);

    /**
     * Needs a Context that stays registered for the object's lifetime. WifiManager comes from the
     * application context when there is one, and falls back to the given context only when
     * getApplicationContext returns null.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public WifiNetwork(Context context) {
        this.context = context;
        Context appContext = context.getApplicationContext();

        if (appContext == null) {
            AlogLogger.error(TAG, "getApplicationContext null");
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } else {
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on the given context, the same one unregister uses; registering on a
        // different context would make unregister throw and leave this receiver attached.
        context.registerReceiver(this, filter);

        if ("Redmi 3".equals(Build.MODEL)) {
            AlogLogger.info(TAG, "Redmi 3 hack enable");
            redmi3Hack = true;
        }

        // When no 5 GHz support is found, tick re-checks once after 5 seconds and then every 60
        // seconds, until support is found.
        detect5GhzSupport();
        if (!is5GhzSupported) {
            bandCheckTime = System.currentTimeMillis() + 5000; // re-check 5
            // seconds later
        }
        AlogLogger.info(TAG, "5ghz support: " + is5GhzSupported);

        reportWifiStatus(); // report at startup
    }

    /**
     * Setting state 7 first makes pending scan and hotspot polls stop at their next state check.
     * The catch covers the IllegalArgumentException that unregisterReceiver throws when the
     * receiver is no longer registered, for example on a second call.
     */
    public void unregister() {
        state = 7;
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
    }

    protected void finalize() {
        unusedHook(false);
    }

    /**
     * With Wi-Fi off or not connected, reports a disconnect and stops. Otherwise it refreshes the
     * group addresses and reports the current network as a non-target connection.
     */
    public void reportWifiStatus() {
        if (!isWifiEnabled() || !connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            WifiDirectManager.getInstance().onWifiDisconnected();
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo(); // current
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Addresses are updated before the SSID checks, so they are set even when the SSID cannot
        // be read.
        updateAddresses(dhcpInfo);
        if (wifiInfo == null) {
            return;
        }
        // "<unknown ssid>" is the platform's placeholder for a hidden SSID; a length of 2 or less
        // rejects empty names and a bare pair of quotes.
        if (wifiInfo.getSSID().equals("<unknown ssid>") || wifiInfo.getSSID().length() <= 2) {
            return;
        }
        WifiDirectManager.getInstance().onOtherWifiConnected(wifiInfo.getSSID(), SdkUtils.intToIp(wifiInfo.getIpAddress()), SdkUtils.intToIp(dhcpInfo.gateway));
    }

    /**
     * The password must be non-null; an empty password configures an open network. The call only
     * starts the attempt. tick and onReceive later deliver onConnected, or a failure code, through
     * the listener.
     */
    public void connect(String ssid, String password, StatusListener callback) {
        long now = System.currentTimeMillis();
        this.callback = callback;

        startTime = now;
        targetConnected = false;

        clientConfig = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and keys wrapped in quotes, so Home becomes
        // "\"Home\"".
        clientConfig.SSID = String.format("\"%s\"", ssid);
        if (password.length() > 0) {
            clientConfig.preSharedKey = String.format("\"%s\"", password);
        } else {
            clientConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        setWifiEnabled(true);

        AlogLogger.info(TAG, "WiFi will connect to: " + ssid);

        // Drops the network added by the previous connect, so repeated calls do not pile up saved
        // entries.
        if (netId > 0) {
            wifiManager.removeNetwork(netId);
        }
        netId = wifiManager.addNetwork(clientConfig);

        // addNetwork fails with -1, for example when a matching network is already saved; the loop
        // only logs saved entries with the same SSID before failure code 2 is reported.
        if (netId == -1) {
            AlogLogger.info(TAG, "addNetwork fail: " + clientConfig);
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            if (configList != null) {
                for (WifiConfiguration config : configList) {
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        AlogLogger.info(TAG, "have saved: " + config);
                    }
                }
            }
            if (callback != null) {
                this.callback.onStateChanged(2);
                this.callback = null;
                return;
            }
        }

        this.ssid = clientConfig.SSID;
        this.password = clientConfig.preSharedKey;

        AlogLogger.info(TAG, "our WiFi netId: " + netId);

        AlogLogger.info(TAG, "connect start");
        setWifiEnabled(true);
        AlogLogger.info(TAG, "connect step 1");
        // Disconnecting first and then calling enableNetwork with true (which disables the other
        // networks) pushes the system toward this network instead of the one it is on.
        wifiManager.disconnect();
        AlogLogger.info(TAG, "connect step 2");
        wifiManager.enableNetwork(netId, true);
        AlogLogger.info(TAG, "connect step saveConfiguration");
        // After saveConfiguration the system may list our SSID under another id. The id is kept
        // when some saved entry with this SSID has netId; otherwise it becomes the last other
        // match. Example: netId 12 with saved ids 12 and 14 stays 12; with only 14 saved it
        // becomes 14.
        int newNetId = netId;
        // the id is only updated when our own id is not among the saved networks
        boolean updateId = true;
        wifiManager.saveConfiguration();
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null) {
            for (WifiConfiguration config : configList) {
                if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                    if (config.networkId == netId) {
                        updateId = false;
                    } else {
                        newNetId = config.networkId;
                    }
                }
            }
        }
        if (updateId) {
            AlogLogger.info(TAG, "connect step update netid from " + netId + " to " + newNetId);
            netId = newNetId;
        }
        // A broadcast may have marked the target connected while the steps above ran; in that case
        // reconnecting and scanning are skipped.
        if (!targetConnected) {
            AlogLogger.info(TAG, "connect step 3");
            wifiManager.reconnect();
            AlogLogger.info(TAG, "connect step 4");
            wifiManager.startScan();
        }

        AlogLogger.info(TAG, "connect to: " + netId);

        // Starts the state 5 clock: tick measures the overall timeout from connectTime and the
        // retry window from lastRetryTime.
        clientState = STATE_CONNECTING;
        state = 5;
        retryCount = 0;
        connectTime = System.currentTimeMillis();
        lastRetryTime = System.currentTimeMillis();
        fasterRetry = false;
    }

    /**
     * Called from tick when the retry window has passed in state 5; it re-issues enableNetwork,
     * reconnect and startScan for the saved netId.
     */
    private void retryConnect() {
        if (clientState != STATE_CONNECTING || targetConnected) {
            return;
        }

        retryCount += 1;
        if (retryCount > 1) {
            if (callback != null) {
                this.callback.onStateChanged(1);
                state = 7;
                this.callback = null;
                return;
            }
        }

        lastRetryTime = System.currentTimeMillis();
        fasterRetry = false;

        AlogLogger.info(TAG, "start retry " + retryCount + " connect to: " + netId);

        // Even counts restart the radio first. With a listener set, count 2 returns above, so this
        // runs only when no listener is held.
        if (retryCount % 2 == 0) {
            restartWifi();
        }

        // Checked again before each step because onReceive can set targetConnected at any time
        // during the retry.
        if (!targetConnected) {
            AlogLogger.info(TAG, "step 1 retry");
            wifiManager.enableNetwork(netId, true);
            if (!targetConnected) {
                AlogLogger.info(TAG, "step 2 retry");
                wifiManager.reconnect();
                AlogLogger.info(TAG, "step 3 retry");
                wifiManager.startScan();
            }
        }

        AlogLogger.info(TAG, "end retry " + retryCount + " connect to: " + netId);
    }

    /**
     * Clearing the listener first means an attempt that is still pending reports nothing more.
     * State is reset only from the client states 5 and 6, so a running scan or hotspot flow keeps
     * going. The saved network is disabled, removed and saved away.
     */
    public void disconnect() {
        AlogLogger.info(TAG, "disconnect to: " + netId);

        this.callback = null;

        if(state == 5 || state == 6) {
            state = 7;
        }

        if (netId > 0) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            wifiManager.saveConfiguration();
        }
        netId = 0;
        ssid = "";
        password = "";
    }

    /**
     * Generates the SSID and password through SdkUtils; on API 26 and later the local-only hotspot
     * replaces both with the values from its reservation in onStarted. Counters and timestamps are
     * reset before the first doStartHotspot, which tick may call again.
     */
    public void startHotspot(boolean needPassword, boolean use5g, StatusListener callback) {

        if (redmi3Hack) {
            needPassword = false;
        }

        this.callback = callback;
        startTime = System.currentTimeMillis();
        ssid = SdkUtils.buildSsid(needPassword, use5g);
        if (needPassword) {
            password = SdkUtils.getHotspotPassword();
        } else {
            password = "";
        }
        if (use5g) {
            band = 1;
        } else {
            band = 0;
        }

        // The AP state broadcast feeds apState, which pollApState and pollHotspotReservation need
        // in order to detect success.
        registerApReceiver();

        hotspotRetries = 0;
        localHotspotRetries = 0;
        hotspotStartTime = System.currentTimeMillis();
        retryStartTime = hotspotStartTime;
        apDisableAttempted = false;
        doStartHotspot();
    }

    /**
     * Below API 29 the app can still switch Wi-Fi itself, so an active AP or Wi-Fi radio is turned
     * off first. It then parks in state 2 and returns; tick calls back here until both are off or
     * five passes have gone by. isApEnabled is always false from API 26 on.
     */
    private void doStartHotspot() {
        if (Build.VERSION.SDK_INT < 29 && (isApEnabled() || wifiManager.isWifiEnabled())) {
            AlogLogger.info(TAG, "wifi or ap enabled, closing");
            closeHotspot();
            if (!setWifiEnabled(false)) {
                AlogLogger.info(TAG, "setWifiEnabled return false");
            }
            state = 2;
            return; // retried from tick
        } else {
            state = 3;
        }

        // Cleared before each attempt so a failure left from an earlier attempt does not end this
        // one.
        hotspotFailed = false;

        boolean ok = false;
        if (Build.VERSION.SDK_INT >= 26) {
            /// local only hotspot
            AlogLogger.info(TAG, "create local hotspot");

            try {
                hotspotStarted = false;
                // Success is not reported from onStarted; pollHotspotReservation waits for
                // hotspotStarted together with an AP state digit of 3, then checks for an address.
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        // The reservation parameter shadows the field here, so the field is
                        // assigned through WifiNetwork.this.
                        WifiConfiguration cfg = reservation.getWifiConfiguration();
                        WifiNetwork.this.reservation = reservation;
                        AlogLogger.debug(TAG, "Wifi Hotspot is on now " + cfg);
                        ssid = cfg.SSID;
                        password = cfg.preSharedKey;
                        hotspotStarted = true;
                        // handle success when checking ip
                    }

                    @Override
                    public void onStopped() {
                        // Here reservation is the outer field; it is closed and kept in
                        // retiredReservations so the same reservation is not closed twice later.
                        if (reservation != null) {
                            reservation.close();
                            retiredReservations.add(reservation);
                            reservation = null;
                        }

                        AlogLogger.debug(TAG, "Wifi Hotspot is stopped ");
                        AmoebaService.postTask(() -> onHotspotStopped());
                    }

                    private void onHotspotStopped() {
                        WifiDirectManager.getInstance().onHotspotDisconnected();
                    }

                    @Override
                    public void onFailed(int reason) {
                        AlogLogger.debug(TAG, "Wifi Hotspot onFailed: " + reason);
                        if (reservation != null) {
                            reservation.close();
                            retiredReservations.add(reservation);
                            reservation = null;
                        }
                        // The incompatible-mode error ends the attempt at once with code 4. Any
                        // other reason sets hotspotFailed, and tick retries it after 5 seconds.
                        if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE) {
                            if (callback != null) {
                                WifiNetwork.this.callback.onStateChanged(4);
                                WifiNetwork.this.callback = null;
                                state = 7;
                            }
                        } else {
                            hotspotFailed = true;
                        }
                    }
                }, AmoebaService.getHandler());
                ok = true;
                // Polls up to 25 more times, one second apart, while state stays 3 and a listener
                // is held.
                pollHotspotReservation(25);
            } catch (Exception e) {
                AlogLogger.info(TAG, "local hotspot exception");
                e.printStackTrace();
                if (callback != null) {
                    this.callback.onStateChanged(3);
                    this.callback = null;
                    return;
                }
            }
        } else {
            /// wifi ap
            AlogLogger.info(TAG, "create wifi ap");
            // Pre-26 path: builds a soft-AP configuration from the ssid and password chosen in
            // startHotspot.
            apConfig = new WifiConfiguration();
            apConfig.SSID = ssid;
            apConfig.preSharedKey = password;

            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            // WPA_PSK only when a non-empty password is set; otherwise the AP is open.
            if (apConfig.preSharedKey != null && apConfig.preSharedKey.length() > 0) {
                apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            // try band now
            Field f;
            // apBand is read reflectively; when the field is missing, the exception is printed and
            // the band is left unset.
            try {
                f = WifiConfiguration.class.getField("apBand");
                f.setInt(apConfig, band);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On API 25 the AP is only switched off here. The first pass reports code 5, clears
            // the listener and moves to state 4, where tick keeps checking for an address. Later
            // passes check the address directly. The ok value left over is the result of the
            // disable call.
            if (Build.VERSION.SDK_INT == 25) {
                if (redmi3Hack) {
                    try {
                        Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        ok = (Boolean)setWifiApEnabled.invoke(wifiManager, apConfig, true);
                        AlogLogger.info(TAG, "setWifiApEnabled true for update return: " + ok);
                    } catch (Exception e) {
                        AlogLogger.info(TAG, "setWifiApEnabled got exception: " + e.getMessage());
                        ok = false;
                    }
                }

                // disable first
                try {
                    Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    ok = (Boolean)setWifiApEnabled.invoke(wifiManager, apConfig, false);
                    if (!apDisableAttempted) {
                        if (callback != null) {
                            this.callback.onStateChanged(5);
                            this.callback = null;
                        }
                        apDisableAttempted = true;
                        state = 4;
                    } else {
                        checkHotspotIp();
                    }
                    AlogLogger.info(TAG, "setWifiApEnabled false for update return: " + ok);
                } catch (Exception e) {
                    AlogLogger.info(TAG, "setWifiApEnabled got exception: " + e.getMessage());
                }
            } else {
                try {
                    Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    ok = (Boolean)setWifiApEnabled.invoke(wifiManager, apConfig, true);
                    AlogLogger.info(TAG, "setWifiApEnabled true return: " + ok);
                } catch (Exception e) {
                    AlogLogger.info(TAG, "setWifiApEnabled got exception: " + e.getMessage());
                    ok = false;
                }
            }

            // Returns at once unless state is still 3 with a listener held; after the API 25
            // branch above, it usually is not.
            pollApState(25);
        }

        // With a listener set, a false enable or disable result ends the attempt with code 2.
        if (!ok) {
            // do callback
            if (callback != null) {
                this.callback.onStateChanged(2);
                this.callback = null;
                return;
            }
        }
    }

    /**
     * Runs once a second while state is 3 and a listener is held. It succeeds when the AP is
     * reported on with digit 3, and fails with code 2 on hotspotFailed or code 1 when the tries
     * run out. Starting from 25, tries % 5 == 1 holds at 21, 16, 11, 6 and 1; at those counts an
     * AP state digit of 1 triggers a fresh enable call.
     */
    private void pollApState(final int tries) {
        if (state != 3 || callback == null) {
            return;
        }

        if (hotspotFailed) {
            callback.onStateChanged(2);
            this.callback = null;
            state = 7;
            return;
        }
        if (isApEnabled() && apState % 10 == 3) {
            // If no address exists yet, checkHotspotIp switches to state 4, which stops this poll
            // and hands the wait over to tick.
            checkHotspotIp();
        } else if (tries > 0) {
            if ((apState % 10) == 1 && (tries % 5) == 1 && apConfig != null) {
                // retry
                try {
                    Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setWifiEnabled(false);
                    boolean ok = (Boolean)setWifiApEnabled.invoke(wifiManager, apConfig, true);
                    AlogLogger.info(TAG, "retry setWifiApEnabled true return: " + ok);
                } catch (Exception e) {
                    AlogLogger.info(TAG, "retry setWifiApEnabled true got exception: " + e.getMessage());
                }
            }

            // Each repost counts down by one through delayedPollApState, so 25 tries take about 25
            // seconds.
            AmoebaService.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() { WifiNetwork.this.delayedPollApState(tries); }
            }, 1000);
        } else {
            callback.onStateChanged(1);
            this.callback = null;
            state = 7;
        }
    }

    private void delayedPollApState(final int tries) {
        pollApState(tries - 1);
    }


    /**
     * Local-only counterpart of pollApState: the attempt is ready once onStarted has set
     * hotspotStarted and the AP state digit is 3; when tries reach 0, it ends with code 1.
     */
    private void pollHotspotReservation(final int tries) {
        if (state != 3 || callback == null) {
            return;
        }

        if (hotspotStarted && apState % 10 == 3) {
            checkHotspotIp();
        } else if (tries > 0) {
            AmoebaService.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() { WifiNetwork.this.delayedPollReservation(tries); }
            }, 1000);
        } else {
            callback.onStateChanged(1);
            this.callback = null;
            state = 7;
        }
    }

    private void delayedPollReservation(final int tries) {
        pollHotspotReservation(tries - 1);
    }

    /**
     * SdkUtils.getHotspotIp returns an empty string when no address exists. Then state 4 is
     * entered and hotspotStartTime is stamped only on first entry, so tick's 15-second limit
     * counts from the first empty check. With an address, the flow ends in state 7 and
     * onHotspotReady runs as a posted task.
     */
    private void checkHotspotIp() {
        final String ip = SdkUtils.getHotspotIp();
        if (ip.length() == 0) {
            AlogLogger.info(TAG, "no wifi hotspot ip now");
            if (state != 4) {
                state = 4;
                hotspotStartTime = System.currentTimeMillis();
            }
            return;
        }

        state = 7;
        AmoebaService.postTask(() -> onHotspotReady(ip));
    }

    /**
     * Publishes the hotspot credentials and address to WifiDirectManager before telling the
     * listener, so the manager already holds them when onConnected runs.
     */
    private void onHotspotReady(String ip) {
        WifiDirectManager.getInstance().onHotspotCreated(ssid, password, ip);
        WifiDirectManager.getInstance().getSelfDevice().setSsidAndPassword(ssid, password);
        WifiDirectManager.getInstance().notifyP2pState();

        if (callback != null) {
            callback.onConnected();
            callback = null;
        }
    }

    /**
     * Calls WifiManager directly rather than the setWifiEnabled wrapper, so the off/on cycle is
     * attempted on every API level; startScan then refreshes results after the radio returns.
     */
    public void restartWifi() {
        closeHotspot();
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();
    }

    /**
     * Only the hotspot start states 2 and 3 are reset, so pollers and the state 2 tick branch
     * stop; state 4 is left for tick to finish or time out.
     */
    public void stopHotspot() {
        if (state == 2 || state == 3) {
            state = 7;
        }
        AlogLogger.info(TAG, "stop wifi hotspot");
        closeHotspot();
    }

    /**
     * Below API 26 the AP is switched off reflectively with a new, empty configuration; from 26
     * on, closing the held reservation stops the local-only hotspot.
     */
    void closeHotspot() {
        if (Build.VERSION.SDK_INT < 26) {
            try {
                if (isApEnabled()) {
                    Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    WifiConfiguration config = new WifiConfiguration();
                    boolean ok = (Boolean)method.invoke(wifiManager, config, false);
                    AlogLogger.info(TAG, "setWifiApEnabled false return: " + ok);
                }
            } catch (Exception e) {
                AlogLogger.info(TAG, "setWifiApEnabled false got exception: " + e.getMessage());
            }
        } else {
            if (reservation != null) {
                AlogLogger.info(TAG, "wifi hotspot close start");
                reservation.close();
                AlogLogger.info(TAG, "wifi hotspot close end");
                retiredReservations.add(reservation);
                reservation = null;
            }
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * From API 29 apps can no longer toggle Wi-Fi, so when enabling is asked while the radio is
     * off the user gets a toast instead, and true is returned either way. Below 29 the platform
     * call is made only when the state actually has to change.
     */
    public boolean setWifiEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (enabled && !isWifiEnabled()) {
                ToastUtil.showShortToast(context, context.getString(R.string.remind_to_turn_on_wifi));
            }
            return true;
        } else {
            if (wifiManager.isWifiEnabled() != enabled) {
                return wifiManager.setWifiEnabled(enabled);
            } else {
                return true;
            }
        }
    }

    /**
     * Enters state 1 and schedules the first scan with chances 5, which runs without delay.
     */
    public void startDiscovery() {
        state = 1;
        AlogLogger.info(TAG, "start scanning");
        unusedHook(true);

        scheduleScan(5);
        scanHitCount = 0;
    }

    /**
     * Only the first call (chances 5) runs immediately; later ones wait 6 seconds. That gives at
     * most six scans: chances 5, 4, 3, 2, 1 and 0, over about 30 seconds.
     */
    private void scheduleScan(int chances) {
        long delay = 0;
        if (chances != 5) {
            delay = 6000; // later scan delay
        }

        AmoebaService.getHandler().postDelayed(() -> doScan(chances), delay);
    }

    /**
     * Stops early once two non-empty results have arrived or discovery was stopped. Any AP is
     * closed and Wi-Fi switched on before scanning, because scans need the client radio.
     */
    private void doScan(int chances) {
        if (scanHitCount >= 2 || state != 1) {
            return;
        }

        if (isApEnabled()) {
            closeHotspot();
        }

        setWifiEnabled(true);
        if (wifiManager.startScan()) {
            AlogLogger.info(TAG, "start scan success");
        } else {
            AlogLogger.info(TAG, "start scan failed");
        }

        if (chances > 0) {
            scheduleScan(chances - 1);
        }
    }

    public void stopDiscovery() {
        AlogLogger.info(TAG, "stopDiscovery");
        if (state == 1) {
            state = 7;
        }
    }

    /**
     * Queries the hidden isWifiApEnabled reflectively below API 26 and reports false on any
     * exception; from 26 on it always returns false.
     */
    private boolean isApEnabled() {
        if (Build.VERSION.SDK_INT < 26) {
            try {
                Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
                return (Boolean)method.invoke(wifiManager);
            } catch (Exception e) {
                AlogLogger.info(TAG, "isWifiApEnabled got exception");
                return false;
            }
        } else {
            return false;
        }
    }


    private void registerApReceiver() {
        if (!apReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // The AP state action is a hidden platform constant, so its string is used directly.
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(this, filter);

            apReceiverRegistered = true;
        }
    }

    /**
     * Tries the public is5GHzBandSupported from API 21, then the hidden isDualBandSupported when
     * that says no or on older releases. Once support is found, WifiDirectManager is told the
     * group is ready, and tick stops re-checking.
     */
    private void detect5GhzSupport() {
        if (redmi3Hack) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            is5GhzSupported = wifiManager.is5GHzBandSupported();
            if (!is5GhzSupported) {
                // fall back to the hidden dual band check
                try {
                    Method isDualBandSupportedMethod = wifiManager.getClass().getMethod("isDualBandSupported");
                    is5GhzSupported = (Boolean) isDualBandSupportedMethod.invoke(wifiManager);
                } catch (Exception e) {
                    AlogLogger.info(TAG, "cannot use isDualBandSupported");
                }
            }
        } else {
            try {
                Method isDualBandSupportedMethod = wifiManager.getClass().getMethod("isDualBandSupported");
                is5GhzSupported = (Boolean) isDualBandSupportedMethod.invoke(wifiManager);
            } catch (Exception e) {
                AlogLogger.info(TAG, "cannot use isDualBandSupported");
            }
        }
        if (is5GhzSupported) {
            WifiDirectManager.getInstance().notifyGroupReady();
        }
    }


    /**
     * Expected to be called periodically. Each pass advances only the branch for the current
     * state, then prunes retiredReservations and re-checks 5 GHz support when due.
     */
    public void tick() {
        if (state == 2) { // turn wifi on / off
            ++hotspotRetries;
            // The counter reaches 1 on the first pass, so doStartHotspot is retried on passes 1 to
            // 4 and the fifth pass fails with code 1.
            if (hotspotRetries >= 5) {
                if (callback != null) {
                    callback.onStateChanged(1);
                    this.callback = null;
                }
                state = 7;
            } else {
                AlogLogger.info(TAG, "Retry start hotspot");
                doStartHotspot();
            }
        } else if (state == 3) { // waiting hotspot
            // Only a failed local-only hotspot is handled here; a pending one is left to
            // pollHotspotReservation. A retry waits 5 seconds after the last start. Each retry
            // resets retryStartTime, and the sixth retry due ends with code 2.
            if(hotspotFailed && Build.VERSION.SDK_INT >= 26) {
                long now = System.currentTimeMillis();
                if (now - retryStartTime > 25000) {
                    if (callback != null) {
                        callback.onStateChanged(1);
                        this.callback = null;
                    }
                    state = 7;
                }
                else if (now - retryStartTime > 5000) {
                    ++localHotspotRetries;
                    if (localHotspotRetries > 5) {
                        if (callback != null) {
                            callback.onStateChanged(2);
                            this.callback = null;
                        }
                        state = 7;
                    } else {
                        AlogLogger.info(TAG, "Retry start local hotspot");
                        retryStartTime = now;
                        doStartHotspot();
                    }
                }
            }
        } else if (state == 4) { // waiting hotspot ip
            // On API 25 this branch only checks for the address and never times out; other levels
            // fail with code 1 after 15 seconds from hotspotStartTime.
            if(Build.VERSION.SDK_INT == 25) {
                checkHotspotIp();
            } else {
                long now = System.currentTimeMillis();
                if (now - hotspotStartTime > 15000) {
                    if (callback != null) {
                        callback.onStateChanged(1);
                        this.callback = null;
                    }
                    state = 7;
                } else {
                    checkHotspotIp();
                }
            }
        } else if (state == 5) { // waiting wifi connected

            // Example: with retryCount 0 the window is 15000 ms from lastRetryTime, or 8000 ms
            // when fasterRetry is set.
            double retryLimit = RETRY_INTERVAL * (retryCount + 1);
            if (fasterRetry) {
                retryLimit -= FASTER_RETRY_OFFSET;
            }

            // After 30000 ms from connect, a reached target moves on to state 6; otherwise the
            // attempt ends with code 1 and the network is removed through disconnect.
            if (System.currentTimeMillis() - connectTime > RETRY_TIMEOUT) {
                if (targetConnected) {
                    state = 6;
                } else {
                    if (callback != null) {
                        callback.onStateChanged(1);
                        this.callback = null;
                    }
                    disconnect();
                    state = 7;
                }
            } else if (System.currentTimeMillis() - lastRetryTime > retryLimit) {
                retryConnect();
            }
        } else if (state == 6) { // waiting wifi ip
            // Fails if the target drops or when 40000 ms have passed since connect. Reaching the
            // target normally leaves state 6 earlier, because onReceive sets state 7.
            if (!targetConnected || System.currentTimeMillis() - connectTime > RETRY_TIMEOUT + 10000) {
                if (callback != null) {
                    callback.onStateChanged(1);
                    this.callback = null;
                }
                disconnect();
                state = 7;
            }
        }

        if (retiredReservations.size() > 100) {
            retiredReservations.clear();
        }

        if (!is5GhzSupported && bandCheckTime != 0) {
            if (System.currentTimeMillis() > bandCheckTime) {
                detect5GhzSupport();
                if (!is5GhzSupported) {
                    bandCheckTime = System.currentTimeMillis() + 60000; // check every 60 second;
                }
            }
        }
    }

    /**
     * Computes the wlan and broadcast addresses and stores them in WifiDirectManager's group info;
     * an interface with no IPv4 broadcast stores nothing.
     */
    private void updateAddresses(DhcpInfo dhcp) {
        String deviceAddress = SdkUtils.intToIp(dhcp.ipAddress);
        // A zero netmask gives no usable DHCP data, so the interface owning the device address is
        // looked up and its IPv4 broadcast address is used.
        if (dhcp.netmask == 0) {
            try {
                NetworkInterface nif;
                nif = NetworkInterface.getByInetAddress(InetAddress.getByName(deviceAddress));
                if (nif == null) {
                    return;
                }
                for (InterfaceAddress ifAddr : nif.getInterfaceAddresses()) {
                    if (ifAddr.getBroadcast() instanceof Inet4Address) {
                        final String deviceBroadcast = ifAddr.getBroadcast().getHostAddress();
                        AlogLogger.info(TAG, "FIX: wlan ip: " + deviceAddress + " broadcast ip: " + deviceBroadcast);
                        WifiDirectManager.getInstance().getGroupInfo().setAddresses(deviceAddress, deviceBroadcast);
                    }
                    AlogLogger.debug(TAG, ifAddr.toString());
                }
            } catch (IOException e) {
                AlogLogger.error(TAG, e.getMessage());
            }
        } else {
            final String deviceBroadcast = SdkUtils.intToIp(dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask);
            AlogLogger.info(TAG, "wlan ip: " + deviceAddress + " broadcast ip: " + deviceBroadcast);
            WifiDirectManager.getInstance().getGroupInfo().setAddresses(deviceAddress, deviceBroadcast);
        }
    }

    private void clearAddresses() {
        AlogLogger.info(TAG, "clear wlan ip & broadcast ip");
        WifiDirectManager.getInstance().getGroupInfo().setAddresses("", "");
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Tells the target network apart from other networks and updates targetConnected,
        // clientState and state, then posts the matching WifiDirectManager update. The early
        // returns leave targetConnected unchanged.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            boolean stateChangeToTarget = false;

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                AlogLogger.info(TAG, "NetworkInfo: " + networkInfo);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // Falls back to the current connection info when the broadcast's WifiInfo lacks a
                // real SSID, and then to the NetworkInfo extra when even that has none.
                if (wifiInfo == null || wifiInfo.getSSID().length() == 0 || wifiInfo.getSSID().equals("<unknown ssid>")) {
                    wifiInfo = wifiManager.getConnectionInfo();
                }

                if (wifiInfo == null) {
                    AlogLogger.error(TAG, "cannot get wifiinfo");
                    return;
                }

                String currentSSID = "";
                if (wifiInfo.getSSID().length() > 0 && !wifiInfo.getSSID().equals("<unknown ssid>")) {
                    currentSSID = wifiInfo.getSSID();
                }
                if (currentSSID.length() == 0 && networkInfo.getExtraInfo() != null && !networkInfo.getExtraInfo().equals("<unknown ssid>")) {
                    currentSSID = networkInfo.getExtraInfo();
                }

                AlogLogger.info(TAG, "currentSSID: " + currentSSID + "  WifiInfo : " + wifiInfo);

                String deviceAddress = "";
                // contains is used so the quoted stored ssid matches both the quoted and the bare
                // reported forms.
                if (ssid.length() > 0 && currentSSID.length() > 0 && ssid.contains(currentSSID)) {
                    stateChangeToTarget = true;
                    deviceAddress = SdkUtils.intToIp(wifiInfo.getIpAddress());
                }

                if (networkInfo.isConnected()) {
                    if (currentSSID.length() == 0) {
                        AlogLogger.info(TAG, "Connected but no ssid info");
                        return;
                    }

                    if (deviceAddress.length() == 0) {
                        deviceAddress = SdkUtils.getWlanAddress();
                    }

                    if (stateChangeToTarget) {
                        AlogLogger.info(TAG, "Connected : " + ssid + " " + deviceAddress);

                        clientState = STATE_CONNECTED;
                        // Ends a client attempt in state 5 or 6 directly, so tick's timeout
                        // branches no longer run; other flows keep their state.
                        if (state == 5 || state == 6) {
                            state = 7;
                        }

                        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        final String gateway = SdkUtils.intToIp(dhcpInfo.gateway);
                        final WifiInfo connectedInfo = wifiInfo;
                        final String address = deviceAddress;

                        AmoebaService.postTask(() -> onConnected(dhcpInfo, connectedInfo, address, gateway));
                    } else {
                        // Joining some other network while our network is still held shortens the
                        // next retry window in tick.
                        if (netId > 0) {

                            fasterRetry = true;
                            AlogLogger.info(TAG, "connect to other wifi faster retry");
                        }

                        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        final String gateway = SdkUtils.intToIp(dhcpInfo.gateway);
                        final String otherSSID = currentSSID;
                        final String address = deviceAddress;

                        AmoebaService.postTask(() -> onConnectedOther(dhcpInfo, otherSSID, address, gateway));
                    }
                } else if (!networkInfo.isConnectedOrConnecting()) {
                    // Only a full disconnect, not an intermediate connecting state, clears
                    // targetConnected and the published addresses.
                    stateChangeToTarget = false;
                    AmoebaService.postTask(() -> onDisconnected());
                }
            }

            targetConnected = stateChangeToTarget;
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            boolean scanSuccessful = true;
            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23 the broadcast says whether fresh results exist; without them, only a
                // failure is logged and nothing is reported.
                scanSuccessful = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                AlogLogger.info(TAG, "wifi scan result success");
            }

            if (scanSuccessful) {
                try {
                    // getScanResults throws SecurityException when the app lacks the permission to
                    // read results; the catch drops that batch.
                    final List scanResult = wifiManager.getScanResults();

                    if (scanResult.size() > 0) {
                        ++scanHitCount;
                    }

                    AlogLogger.info(TAG, "wifi scan get result: " + scanResult.size());
                    AmoebaService.postTask(() -> reportScanResults(scanResult));
                } catch (SecurityException e) {
                    AlogLogger.info(TAG, "no permission to get scan result");
                }

            } else {
                AlogLogger.info(TAG, "wifi scan result failed");
            }

        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            int iState = intent.getIntExtra("wifi_state", 0);
            AlogLogger.info(TAG, "receive ap state: " + iState);

            apState = iState;

            int flatten = apState % 10;
            // Digit 1 outside state 3 is treated as the AP stopping: Wi-Fi is switched back on and
            // the stop is reported, except in state 4. Digit 4 marks the current hotspot attempt
            // as failed for pollApState and tick.
            if (flatten == 1 && state != 3) {
                if (state != 4) {
                    setWifiEnabled(true);
                    // callback disconnect
                    AmoebaService.postTask(() -> notifyHotspotStopped());
                }
            } else if (flatten == 4) {
                hotspotFailed = true;
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // This local state shadows the state field; the branch only logs supplicant progress
            // and error extras.
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            int error = -1;

            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                Object errorExtra = bundle.get("supplicantErrorReason");
                if(errorExtra instanceof Integer) {
                    error = (Integer)errorExtra;
                }
            }

            AlogLogger.info(TAG, "SUPPLICANT_STATE_CHANGED_ACTION: " + state + " wifi error: " + supl_error + " " + error);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            SystemListener.WifiState wifiState;
            int iState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            // Maps the platform Wi-Fi state onto SystemListener.WifiState; any value not listed,
            // including the -1 default, reports OFF.
            switch(iState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    wifiState = SystemListener.WifiState.TURING_OFF;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiState = SystemListener.WifiState.OFF;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    wifiState = SystemListener.WifiState.TURING_ON;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiState = SystemListener.WifiState.ON;
                    break;
                default:
                    wifiState = SystemListener.WifiState.OFF;
                    break;
            }
            AlogLogger.info(TAG, "WIFI_STATE_CHANGED_ACTION: " + iState);
            final SystemListener.WifiState reportState = wifiState;
            AmoebaService.postTask(() -> onWifiStateChanged(reportState));
        }
    }

    /**
     * Runs as a posted task. The listener is told first and cleared so it fires once, then the
     * addresses are refreshed and the target connection is reported.
     */
    private void onConnected(DhcpInfo dhcpInfo, WifiInfo wifiInfo, String deviceAddress, String gateway) {
        // do callback
        if (callback != null) {
            callback.onConnected();
            callback = null;
        }

        updateAddresses(dhcpInfo);

        WifiDirectManager.getInstance().onWifiConnected(wifiInfo.getSSID(), wifiInfo.getBSSID(), deviceAddress, gateway);
    }

    private void onConnectedOther(DhcpInfo dhcpInfo, String currentSSID, String deviceAddress, String gateway) {
        updateAddresses(dhcpInfo);

        WifiDirectManager.getInstance().onOtherWifiConnected(currentSSID, deviceAddress, gateway);
    }

    /**
     * Empties the stored wlan and broadcast addresses before reporting the disconnect, so
     * WifiDirectManager never keeps addresses from the network that was left.
     */
    private void onDisconnected() {
        clearAddresses();
        WifiDirectManager.getInstance().onWifiDisconnected();
    }

    private static void reportScanResults(List scanResult) {
        WifiDirectManager.getInstance().onWifiScanResults(scanResult);
    }

    private static void notifyHotspotStopped() {
        WifiDirectManager.getInstance().onHotspotDisconnected();
    }

    private static void onWifiStateChanged(SystemListener.WifiState state) {
        WifiDirectManager.getInstance().setWifiState(state);
    }

    /**
     * Log tag shared by every AlogLogger call in this class, including the hotspot callbacks.
     */
    private static final String TAG = "AMB_SDK_WifiNetwork";

    private void unusedHook(boolean baseInStack) {}
}
