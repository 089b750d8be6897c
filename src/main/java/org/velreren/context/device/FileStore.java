/*
 * Reads and writes small text files, choosing between plain java.io file access and the MediaStore
 * files table depending on StorageHelper.isScopedStorage. Under scoped storage a file is located
 * by querying MediaStore for its path relative to external storage and its name; writes reuse a
 * matching row or insert a new one, while reads fall back to a file Uri when no row matches. I/O
 * failures are printed and swallowed, so callers get partial or empty text rather than an
 * exception.
 */
package org.velreren.context.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.velreren.basecore.storage.StorageHelper;

class FileStore {
    /**
     * Read file as text string.
     *
     */
    public static String readFileText(Context context, File file) {
        // A missing file yields "" before either storage branch is tried.
        if (!file.exists()) {
            return "";
        }

        if (StorageHelper.isScopedStorage()) {
            return readFromMediaStore(context, file);
        }

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so "ab\ncd" reads back as "abcd".
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }

        return stringBuilder.toString();
    }

    private static Uri queryMediaUri(Context context, File file) {
        // The selection matches relative_path with a trailing slash plus _display_name; for
        // /storage/emulated/0/Download/.ids/x.txt that is "Download/.ids/" and "x.txt".
        String relativePath = getRelativePath(file.getParentFile()) + "/";
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String selection = "relative_path=? AND _display_name=?";
        String[] selectionArgs = new String[]{relativePath, file.getName()};

        Uri mediaUri;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contentUri, null, selection, selectionArgs, null);
            // Only the first matching row is used. A missing row, null cursor or any query
            // exception falls back to a file Uri, which callers can tell apart by its scheme.
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                mediaUri = MediaStore.Files.getContentUri("external", (long) id);
            } else {
                mediaUri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            mediaUri = Uri.fromFile(file);
        } finally {
            closeQuietly(cursor);
        }
        return mediaUri;
    }

    private static String readFromMediaStore(Context context, File file) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {
            Uri mediaUri = queryMediaUri(context, file);
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(mediaUri, "r");
            // A null descriptor returns "" without reading.
            if (parcelFileDescriptor == null){
                return stringBuilder.toString();
            }
            reader = new BufferedReader(new FileReader(parcelFileDescriptor.getFileDescriptor()));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }

        return stringBuilder.toString();
    }

    /**
     * Write text string to file.
     *
     */
    public static void writeFileText(Context context, File file, String text) {
        // Missing parent directories are created before choosing a branch, so they exist in the
        // plain file case too.
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        if (StorageHelper.isScopedStorage()) {
            writeToMediaStore(context, file, text);
            return;
        }
        BufferedWriter writer = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter opens without append, so any previous content is replaced.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(text);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Strips the external storage root and the separator after it; a path outside that root is
     * returned absolute. When the root is null, "/storage/emulated/0" is used as the root.
     */
    private static String getRelativePath(File file) {
        File sdPath = Environment.getExternalStorageDirectory();
        String sdPathStr = "";
        if (sdPath != null) {
            sdPathStr = sdPath.getAbsolutePath();
        } else {
            sdPathStr = "/storage/emulated/0";
        }
        String path = file.getAbsolutePath();
        if (path.startsWith(sdPathStr)) {
            path = path.substring(sdPathStr.length() + 1);
        }
        return path;
    }

    private static void writeToMediaStore(Context context, File file, String text) {
        String relativePath = getRelativePath(file.getParentFile()) + "/";
        ContentValues contentValues = new ContentValues();
        String mimeType = "text/plain";
        contentValues.put("mime_type", mimeType);
        contentValues.put("_display_name", file.getName());
        contentValues.put("title", "id");
        // MEDIA_TYPE_NONE: the row is not indexed as audio, image or video.
        contentValues.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        contentValues.put("relative_path", relativePath);
        ContentResolver contentResolver = context.getContentResolver();
        BufferedWriter bufferedWriter = null;
        try {
            Uri uri = queryMediaUri(context, file);
            // A content Uri means queryMediaUri found an existing row, which is reused; otherwise
            // a new row is inserted with the values above.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            }
            if (uri == null) {
                return;
            }
            // Mode "wt" truncates, so the new text replaces the old content instead of overwriting
            // only its start.
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "wt");
            if (parcelFileDescriptor == null){
                return;
            }
            bufferedWriter = new BufferedWriter(new FileWriter(parcelFileDescriptor.getFileDescriptor()));
            bufferedWriter.write(text);
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedWriter);
        }
    }

    /**
     * Null is allowed; close failures are printed rather than thrown.
     */
    private static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

}
