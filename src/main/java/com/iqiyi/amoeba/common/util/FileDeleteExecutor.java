package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;

import java.io.File;

/**
 * Deletes files off the caller's thread.
 */
public class FileDeleteExecutor {

    /**
     * Deletes the files of the folder whose names start with the prefix ("" for all); the folder
     * itself is deleted too unless keepDir.
     */
    public static void submitDelete(String dirPath, boolean keepDir, String namePrefix) {
        TaskExecutor.execute(() -> {
            File dir = new File(dirPath);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().startsWith(namePrefix == null ? "" : namePrefix)) {
                        f.delete();
                    }
                }
            }
            if (!keepDir) {
                dir.delete();
            }
        });
    }
}
