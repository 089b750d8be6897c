package com.iqiyi.amoeba.filepicker.list;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowserTest;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.files.HomeFilesFragment;
import com.iqiyi.wlanplay.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The phone as the picker tests need it: storage granted, a media index, and home opened on its Files tab. */
final class PickerHome {
    final Application app = RuntimeEnvironment.getApplication();
    HomeActivity home;
    FilePickerTabFragment picker;

    PickerHome() throws Exception {
        LoopbackEngine.consentingUser();
        Robolectric.setupContentProvider(FilesBrowserTest.MediaIndex.class, MediaStore.AUTHORITY);
        LoopbackEngine.freshScanner();
    }

    /** A file in a public folder (or one in it: "DCIM/Camera") of the primary storage; pictures and videos also go into the media index. */
    File write(String dir, String name, int bytes) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[bytes]);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // the store's folder (bucket): its id is the folder path's lower-case hash
        row.put(MediaStore.MediaColumns.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        if (dir.startsWith(Environment.DIRECTORY_DCIM)) {
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        } else if (Environment.DIRECTORY_MOVIES.equals(dir)) {
            app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        return file;
    }

    /** The launcher screen starts the scan and opens home; the user picks the Files tab and a page of the picker. */
    FilePickerTabFragment openPage(int page) throws Exception {
        WelcomeActivity welcome = LoopbackEngine.launch();
        await(() -> FilesBrowser.getInstance().localScanDone);
        home = LoopbackEngine.homeAfter(welcome);
        ((BottomNavigationView) home.findViewById(R.id.tabs)).setSelectedItemId(R.id.navigation_files);
        ShadowLooper.idleMainLooper();
        picker = ((HomeFilesFragment) home.getSupportFragmentManager().findFragmentByTag("scan")).fileSelector;
        await(() -> picker.viewPager.getAdapter() != null);
        showPage(picker, page);
        return picker;
    }

    /** The user taps the page's tab; the pager slides to it over the next frames the screen draws. */
    static void showPage(FilePickerTabFragment picker, int page) {
        LoopbackEngine.tap(picker.tabLayout.getTabAt(page).view);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        View screen = picker.viewPager.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        screen.draw(frame);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row (of a nested list too) that shows the text, where it is drawn on the screen. */
    static void tapRow(RecyclerView list, String text) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View row = LoopbackEngine.find(list, text);
        assertNotNull(text + " not shown", row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        LoopbackEngine.tap(row);
    }

    /** Runs the main looper until the condition holds (background loads post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
