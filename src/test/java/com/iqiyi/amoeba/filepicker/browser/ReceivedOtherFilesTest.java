/*
 * Builds a fresh FilesBrowser the same way FilesBrowserTest does and writes three one-byte files
 * into the receive folder given by StoragePaths. It calls receiveFiles directly instead of running
 * a full scan. It then reads the list for type code 109 and expects only the .sketch file: the
 * .mp3 has a known kind and the .ambtemp file is a transfer leftover, so neither may appear.
 */
package com.iqiyi.amoeba.filepicker.browser;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Received files of no known kind go to the "other" list; transfer leftovers don't. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedOtherFilesTest {

    @Test
    public void aReceivedFileOfUnknownKindIsListedAsOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.init(app);
        FileDbManager.getInstance().init(app);
        // Replaces the private static instance through reflection, so lists built by earlier tests
        // don't show up here.
        Constructor<FilesBrowser> fresh = FilesBrowser.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field instance = FilesBrowser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
        File received = new File(StoragePaths.getReceivePath());
        received.mkdirs();
        File plan = new File(received, "plan.sketch");
        Files.write(plan.toPath(), new byte[]{1});
        Files.write(new File(received, "movie.ambtemp").toPath(), new byte[]{1});
        Files.write(new File(received, "tune.mp3").toPath(), new byte[]{1});

        FilesBrowser browser = FilesBrowser.init(app);
        browser.receiveFiles(app);

        List<String> others = new ArrayList<>();
        for (DownloadTask task : browser.getListByType(109)) {
            others.add(task.getPath());
        }
        // Comparing with a one-element list checks inclusion and exclusion at once, and that the
        // file is listed only once.
        assertEquals(List.of(plan.getAbsolutePath()), others);
    }
}
