/*
 * Supplies a per-install device fingerprint and tracks whether the daily report was already sent
 * today. The fingerprint is looked up in order in a static field, the local_dfp preference, and a
 * Base64 file in the files directory or its finger subdirectory. It is generated anew only when
 * all of these are empty, and a fresh one is written to both the preference and the file. The
 * daily check compares today's date string with the one markDailyReported stored.
 */
package app.fingerprint.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import fingerprint.CollectionJoiner;

import fingerprint.store.prefs.PrefsStore;

import common.param.ParamItem;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalFingerprint {
    public static String localDfp = "";
    public static boolean reported;
    /**
     * Dates are compared as yyyy-MM-dd strings in the default time zone, so a new day begins at
     * local midnight.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The default "0" never equals a formatted date, so a first run returns false; any exception
     * returns true, which treats the report as already done.
     */
    public static boolean isDailyReportedToday(Context context) {
        try {
            long timestamp = System.currentTimeMillis();
            String nowDateStr = dateFormat.format(new Date(timestamp));
            String prevDateStr = PrefsStore.instance.get(context, "LastDailyReportDate", "0");
            if(nowDateStr.equals(prevDateStr)) {
                return true;
            }
            // We haven't done daily report today.
            return false;
        } catch (Throwable e) {
            FpDebugLog.log(e);
        }
        return true;
    }

    public static void markDailyReported(Context context) {
        long timestamp = System.currentTimeMillis();
        String nowDateStr = dateFormat.format(new Date(timestamp));
        PrefsStore.instance.set(context, "LastDailyReportDate", nowDateStr);
        reported = true;
    }

    public static String getLocalFingerprint(Context context) {
        // The static field works as an in-process cache; once non-empty, preferences and files are
        // not read again.
        if (!LocalFingerprint.localDfp.isEmpty()) {
            return LocalFingerprint.localDfp;
        }
        LocalFingerprint.localDfp = PrefsStore.instance.get(context, "local_dfp", "");
        if (LocalFingerprint.localDfp.isEmpty()) {
            String fp = "";
            File fingerprintFile = new File(context.getFilesDir(), "local_fingerprint");
            if (!fingerprintFile.exists()) {
                fingerprintFile = new File(context.getFilesDir() + File.separator + "finger", "local_fingerprint");
            }
            boolean exists = fingerprintFile.exists();
            if(exists){
                FileReader fr = null;
                BufferedReader reader = null;
                try {
                    fr = new FileReader(fingerprintFile);
                    reader = new BufferedReader(fr);
                    // Only the first line is read and Base64-decoded; an empty or missing first
                    // line leaves fp empty.
                    String line = reader.readLine();
                    if(FingerPrintUtils.isNotNullOrEmpty(line)){
                        byte[] bytes = Base64.decode(line, Base64.NO_WRAP);
                        fp = new String(bytes);
                    }
                } catch (IOException e) {
                    FpDebugLog.log(e.toString());
                } finally {
                    try {
                        if(fr != null) {
                            fr.close();
                        }
                    } catch (IOException e) {
                        FpDebugLog.log(e.toString());
                    }
                    try {
                        if(reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        FpDebugLog.log(e.toString());
                    }
                }
            }
            // A value recovered from the file is kept in memory only; the preference is not
            // updated on this path.
            LocalFingerprint.localDfp = fp;
            if (fp.isEmpty()) {
                fp = "";
                // If generation throws, the empty string is stored, so the next call with an empty
                // cache tries to generate again.
                try {
                    fp = CollectionJoiner.buildFingerprint(null, new ParamItem[0]);
                } catch (Throwable e) {
                }
                LocalFingerprint.localDfp = fp;
                PrefsStore.instance.set(context, "local_dfp", fp);
                FingerPrintUtils.writeToFile(context,
                        context.getFilesDir() + File.separator + "finger", "local_fingerprint", new String(Base64.encode(LocalFingerprint.localDfp.getBytes(), Base64.NO_WRAP)), false);
            }
        }
        return LocalFingerprint.localDfp;
    }
}
