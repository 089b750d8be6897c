/*
 * Checks where card rules come from. After ConfigUtil and AppPreferences are set up, readConfig
 * either downloads the card config from a local file server or keeps the rules from the app's
 * assets when nothing listens on the configured port. cardFor maps a directory to a card name by
 * matching a pattern and looking up its merge key.
 */
package com.iqiyi.amoeba.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.stub.LocalFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CardConfigManagerTest {
    private LocalFileServer server;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.init(context);
        ConfigUtil.init(context, 4002216, false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static String cardFor(String dir) {
        String pattern = CardConfigManager.matchCardName(dir);
        // Returns null as soon as no pattern matches the directory, before any merge-key lookup.
        return pattern == null ? null : CardConfigManager.getCardNameFor(CardConfigManager.getMergeKey(pattern));
    }

    @Test
    public void cardConfigComesFromTheServer() throws Exception {
        server = new LocalFileServer(new File("stubs/www"));
        System.setProperty("wlanplay.card.config.url", server.begin() + "wlanplay_card_config.json");

        CardConfigManager.readConfig(RuntimeEnvironment.getApplication());
        // The download finishes in the background; the changed flag is polled for up to ten
        // seconds and then reset so it does not carry over.
        long end = System.currentTimeMillis() + 10_000;
        while (!CardConfigManager.isCardConfigChanged() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(CardConfigManager.isCardConfigChanged());
        CardConfigManager.resetCardConfigChanged();
        // the rule only the server's copy has
        assertEquals("Bluetooth", cardFor("/storage/emulated/0/Download/Bluetooth/"));
        assertTrue(new File(ConfigUtil.getCacheDir(), "config_card_merge.json").isFile());
    }

    @Test
    public void cardConfigFallsBackToTheAssetWhenTheServerIsDown() throws IOException {
        int port;
        // Opening and closing a socket on port 0 yields a free port with nothing listening, so the
        // download has to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("wlanplay.card.config.url", "http://127.0.0.1:" + port + "/wlanplay_card_config.json");

        CardConfigManager.readConfig(RuntimeEnvironment.getApplication());
        assertEquals("Camera", cardFor("/storage/emulated/0/DCIM/Camera/"));
        assertEquals("WeChat", cardFor("/storage/emulated/0/tencent/MicroMsg/WeiXin/"));
        // A directory that no rule covers gives null.
        assertNull(cardFor("/storage/emulated/0/Music/"));
    }
}
