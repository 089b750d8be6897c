/*
 * Plays audio served over HTTP by a loopback web server, once through the home screen's web-play
 * dialog and once from a player intent that carries only an address. Setup grants permissions,
 * accepts the privacy terms, and sets up mounted external storage with 1 GB free and a Wi-Fi
 * network. The player activity, engine and WAV files come from PlayerActivityTest's static
 * helpers. Downloads and reads run on their own threads, so await polls while running the main
 * looper.
 */
package com.iqiyi.amoeba.player;

import static com.iqiyi.amoeba.player.PlayerActivityTest.engine;
import static com.iqiyi.amoeba.player.PlayerActivityTest.idle;
import static com.iqiyi.amoeba.player.PlayerActivityTest.player;
import static com.iqiyi.amoeba.player.PlayerActivityTest.start;
import static com.iqiyi.amoeba.player.PlayerActivityTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.widget.EditText;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.dorbenia.player.kakuplayer.KakuMediaPlayerState;
import com.google.android.material.navigation.NavigationView;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.player.http.HttpPlayDialog;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;
import standin.web.LoopbackWebServer;

/** Network video: the player plays an address from the loopback video site. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets a new server from a new test instance; it is started in setUp and stopped in
     * tearDown.
     */
    private final LoopbackWebServer site = new LoopbackWebServer();

    @Before
    public void setUp() throws Exception {
        // NanoHTTPD's default socket read timeout, with daemon threads so a server still running
        // does not keep the JVM alive.
        site.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Marked agreed so no privacy prompt comes before the home screen.
        AppPreferences.getInstance().markPrivacyAgreed();
        // the phone has 1 GB free and is on a WLAN
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262,144 blocks at the shadow's 4,096-byte block size for total, free and available space
        // gives 1 GiB each.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262_144, 262_144, 262_144);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi capabilities are attached to the network the connectivity manager reports as
        // active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void urlFromTheWebPlayDialogIsDownloadedToItsTempFileWhileItPlays() throws Exception {
        byte[] talk = Files.readAllBytes(wav(new File(folder.getRoot(), "talk.wav"), 40).toPath());
        // The 40-second WAV is served slowly, so the download is still running when playback
        // starts.
        site.putSlow("/videos/talk.wav", "audio/wav", talk, 200_000);
        WelcomeActivity.isInitialized = true; // home is opened by the welcome flow
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = home.findViewById(com.iqiyi.wlanplay.R.id.nav_view);
        // Picking the web-play item in the drawer shows the HTTP play dialog, and idle(0) commits
        // it.
        home.onNavigationItemSelected(drawer.getMenu().findItem(com.iqiyi.wlanplay.R.id.nav_webplay));
        idle(0);
        HttpPlayDialog dialog = (HttpPlayDialog) home.getSupportFragmentManager().findFragmentByTag("showHttpPlayDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.et_input_website)).setText(site.getBaseUrl() + "/videos/talk.wav");
        LoopbackEngine.tap(dialog.getDialog().findViewById(R.id.ensure));

        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        ActivityController<PlayerActivity> controller = start(shadowOf(home).getNextStartedActivity());
        await(() -> playing());

        // The engine already knows the full 40 seconds while the cache file holds only part of the
        // bytes.
        assertEquals(40_000, engine().getDuration());
        // The partial download lives under external storage, named after the file with .ambtemp
        // added.
        File temp = new File(Environment.getExternalStorageDirectory(), "amoeba/.cache/talk.wav.ambtemp");
        assertTrue(temp.length() > 0 && temp.length() < talk.length);
        controller.pause().stop().destroy();
        // Destroying the player deletes the partial file.
        assertTrue(!temp.exists());
    }

    @Test
    public void urlOfUnknownSizeIsPlayedFromTheAddress() throws Exception {
        // A 25-second WAV, served in full.
        site.put("/live/news.wav", "audio/wav", Files.readAllBytes(wav(new File(folder.getRoot(), "news.wav"), 25).toPath()));
        // what the scanner and the share zone send when the server gives no size
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        // Only the address, the from value, the name and is_video false are passed; no size is
        // given.
        intent.putExtra("http_path", site.getBaseUrl() + "/live/news.wav");
        intent.putExtra("from", 104);
        intent.putExtra("file_name", "news.wav");
        intent.putExtra("is_video", false);
        ActivityController<PlayerActivity> controller = start(intent);

        await(() -> playing());
        // The full 25 seconds are known although the player reads straight from the address.
        assertEquals(25_000, engine().getDuration());
        controller.pause().stop().destroy();
    }

    private static boolean playing() {
        try {
            // Any other exception fails the test at once, with the cause kept.
            return engine() != null && player(engine()).getState() == KakuMediaPlayerState.MPS_Playing;
        } catch (NullPointerException e) {
            return false; // the engine is between two native players
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (downloads and reads run on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms sleep and a looper drain, about 10 seconds; the condition is
        // asserted afterwards, so a timeout fails here.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }
}
