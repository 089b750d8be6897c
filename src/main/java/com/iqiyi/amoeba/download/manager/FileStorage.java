/*
 * Holds the shared directory that downloads are saved to, and deletes files from it by name. Each
 * value it assigns to saveDir ends with a separator, so callers join it directly with a bare file
 * name.
 */
package com.iqiyi.amoeba.download.manager;

import android.os.Environment;

import java.io.File;

public class FileStorage {

    private final static String cameraSubDir = "Camera" + File.separator;

    public static String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .getAbsolutePath() + File.separator + cameraSubDir;

    /**
     * Switches between the public Downloads folder and DCIM/Camera. Any other value leaves saveDir
     * unchanged.
     */
    public static void setSaveDir(String saveDirType) {
        if (Environment.DIRECTORY_DOWNLOADS.equals(saveDirType)) {
            saveDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + File.separator;
        } else if (Environment.DIRECTORY_DCIM.equals(saveDirType)) {
            saveDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + File.separator + cameraSubDir;
        }
    }

    /**
     * Deletes saveDir plus name only if it exists and is a regular file. Returns false for a
     * missing path, a directory or a refused delete.
     */
    public static boolean deleteFile(String name) {
        boolean result = false;
        SecurityManager checker = new SecurityManager();
        File target = new File(saveDir + name);
        if (target.exists()) {
            checker.checkDelete(target.toString());
            if (target.isFile()) {
                try {
                    result = target.delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
