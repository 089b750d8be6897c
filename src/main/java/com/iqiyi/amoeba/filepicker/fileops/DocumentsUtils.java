/*
 * Maps plain File paths on removable SD cards to Storage Access Framework documents, so the app
 * can delete, rename and check writability where direct File calls fail. Removable roots come from
 * getExternalFilesDirs and are cached. getStorageRoot matches a file against those roots, and
 * getDocumentFile walks the path under the matched root, starting from a tree Uri that saveTreeUri
 * stored in the default SharedPreferences under that root path. The delete, rename and write
 * checks try plain File operations first, then fall back to DocumentFile or, on KitKat, the media
 * store. Permission requests end in an activity result with request code 8000.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.filepicker.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentsUtils {

    /**
     * Cache of removable-volume root paths. getExtSdRoots fills it on its first call, and it is
     * reused for the rest of the process; nothing here clears it.
     */
    private static List<String> extSdRoots = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExtSdRoots(Context context) {
        if (extSdRoots.size() > 0) {
            return extSdRoots.toArray(new String[0]);
        }
        // One entry per mounted volume; an entry can be null when a volume is unavailable, hence
        // the null check below.
        File[] dirs = context.getExternalFilesDirs("external");
        for (File dir : dirs) {
            if (dir != null) {
                // Skips the primary volume's directory, so only secondary volumes are collected.
                if (!dir.equals(context.getExternalFilesDir("external"))) {
                    // Cuts off the app-specific suffix:
                    // "/storage/XXXX-XXXX/Android/data/<pkg>/files/external" yields the root
                    // "/storage/XXXX-XXXX". A path without "/Android/data" is only logged.
                    int end = dir.getAbsolutePath().lastIndexOf("/Android/data");
                    if (end < 0) {
                        AlogLogger.warn("AMB_UTIL_DocumentsUtils",
                                "Unexpected external file dir: " + dir.getAbsolutePath());
                    } else {
                        String extSdPath = dir.getAbsolutePath().substring(0, end);
                        try {
                            // The canonical form lets getStorageRoot compare this root by prefix
                            // with canonical file paths.
                            extSdPath = new File(extSdPath).getCanonicalPath();
                        } catch (IOException ioe) {
                            // Keep non-canonical path.
                        }
                        extSdRoots.add(extSdPath);
                    }
                }
            }
        }
        // Guarantees a non-empty result; this fixed path is used when no secondary volume was
        // found.
        if (extSdRoots.isEmpty()) {
            extSdRoots.add("/storage/sdcard1");
        }
        return extSdRoots.toArray(new String[0]);
    }

    /**
     * Determine the main folder of the external SD card containing the given
     * file.
     *
     * @param file the file.
     * @return The main folder of the external SD card containing this file, if
     * the file is on an SD card. Otherwise, null is returned.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getStorageRoot(File file, Context context) {
        String[] roots = getExtSdRoots(context);
        // Prefix match on the file's canonical path, and the first matching root wins. An
        // IOException while resolving the path ends the search with null rather than trying the
        // other roots.
        for (int i = 0; i < roots.length; i++) {
            try {
                if (file.getCanonicalPath().startsWith(roots[i])) {
                    return roots[i];
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Check whether the given file is on an external SD card.
     *
     * @param file the file.
     * @return true if the file is on an external SD card.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isOnExtSdCard(File file, Context context) {

        return getStorageRoot(file, context) != null;
    }

    /**
     * Get a DocumentFile corresponding to the given file (for writing on
     * ExtSdCard on Android 5). If the file is not on the ExtSdCard or due to
     * some other reason, it is not possible to obtain a DocumentFile, null will
     * be returned.
     *
     * @param file          The file.
     * @param isDirectory
     * @return The DocumentFile
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        // On API 19 and below, the file is wrapped directly, without checking for an SD root or a
        // saved tree Uri.
        final int SdkVer = Build.VERSION.SDK_INT;
        if (SdkVer <= 19) {
            return DocumentFile.fromFile(file);
        }
        String baseFolder = getStorageRoot(file, context);
        if (baseFolder == null) {
            return null;
        }
        // directChild stays true only when the file is the root itself. Otherwise relativePath is
        // the rest after the root and its slash: root "/storage/X" and "/storage/X/DCIM/a.jpg"
        // give "DCIM/a.jpg".
        String relativePath = null;
        boolean directChild = true;
        try {
            String fullPath = file.getCanonicalPath();
            if (!baseFolder.equals(fullPath)) {
                relativePath = fullPath.substring(baseFolder.length() + 1);
                directChild = false;
            } else {
                directChild = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception ex) {
            relativePath = null;
        }
        // The tree Uri is looked up with the exact root string as key, the same key saveTreeUri
        // writes. If no grant was saved, the method returns null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // First try reading the saved tree Uri.
        String treeUriStr = prefs.getString(baseFolder, null);
        Uri treeUri = null;
        if (treeUriStr != null) {
            treeUri = Uri.parse(treeUriStr);
        }

        if (treeUri == null) {
            return null;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        // For the root itself, the tree's top document is returned as is.
        if (directChild) {
            return documentFile;
        }
        if (documentFile != null) {
            // Walks from the tree root one path segment at a time. A missing intermediate segment
            // is created as a directory. A missing last segment becomes a directory when
            // isDirectory is true, or else a new file with MIME type "image", so this lookup can
            // create entries. Any failed step returns null.
            String[] parts = relativePath.split("/");
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = documentFile.findFile(parts[i]);
                if (nextDocument == null) {
                    if ((i < parts.length - 1) || isDirectory) {
                        nextDocument = documentFile.createDirectory(parts[i]);
                    } else {
                        nextDocument = documentFile.createFile("image", parts[i]);
                    }
                }
                documentFile = nextDocument;
                if (documentFile == null) {
                    return null;
                }
            }
        }
        return documentFile;
    }

    public static boolean deleteFile(Context context, File file) {
        // Direct deletion comes first; the DocumentFile route is tried only for files under a
        // removable root.
        boolean success = file.delete();
        if (!success && isOnExtSdCard(file, context)) {
            // file isn't deleted, try it with DocumentFile
            DocumentFile document = getDocumentFile(file, false, context);
            if (document != null) {
                success = document.delete();
            }
        }
        // Last resort for files in the primary Download folder: move the file one level up
        // (".../Download/a.mp4" becomes "/storage/emulated/0/a.mp4") and delete it there. This
        // runs only when nothing already has that name and the move succeeds.
        if (!success && file.getPath().startsWith("/storage/emulated/0/Download/")) {
            File dst = new File(file.getParent() + File.separator + ".." + File.separator + file.getName());
            if (!dst.exists() && file.renameTo(dst)) {
                success = dst.delete();
                // A false result from delete still counts as success when the moved file is gone.
                if (!success && !dst.exists()) {
                    success = true;
                }
                // If the moved file is still present, it is moved back so the original stays in
                // place.
                if (!success) {
                    // restore file
                    dst.renameTo(file);
                }
            }
        }
        return success;
    }

    public static boolean renameFile(Context context, File src, File dest) {
        // First try the normal rename.
        boolean success = src.renameTo(dest);
        // The document route is tried only when the target is on a removable root. A source
        // outside any removable root is wrapped as a plain file document.
        if (!success && isOnExtSdCard(dest, context)) {
            DocumentFile srcDocument = null;
            if (isOnExtSdCard(src, context)) {
                srcDocument = getDocumentFile(src, false, context);
            } else {
                srcDocument = DocumentFile.fromFile(src);
            }
            // The destination's parent is resolved as a directory, so getDocumentFile creates it
            // in the tree when it is missing.
            DocumentFile destDocument = getDocumentFile(dest.getParentFile(),
                    true, context);
            if (srcDocument != null && destDocument != null) {
                try {
                    // A shared parent means a rename in place. Different parents need
                    // DocumentsContract.moveDocument, which exists only from API 24; below that,
                    // success stays false.
                    if (src.getParent().equals(dest.getParent())) {
                        success = srcDocument.renameTo(dest.getName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        success = DocumentsContract.moveDocument(
                                context.getContentResolver(), srcDocument.getUri(),
                                srcDocument.getParentFile().getUri(), destDocument.getUri()) != null;
                    }
                } catch (Exception ex) {
                    // Any failure in the document calls is printed and leaves success false.
                    ex.printStackTrace();
                }
            }
        }
        return success;
    }

    public static boolean saveTreeUri(Context context, String baseFolder, Uri treeUri) {
        // Rejects a tree that cannot be resolved or written to, so only writable grants are
        // stored.
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        if (root == null || !root.canWrite()) {
            AlogLogger.error("AMB_UTIL_DocumentsUtils", "no write permission: " + baseFolder);
            return false;
        }
        // Persist URI in shared preference so that you can use it later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(baseFolder, treeUri.toString()).apply();
        return true;
    }

    /**
     * Check if a file is writable. Detects write issues on external SD card.
     *
     * @param fullPath The path of the file
     * @return true if the file is writable.
     */
    public static boolean canWriteToPath(Context context, String fullPath) {
        if (fullPath == null) {
            return false;
        }
        File file = new File(fullPath);
        // From Lollipop on, a path on a removable root counts as writable only if it is an
        // existing directory that passes the dummy-file probe in checkWritable. On KitKat such a
        // path is reported writable without a check. Every other path falls back to File.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isOnExtSdCard(file, context)) {
            if (!file.exists() || !file.isDirectory()) {
                return false;
            }
            return checkWritable(file, context);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && isOnExtSdCard(file, context)) {
            // Assume that Kitkat workaround works
            return true;
        }
        return file.canWrite();
    }

    /**
     * Request permission to write to the external SD card.
     */
    public static void requestExtSdPermission(Activity activity, String fullPath) {
        // From API 24 up to, but not including, API 29, a StorageVolume access intent asks for the
        // whole volume. Otherwise, or when the path is on no known volume, the help dialog is
        // shown on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // android Q 不显示授权弹窗
            StorageManager sm = activity.getSystemService(StorageManager.class);
            StorageVolume volume = sm.getStorageVolume(new File(fullPath));
            if (volume != null) {
                Intent intent = volume.createAccessIntent(null);
                // Uses request code 8000, the same code openDocumentTree uses, so one result
                // handler can take both kinds of grant.
                activity.startActivityForResult(intent, 8000);
                return;
            }
        }
        activity.runOnUiThread(
                () -> showExtSdHelpDialog(activity));
    }

    private static void showExtSdHelpDialog(Activity activity) {
        View dlgContent = null;

        // Android 10 版本弹窗
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            dlgContent = LayoutInflater.from(activity)
                    .inflate(R.layout.ext_sd_help, null);
        } else {
            dlgContent = LayoutInflater.from(activity)
                    .inflate(R.layout.ext_sd_help_10, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(activity.getString(R.string.apply_ext_sd_writable_permission))
                //设置取消按钮的回调
                .setNegativeButton(R.string.cancel,
                        (dlg, which) -> onHelpDialogCancel(dlg, which))
                //设置确定按钮的回调
                .setPositiveButton(R.string.next,
                        (dlg, which) -> openDocumentTree(activity, dlg, which))
                .setView(dlgContent);
        // The positive button is only reachable after show(), so its colour is set on the dialog
        // once it is shown.
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(activity.getResources()
                        .getColor(R.color.color_blue));
    }

    /**
     * Empty on purpose: the cancel button just closes the dialog.
     */
    private static void onHelpDialogCancel(DialogInterface dialog, int which) {
    }

    private static void openDocumentTree(Activity activity, DialogInterface dlg, int which) {
        // The tree Uri the user picks comes back through the activity result with request code
        // 8000.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); // Choose a directory
        activity.startActivityForResult(intent, 8000);
    }

    public static Uri getMediaUri(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Looks up the MediaStore row whose DATA column equals the path, newest first, so the most
        // recently added duplicate wins.
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[] {MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + " = ?", new String[] {path}, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
        cursor.moveToFirst();
        // With no matching row, a new row holding only the path is inserted and its Uri returned;
        // that Uri can be null if the insert fails.
        if (cursor.isAfterLast()) {
            cursor.close();
            // insert a new one
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        // Builds the item Uri from the external files collection Uri with the row id appended.
        Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(id)).build();
        cursor.close();
        return uri;
    }

    public static boolean isWritableFile(File file) {
        if (file == null) {
            return false;
        }
        boolean existsBefore = file.exists();
        try {
            // Opening in append mode creates a missing file but keeps existing content intact. If
            // the file cannot be opened, it is reported as not writable.
            FileOutputStream afterward = new FileOutputStream(file, true);
            try {
                afterward.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        boolean result = file.canWrite();
        // Ensure that the file is not created during this process.
        if (!existsBefore) {
            file.delete();
        }
        return result;
    }

    private static boolean deleteRecursively(File dirOrFile, Context context) {
        if (!dirOrFile.exists()) {
            return true;
        }
        // Children are deleted first and their results are ignored; the final answer depends only
        // on whether this entry is gone.
        File[] files = dirOrFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                deleteRecursively(file, context);
            }
        }

        if (dirOrFile.delete()) {
            return true;
        }

        // Fallbacks when the plain delete fails: a DocumentFile delete from Lollipop on, and on
        // KitKat a media store insert followed by a delete of that path's row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DocumentFile df = getDocumentFile(dirOrFile, true, context);
            if (df != null && df.delete()) {
                return true;
            }
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, dirOrFile.getAbsolutePath());

            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[] { dirOrFile.getAbsolutePath() }
            );
        }
        // Existence decides the result, so the KitKat media store calls count only if the file is
        // actually gone afterwards.
        return !dirOrFile.exists();
    }

    /**
     * Deletes a file and its children. It first tries to delete recursively,
     * if that fails it falls back to DocumentFile or the media store.
     *
     * @param file The file to delete.
     * @return true if successfull.
     */
    static boolean deleteDocument(File file, Context context) {
        // A null file counts as already deleted.
        if (file == null) {
            return true;
        }
        // The recursive pass runs first, then file.delete() is tried once more; success from
        // either one ends the method.
        boolean recursiveSuceed = deleteRecursively(file, context);
        if (file.delete() || recursiveSuceed) {
            return true;
        }
        // Document fallback for removable roots from Lollipop on. Its answer is final, so the
        // KitKat branch is not reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DocumentsUtils.isOnExtSdCard(file, context)) {
            DocumentFile document = DocumentsUtils.getDocumentFile(file, false, context);
            return document != null && document.delete();
        }
        // On KitKat, deletes the file's media store row (inserting one first if none exists) and
        // reports whether the file is gone. Errors are logged and return false.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ContentResolver resolver = context.getContentResolver();
            try {
                Uri uri = getMediaUri(file.getAbsolutePath(), context);
                resolver.delete(uri, null, null);
                return !file.exists();
            } catch (Exception e) {
                AlogLogger.errorWithThrowable("AMB_UTIL_DocumentsUtils", "Error when deleting file " + file.getAbsolutePath(), e);
                return false;
            }
        }
        return !file.exists();
    }

    public static boolean checkWritable(File dir, Context context) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // create a dummy file
        int i = 0;
        File file = null;
        do {
            i++;
            String filename = "AugendiagnoseDummyFile" + i;
            file = new File(dir, filename);
        } while (file.exists());
        // The plain File probe runs first and removes its own dummy file.
        if (isWritableFile(file)) {
            return true;
        }

        // Looking up the missing dummy file through the tree creates it with createFile, so
        // file.exists() afterwards shows whether the tree grant can really write. A null result is
        // retried once with the same arguments.
        DocumentFile df = getDocumentFile(file, false, context);
        if (df == null) {
            df = getDocumentFile(file, false, context);
            if (df == null) {
                return false;
            }
        }
        // Try the write
        boolean canWrite = df.canWrite();
        canWrite &= file.exists();
        // Ensure that the dummy file is not remaining.
        deleteDocument(file, context);
        return canWrite;
    }
}
