/*
 * Runs the storage scan the way the launcher and home screens start it, and checks where each
 * found file lands. MediaIndex, registered under the MediaStore authority, answers media queries
 * from an in-memory SQLite database. setUp mounts external storage, initialises preferences and
 * the file database, and swaps a new FilesBrowser into its private static instance field, so no
 * lists carry over between tests. The test writes files into public directories and starts the
 * scan. It then waits in awaitReports until observers have heard each expected type code, and
 * checks the in-memory lists, the stored rows, and a rescan after a delete.
 */
package com.iqiyi.amoeba.filepicker.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The storage scan as the app starts it sorts the files it finds into their lists. */
@RunWith(RobolectricTestRunner.class)
public class FilesBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the observer added in the test and read by awaitReports. It is cleared before the
     * rescan so only the rescan's reports count.
     */
    private final Set<Integer> reported = new HashSet<>();
    private FilesBrowser browser;

    /** The device's media index (MediaStore), kept in SQLite so the app's selections apply. */
    public static class MediaIndex extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so every provider instance
         * starts with empty tables.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"}) {
                // The images and video tables get the same columns: path, size, modified time,
                // duration and bucket.
                db.execSQL("CREATE TABLE " + table + " (_data TEXT, _size INTEGER, date_modified INTEGER, duration INTEGER,"
                        + " bucket_id INTEGER, bucket_display_name TEXT)");
            }
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is the URI's second path segment. For
            // MediaStore.Images.Media.EXTERNAL_CONTENT_URI the path is external/images/media, so
            // get(1) gives "images"; the video URI gives "video". Selection and args go straight
            // to SQLite, so the app's own WHERE clauses run against these rows.
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Inserts into the table named by the same path segment and returns the given URI
            // unchanged, not a row URI.
            db.insert(uri.getPathSegments().get(1), null, values);
            return uri;
        }
        /**
         * getType, delete and update do nothing: delete and update report zero rows and getType
         * gives null.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.init(app);
        FileDbManager.getInstance().init(app);
        // Registering under MediaStore.AUTHORITY sends both the app's media queries and the test's
        // insert to MediaIndex.
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // each test is a new process: the scanner singleton starts afresh
        Constructor<FilesBrowser> fresh = FilesBrowser.class.getDeclaredConstructor();
        // setAccessible lets the test call the constructor and write the static field whatever
        // their declared access. The field is static, so set takes a null target.
        fresh.setAccessible(true);
        Field instance = FilesBrowser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    /**
     * Creates the public directory if needed, writes a four-byte file there and returns it for
     * path checks.
     */
    private static File write(String dir, String name) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        return file;
    }

    /**
     * Maps tasks to their paths, in order, so lists can be compared as plain strings.
     */
    private static List<String> paths(List<DownloadTask> tasks) {
        List<String> paths = new ArrayList<>();
        for (DownloadTask task : tasks) {
            paths.add(task.getPath());
        }
        return paths;
    }

    /** Runs the main looper until observers have heard of every list named. */
    private void awaitReports(Integer... types) throws InterruptedException {
        // Runs at most 1000 rounds of a 10 ms sleep plus a main-looper idle, about ten seconds. It
        // stops as soon as every named type has been reported, and the assert message shows the
        // reported set if some never came.
        for (int i = 0; i < 1000 && !reported.containsAll(Arrays.asList(types)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("reported " + reported, reported.containsAll(Arrays.asList(types)));
    }

    @Test
    public void scanSortsFilesIntoTheirListsAndARescanDropsDeletedOnes() throws Exception {
        File video = write(Environment.DIRECTORY_MOVIES, "trip.mp4");
        File zip = write(Environment.DIRECTORY_DOWNLOADS, "photos.zip");
        File doc = write(Environment.DIRECTORY_DOWNLOADS, "notes.pdf");
        File apk = write(Environment.DIRECTORY_DOWNLOADS, "game.apk");
        File photo = write(Environment.DIRECTORY_DCIM, "beach.jpg");
        // Only the photo gets a media index row, holding its path and size. The other files have
        // no row, yet must still reach their lists.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        row.put(MediaStore.MediaColumns.SIZE, photo.length());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        // as the launcher screen and home do
        browser = FilesBrowser.init(app);
        // The observer is added before start, so reports sent during the scan are recorded. It
        // keeps only the type code.
        browser.addObserver((files, type) -> reported.add(type));
        browser.start(false);
        browser.loadAllAsync(app);
        // All seven codes must have been reported before any list is read.
        awaitReports(100, 112, 113, 115, 116, 117, 118);

        assertEquals(List.of(video.getAbsolutePath()), paths(browser.videos)); // once, though Movies is under the root too
        assertEquals(5, browser.videos.get(0).getType());
        assertTrue(paths(browser.getListByType(113)).contains(photo.getAbsolutePath()));
        assertTrue(paths(browser.getListByType(112)).contains(photo.getAbsolutePath()));
        assertTrue(paths(browser.getListByType(115)).contains(apk.getAbsolutePath()));
        assertTrue(paths(browser.zipFiles).contains(zip.getAbsolutePath()));
        assertTrue(paths(browser.docFiles).contains(doc.getAbsolutePath()));
        // The same pdf appears in both docFiles and extraDocs.
        assertTrue(paths(browser.extraDocs).contains(doc.getAbsolutePath()));
        // what the picker reads back once the first scan is done (marked after the lists are sent)
        for (int i = 0; i < 1000 && AppPreferences.getInstance().isFirstScanMedia(); i++) {
            Thread.sleep(10);
        }
        assertFalse(AppPreferences.getInstance().isFirstScanMedia());
        // These stored-row queries come after the first-scan flag has cleared, per the wait above.
        assertTrue(paths(FileDbManager.getInstance().queryFilesByType(11)).contains(zip.getAbsolutePath()));
        assertTrue(paths(FileDbManager.getInstance().queryFilesByKey("extra_doc")).contains(doc.getAbsolutePath()));

        // the user deletes the document and saves another; the play tab's refresh rescans
        assertTrue(doc.delete());
        File memo = write(Environment.DIRECTORY_DOWNLOADS, "memo.docx");
        reported.clear();
        browser.started = false;
        browser.start(true);
        // For the rescan only codes 116 and 118 are awaited before the stored extra_doc rows are
        // read.
        awaitReports(116, 118);
        // After the rescan the stored extra_doc rows hold the new docx and no longer the deleted
        // pdf, so the refresh replaces the stored rows instead of only adding to them.
        List<String> stored = paths(FileDbManager.getInstance().queryFilesByKey("extra_doc"));
        assertTrue(stored.contains(memo.getAbsolutePath()));
        assertFalse(stored.contains(doc.getAbsolutePath()));
    }
}
