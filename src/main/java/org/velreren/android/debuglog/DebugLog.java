/*
 * Static logging front end that sends each call to up to four destinations: the ExtraLogger when
 * it reports enabled, fixed-size ring buffers for tags containing "PLAY_SDK", LogDispatcher
 * through logInternal while the debug flag is on, and CoreLogSink when it reports the tag
 * loggable. The Object varargs overloads reject a tag that StringUtils2.isNullString flags and
 * null args. They join the args into one string only when some destination needs it, while the
 * String overloads pass the message straight on. setIsDebug flips the shared flag that gates
 * logInternal and informs registered listeners.
 */
package org.velreren.android.debuglog;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.velreren.android.filecache.StringBuilderPool;
import org.velreren.android.filecache.StringUtils2;
import org.velreren.basecore.log.CoreLogSink;
import org.velreren.basecore.sp.CoreExceptionReporter;

public class DebugLog {
    private static ObjectStore objectStore = new ObjectStore();
    /**
     * Receives varargs debug and error calls whose tag is exactly "PLAY_SDK_LOADLIB". Those calls
     * also land in buffer500, because that tag contains "PLAY_SDK".
     */
    public static final LogRingBuffer buffer100 = new LogRingBuffer(100);
    /**
     * Holds the last 500 varargs debug, warn and error messages whose tag contains "PLAY_SDK".
     */
    public static final LogRingBuffer buffer500 = new LogRingBuffer(500);
    public static final LogRingBuffer buffer64 = new LogRingBuffer(64);
    public static final LogRingBuffer buffer32 = new LogRingBuffer(32);
    /**
     * The no-argument constructor leaves these at the ring buffer's default capacity of 200.
     */
    public static final LogRingBuffer bufferDefault1 = new LogRingBuffer();
    public static final LogRingBuffer bufferDefault2 = new LogRingBuffer();
    public static final LogRingBuffer bufferDefault3 = new LogRingBuffer();
    public static final LogRingBuffer bufferDefault4 = new LogRingBuffer();
    public static final LogRingBuffer bufferDefault5 = new LogRingBuffer();
    public static final LogRingBuffer bufferDefault6 = new LogRingBuffer();

