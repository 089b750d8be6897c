/*
 * Checks MimeTypeUtil's extension lookup through Robolectric's MimeTypeMap shadow, and checks that
 * ToastUtil's two toast calls return when made from a thread that has no Looper.
 */
package com.iqiyi.amoeba.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeUtilTest {

    @Test
    public void typeComesFromTheLastExtensionAndFallsBackToBinary() {
        // Registers the only two extensions that the lookups below rely on.
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gz", "application/gzip");
        assertEquals("video/mp4", MimeTypeUtil.getMimeType("/sdcard/Movies/clip.mp4"));
        // Only the last extension counts: backup.tar.gz maps through gz.
        assertEquals("application/gzip", MimeTypeUtil.getMimeType("backup.tar.gz"));
        assertEquals("application/octet-stream", MimeTypeUtil.getMimeType("/sdcard/README"));
        assertEquals("application/octet-stream", MimeTypeUtil.getMimeType(""));
        // An extension the map does not know gives null, whereas a path with no extension at all
        // gets the binary type.
        assertNull(MimeTypeUtil.getMimeType("notes.unknownext"));
    }

    @Test
    public void toastFromAThreadWithoutLooperReturns() throws InterruptedException {
        Thread worker = new Thread(() -> {
            ToastUtil.showToast(RuntimeEnvironment.getApplication(), "Saved");
            ToastUtil.showShortToast(RuntimeEnvironment.getApplication(), "Saved");
        });
        // Daemon, so a worker stuck in a toast call cannot hold the JVM open after the test.
        worker.setDaemon(true);
        worker.start();
        worker.join(10_000);
        // A worker still alive after 10 seconds would mean a toast call blocked.
        assertFalse(worker.isAlive());
    }
}
