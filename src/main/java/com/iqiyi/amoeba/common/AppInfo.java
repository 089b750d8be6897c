/*
 * Keeps the app's identity values in static fields that init fills from the Context; until then
 * the getters return "" or "default" for the channel. init first initializes StoragePaths and
 * MediaFileUtils, then reads the package name, the certificate hash and the channel. The channel
 * comes from ChannelReader reading the installed APK file and replaces the default only when a
 * non-null channel is found.
 */
package com.iqiyi.amoeba.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.iqiyi.amoeba.common.apkchannel.ChannelInfo;
import com.iqiyi.amoeba.common.apkchannel.ChannelReader;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;

import java.io.File;

/**
 * The installed app's identity, read once at start: the MD5 of its signing certificate (the key
 * the build is told apart by) and the channel written into its APK signing block.
 */
public class AppInfo {
    private static final String DEFAULT_CHANNEL = "default";
    private static String signature = "";
    private static String channel = DEFAULT_CHANNEL;
    private static String appId = "";

    public static void init(Context context) {
        StoragePaths.init(context);
        MediaFileUtils.init(context);
        appId = context.getPackageName();
        signature = readSignatureMd5(context);
        ChannelInfo info = ChannelReader.readChannelInfo(new File(context.getApplicationInfo().sourceDir));
        if (info != null && info.getChannel() != null) {
            channel = info.getChannel();
        }
    }

    /** MD5 (hex) of the first signing certificate; "" when the package lists none. */
    public static String getSignature() {
        return signature;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAppId() {
        return appId;
    }

    @SuppressWarnings("deprecation")
    private static String readSignatureMd5(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first certificate is hashed; a package with several signers is identified
            // by that one alone.
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return md5Hex(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff mask turns the signed byte into 0..255, so each byte prints as
                // exactly two hex digits; for example, the byte -1 becomes 255 and prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
