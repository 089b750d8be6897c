/*
 * Supplies the SDK's helpers for local IPv4 addresses, the persistent short device id, hotspot
 * SSIDs and passwords, avatar codes and where received files go on external storage under the
 * amoeba folder. initialize() loads the device id from the default SharedPreferences, derives it
 * if it is absent, and removes expired partial-download files, so it should run before
 * getDeviceId() or buildSsid(). allocateFilePath() and tryResumeDownload() pick the target path
 * for an incoming file. They check leftover ".ambtemp" data against a ".ambinfo" record, or
 * compare a whole-file CRC from calcCrc(), to resume or skip a download. Names reserved during a
 * session are kept in the shared usedPaths list until clearUsedPaths() is called.
 */
package com.iqiyi.amoeba.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

public class SdkUtils {

    /**
     * Cached 8-character id, shared by initialize() and getDeviceId() and persisted under
     * "DEVICE_ID"; any length other than 8 makes getDeviceId() replace it with a random one.
     */
    private static String deviceId;
    /**
     * Cached hotspot password; an empty value means it has not yet been loaded from preferences or
     * generated.
     */
    private static String hotspotPassword = "";

    /**
     * Returns the first IPv4 address of interface "wlan0", or "" when it has none.
     */
    public static String getWlanAddress() {
        return getIpByInterfaces(new String[]{"wlan0"});
    }

    /**
     * Rejects empty addresses and any address starting with "192.168.49.".
     */
    public static boolean isValidAddress(String address) {
        return !TextUtils.isEmpty(address)
                && !address.startsWith("192.168.49.");
    }

