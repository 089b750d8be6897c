/*
 * Helpers that start playback of a URL, whether typed into HttpPlayDialog or passed in directly.
 * openUrl and the dialog callback trim the URL, take its file name and derive the is_video flag
 * from MediaFileUtils.getFileType. On a TaskExecutor thread, playUrl or playUrlFromDialog then
 * looks up the HTTP size. Request code 101 sends the extras as a local "broad_cast_switch_video"
 * broadcast; any other code starts PlayerActivity with the same extras. isTopActivity,
 * isNetworkUrl, getProtocol and getFileName are standalone helpers that the launch path partly
 * reuses.
 */
package com.iqiyi.amoeba.player.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.http.HttpPlayDialog;
import com.iqiyi.amoeba.player.tools.MemoryUtils;

import java.util.List;

public class PlayLauncher {

    /**
     * <p>判断指定的活动是否在栈顶。</p>
     *
     * @param context        上下文
     * @param activityClass 活动类（可以是完整类名或者只有后面的那一部分，比如“PlayerActivity”这样）
     * @return 如果指定的活动在栈顶，就返回<code>true</code>，否则返回<code>false</code>
     */
    public static boolean isTopActivity(Context context, String activityClass) {
        if (context == null || TextUtils.isEmpty(activityClass)) {
            return false;
        }
        ComponentName cmpName;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the front task. On newer Android this list is limited to the caller's own
        // tasks.
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(1);
        if (runningTaskInfoList != null && runningTaskInfoList.size() > 0) {
            cmpName = runningTaskInfoList.get(0).topActivity;
            // A substring match, so "PlayerActivity" also matches a top activity named
            // "VideoPlayerActivity".
            return cmpName.getClassName().contains(activityClass);
        } else {
            return false;
        }
    }

