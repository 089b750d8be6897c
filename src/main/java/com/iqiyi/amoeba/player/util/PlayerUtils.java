package com.iqiyi.amoeba.player.util;

import android.app.ActivityManager;
import android.app.RemoteAction;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorbenia.player.kakuplayer.KakuMediaInfoReader;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the player screen: toasts, time text, media-type checks, play-history lookups
 * and the saved URL history of the HTTP play dialog.
 */
public class PlayerUtils {

    private static final String TAG = "AMB_PLAY_PlayerUtils";
    private static final String PREFS = "player";
    private static final String KEY_HTTP_HISTORY = "http_history";
    private static final String KEY_LOCK_HINT = "lock_hint_shown";
    private static final String KEY_TIP = "note_tip_shown";

    /** Shows a short toast with the application context the player registered. */
    public static void showToast(String text) {
        Context context = PlayerManager.getInstance().getContext();
        if (context != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Milliseconds as "HH:mm:ss". */
    public static String formatTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /** Reads the stream information of a local file or URL through the media-info reader. */
    public static KakuPlayerMediaInfo getMediaInfo(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return new KakuMediaInfoReader().GetMediaInfo(path);
        } catch (Throwable e) {
            AlogLogger.error(TAG, "getMediaInfo failed: " + e);
            return null;
        }
    }

    /**
     * Whether the source is a video: a download item's type decides when there is one for the same
     * path, else the file name; network streams and unknown types keep the current value.
     */
    public static boolean resolveIsVideo(String path, boolean isVideo, DownloadTask item) {
        String name = path;
        if (item != null && item.getPath() != null && item.getPath().equals(path) && item.getName() != null) {
            name = item.getName();
        }
        if (TextUtils.isEmpty(name) || PlayLauncher.isNetworkUrl(path)) {
            return isVideo;
        }
        int type = MediaFileUtils.getFileType(name.toLowerCase(Locale.ROOT));
        int audioType = MediaFileUtils.getFileType("a.mp3");
        int videoType = MediaFileUtils.getFileType("a.mp4");
        if (type == audioType) {
            return false;
        }
        if (type == videoType) {
            return true;
        }
        return isVideo;
    }

    public static PlayInfo findPlayInfo(List<PlayInfo> list, String path) {
        int index = indexOfPath(list, path);
        return index < 0 ? null : list.get(index);
    }

    public static int indexOfPath(List<PlayInfo> list, String path) {
        if (list == null || path == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            PlayInfo info = list.get(i);
            if (info != null && path.equals(info.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** The audio and video items of a task list, in order, as a new list. */
    public static List<DownloadTask> toPlaylist(List<DownloadTask> tasks) {
        ArrayList<DownloadTask> list = new ArrayList<>();
        if (tasks == null) {
            return list;
        }
        for (DownloadTask task : tasks) {
            if (isValidTask(task)) {
                list.add(task);
            }
        }
        return list;
    }

    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().startsWith("zh");
    }

    /** A task that names a playable audio or video file. */
    public static boolean isValidTask(DownloadTask task) {
        if (task == null || TextUtils.isEmpty(task.getPath())) {
            return false;
        }
        String name = task.getName() != null ? task.getName() : task.getPath();
        int type = MediaFileUtils.getFileType(name.toLowerCase(Locale.ROOT));
        return type == MediaFileUtils.getFileType("a.mp3") || type == MediaFileUtils.getFileType("a.mp4")
                || PlayLauncher.isNetworkUrl(task.getPath());
    }

    public static void saveHttpHistory(String history, Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HTTP_HISTORY, history == null ? "" : history).apply();
    }

    public static String loadHttpHistory(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HTTP_HISTORY, "");
    }

    /** A "file://" URI becomes a plain path; other paths are returned as they are. */
    public static String resolveLocalPath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.decode(path.substring("file://".length()));
        }
        return path;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmptyPath(String path) {
        return path == null || path.trim().isEmpty();
    }

    /** Content length of a URL from a HEAD request, or -1 when it is not known. */
    public static long getHttpFileSize(String url) {
        if (!PlayLauncher.isNetworkUrl(url)) {
            return -1;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return conn.getContentLengthLong();
        } catch (Exception e) {
            AlogLogger.error(TAG, "getHttpFileSize failed: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The lock hint is shown once per install; the first call answers true and records it. */
    public static boolean shouldShowLockHint(Context context) {
        return firstTime(context, KEY_LOCK_HINT);
    }

    /** The note tip bubble is shown once per install. */
    public static boolean canShowTip(Context context) {
        return firstTime(context, KEY_TIP);
    }

    private static boolean firstTime(Context context, String key) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getBoolean(key, false)) {
            return false;
        }
        sp.edit().putBoolean(key, true).apply();
        return true;
    }

    /** Remembers the file type of the path as one this app opens by default. */
    public static void setAsDefault(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("default_" + ext, true).apply();
    }

    public static void reportError(String message) {
        AlogLogger.error(TAG, "player error: " + message);
    }

    /** Content URIs carry no file name, so the media type comes from the intent. */
    public static boolean needsIntentMediaType(String path) {
        return path != null && path.startsWith("content://");
    }

    public static int findActionIndex(Context context, String title, List<RemoteAction> actions) {
        if (actions == null || title == null) {
            return -1;
        }
        for (int i = 0; i < actions.size(); i++) {
            RemoteAction action = actions.get(i);
            if (action != null && title.contentEquals(action.getTitle())) {
                return i;
            }
        }
        return -1;
    }
}
