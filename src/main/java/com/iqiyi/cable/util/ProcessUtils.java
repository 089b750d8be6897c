/*
 * Works out the name of the running Android process and answers questions about it and about other
 * processes. getProcessName resolves the name once through a chain of fallbacks in
 * resolveProcessName and keeps the first non-empty result in a static cache that the other checks
 * reuse. isProcessRunning instead consults a whitelist, then the Cable configuration, then the
 * system's list of running processes.
 */
package com.iqiyi.cable.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.iqiyi.cable.CableConfig;
import com.iqiyi.cable.ProcessWhitelist;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class ProcessUtils {
    /**
     * Set only to a non-empty name; a failed lookup leaves it empty so the next call tries again.
     */
    private static String cachedProcessName;

    public static boolean isCurrentProcess(Context context, String process) {
        if (TextUtils.isEmpty(process)) {
            return isMainProcess(context);
        }

        // A name with a colon is treated as a suffix on the package name: with package
        // com.example, ":push" is compared against com.example:push.
        if (process.contains(":")) {
            return (context.getPackageName() + process).equals(getProcessName(context));
        }
        return process.equals(getProcessName(context));
    }

    public static boolean isPackageNameEqual(Context context, String name) {
        return TextUtils.equals(name, context.getPackageName());
    }

    //是否是主进程（进程名与包名相同）
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(getProcessName(context), context.getPackageName());
    }

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        String name = resolveProcessName(context);
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        cachedProcessName = name;

        return name;
    }

    @SuppressLint("DiscouragedPrivateApi")
    private static String resolveProcessName(Context context) {
        // On API 28 and up the platform answer is returned as is, so a null here skips every later
        // fallback.
        if (Build.VERSION.SDK_INT >= 28) {
            // 28 以上直接从API获取
            return Application.getProcessName();
        }

        // 通过反射 ActivityThread 获取ProcessName
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread", false, ProcessUtils.class.getClassLoader());
            // Reflection path: API 18 to 27 call the static currentProcessName, while older
            // versions fetch the ActivityThread instance and ask it; any failure is logged and
            // falls through to the next approach.
            if (Build.VERSION.SDK_INT >= 18) {
                Method method = activityThreadClass.getDeclaredMethod("currentProcessName");
                method.setAccessible(true);
                // This local shadows the static cache; storing the result is left to
                // getProcessName.
                Object cachedProcessName = method.invoke(null);
                if (cachedProcessName instanceof String) {
                    return (String) cachedProcessName;
                }
            } else {
                Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
                method.setAccessible(true);
                Object currentActivityThread = method.invoke(null);
                method = activityThreadClass.getDeclaredMethod("getProcessName");
                method.setAccessible(true);
                Object result = method.invoke(currentActivityThread);
                if (result instanceof String) {
                    return (String) result;
                }
            }
        } catch (Throwable e) {
            CableLog.error("Process", "Unable to check ActivityThread for processName", e);
        }

        // 通过 getRunningAppProcesses 查找当前 pid 对应的进程
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }

        int myPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processInfoList = null;
        try {
            processInfoList = activityManager.getRunningAppProcesses();
        } catch (RuntimeException e) {
            CableLog.error("Process", "getRunningAppProcesses fail. exception=%s", e);
        }

        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                // Only the entry whose pid matches this process and has a non-empty name counts.
                if (processInfo.pid == myPid && !TextUtils.isEmpty(processInfo.processName)) {
                    return processInfo.processName;
                }
            }
        }

        // 通过读取 /proc/<pid>/cmdline 获取 processName
        String procName = readProcessCmdline(myPid);
        // The cmdline result is accepted only if it contains the package name, so unrelated or
        // garbled contents are not returned.
        if (!TextUtils.isEmpty(procName) && procName.contains(context.getPackageName())) {
            return procName;
        }

        return null;
    }

    /**
     * Returns the first line of /proc/<pid>/cmdline, or null when the file is empty or can't be
     * read. trim() strips characters at or below a space, including the trailing NUL terminator,
     * so "com.example:push" followed by NUL becomes "com.example:push".
     */
    private static String readProcessCmdline(int pid) {
        String line = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                line = line.trim();
            }
        } catch (Exception e) {
            CableLog.error("Process", "getProcessName read is fail. exception=%s", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    CableLog.error("Process", "getProcessName close is fail. exception=%s", e);
                }
            }
        }
        return line;
    }

    //判断进程是否启动
    public static boolean isProcessRunning(Context context, String processName) {
        // Whitelisted names count as running without querying the system.
        if (ProcessWhitelist.isWhitelisted(processName)) {
            return true;
        }

        // With the binder cache disabled, every non-whitelisted name is reported as not running.
        if (!CableConfig.getInstance().isBinderCacheEnabled()) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processInfoList = null;
        try {
            processInfoList = am.getRunningAppProcesses();
        } catch (RuntimeException e) {
            CableLog.error("Process", "getRunningAppProcesses fail. exception=%s", e);
        }

        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                // Exact name match, so ":push" alone won't match a full name such as
                // com.example:push.
                if (TextUtils.equals(processInfo.processName, processName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