    /**
     * Walks every network interface whose name is listed exactly in interfaces and returns the
     * first non-empty IPv4 address found; returns "" when nothing matches or when enumeration
     * throws, which is only logged.
     */
    public static String getIpByInterfaces(String[] interfaces) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (containsName(intf.getName(), interfaces)) {
                    for (InetAddress inetAddr : Collections.list(intf.getInetAddresses())) {
                        if (inetAddr instanceof Inet4Address) {
                            String ip = inetAddr.getHostAddress();
                            if (ip != null && ip.length() > 0) {
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AlogLogger.debug("AMB_SDK_Utils", "" + e);
        }
        return "";
    }

    /**
     * Unlike getIpByInterfaces, ignores interface names and returns the first IPv4 address on any
     * interface whose text starts with "192.168.43", or "" if none.
     */
    public static String getHotspotIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddr : Collections.list(intf.getInetAddresses())) {
                    if (inetAddr instanceof Inet4Address) {
                        String ip = inetAddr.getHostAddress();
                        if (ip != null && ip.startsWith("192.168.43")) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AlogLogger.debug("AMB_SDK_Utils", "" + e);
        }
        return "";
    }

    public static String pickLongerPrefixMatch(String targetIp, String firstIp, String secondIp) {
        String first = commonPrefix(targetIp, firstIp);
        String second = commonPrefix(targetIp, secondIp);
        return (first.length() > second.length()) ? firstIp : secondIp;
    }

    /**
     * Compares up to the shorter length and returns the part of s1 before the first differing
     * character, or all of the compared span when nothing differs.
     */
    private static String commonPrefix(String s1, String s2) {
        int min = Math.min(s1.length(), s2.length());
        for (int i = 0; i < min; ++i) {
            if (s1.charAt(i) != s2.charAt(i))
                return s1.substring(0, i); // previous char.
        }
        return s1.substring(0, min);
    }

    /**
     * Does nothing if the service context or preferences are missing; otherwise loads the stored
     * id and, when it is empty, derives one from the id given by DeviceInfo2 and saves it. If that
     * id is also empty, deviceId stays empty and getDeviceId() later creates a random one.
     */
    public static void initialize() {
        Context context = AmoebaService.getContext();
        if (context == null) {
            AlogLogger.info("AMB_SDK_Utils", "initialize: no service context!!!!!");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences == null) {
            AlogLogger.info("AMB_SDK_Utils", "initialize: preferences null!!!!!");
            return;
        }

        deviceId = preferences.getString("DEVICE_ID", "");
        if (deviceId == null || deviceId.length() == 0) {
            // update with qiyi id if possible.
            String qiyiId = DeviceInfo2.getQiyiId();
            if (!TextUtils.isEmpty(qiyiId)) {
                MessageDigest digester;
                try {
                    digester = MessageDigest.getInstance("MD5");
                    digester.reset();
                    digester.update(qiyiId.getBytes());
                    byte[] md5 = digester.digest();

                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < 4; i++) {
                        // Takes the first 4 MD5 bytes as 8 lowercase hex digits. OR-ing 0x100
                        // forces three hex digits so the leading zero survives; for byte 0x0a,
                        // "10a" becomes "0a" after dropping the first character.
                        String str = Integer.toHexString(0x100 | (md5[i] & 0xFF));
                        sb.append(str, 1, 3);
                    }

                    deviceId = sb.toString();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DEVICE_ID", deviceId);
                    editor.apply();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }

        // Expired temp files are cleaned even when a stored id was found, but not when
        // initialize() returns early.
        cleanTempFiles();
    }

    /**
     * Replaces a missing or non-8-character id with 8 random hex characters and persists it when a
     * context exists. On devices DeviceUtils recognises, the first two characters are then
     * overwritten with "HW".
     */
    public static String getDeviceId() {
        Context context = AmoebaService.getContext();
        if (deviceId == null || deviceId.length() != 8) {
            BigInteger bigInteger = new BigInteger(128, new Random());
            // BigInteger.toString(16) drops leading zeros, so the value is left-padded to 32
            // digits before the first 8 are kept.
            StringBuilder builder = new StringBuilder(bigInteger.toString(16));
            while (builder.length() < 32)
                builder.insert(0, "0");
            deviceId = builder.substring(0, 8);

            // Write to SharedPreferences
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("DEVICE_ID", deviceId);
                editor.apply();
            }
            AlogLogger.info("AMB_SDK_Utils", "Init device id: " + deviceId);
        }

        // Huawei devices get an "HW" prefix on their id
        if (DeviceUtils.isHuaweiDevice() && !deviceId.startsWith("HW")) {
            // Keeps the length at 8: "a1b2c3d4" becomes "HWb2c3d4". This changed value is cached
            // but not written back to preferences.
            deviceId = "HW" + deviceId.substring(2);
        }

        return deviceId;
    }

    /**
     * The SSID is prefix + "_" + device id + "_" + own Wi-Fi Direct device name. Prefixes: "QYAM"
     * for non-hotspot 2.4 GHz, "AMNP" for hotspot 2.4 GHz, "NP5G" for hotspot 5 GHz and "AM5G" for
     * non-hotspot 5 GHz. For example, a 2.4 GHz hotspot gives "AMNP_a1b2c3d4_name".
     */
    public static String buildSsid(boolean isHotspot, boolean band5g) {
        String prefix = "QYAM";
        String deviceName = "_" + getDeviceId() + "_" + WifiDirectManager.getInstance().getSelfDevice().getName();

        if (!band5g) {
            if (isHotspot) {
                prefix = "AMNP";
            }
        } else {
            if (isHotspot) {
                prefix = "NP5G";
            } else {
                prefix = "AM5G";
            }
        }

        return prefix + deviceName;
    }

    /**
     * Loads the password from "HOTSPOT_PWD" on first use; if that is empty, it generates one with
     * StoragePaths.generatePassword(), saves it and caches it for later calls.
     */
    public static String getHotspotPassword() {
        if (hotspotPassword.length() == 0) {
            Context context = AmoebaService.getContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            hotspotPassword = preferences.getString("HOTSPOT_PWD", "");
            if (hotspotPassword != null && hotspotPassword.length() == 0) {
                hotspotPassword = StoragePaths.generatePassword();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("HOTSPOT_PWD", hotspotPassword);
                editor.apply();
            }
        }
        return hotspotPassword;
    }

    public static String intToIp(int ip) {
        if (ip == 0)
            return "";
        return String.format(Locale.US, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    public static String encodeUrlPath(String path) {
        StringBuilder builder = new StringBuilder();
        // Returns "/" and " " as tokens of their own, so slashes stay literal and spaces become
        // "%20" instead of the "+" URLEncoder would give. For example, "/my dir/a+b.txt" becomes
        // "/my%20dir/a%2Bb.txt".
        StringTokenizer tokenizer = new StringTokenizer(path, "/ ", true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equals("/")) {
                builder.append("/");
            } else if (token.equals( " ")) {
                builder.append("%20");
            } else {
                try {
                    String encoderToken;
                    encoderToken = URLEncoder.encode(token, "UTF-8");
                    builder.append(encoderToken);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return builder.toString();
    }

    /**
     * Absolute paths handed out by allocateFilePath() that got a fresh name, so two transfers in
     * one session never take the same name; it lives until clearUsedPaths().
     */
    private static ArrayList<String> usedPaths = new ArrayList<>();

    public static void clearUsedPaths() {
        usedPaths.clear();
    }

    /**
     * Sets data.pathName to a name under <external storage>/amoeba/<type>/, trying "name.ext",
     * then "name(1).ext", "name(2).ext" and so on. It stops at the first name that is unused and
     * absent, can be resumed from its ".ambtemp", or whose existing file already matches by size
     * and CRC.
     */
    public static void allocateFilePath(ResourceData data) {
        String absPathName = Environment.getExternalStorageDirectory() + "/amoeba/" + data.type + "/" + data.displayName;
        String baseName;
        String extension;
        // Splits at the last '.' of the whole path, so the counter goes before the extension:
        // ".../a.mp4" gives base ".../a" and extension ".mp4".
        int lastIdx = absPathName.lastIndexOf(".");
        if (lastIdx == -1) {
            extension = "";
            baseName = absPathName;
        } else {
            baseName = absPathName.substring(0, lastIdx);
            extension = absPathName.substring(lastIdx);
        }
        int index = 1;
        absPathName = baseName + extension;
        String pathNameTemp = absPathName + ".ambtemp";

        File testFile = new File(absPathName);
        File testFileTemp = new File(pathNameTemp);
        final File rootFolder = new File(Environment.getExternalStorageDirectory() + "/amoeba/");
        while (true) {
            // A displayName that resolves outside the amoeba folder, for example through "..",
            // ends the method without setting data.pathName.
            if (!isInsideFolder(rootFolder, testFile)) {
                AlogLogger.info("AMB_SDK_Utils", "invalid path: " + absPathName);
                return;
            }
            // A name reserved earlier this session is skipped even if no file exists yet.
            if (usedPaths.contains(absPathName)) {
                AlogLogger.verbose("AMB_SDK_Utils", "used: " + absPathName);
            } else if (testFile.exists() || testFileTemp.exists()) {
                // Resuming from .ambtemp is attempted only when AppConfig.resumeEnabled is set.
                // Otherwise only the whole-file CRC match below can reuse an existing file, with
                // data.cacheStart holding the expected CRC.
                if (AppConfig.resumeEnabled && data.length != 0 && testFileTemp.length() != 0) {
                    if (canResumeFile(testFileTemp, absPathName, data)) {
                        AlogLogger.verbose("AMB_SDK_Utils", "will resume transfer: " + absPathName);
                        break;
                    }
                } else if (data.length != 0 && testFile.length() == data.length && data.cacheStart != 0) {
                    long crcValue = calcCrc(absPathName);
                    if (crcValue != 0) {
                        if (crcValue == data.cacheStart) {
                            AlogLogger.verbose("AMB_SDK_Utils", "crc same, skip download: " + absPathName);
                            data.cacheEnd = data.length;
                            data.downloadedBytes = data.length;
                            break;
                        }
                    }
                }
            } else {
                // Only fresh names are reserved; the resume and CRC-match branches break without
                // adding to usedPaths.
                usedPaths.add(absPathName);
                break;
            }
            // generate a new file name
            absPathName = baseName + "(" + index + ")" + extension;
            // Each loop builds the next name from the same base and extension, so a taken "a.mp4"
            // is followed by "a(1).mp4", then "a(2).mp4".
            pathNameTemp = absPathName + ".ambtemp";
            testFile = new File(absPathName);
            testFileTemp = new File(pathNameTemp);
            ++index;
        }
        data.pathName = absPathName;
    }

    /**
     * Per-file counterpart of allocateFilePath() for one FileNode inside a multi-file resource. It
     * never renames; it returns true when nothing exists at the path, when the ".ambtemp" can be
     * resumed, or when the whole file matches by size and CRC. It returns false for a path outside
     * the amoeba folder or for existing data that cannot be reused.
     */
    public static boolean tryResumeDownload(ResourceData resourceData, ResourceData.FileNode file) {
        boolean allocated = false;
        String absPathName =  Environment.getExternalStorageDirectory() + "/amoeba/" + resourceData.type + "/" + resourceData.displayName;
        String relPathName = file.path;
        String pathNameTemp = relPathName + ".ambtemp";

        // file.path is appended straight to the resource folder path, with no separator added.
        File testFile = new File(absPathName + relPathName);
        File testFileTemp = new File(absPathName + pathNameTemp);
        final File rootFolder = new File(Environment.getExternalStorageDirectory() + "/amoeba/");
        if (!isInsideFolder(rootFolder, testFile)) {
            AlogLogger.info("AMB_SDK_Utils", "invalid path: " + relPathName);
            return false;
        }
        if (testFile.exists() || testFileTemp.exists()) {
            if (AppConfig.resumeEnabled && file.size != 0 && testFileTemp.length() != 0) {
                if (canResumeSegment(absPathName, testFileTemp, relPathName, file)) {
                    AlogLogger.verbose("AMB_SDK_Utils", "will resume transfer: " + relPathName);
                    allocated = true;
                }
            } else if (file.size != 0 && testFile.length() == file.size && file.modified != 0) {
                long crcValue = calcCrc(absPathName + relPathName);
                if (crcValue != 0) {
                    if (crcValue == file.modified) {
                        AlogLogger.verbose("AMB_SDK_Utils", "crc same, skip download: " + relPathName);
                        // file.modified stands as the expected CRC in this branch, and flags
                        // records how many bytes are already present, here the whole size.
                        file.flags = file.size;
                        allocated = true;
                    }
                }
            }
        } else {
            allocated = true;
        }
        return allocated;
    }

    /**
     * Maps ids to a single character: 0–9 stay digits, 10–35 become 'a'–'z' and 36–61 become
     * 'A'–'Z' (37 gives 'B'). Negative ids and 62–100 are logged and give "0".
     */
    public static String avatarIdToChar(int avatarId) {
        if (avatarId < 0 || avatarId > 100) {
            AlogLogger.info("AMB_SDK_Utils", "Wrong avatar id: " + avatarId);
            return "0";
        } else if (avatarId < 10) {
            return String.valueOf(avatarId);
        } else if (avatarId < 36) {
            return String.valueOf((char) ('a' + avatarId - 10));
        } else if (avatarId < 62) {
            return String.valueOf((char) ('A' + avatarId - 10 - 26));
        } else {
            AlogLogger.info("AMB_SDK_Utils", "Wrong avatar id: " + avatarId);
            return "0";
        }
    }

    /**
     * Inverse of avatarIdToChar(): 'B' gives 37. Strings that are not one character long and
     * characters outside 0-9, a-z and A-Z are logged and give 0, the same as '0'.
     */
    public static int avatarCharToId(String avatarStr) {
        int id = 0;

        if (avatarStr.length() != 1) {
            AlogLogger.info("AMB_SDK_Utils", "Wrong avatar string: " + avatarStr);
        } else {
            char ch = avatarStr.charAt(0);
            if (ch >= '0' && ch <= '9')
                id = ch  - '0';
            else if (ch >= 'a' && ch <= 'z')
                id = ch - 'a' + 10;
            else if (ch >= 'A' && ch <= 'Z')
                id = ch - 'A' + 10 + 26;
            else
                AlogLogger.info("AMB_SDK_Utils", "Wrong avatar string: " + avatarStr);
        }

        return id;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as "amoeba2" from matching, and the folder itself does not
     * count as inside. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean containsName(String interfaceName, String[] interfaces) {
        for (String name : interfaces) {
            if (interfaceName.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Reads three big-endian longs from "<path>.ambinfo": expected CRC, total length and resumable
     * byte count. If the CRC equals data.cacheStart, the length equals data.length and the temp
     * file holds at least the resumable count, it sets cacheEnd and downloadedBytes to that count
     * and returns true; a missing or short info file gives false.
     */
    private static boolean canResumeFile(File fileTemp, String absPathName, ResourceData data) {
        boolean ret = false;
        String infoPathName = absPathName + ".ambinfo";
        File infoFile = new File(infoPathName);
        if (fileTemp.exists() && infoFile.exists()) {
            try {
                FileInputStream infoFileInputStream = new FileInputStream(infoFile);
                DataInputStream infoFileDataInputStream = new DataInputStream(infoFileInputStream);
                try {
                    long hashCode = infoFileDataInputStream.readLong();
                    long fileLength = infoFileDataInputStream.readLong();
                    long canResumeSize = infoFileDataInputStream.readLong();
                    if (hashCode == data.cacheStart && fileLength == data.length
                            && fileTemp.length() >= canResumeSize) {
                        ret = true;
                        data.cacheEnd = canResumeSize;
                        data.downloadedBytes = canResumeSize;
                    }
                } catch (IOException e) {
                    // ignore
                } finally {
                    try {
                        infoFileDataInputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } catch (FileNotFoundException notFoundException) {
                // ignore
            }
        }
        return ret;
    }

    /**
     * Same check as canResumeFile() for one FileNode, with the first long compared against
     * node.modified and the resumable count stored in node.flags.
     */
    private static boolean canResumeSegment(String basePath, File fileTemp, String relPath, ResourceData.FileNode node) {
        String infoPathName = relPath + ".ambinfo";
        File infoFile = new File(basePath + infoPathName);
        if (fileTemp.exists() && infoFile.exists()) {
            try {
                FileInputStream infoFileInputStream = new FileInputStream(infoFile);
                DataInputStream infoFileDataInputStream = new DataInputStream(infoFileInputStream);
                try {
                    long timestamp = infoFileDataInputStream.readLong();
                    long fileLength = infoFileDataInputStream.readLong();
                    long sizeAvail = infoFileDataInputStream.readLong();
                    if (timestamp == node.modified && fileLength == node.size && fileTemp.length() >= sizeAvail) {
                        node.flags = sizeAvail;
                        return true;
                    }
                } catch (IOException e) {
                    // ignore
                } finally {
                    try {
                        infoFileDataInputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } catch (FileNotFoundException notFoundException) {
                // ignore
            }
        }
        return false;
    }

    private static void cleanTempFiles() {
        final File parentFolder = new File(Environment.getExternalStorageDirectory() + "/amoeba/");
        if (parentFolder.isDirectory()) {
            cleanDirectory(parentFolder);
        }
    }

    /**
     * Recurses through every subfolder; a null listing, such as an unreadable folder, is skipped.
     */
    private static void cleanDirectory(File parentFolder) {
        final File[] tmpFiles = parentFolder.listFiles();
        if (tmpFiles != null) {
            for (final File tmpFile : tmpFiles) {
                if (tmpFile.isDirectory()) {
                    cleanDirectory(tmpFile);
                } else {
                    final String fileName = tmpFile.getName();
                    // Resume data older than 72 hours (259,200,000 ms since the last change) is
                    // deleted; newer data is left for later resumes.
                    if (fileName.endsWith(".ambinfo") || fileName.endsWith(".ambtemp")) {
                        // delete the temp files when expired
                        if (System.currentTimeMillis() - tmpFile.lastModified() > 72 * 60 * 60 * 1000) {
                            final boolean deleted = tmpFile.delete();
                            AlogLogger.info("AMB_SDK_Utils", "Delete timeout temp file: " + tmpFile.toString() + (deleted ? " success" : " fail"));
                        }
                    }
                    // Files whose names start with "Amoeba-" are deleted whatever their age.
                    if (fileName.startsWith("Amoeba-")) {
                        final boolean dropDeleted = tmpFile.delete();
                        AlogLogger.info("AMB_SDK_Utils", "Delete temp file: " + tmpFile.toString() + (dropDeleted ? " success" : " fail"));
                    }
                }
            }
        }
    }

    /**
     * Returns a CRC32 used as a quick file fingerprint; 0 means the file could not be opened or
     * read, and an empty file also gives 0, which callers treat as no match.
     */
    public static long calcCrc(String absPathName) {
        long start, end;
        long crc = 0;

        File file = new File(absPathName);
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return crc;
        }

        CRC32 crc32 = new CRC32();
        try {
            long fileLen = file.length();
            if (fileLen != 0) {
                start = System.currentTimeMillis();
                byte [] buffer;
                int readRet = 0;
                // Files under 512 KiB are hashed in full, in 128 KiB reads.
                if (fileLen < 512 * 1024) {
                    buffer = new byte[128 * 1024];
                    while ((readRet = fileInputStream.read(buffer)) > 0)
                        crc32.update(buffer, 0, readRet);
                } else {
                    buffer = new byte[128 * 1024];
                    // Sample the head, middle and tail of the file to calc crc
                    long skipLen = fileLen / 2 - 65536 * 3;
                    // Larger files hash three 128 KiB windows: the head, a window centred on the
                    // midpoint and the tail. For a 1 MiB file, reading [0, 128K) and skipping 320K
                    // reads [448K, 576K); a second 320K skip reads [896K, 1M).
                    readRet = fileInputStream.read(buffer);
                    if (readRet > 0)
                        crc32.update(buffer, 0, readRet);
                    fileInputStream.skip(skipLen);
                    readRet = fileInputStream.read(buffer);
                    if (readRet > 0)
                        crc32.update(buffer, 0, readRet);
                    fileInputStream.skip(fileLen - (fileLen / 2 + 65536) - 128 * 1024);
                    readRet = fileInputStream.read(buffer);
                    if (readRet > 0)
                        crc32.update(buffer, 0, readRet);
                }

                end = System.currentTimeMillis();
                AlogLogger.info("AMB_SDK_Utils", "calc crc size: " + fileLen + " time: " + (end - start));
            }
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return crc;
        }

        // Reached only after every read succeeded; failures returned 0 earlier.
        crc = crc32.getValue();

        return crc;
    }

    /**
     * Transfer protocols this device supports, sent as "sp" in device info and file lists: bit 1
     * plain HTTP, bit 8 compressed (octopus) downloads.
     */
    public static int getSp() {
        return 1 | (AppConfig.octopusEnabled ? 8 : 0);
    }

    /**
     * Transfer thread count: 3 when AppConfig.relayEnabled is set, otherwise 9 when
     * AppConfig.octopusEnabled is set, otherwise 1.
     */
    public static int getThreadCount() {
        return AppConfig.relayEnabled ? 3 : (AppConfig.octopusEnabled ? 9 : 1);
    }
}