    /**
     * Gives each thread its own StringBuilderPool, built on first use in that thread, so joinArgs
     * never shares a builder between threads.
     */
    private static final ThreadLocal<StringBuilderPool> builderLocal = new ThreadLocal<StringBuilderPool>(){
        @Override
        protected StringBuilderPool initialValue() {
            return createBuilder();
        }

        protected StringBuilderPool createBuilder() {
            return new StringBuilderPool(128, "concateString");
        }
    };
    private static boolean debugEnabled;
    /**
     * notifyListeners treats a null or empty list as having no listeners.
     */
    private static List<LogSwitchListener> listeners;
    /**
     * LinkedHashMap keeps its keys in insertion order.
     */
    public static final Map<String,Long> tagTimes =new LinkedHashMap<>();
    /**
     * Two core threads, up to four, with a 60-second idle timeout. Because the LinkedBlockingDeque
     * is unbounded, extra tasks are queued rather than making the pool grow past the two core
     * threads.
     */
    private static ThreadPoolExecutor addLogExecutor = new ThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "DebugLog_AddLog");
        }
    });

    /**
     * Each listener receives the flag's current value, in list order.
     */
    private static void notifyListeners() {
        if (listeners != null && listeners.size() > 0) {
            for (LogSwitchListener listener : listeners) {
                listener.onDebugChanged(debugEnabled);
            }
        }
    }

    public static void setIsDebug(boolean enabled) {
        // Written directly to android.util.Log, so this line appears whether or not debugging was
        // on before.
        Log.i("Qiyi_DebugLog", "setIsDebug:" + enabled);
        debugEnabled = enabled;
        notifyListeners();
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * An empty args array still logs an empty string. ExtraLogger receives the raw args, while the
     * dispatcher and CoreLogSink each get their own joined copy, so the args are joined twice when
     * both are active.
     */
    public static void info(String tag, Object... args) {
        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }

        if(ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", args);
        }

        if (isDebug()) {
            logInternal(Log.INFO, tag, joinArgs(args), null, 0);
        }

        if (CoreLogSink.isLoggable(Log.INFO, tag)) {
            CoreLogSink.write(Log.INFO, tag, joinArgs(args), null, 0);
        }
    }

    /**
     * Same checks and destinations as info(String, Object...), in the same order.
     */
    public static void infoArgs(String tag, Object... args) {
        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }
        if(ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", args);
        }
        if (isDebug()) {
            logInternal(Log.INFO, tag, joinArgs(args), null, 0);
        }

        if (CoreLogSink.isLoggable(Log.INFO, tag)) {
            CoreLogSink.write(Log.INFO, tag, joinArgs(args), null, 0);
        }
    }

    /**
     * Same flow as info(String, Object...), at VERBOSE level.
     */
    public static void verbose(String tag, Object... args) {
        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }
        if(ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", args);
        }
        if (isDebug()) {
            logInternal(Log.VERBOSE, tag, joinArgs(args), null, 0);
        }

        if (CoreLogSink.isLoggable(Log.VERBOSE, tag)) {
            CoreLogSink.write(Log.VERBOSE, tag, joinArgs(args), null, 0);
        }
    }

    public static void debug(String tag, Object... args) {

        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }

        // Stays null unless a later step will use it: every branch below that reads msg is covered
        // by the condition that builds it.
        String msg = null;

        if (isDebug() || ExtraLogger.getInstance().isEnabled() || tag.contains("PLAY_SDK") || tag.equals("PLAY_SDK_LOADLIB")) {
            msg = joinArgs(args);
        }

        // A "PLAY_SDK_LOADLIB" tag passes this test too, so it is recorded in both buffer500 and
        // buffer100.
        if(tag.contains("PLAY_SDK")) {
            buffer500.append(tag, "", msg);
        }

        if(tag.equals("PLAY_SDK_LOADLIB")) {
            buffer100.append(tag, "", msg);
        }

        if(isDebug()) {
            logInternal(Log.DEBUG, tag, msg, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.DEBUG, tag)) {
            // CoreLogSink gets a fresh join rather than msg, so it works even when msg was never
            // built.
            CoreLogSink.write(Log.DEBUG, tag, joinArgs(args), null, 0);
        }

        if (ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", msg);
        }
    }

    public static void warn(String tag, Object... args) {

        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }

        String msg = null;

        // warn records only to buffer500. Unlike debug and error, it has no buffer100 step for
        // "PLAY_SDK_LOADLIB".
        if (isDebug() || ExtraLogger.getInstance().isEnabled() || tag.contains("PLAY_SDK")) {
            msg = joinArgs(args);
        }

        if(tag.contains("PLAY_SDK")){
            buffer500.append(tag, "", msg);
        }

        if (ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", msg);
        }

        if (isDebug()) {
            logInternal(Log.WARN, tag, msg, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.WARN, tag)) {
            CoreLogSink.write(Log.WARN, tag, joinArgs(args), null, 0);
        }
    }

    public static void error(String tag, Object... args) {

        if(StringUtils2.isNullString(tag) || args == null){
            return;
        }

        String msg = null;

        if (isDebug() || ExtraLogger.getInstance().isEnabled() || tag.contains("PLAY_SDK") || tag.equals("PLAY_SDK_LOADLIB")) {
            msg = joinArgs(args);
        }
        if(tag.contains("PLAY_SDK")){
            buffer500.append(tag, "", msg);
        }

        if(tag.equals("PLAY_SDK_LOADLIB")) {
            buffer100.append(tag, "", msg);
        }

        if (ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", msg);
        }
        if (isDebug()) {
            logInternal(Log.ERROR, tag, msg, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.ERROR, tag)) {
            CoreLogSink.write(Log.ERROR, tag, joinArgs(args), null, 0);
        }
    }

    /**
     * Zero args give "", and one arg gives String.valueOf of it, so a lone null becomes "null".
     * Two or more are concatenated with no separator and with nulls skipped: ("id=", null, 7)
     * gives "id=7". An exception while joining is reported to CoreExceptionReporter and ends as an
     * empty message.
     */
    private static String joinArgs(Object... args) {
        try {
            if(args.length == 0)
                return "";
            else if (args.length == 1) {
                return String.valueOf(args[0]);
            }

            // The builder comes from this thread's pool, and toString copies its contents out
            // before returning.
            StringBuilder joinedArgs = builderLocal.get().acquire();
            for (Object arg : args) {
                if(arg != null) {
                    joinedArgs.append(String.valueOf(arg));
                }
            }

            return joinedArgs.toString();
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
            return "";
        }
    }

    /**
     * Only the dispatcher and CoreLogSink receive this; neither ExtraLogger nor the ring buffers
     * do.
     */
    public static void infoObject(String tag, Object arg) {
        if(StringUtils2.isNullString(tag) || arg == null){
            return;
        }
        if (isDebug()) {
            logInternal(Log.INFO, tag, StringUtils2.joinToString(arg), null, 0);
        }

        if (CoreLogSink.isLoggable(Log.INFO, tag)) {
            CoreLogSink.write(Log.INFO, tag, StringUtils2.joinToString(arg), null, 0);
        }
    }

    /**
     * The String overloads skip the tag and null checks of the varargs versions. logInternal still
     * drops an empty tag or a null message, but CoreLogSink receives them as given.
     */
    public static void verbose(String tag, String message) {
        if (isDebug()) {
            logInternal(Log.VERBOSE, tag, message, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.VERBOSE, tag)) {
            CoreLogSink.write(Log.VERBOSE, tag, message, null, 0);
        }
    }

    /**
     * A hitNum above zero makes logInternal route this one message through a thread logger; the
     * same value goes to CoreLogSink.
     */
    @Deprecated
    public static void verboseAt(String tag, String message, int hitNum) {
        if (isDebug()) {
            logInternal(Log.VERBOSE, tag, message, null, hitNum);
        }

        if (CoreLogSink.isLoggable(Log.VERBOSE, tag)) {
            CoreLogSink.write(Log.VERBOSE, tag, message, null, hitNum);
        }
    }

    /**
     * Java picks this overload for any call whose second argument is a String, so
     * debug("PLAY_SDK_X", "text") reaches none of the ring buffers.
     */
    public static void debug(String tag, String message) {
        if (isDebug()) {
            logInternal(Log.DEBUG, tag, message, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.DEBUG, tag)) {
            CoreLogSink.write(Log.DEBUG, tag, message, null, 0);
        }

        ExtraLogger.getInstance().log(tag, "", message);
    }

    public static void info(String tag, String message) {
        if (isDebug()) {
            logInternal(Log.INFO, tag, message, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.INFO, tag)) {
            CoreLogSink.write(Log.INFO, tag, message, null, 0);
        }
    }

    public static void warn(String tag, String message) {
        if (isDebug()) {
            logInternal(Log.WARN, tag, message, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.WARN, tag)) {
            CoreLogSink.write(Log.WARN, tag, message, null, 0);
        }
        if (ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", message);
        }
    }

    public static void error(String tag, String message) {
        if (isDebug()) {
            logInternal(Log.ERROR, tag, message, null, 0);
        }

        if (CoreLogSink.isLoggable(Log.ERROR, tag)) {
            CoreLogSink.write(Log.ERROR, tag, message, null, 0);
        }
        if (ExtraLogger.getInstance().isEnabled()) {
            ExtraLogger.getInstance().log(tag, "", message);
        }
    }

    /**
     * Returns "" for null; otherwise the full trace as printStackTrace writes it, causes included.
     * The finally block closes the writer whether or not printing throws.
     */
    public static String stackTraceToString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        try {
            tr.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    /**
     * This is a second gate on the debug flag. Even a direct call logs nothing while debugging is
     * off, when the tag is null or empty, or when msg is null.
     */
    private static void logInternal(int priority, String tag, String msg, Throwable throwable, int hitNum) {

        if (!isDebug() || TextUtils.isEmpty(tag) || msg == null) {
            return;
        }

        // LogDispatcher uses up the thread logger on its next call on this thread, which is the
        // dispatch just below, so it affects this message alone.
        if (hitNum > 0) {
            LogDispatcher.beginThreadLog(5);
        }
        StringBuilder traceInfo = null;
        // The throwable's stack trace goes after the message, on a new line.
        if (throwable != null) {
            traceInfo = new StringBuilder(msg);
            String strThrowable = stackTraceToString(throwable);
            traceInfo.append('\n').append(strThrowable);
            msg = traceInfo.toString();
        }
        switch (priority) {
            case Log.INFO:
                LogDispatcher.info(tag, msg);
                break;

            case Log.WARN:
                LogDispatcher.warn(tag, msg);
                break;

            case Log.ERROR:
                LogDispatcher.error(tag, msg);
                break;

            case Log.VERBOSE:
                LogDispatcher.verbose(tag, msg);
                break;

            // Any priority other than the four named ones, Log.DEBUG included, goes to debug.
            default:
                LogDispatcher.debug(tag, msg);
                break;
        }
    }


    /**
     * Implementations receive setIsDebug's new value through notifyListeners.
     */
    public interface LogSwitchListener {
        void onDebugChanged(boolean isDebugMode);
    }
}
