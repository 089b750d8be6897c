/*
 * Reads hardware facts as strings. Density and size come from the context's DisplayMetrics,
 * versions from Build, and the CPU and memory lines from /proc through readProcLine. Lookups that
 * can fail return "" or fall back to a Build value rather than throwing.
 */
package org.velreren.video.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Hardware facts of the device.
 */
public final class DeviceBuildUtils {

    private DeviceBuildUtils() {
    }

    public static String getXdpi(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().xdpi);
    }

    public static String getYdpi(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().ydpi);
    }

    /**
     * Screen diagonal in inches, e.g. "6.1".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Prevents dividing by a zero or negative density, which would print Infinity or NaN.
        if (dm.xdpi <= 0 || dm.ydpi <= 0) {
            return "";
        }
        // Pixels divided by dots per inch give inches. For example, 1080 px at 400 dpi is 2.7 in
        // and 2340 px is 5.85 in, so the diagonal is sqrt(7.29 + 34.2225) ≈ 6.44, printed as
        // "6.4". Locale.US keeps a dot instead of a comma as the decimal separator.
        double w = dm.widthPixels / dm.xdpi;
        double h = dm.heightPixels / dm.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getHardwareVersion() {
        return Build.HARDWARE;
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, or the build's hardware name.
     */
    public static String getCpuName() {
        // readProcLine returns null when the file cannot be read or has no Hardware line; the
        // build's hardware name is used then.
        String value = readProcLine("/proc/cpuinfo", "Hardware");
        return value != null ? value : Build.HARDWARE;
    }

    /**
     * Total bytes of the data partition.
     */
    public static String getStorageSize(Context context) {
        try {
            // StatFs throws IllegalArgumentException on a path it cannot stat, and the
            // RuntimeException catch turns that into "".
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return String.valueOf(stat.getTotalBytes());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * MemTotal of /proc/meminfo, e.g. "3812344 kB".
     */
    public static String getMemorySize() {
        String value = readProcLine("/proc/meminfo", "MemTotal");
        return value != null ? value : "";
    }

    /**
     * Returns the trimmed text after the first colon of the first line whose trimmed prefix equals
     * name exactly. For "MemTotal:       3812344 kB" with name MemTotal, it gives "3812344 kB". A
     * line starting with a colon is skipped; a read error or no match gives null.
     */
    private static String readProcLine(String path, String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            // The reader is closed whether a line matched, nothing matched or reading failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
