/*
 * Sends formatted lines to the platform log under one tag, each prefixed with the id of the
 * calling thread. The log, verbose, debug and info calls print only while enabled is true, which
 * setEnabled sets. The warn, error, logError and short d, w and e calls print whatever its value.
 * MarkerLog collects timed markers for one request between start and finish, then prints them as
 * one block: the total time, then the gap before each marker.
 */
package org.velreren.network;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Logging of the network library. Lines go to the platform log under {@link #TAG}; the verbose
 * ones only while logging is enabled by {@link HttpManager#init}.
 */
public class DebugLog {
    public static final String TAG = "NetworkLib";

    /** Verbose logging of the platform log for {@link #TAG}. */
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    /** Set by {@link #setEnabled}, from the builder's debug flag. */
    public static boolean enabled = false;

    /**
     * Kept equal to enabled, because setEnabled writes both fields together.
     */
    public static boolean isDebug = false;

    public static void setEnabled(boolean value) {
        enabled = value;
        isDebug = value;
    }

    private static String format(String format, Object... args) {
        // With no arguments the format string is used as it is, so a literal percent sign in a
        // plain message is printed rather than parsed as a format. Locale.US keeps the digits the
        // same whatever the device locale. Example: format("got %d", 3) on thread 12 gives "[12]
        // got 3".
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        return "[" + Thread.currentThread().getId() + "] " + msg;
    }

    public static void log(String format, Object... args) {
        if (enabled) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void verbose(String format, Object... args) {
        if (enabled) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void print(String format, Object... args) {
        log(format, args);
    }

    public static void debug(String format, Object... args) {
        if (enabled) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void logDebug(String format, Object... args) {
        debug(format, args);
    }

    /**
     * Unlike debug, this prints whatever the value of enabled.
     */
    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        if (enabled) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void logInfo(String format, Object... args) {
        info(format, args);
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void logWarn(String format, Object... args) {
        warn(format, args);
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * The throwable goes to the platform log so its stack trace follows the message; this prints
     * whatever the value of enabled.
     */
    public static void logError(Throwable tr, String format, Object... args) {
        Log.e(TAG, format(format, args), tr);
    }

    /**
     * Timed markers of one request, printed together when the request finishes.
     */
    public static class MarkerLog {
        /**
         * Copied from DebugLog.DEBUG once, when MarkerLog loads; finish prints when this or the
         * instance's forced flag is true.
         */
        public static boolean ENABLED = DebugLog.DEBUG;

        private static class Marker {
            final String name;
            final long thread;
            final long time;

            Marker(String name, long thread, long time) {
                this.name = name;
                this.thread = thread;
                this.time = time;
            }
        }

        private final List<Marker> markers = new ArrayList<>();
        /**
         * Set by finish and cleared by start. While it is set, add drops new markers, so late
         * steps of a finished request do not join the next run.
         */
        private boolean finished = false;
        private boolean forced = false;
        private String url;

        public void setEnabled(boolean value) {
            forced = value;
        }

        /**
         * Begins a fresh run by forgetting earlier markers and accepting adds again. Every method
         * but setEnabled locks the instance, so markers added from different threads do not
         * interleave with a running finish.
         */
        public synchronized void start(String url) {
            this.url = url;
            markers.clear();
            finished = false;
        }

        public synchronized void add(String name, long threadId) {
            if (finished) {
                return;
            }
            // elapsedRealtime is monotonic, so a change of the wall clock cannot make the printed
            // gaps negative.
            markers.add(new Marker(name, threadId, SystemClock.elapsedRealtime()));
        }

        public synchronized void finish(String header) {
            finished = true;
            // finished is set before this check, so even a finish that prints nothing stops
            // further adds.
            if (markers.isEmpty() || !(ENABLED || forced)) {
                return;
            }
            // The first line gives the span from the first to the last marker, and each marker
            // line gives the gap since the one before it, so the first gap is 0. Example: markers
            // at 100, 130 and 180 ms print 80 ms, then +0, +30 and +50.
            long prevTime = markers.get(0).time;
            long duration = markers.get(markers.size() - 1).time - prevTime;
            Log.d(TAG, String.format(Locale.US, "(%-4d ms) %s %s", duration, url, header));
            for (Marker marker : markers) {
                long thisTime = marker.time;
                Log.d(TAG, String.format(Locale.US, "(+%-4d) [%2d] %s", thisTime - prevTime, marker.thread, marker.name));
                prevTime = thisTime;
            }
        }
    }
}
