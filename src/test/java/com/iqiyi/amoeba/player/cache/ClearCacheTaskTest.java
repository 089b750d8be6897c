/*
 * Runs ClearCacheTask against the cache folder under external storage, waits for its background
 * work with get(), and then runs the main looper so its completion step can show a toast. One test
 * fills the folder and expects it empty with a success toast; the other has no folder and expects
 * no toast.
 */
package com.iqiyi.amoeba.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheTaskTest {

    private static File cacheDir() {
        // The same folder the task is expected to clear, built from Robolectric's external storage
        // directory.
        return new File(Environment.getExternalStorageDirectory() + "/amoeba/.cache/");
    }

    @Test
    public void clearCacheEmptiesTheCacheFolderAndSaysSo() throws Exception {
        File dir = cacheDir();
        // mkdirs() returns false when the folder already exists, so either result is accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        for (String name : new String[]{"a.ambtemp", "b.ambtemp"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[1024]);
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ClearCacheTask task = new ClearCacheTask(new WeakReference<>(activity), true);
        task.execute();
        // get() blocks until the background work ends; the result step is posted to the main
        // looper and only runs at the idle() that follows.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, dir.listFiles().length);
        assertEquals(activity.getString(com.iqiyi.amoeba.player.R.string.play_clear_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCacheFolderShowsNoToast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ClearCacheTask task = new ClearCacheTask(new WeakReference<>(activity), true);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        // With no cache folder and no files, the task is expected to finish without showing any
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
