/*
 * Reports free space on primary external storage in bytes, or -1 when it is not mounted, so
 * callers can tell an unknown size from a real count.
 */
package com.iqiyi.amoeba.player.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.iqiyi.amoeba.common.log.AlogLogger;

import java.io.File;

public class MemoryUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /***
     * 获取外部存储剩余磁盘空间 单位为Byte，未挂载时返回-1
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableExternalMemorySize(Context context) {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            // Available blocks times block size. For example, 1000 blocks of 4096 bytes give
            // 4,096,000. blockSize is a long, so the product is computed in long.
            long size = stat.getAvailableBlocks() * blockSize;
            // context is used only to format the size for this log line.
            AlogLogger.error("AMB_UTIL_PumaMediaPlayer", " getAvailableExternalMemorySize = " + Formatter.formatFileSize(context, size));
            return size;
        }
        return -1;
    }
}
