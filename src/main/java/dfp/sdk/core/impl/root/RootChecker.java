package dfp.sdk.core.impl.root;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Root traces of the device, as a comma list of codes: "su" (a su binary on a known path),
 * "tk" (test-keys build), "mgk" (Magisk files); "" when none is found.
 */
public final class RootChecker {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"
    };

    private RootChecker() {
    }

    public static String checkRoot(Context context) {
        StringBuilder sb = new StringBuilder();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                sb.append("su");
                break;
            }
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            append(sb, "tk");
        }
        if (new File("/sbin/.magisk").exists() || new File("/data/adb/magisk").exists()) {
            append(sb, "mgk");
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String code) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(code);
    }
}
