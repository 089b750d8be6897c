/*
 * Debug aid that sorts detection messages into static string buffers and shows selected ones in a
 * scrolling TextView on the host activity's UI thread. init must run first, or addMsg shows
 * nothing. recordMsg fills the buffers by message length or prefix. sendToServer copies the
 * buffers into a map and hands it to iDebugCallback on its first call; it makes no network call
 * itself.
 */
package com.velreren.security.fingerprint.utils;

import android.app.Activity;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

@Keep
public class DfpDebugHelper {
    public static Activity activity;
    public static TextView textView;
    /**
     * The first sendToServer sets this to false even when no callback is registered, so a callback
     * registered later receives nothing.
     */
    public static boolean neverSend = true;
    public static String old_value = "";
    public static String new_value = "";
    public static String hook_java = "";
    public static String hook_native = "";
    public static String multi_black = "";
    /**
     * Read by sendToServer, but nothing in this class writes to it.
     */
    public static String multi_file_open = "";
    public static DebugCallback iDebugCallback;

    public static void init(Activity hostActivity, TextView messageView) {
        activity = hostActivity;
        textView = messageView;
        // messageView must not be null, because this call would throw and leave textView set to
        // null.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public static void recordMsg(final String msg) {
        try {
            // The length test runs before any prefix test, so any 10-character message goes to
            // old_value whatever it starts with.
            if (msg.length() == 10) {
                old_value += msg;
            } else if (msg.startsWith("-1")) {
                new_value += msg;
            } else if (msg.startsWith("fileIdLog-")) {

            } else if (msg.startsWith("multi_black-")) {
                multi_black += msg.replace("multi_black-", "");
            } else if (msg.startsWith("hook_java-")) {
                hook_java += msg.replace("hook_java-", "");
            } else if (msg.startsWith("hook_native-")) {
                hook_native += msg.replace("hook_native-", "");
            }
            if (msg.startsWith("get_hook_detect_info")) {
                // Unlike the branches above, this replaces old_value instead of appending to it.
                old_value = msg.replace("get_hook_detect_info", "");
                addMsg(old_value);
            }
            if (msg.startsWith("get_new_hook_detect_info")) {
                multi_black = msg.replace("get_new_hook_detect_info", "");
                addMsg("hook_info" + multi_black);
            }
            if (msg.startsWith("get_new_multi_info")) {
                // The whole message, prefix included, is appended to hook_java, and the full
                // buffer is shown.
                addMsg(hook_java += msg);
            }
            if (msg.startsWith("get_debug_info")) {
                // The message is appended to hook_native without its prefix, and the whole growing
                // buffer is shown.
                addMsg(hook_native += msg.replace("get_debug_info", ""));
            }
            if (msg.startsWith("is root")) {
                addMsg(msg);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Does nothing before init or when msg is null. Text longer than 300 characters is cut to 300
     * plus "...".
     */
    public static void addMsg(final String msg) {
        if (textView == null || activity == null) return;
        if (msg == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg_str = msg;
                    if (msg_str.length() > 300) {
                        msg_str = msg.substring(0, 300) + "...";
                    }
                    textView.append("\n" + msg_str + "\n");
                    // Posted to the view so the line count reflects the appended text. For
                    // example, 40 lines of 30 px in a 500 px view scrolls to 1200 - 500 = 700,
                    // which puts the last line at the bottom.
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            int scrollAmount = textView.getLineCount() * textView.getLineHeight() ;
                            if (scrollAmount > textView.getHeight())
                                textView.scrollTo(0, scrollAmount - textView.getHeight());
                        }
                    });
                } catch (Throwable t) {

                }

            }
        });
    }


    public static void sendToServer(String dfp, boolean is_new) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("brand", Build.BRAND + "-" + Build.MODEL);
            params.put("release_version", Build.VERSION.RELEASE);
            params.put("dfp", dfp);
            params.put("old_result", is_new ? "1" : "0");
            params.put("emulatorutil", "0");
            params.put("old_value", old_value);
            params.put("new_value", new_value);
            // new_result is 1 only when new_value is longer than 2 characters. old_result carries
            // is_new, and emulatorutil is always "0".
            params.put("new_result", new_value.length() > 2 ? 1 : 0);
            params.put("hook_java", hook_java);
            params.put("hook_native", hook_native);
            params.put("multi_black", multi_black);
            params.put("multi_file_open", multi_file_open);
            if (neverSend) {
                neverSend = false;
                if (iDebugCallback != null) {
                    iDebugCallback.onResult(params);
                }
            }
        } catch (Throwable t) {

        }
    }

    public interface DebugCallback {
        void onResult(Map<String, Object> params);
    }
}
