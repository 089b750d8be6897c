/*
 * Resolves content Uris to usable file paths, either by reading the MediaStore DATA column or by
 * copying the content into the app's files directory. The three DATA-column readers differ mainly
 * in their failure result: getDataPath gives null or "", getDataColumn gives null, and
 * getDataPathFromResolver gives "". The authority predicates let callers tell which document
 * provider a Uri belongs to. No state is shared, and each method opens and closes its own cursor.
 */
package com.iqiyi.amoeba.player.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PathUtil {

    /**
     * Get the value of the data column for this Uri.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    public static String getDataPath(Context context, Uri uri) {
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {
                column
        };

        // Null is returned when the context or resolver is null or no row comes back, and "" when
        // reading the column throws. An exception from query itself is not caught here, so it
        // reaches the caller.
        String data = null;
        if (context == null || context.getContentResolver() == null) return data;
        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                if (column_index > -1)
                    data = cursor.getString(column_index);
            } catch (Exception e) {
                AlogLogger.error("AMB_UTIL_PathUtil", e + " at: " + uri);
                data = "";
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Copies the content behind the uri into the app's files directory and returns that file's
     * path. Returns "" if the context is null, the query fails or returns no rows, the display
     * name is null, or the copy fails.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        if (context == null) {
            return "";
        }

        Cursor cursor = null;
        try {
            // A null projection asks for every column, so DISPLAY_NAME can be read when the
            // provider offers it.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            AlogLogger.error("AMB_UTIL_PathUtil", e.getMessage());
        }

        if (cursor != null && cursor.getCount() > 0) {

            // If reading the name throws, fileName stays "". The target then becomes the files
            // directory itself, opening an output stream on it fails, and "" is returned.
            String fileName = "";
            try {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                if (nameIndex != -1) {
                    fileName = cursor.getString(nameIndex);
                } else {
                    // Providers without a display name still get a file, named with a "temp-"
                    // prefix and a random suffix.
                    fileName = "temp-" + StoragePaths.randomName();
                }
            } catch (Exception e) {
                AlogLogger.error("AMB_UTIL_PathUtil", e.getMessage());
            }

            if (fileName == null) {
                cursor.close();
                return "";
            }
            // Keep only the last path segment so the name cannot point outside the files directory
            fileName = new File(fileName).getName();

            // A file with the same name in the files directory is truncated and overwritten.
            File tempFile = new File(context.getFilesDir(), fileName);
            // The output file is opened before inputStream is checked. If the resolver gives a
            // null stream, an empty file is left and its path is still returned.
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                if (inputStream != null) {
                    int read;
                    // The buffer is sized from available() and capped at 1 MiB, for example 300000
                    // stays 300000 and 5000000 becomes 1048576. Zero means the size is unknown, so
                    // 10 KiB is used instead.
                    int maxBufferSize = Math.min(inputStream.available(), 1024 * 1024);  //1M
                    if (maxBufferSize == 0) {
                        maxBufferSize = 10 * 1024; //10K
                    }
                    byte[] buffers = new byte[maxBufferSize];
                    while ((read = inputStream.read(buffers)) != -1) {
                        outputStream.write(buffers, 0, read);
                    }
                    AlogLogger.debug("AMB_UTIL_PathUtil", "Path " + tempFile.getPath());
                    AlogLogger.debug("AMB_UTIL_PathUtil", "Size " + tempFile.length());
                }
            } catch (Exception e) {
                AlogLogger.error("AMB_UTIL_PathUtil", e.getMessage());
                cursor.close();
                return "";
            }
            cursor.close();
            return tempFile.getPath();
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Selection and selectionArgs let callers pick a single row, for example by id. Any exception,
     * including a null context, is logged and yields null, as does an empty result.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            AlogLogger.error("AMB_UTIL_PathUtil", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Every failure leaves path at "". That covers a null cursor, whose dereference throws inside
     * the try, and a missing column or empty cursor that makes getString throw.
     */
    public static String getDataPathFromResolver(Uri contentUri, ContentResolver contentResolver) {
        String path = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(proj[0]);
                path = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            AlogLogger.error("AMB_UTIL_PathUtil", e.getMessage());
        }
        return path;
    }
}
