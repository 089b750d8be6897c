/*
 * Process-wide settings kept as public static fields: feature switches, a fixed service UUID, a
 * protocol version and connection limits. Every field except serviceUuid can be reassigned at run
 * time, and that changes the value for all code that reads it.
 */
package com.iqiyi.amoeba.sdk.config;

import java.util.UUID;

/**
 * Global configurations.
 */
public class AppConfig {
    public static boolean udpEnabled = true;
    public static boolean resumeEnabled = true;
    public static boolean discoveryEnabled = true;
    public static boolean hmsEnabled = false;

    public static final UUID serviceUuid = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
    public static String encodedString = "CgB6e3x90ytKiOxUHdM5Bh3pdgjQ0YtcnmISQkjll4+D7DZPa2hYg7QcIWT1hmqFK314MtfYKOXH4N2f0os8biKo";
    public static boolean encryptionEnabled = true;
    public static boolean octopusEnabled = true;

    public static boolean relayEnabled = false;
    public static boolean testMode = false;

    /**
     * 0x34 is 52 in decimal.
     */
    public static int protocolVersion = 0x34;

    public static int connectTimeout = 3000;
    public static int maxConnectingPeers = 16;
    public static int readTimeout = 5000;
    public static int writeTimeout = 10000;
    public static int idleTimeout = 20000;
}
