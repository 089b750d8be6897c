/*
 * Reports multi-instance signals as comma-joined codes. Code 1 means the abstract local socket
 * name "dfp" plus the package is already bound, 3 means at least two of the listed cloner packages
 * are installed, and 4 means the files directory is not one of the two standard paths. A null
 * context returns an empty string.
 */
package app.fingerprint.device;

import android.content.Context;
import android.net.LocalServerSocket;

import fingerprint.CollectionJoiner;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiInstanceDetector {
    public static volatile MultiInstanceDetector instance;

    /**
     * Held for the object's lifetime to keep the name bound; once bound, later calls skip binding
     * and cannot report code 1.
     */
    public volatile LocalServerSocket serverSocket;

    public List<String> clonerPackages = Arrays.asList("do.multiple.cloner", "com.vphonegaga.faqweb", "com.vphonegaga.appmarket");

    public String detectMultiInstance(Context context) {
        if (context == null) {
            return "";
        }
        final List<String> codes = new ArrayList<>();
        final String packageName = context.getPackageName();
        boolean hasLocked = false;
        if (this.serverSocket == null) {
            try {//绑定唯一约束
                this.serverSocket = new LocalServerSocket("dfp" + packageName);
            } catch (IOException e) {
                //判断是否真的被占用
                if (e.getMessage() != null && e.getMessage().equals("Address already in use")) {
                    hasLocked = true;
                }
            }
        }

        if (hasLocked) {
            codes.add("1");
        }
        int installedClonerCount = 0;
        try {
            for (final String clonerPackage : clonerPackages) {
                if (PackageChecks.isPackageInstalled(context, clonerPackage)) {
                    installedClonerCount++;
                }
            }
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
        if (installedClonerCount >= 2) {
            codes.add("3");
        }

        // files dir outside the usual data paths of this package
        String filesDir = context.getFilesDir().getAbsolutePath();
        String pkg = context.getPackageName();
        // For package p, only /data/data/p/files and /data/user/0/p/files pass; a secondary-user
        // path such as /data/user/10/p/files sets code 4.
        boolean hasClonedApk = !(("/data/data/" + pkg + "/files").equals(filesDir) ||
                ("/data/user/0/" + pkg + "/files").equals(filesDir));

        if (hasClonedApk) {
            codes.add("4");
        }
        return CollectionJoiner.join(",", codes);
    }
}
