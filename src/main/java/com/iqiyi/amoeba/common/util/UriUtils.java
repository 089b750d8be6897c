/*
 * Turns a uri into a local file location in two ways. getPath asks the content provider for a
 * filesystem path through the _data column and returns null when it cannot get one. getTmpFilePath
 * instead copies the uri's bytes into the app cache and returns the path of the copy. Both print
 * query errors and fall back to null or to a generated name. getPath is static, while
 * getTmpFilePath needs an instance.
 */
package com.iqiyi.amoeba.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * The file path a uri stands for: file:// paths directly, content:// through the _data column;
     * null when the provider gives no path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // If the provider omits the column, getColumnIndex gives -1 and the method falls
                // through to null; a query that throws is printed and also ends in null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on the early return too, so the cursor is closed whether or not a path was
                // found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Copies the content behind the uri into a file of the app's cache folder and returns its
     * path; null when the uri cannot be read.
     */
    public String getTmpFilePath(Context context, Uri uri) {
        // Fallback name, used when the provider reports no display name: share_ followed by the
        // current epoch milliseconds.
        String name = "share_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // getName keeps only the last path segment, so a display name such as
                // a/b/photo.jpg becomes photo.jpg and the copy lands directly in share_tmp.
                name = new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File dir = new File(context.getCacheDir(), "share_tmp");
        // The result is ignored; if the folder cannot be made, opening the output stream fails
        // with an IOException and the method returns null.
        dir.mkdirs();
        // A file of the same name left by an earlier copy is truncated and overwritten by
        // FileOutputStream.
        File target = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the n bytes actually read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // Removes the partly written copy so a failed copy leaves no stale file in share_tmp.
            target.delete();
            return null;
        }
    }
}
