package com.velreren.qyrecorder.device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Rough rating of the device's graphics power, used to decide how much work the render path may do.
 */
public class DeviceQuality {
    /**
     * 1 for a strong device (8+ cores, 4 GB+), 0.75 for a middle one (4+ cores, 2 GB+), 0.5 otherwise;
     * multiplied by scale and kept within 0..1.
     */
    public static float getFilterScale(Context context, float scale) {
        int cores = Runtime.getRuntime().availableProcessors();
        long totalMem = 0;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                totalMem = info.totalMem;
            }
        }
        long gb = 1024L * 1024L * 1024L;
        float rating = 0.5f;
        if (cores >= 8 && totalMem >= 4 * gb) {
            rating = 1f;
        } else if (cores >= 4 && totalMem >= 2 * gb) {
            rating = 0.75f;
        }
        return Math.max(0f, Math.min(1f, rating * scale));
    }
}
