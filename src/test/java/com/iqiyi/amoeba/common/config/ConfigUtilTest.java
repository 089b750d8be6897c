/*
 * Checks that ConfigUtil answers from the config shipped in assets at once, and switches to the
 * server's copy only after a download followed by onConfigDownloaded. A ConfigDownloader reports
 * through the listener, which stores the result and counts down the latch, so each test waits on
 * done and then reads result. The wlanplay.cdn property points downloads at a local file server or
 * at a closed port. The last test checks version parsing and comparison without any network.
 */
package com.iqiyi.amoeba.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.amoeba.stub.LocalFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {
    private Context context;
    private LocalFileServer server;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Set by the listener before the latch opens, so a read after await sees it.
     */
    private final AtomicReference<ConfigDownloader.ConfigDownloadResult> result = new AtomicReference<>();

    private final ConfigDownloadListener listener = new ConfigDownloadListener() {
        @Override
        public void onDownloadProgress(long total, long downloaded) {
        }

        @Override
        public void onDownloadResult(boolean success, ConfigDownloader.ConfigDownloadResult r) {
            result.set(r);
            done.countDown();
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ConfigUtil.init(context, 4002216, false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void shippedConfigIsReadyAtOnceAndTheServersCopyReplacesIt() throws Exception {
        server = new LocalFileServer(new File("stubs/www"));
        System.setProperty("wlanplay.cdn", server.begin());
        boolean[] readyRan = {false};

        // The ready callback must have run by the time readConfig returns, while the download goes
        // on in the background.
        ConfigUtil.readConfig(context, ConfigDownloader.TYPE_ALL, new ConfigDownloader(listener), () -> readyRan[0] = true);
        assertTrue(readyRan[0]);
        assertTrue(ConfigUtil.isConfigReady);
        // the copy shipped in the assets
        assertTrue(ConfigUtil.needShowTitle());
        assertFalse(ConfigUtil.isYoutubeEnabled());
        assertEquals("https://www.google.com/search?q=", ConfigUtil.getProperDownloadSite().getSearchEngine());

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(ConfigDownloader.ConfigDownloadResult.SUCCESS, result.get());
        // The download only stores the file; the new values apply after onConfigDownloaded, as the
        // flip of both flags shows.
        ConfigUtil.onConfigDownloaded();
        assertFalse(ConfigUtil.needShowTitle());
        assertTrue(ConfigUtil.isYoutubeEnabled());
        assertTrue(new File(ConfigUtil.getCacheDir(), "wlanplay_config.json").isFile());
    }

    @Test
    public void serverDownKeepsTheShippedConfig() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens on this freshly freed port, so the download cannot succeed.
        System.setProperty("wlanplay.cdn", "http://127.0.0.1:" + port + "/");

        ConfigUtil.readConfig(context, ConfigDownloader.TYPE_ALL, new ConfigDownloader(listener), null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // With the server down the download ends as CONFIG_FAILED and the shipped values stay in
        // force.
        assertEquals(ConfigDownloader.ConfigDownloadResult.CONFIG_FAILED, result.get());
        ConfigUtil.onConfigDownloaded();
        assertTrue(ConfigUtil.needShowTitle());
        assertFalse(ConfigUtil.isYoutubeEnabled());
    }

    @Test
    public void moduleWithoutLibraryRuleForThisVersionFails() throws Exception {
        server = new LocalFileServer(new File("stubs/www"));
        System.setProperty("wlanplay.cdn", server.begin());
        // The server's copy holds no library rule matching this version for the player module, so
        // NO_LIB_RULE comes back.
        ConfigUtil.loadConfig(context, ConfigDownloader.TYPE_PLAYER, new ConfigDownloader(listener));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(ConfigDownloader.ConfigDownloadResult.NO_LIB_RULE, result.get());
    }

    @Test
    public void versionsCompareByTheirParts() {
        assertEquals(4002216L, ConfigUtil.versionToCode("4.0.22.16"));
        // All earlier parts are equal, so the last parts 300 and 29 decide; an empty version sorts
        // below 1.0.
        assertTrue(ConfigUtil.compareVersions("2.3.1.300", "2.3.1.29") > 0);
        assertTrue(ConfigUtil.compareVersions("", "1.0") < 0);
        assertTrue(ConfigUtil.isAppVersionInRange(4002216L, "4.1", "4.0.22.16"));
        assertFalse(ConfigUtil.isAppVersionInRange(4002216L, "4.0.22.15", ""));
    }
}
