/*
 * Gathers device risk signals and reports each probe's findings as a comma-joined string of short
 * numeric codes, which is empty when nothing matched. The automation-tool probe runs only behind a
 * USB-debugging and device-type gate. The hook probe combines a CLASSPATH scan, a stack-trace
 * scan, a system class loader lookup, a system property and a reflective walk over class loader
 * dex paths. The TV probe reads the UI mode. The boolean helpers are public and hold no state, so
 * they can be called alone, and the string builders call them afresh on every call without
 * caching.
 */
package app.fingerprint.device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.Log;

import fingerprint.CollectionJoiner;

import com.velreren.security.fingerprint.utils.DfpDebugHelper;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class DeviceRiskUtils {
    /**
     * Group control detection: only when USB debugging is enabled and the device type is 2 or 5,
     * looks for installed automation tools and their traces.
     */
    public static String getGroupControlInfo(Context context) {
        final List<String> codes = new ArrayList<>();
        // Both conditions gate every later check: adb_enabled missing or 0, or any device type
        // other than 2 or 5, returns an empty string.
        if (Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) > 0
                && (TypeDeviceUtils.detectType(context) == 2 || TypeDeviceUtils.detectType(context) == 5)) {
            // Code 0 records that the gate passed, so any non-empty result starts with it; for
            // example, STF installed plus a minicap file present gives "0,3,4".
            codes.add("0");
            if (PackageChecks.isPackageInstalled(context, "com.github.uiautomator")) {
                // port 7912 already in use
                boolean portInUse = true;
                try {
                    ServerSocket ss = new ServerSocket(7912);
                    try {
                        ss.close();
                    } catch (Exception e) {

                    }
                    portInUse = false;
                } catch (Exception e) {
                }
                if (portInUse) {
                    codes.add("1");
                }
            }
            // Code 2 needs both Appium packages; either one alone adds nothing.
            if (PackageChecks.isPackageInstalled(context, "io.appium.settings")
                    && PackageChecks.isPackageInstalled(context, "io.appium.uiautomator2.server")) {
                codes.add("2");
            }
            if (PackageChecks.isPackageInstalled(context, "jp.co.cyberagent.stf")) {
                codes.add("3");
            }
            // Code 4 is added if either minicap location exists; an exception while checking is
            // only logged.
            try {
                File file = new File("data/local/tmp/minicap.so");
                File file1 = new File("data/local/tmp/mini/minicap.so");
                if (file.exists() || file1.exists()) {
                    codes.add("4");
                }
            } catch (Throwable e) {
                FpDebugLog.log(e);
            }
        }
        String joined = CollectionJoiner.join(",", codes);
        FpDebugLog.log("GroupControlCheckUtils", joined);
        return joined;
    }

    /**
     * Hook framework detection.
     */
    public static String getMultiHookInfo(Context context) {
        final List<String> codes = new ArrayList<>();
        boolean hasXposedInClasspath = hasXposedInClasspath();
        boolean hasStackTrace = hasHookInStack();
        // Check if the Xposed Framework is anywhere in the Android Application Runtime (ART).
        boolean hasXposedInRuntime = false;
        // Counts as present only if the system class loader can load the class; any Throwable,
        // such as ClassNotFoundException, counts as absent.
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            cl.loadClass("de.robv.android.xposed.XposedBridge");
            hasXposedInRuntime = true;
        } catch (Throwable e) {
            hasXposedInRuntime = false;
        }

        boolean hasVxPaiPropertySetup = false;
        // Only presence matters: any value, even an empty one, sets code 4.
        String vxpStr = System.getProperty("vxp");
        if (vxpStr != null) {
            hasVxPaiPropertySetup = true;
        }

        // scan the dex paths of the class loaders for XposedBridge.jar
        boolean hasHookFramework = hasXposedInLoaders(context);
        // The debug record lists the first four flags only; the loader scan result is not part of
        // it.
        DfpDebugHelper.recordMsg("multi_black-" + hasXposedInClasspath + "," + hasStackTrace + "," + hasXposedInRuntime + "," + hasVxPaiPropertySetup);
        // Codes are appended in the fixed order 1 to 5, so, for example, a CLASSPATH hit plus a
        // loader hit gives "1,5".
        if (hasXposedInClasspath) {
            codes.add("1");
        }

        if (hasStackTrace) {
            codes.add("2");
        }

        if (hasXposedInRuntime) {
            codes.add("3");
        }

        if (hasVxPaiPropertySetup) {
            codes.add("4");
        }

        if (hasHookFramework) {
            codes.add("5");
        }

        return CollectionJoiner.join(",", codes);
    }

    /**
     * Checks four loaders in turn: the system loader, its parent, the loader of the context's
     * class and that loader's parent. It returns at the first that lists XposedBridge.jar, and
     * null loaders simply yield false.
     */
    public static boolean hasXposedInLoaders(Context context) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (loaderHasJar(loader, "XposedBridge.jar")) {
            return true;
        }
        final ClassLoader parent = loader.getParent();
        if (loaderHasJar(parent, "XposedBridge.jar")) {
            return true;
        }

        final ClassLoader cl = context.getClass().getClassLoader();
        boolean detected = loaderHasJar(cl, "XposedBridge.jar");
        if (detected) {
            return detected;
        }

        final ClassLoader cl2 = cl != null ? cl.getParent() : null;
        detected = loaderHasJar(cl2, "XposedBridge.jar");

        return detected;
    }

    public static boolean hasXposedInClasspath() {
        boolean found = false;
        try {
            // getenv returns null when CLASSPATH is unset; the resulting NullPointerException is
            // caught and leaves found false.
            found = System.getenv("CLASSPATH").contains("XposedBridge");
        } catch (NullPointerException e) {
        }
        return found;
    }

    /**
     * Reads BaseDexClassLoader's private pathList, then its dexElements array, and tests each
     * element's toString for the jar name as a substring. Null loaders, loaders of any other type
     * and every reflection failure give false.
     */
    public static boolean loaderHasJar(ClassLoader loader, String jar) {
        if (loader == null) {
            return false;
        }
        if (!(loader instanceof BaseDexClassLoader)) {
            return false;
        }
        try {
            Class<?> baseDexCls = Class.forName("dalvik.system.DexPathList");
            Class<?> elementCls = Class.forName("dalvik.system.DexPathList$Element");
            Method toStringMethod = elementCls.getMethod("toString");
            Field dexElements = baseDexCls.getDeclaredField("dexElements");
            dexElements.setAccessible(true);
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Object[] elements = (Object[]) dexElements.get(pathList);
            for (Object elem : elements) {
                String element = (String) toStringMethod.invoke(elem);
                if (element != null && element.contains(jar)) {
                    return true;
                }
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | NoSuchFieldException
                | ClassNotFoundException ignored) {
            FingerPrintUtils.noOp();
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean hasHookInStack() {
        try {
            // Throwing and catching at once captures the current thread's call stack for
            // inspection.
            throw new Exception("blah");
        } catch (Exception e) {
            boolean detected = false;
            int zygoteInitCount = 0;
            // The loop never stops early, so every matching frame logs its own message, and
            // detected stays true once set.
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteInitCount++;
                    // The flag is set on the second ZygoteInit frame; a third or later one neither
                    // logs nor changes anything, since the count has passed 2.
                    if (zygoteInitCount == 2) {
                        Log.wtf("HookDetection", "Substrate is active on the device.");
                        detected = true;
                    }
                }

                if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2")
                        && stackTraceElement.getMethodName().equals("invoked")) {
                    Log.wtf("HookDetection", "A method on the stack trace has been hooked using Substrate.");
                    detected = true;
                }

                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && stackTraceElement.getMethodName().equals("main")) {
                    Log.wtf("HookDetection", "Xposed is active on the device.");
                    detected = true;
                }

                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    Log.wtf("HookDetection", "A method on the stack trace has been hooked using Xposed.");
                    detected = true;
                }
            }

            return detected;
        }
    }

    /**
     * 是否是电视设备
     */
    public static String getTvTypeInfo(Context context) {
        // Yields "1" when the current UI mode type is television, otherwise an empty string; the
        // boolean only feeds the log line.
        final List<String> codes = new ArrayList<>();
        boolean typeTelevision = false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            codes.add("1");
            typeTelevision = true;
        }
        String modelTv = CollectionJoiner.join(",", codes);
        FpDebugLog.log("TvCheckUtils", "typeTelevision:" + typeTelevision);
        return modelTv;
    }

}