    public static boolean isNetworkUrl(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return false;
        }
        url = url.toLowerCase();
        return url.startsWith("http") || url.startsWith("https") || url.startsWith("rtsp") ||
                url.startsWith("mms") || url.startsWith("rtmp");
    }

    public static String getProtocol(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return "";
        }
        String protocol = "";
        int colonIndex = url.indexOf(":");
        if (colonIndex > 0 && colonIndex < url.length()) {
            protocol = url.substring(0, colonIndex);
        }
        return protocol;
    }

    public static String getFileName(String filePath) {
        if (filePath == null || TextUtils.isEmpty(filePath))
            return "";
        String fileName = "";
        int slashIndex = filePath.lastIndexOf("/");
        int length = filePath.length();
        if (slashIndex > 0 && slashIndex < length) {
            fileName = filePath.substring(slashIndex + 1, length);
        }
        return fileName;
    }

    public static HttpPlayDialog createHttpPlayDialog(final AppCompatActivity activity, String initURL, final int requestCode) {
        // The dialog starts with initURL, or empty text when that is null or empty. onPlay passes
        // the entered text to openUrl with the same request code, and onClose does nothing.
        HttpPlayDialog d = HttpPlayDialog.newInstance(TextUtils.isEmpty(initURL) ? "" : initURL);
        d.setCallback(new HttpPlayDialog.Callback2() {
            @Override
            public void onClose() {
            }

            @Override
            public void onPlay(String url) {
                openUrl(activity, requestCode, url);
            }
        });
        d.show(activity.getSupportFragmentManager(), "showHttpPlayDialog");
        return d;
    }

    /**
     * <p>打开URL进行播放。</p>
     */
    public static void openUrl(final Activity activity, final int requestCode, final String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Whitespace is trimmed before the name is taken and before playback.
        final String newUrl = url.trim();
        final String fileName = getFileName(newUrl);
        // Trace of the flag passed on as is_video: type code 4 gives true, type code 3 gives
        // false, and any other code gives true.
        boolean isVideo = fileName != null ? MediaFileUtils.getFileType(fileName.toLowerCase()) == 4 : true;
        final boolean isAudio = isVideo ? isVideo : (fileName != null ? MediaFileUtils.getFileType(fileName.toLowerCase()) != 3 : isVideo);
        // The size lookup, broadcast or startActivity in playUrl run on a TaskExecutor thread, not
        // on the caller's thread.
        TaskExecutor.execute(() -> playUrl(newUrl, activity, requestCode, fileName, isAudio));
    }

    /**
     * <p>从对话框里面打开URL。</p>
     */
    public static void showUrlDialog(final AppCompatActivity activity, final int requestCode) {
        // Works like createHttpPlayDialog with empty initial text. onPlay repeats openUrl's steps
        // inline and hands off to playUrlFromDialog, whose body matches playUrl.
        HttpPlayDialog dialog = HttpPlayDialog.newInstance("");
        dialog.setCallback(new HttpPlayDialog.Callback2() {
            @Override
            public void onClose() {
            }

            @Override
            public void onPlay(String url) {
                if (url == null || TextUtils.isEmpty(url)) {
                    return;
                }
                url = url.trim();
                final String newUrl = url;
                final String fileName = getFileName(newUrl);
                boolean isVideo = fileName != null ? MediaFileUtils.getFileType(fileName.toLowerCase()) == 4 : true;
                final boolean isAudio = isVideo ? isVideo : (fileName != null ? MediaFileUtils.getFileType(fileName.toLowerCase()) != 3 : isVideo);
                TaskExecutor.execute(() -> playUrlFromDialog(newUrl, activity, requestCode, fileName, isAudio));
            }

            private void playUrlFromDialog(String url, AppCompatActivity activity, int requestCode, String fileName, boolean isVideo) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                long availableMemorySize = -1;
                long fileSize = -1;
                String lowerUrl = url.toLowerCase();
                // The size is fetched only for URLs starting with http and not ending in m3u8;
                // otherwise file_size stays -1.
                if (lowerUrl.startsWith("http")
                        && !lowerUrl.endsWith("m3u8")//直播流不获取文件大小
                ) {
                    fileSize = PlayerUtils.getHttpFileSize(url);
                    availableMemorySize = MemoryUtils.getAvailableExternalMemorySize(activity);
                    if (fileSize >= 0 && fileSize < (availableMemorySize * .8)) {
                    }
                }
                // Request code 101 broadcasts the extras through LocalBroadcastManager, so only
                // receivers registered there in this process get them; other codes start
                // PlayerActivity.
                if (requestCode == 101) {
                    Intent intent = new Intent("broad_cast_switch_video");
                    intent.putExtra("http_path", url);
                    // Launches from here always carry from 105 and intentFromNotice false.
                    intent.putExtra("from", 105);
                    intent.putExtra("file_name", fileName);
                    intent.putExtra("file_protocol", getProtocol(url));
                    intent.putExtra("is_video", isVideo);
                    intent.putExtra("intentFromNotice", false);
                    intent.putExtra("file_size", fileSize);
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra("http_path", url);
                    intent.putExtra("from", 105);
                    intent.putExtra("file_name", fileName);
                    intent.putExtra("file_protocol", getProtocol(url));
                    intent.putExtra("is_video", isVideo);
                    intent.putExtra("intentFromNotice", false);
                    intent.putExtra("file_size", fileSize);
                    activity.startActivity(intent);
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "showHttpPlayDialog");
    }

    /**
     * Returns at once on an empty URL. isVideo arrives as openUrl's computed flag and is sent
     * unchanged as is_video.
     */
    private static void playUrl(String url, Activity activity, int requestCode, String fileName, boolean isVideo) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        long availableMemorySize = -1;
        long fileSize = -1;
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("http")
                && !lowerUrl.endsWith("m3u8")//直播流不获取文件大小
        ) {
            // Only prefix and suffix are checked, so "http" also covers https, and a URL ending in
            // m3u8 keeps file_size at -1.
            fileSize = PlayerUtils.getHttpFileSize(url);
            availableMemorySize = MemoryUtils.getAvailableExternalMemorySize(activity);
            if (fileSize >= 0 && fileSize < (availableMemorySize * .8)) {
            }
        }
        // With 101 the action-only intent is sent locally from the application context; otherwise
        // an explicit PlayerActivity intent is started from activity.
        if (requestCode == 101) {
            Intent intent = new Intent("broad_cast_switch_video");
            intent.putExtra("http_path", url);
            intent.putExtra("from", 105);
            intent.putExtra("file_name", fileName);
            intent.putExtra("file_protocol", getProtocol(url));
            intent.putExtra("is_video", isVideo);
            intent.putExtra("intentFromNotice", false);
            intent.putExtra("file_size", fileSize);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("http_path", url);
            intent.putExtra("from", 105);
            intent.putExtra("file_name", fileName);
            intent.putExtra("file_protocol", getProtocol(url));
            intent.putExtra("is_video", isVideo);
            intent.putExtra("intentFromNotice", false);
            intent.putExtra("file_size", fileSize);
            activity.startActivity(intent);
        }
    }

}
