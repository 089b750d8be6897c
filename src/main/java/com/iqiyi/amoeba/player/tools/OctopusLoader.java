/*
 * Loads the native libraries of the Octopus download module, starts it, and records the outcome in
 * OctopusState.OCTOPUS_LIBRARY_LOADED. When ConfigUtil.isAppSignatureValid() is true, the
 * libraries are lazy files found by ConfigUtil.findLatestLibFile and loaded by absolute path.
 * Otherwise they are loaded by name from the app's own native libraries. loadOctopusIfNeeded runs
 * checkLibFiles first and calls loadLibraries only when that check passes.
 */
package com.iqiyi.amoeba.player.tools;

import android.text.TextUtils;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.octopus.OctopusState;
import com.iqiyi.octopus.Octopus;

import org.cybergarage.upnp.ssdp.SSDPPacketReceiveTask;

public class OctopusLoader {

    /**
     * 检查并加载章鱼相关的库。
     *
     * @return 如果加载成功，就返回<code>true</code>，否则返回<code>false</code>
     */
    public static boolean loadOctopusIfNeeded() {
        // When the file check fails, false is returned without calling loadLibraries, and
        // OctopusState is left untouched.
        return checkLibFiles() ? loadLibraries() : false;
    }

    // 需要懒加载时，检查各个库文件是否都已存在
    public static boolean checkLibFiles() {
        // With a false signature check, bundled libraries are used, so no files need to exist and
        // the check passes at once.
        if (!ConfigUtil.isAppSignatureValid()) {
            AlogLogger.debug(SSDPPacketReceiveTask.TAG, "checkOctopusLibs: no need to do lazy load");
            return true;
        }
        AlogLogger.debug(SSDPPacketReceiveTask.TAG, "checkOctopusLibs: check lazy load lib files");
        // Only these three names are checked here. loadLibraries also looks up liboctopus and
        // handles its absence itself.
        String[] libs = {"libc++_shared", "libmctocurl", "libqtpclient"};
        for (String libName : libs) {
            String libPath = ConfigUtil.findLatestLibFile(libName);
            if (libPath == null || libPath.isEmpty()) {
                AlogLogger.error(SSDPPacketReceiveTask.TAG, "checkOctopusLibs: some lib file not found: libName: " + libName);
                return false;
            }
        }
        return true;
    }

    public static boolean loadLibraries() {
        // result becomes true only after every load and StartModule return normally. Every path
        // through the method, including both catches, assigns the state flag.
        boolean result = false;
        try {
            if (ConfigUtil.isAppSignatureValid()) {
                String c_sharedPath = ConfigUtil.findLatestLibFile("libc++_shared");
                String qtpPath = ConfigUtil.findLatestLibFile("libqtpclient");
                String curlPath = ConfigUtil.findLatestLibFile("libmctocurl");
                String octopusPath = ConfigUtil.findLatestLibFile("liboctopus");

                if (TextUtils.isEmpty(c_sharedPath) || TextUtils.isEmpty(qtpPath)
                        || TextUtils.isEmpty(curlPath) || TextUtils.isEmpty(octopusPath)) {
                    AlogLogger.error(SSDPPacketReceiveTask.TAG, "octopus library not download");
                    OctopusState.OCTOPUS_LIBRARY_LOADED = false;
                } else {
                    // The shared C++ runtime is loaded first and octopus last, and
                    // OctopusDownload_StartModule is called only after all four are loaded.
                    System.load(c_sharedPath);
                    System.load(qtpPath);
                    System.load(curlPath);
                    System.load(octopusPath);
                    Octopus.OctopusDownload_StartModule();
                    OctopusState.OCTOPUS_LIBRARY_LOADED = true;
                    result = true;
                }
            } else {
                AlogLogger.debug(SSDPPacketReceiveTask.TAG, "octopus library internal load");
                try {
                    // A failure here is only logged. A failure in any of the next three loads goes
                    // to the UnsatisfiedLinkError catch, which leaves the flag false.
                    System.loadLibrary("gnustl_shared");
                } catch (UnsatisfiedLinkError e) {
                    AlogLogger.error(SSDPPacketReceiveTask.TAG, "octopus library load  gnustl_shared fail: " + e);
                }
                System.loadLibrary("qtpclient");
                System.loadLibrary("mctocurl");
                System.loadLibrary("octopus");
                Octopus.OctopusDownload_StartModule();
                OctopusState.OCTOPUS_LIBRARY_LOADED = true;
                result = true;
            }
        } catch (Exception e) {
            AlogLogger.error(SSDPPacketReceiveTask.TAG, "octopus library load fail: " + e);
            OctopusState.OCTOPUS_LIBRARY_LOADED = false;
        } catch (UnsatisfiedLinkError e) {
            AlogLogger.error(SSDPPacketReceiveTask.TAG, "octopus library load fail: " + e);
            OctopusState.OCTOPUS_LIBRARY_LOADED = false;
        }
        return result;
    }

}
