package org.velreren.basecore.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Shared (public) storage directories.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * From Android 10 on, an app reaches shared storage by path only while it runs with legacy
     * storage.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    public static boolean isStorageUnavailable() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param type one of the Environment.DIRECTORY_* names
     */
    public static File getPublicDirectory(Context context, String type) throws StorageException {
        if (isStorageUnavailable()) {
            throw new StorageException("shared storage not mounted");
        }
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (dir == null) {
            throw new StorageException("no public directory " + type);
        }
        return dir;
    }
}
