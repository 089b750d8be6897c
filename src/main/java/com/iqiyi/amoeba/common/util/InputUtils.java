/*
 * Wraps soft-keyboard calls and reads the clipboard for a link. readClipboard takes the first clip
 * item's text with CRLF pairs removed; when that text ends in ".wpenc" it decodes the embedded
 * part with extractWpencContent and searches that for a web URL instead. It returns (content,
 * url), and url is null when no URL is found.
 */
package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.log.AlogLogger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputUtils {
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding uses the decor view's window token, so no reference to the focused view is
            // needed.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View v) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first because showSoftInput only opens the keyboard for the view
            // that has focus.
            v.requestFocus();
            imm.showSoftInput(v, 0);
        }
    }

    public static Pair<String, String> readClipboard(Activity activity) {
        if (activity == null) {
            // A null activity gives empty strings, while an empty clipboard gives null in both
            // slots.
            return new Pair<String, String>("", "");
        }
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cmb.getPrimaryClip();
        String url = null;
        String content = null;
        if (data != null && data.getItemAt(0) != null && data.getItemAt(0).getText() != null) {
            content = data.getItemAt(0).getText().toString().replace("\r\n", "");
            String wpContent = extractWpencContent(content);
            String urlCheckContent = !TextUtils.isEmpty(wpContent) ? wpContent : content;
            Pattern pattern = Patterns.WEB_URL;
            Matcher matcher = pattern.matcher(urlCheckContent);
            if (matcher.find()) {
                url = matcher.group(0);
            }
            // For .wpenc text the returned url is not the matched link but
            // EncryptUtil.encodeBase64 of the decoded content, and it is set only when that
            // content contains a URL.
            if (url != null && !TextUtils.isEmpty(wpContent)) {
                url = EncryptUtil.encodeBase64(wpContent);
            }
        }
        return new Pair<String, String>(content, url);
    }

    public static String extractWpencContent(String content) {
        String result = null;
        if (!TextUtils.isEmpty(content) && content.endsWith(".wpenc")) {
            int endIndex = content.lastIndexOf(".wpenc");
            content = content.substring(0, endIndex);
            // matching start markers
            int startIndex = content.indexOf("\n");
            if (startIndex == -1) {
                startIndex = content.indexOf("》");
            }
            content = content.substring(startIndex + 1);
            AlogLogger.error("AMB_InputUtils", "before content: " + content);
            content = EncryptUtil.decodeBase64(content);
            AlogLogger.error("AMB_InputUtils", "after content: " + content);
            result = content;
        }
        return result;
    }
}
