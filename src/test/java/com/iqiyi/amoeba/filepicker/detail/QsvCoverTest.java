/*
 * Opens the detail page for a .qsv file of random bytes the way a list screen does.
 * FileActions.openFileDetail starts an activity from a bare host, and the intent it started is
 * used to build FileDetailActivity. The test then polls for a cover bitmap in the app's cache
 * folder and reads its BMP header to check the signature and a 256 by 144 size.
 */
package com.iqiyi.amoeba.filepicker.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

/** The detail page of a .qsv video shows the cover the media library extracts from it. */
@RunWith(RobolectricTestRunner.class)
public class QsvCoverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void detailPageOfAQsvVideoWritesItsCoverBitmap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getCacheDir(); // an installed app's data folder has its cache folder
        File show = folder.newFile("show.qsv");
        byte[] bytes = new byte[400_000];
        // The fixed seed 3 makes the 400,000 bytes identical on every run, so the result doesn't
        // vary between runs.
        new Random(3).nextBytes(bytes);
        Files.write(show.toPath(), bytes);
        DownloadTask video = new DownloadTask();
        video.setPath(show.getPath());
        video.setName(show.getName());
        video.setType(5);

        Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
        FileActions.openFileDetail(picker, video);
        // Robolectric records the intent from openFileDetail but does not launch it. Here it is
        // used to build and set up the detail activity.
        Robolectric.buildActivity(FileDetailActivity.class, shadowOf(picker).getNextStartedActivity()).setup();

        // extracted on a worker thread into the app's cache, then shown
        File cover = new File(app.getApplicationInfo().dataDir + "/cache/" + show.getPath().replace(File.separator, "__") + ".bmp");
        // File.length() is 0 while the file does not exist, so the loop also covers the time
        // before it is created. It waits up to 100 rounds of 50 ms, about five seconds, for the
        // file to grow past 54 bytes. That is the size of the BMP file and info headers, so a
        // longer file has pixel data.
        for (int i = 0; i < 100 && cover.length() <= 54; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        try (RandomAccessFile bmp = new RandomAccessFile(cover, "r")) {
            assertEquals('B', bmp.read());
            assertEquals('M', bmp.read());
            // BMP keeps the width at offset 18 and the height at 22, little-endian. readInt reads
            // big-endian, so reverseBytes restores the value.
            bmp.seek(18);
            assertEquals(256, Integer.reverseBytes(bmp.readInt()));
            assertEquals(144, Integer.reverseBytes(bmp.readInt()));
        }
    }
}
