/*
 * Copies text to the system clipboard and reads the first item of the primary clip back as text;
 * both do nothing, or return null, when the clipboard service is unavailable.
 */
package com.iqiyi.amoeba.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The label is fixed; only the text matters to readers of the clip.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * The first item of the primary clip as text, or null when the clipboard is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip() == null
                || cm.getPrimaryClip().getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns non-text items, such as a uri, into text, so a non-text clip
        // still yields a string.
        CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
