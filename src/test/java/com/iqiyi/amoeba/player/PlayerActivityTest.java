package com.iqiyi.amoeba.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.dorbenia.player.kakuplayer.KakuMediaPlayerState;
import com.dorbenia.player.kakuplayer.ShadowKakuBaseMediaPlayer;
import com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.player.info.PlayInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Opens a test audio file in the player from an intent, as the file lists and the notes do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        instrumentedPackages = {"com.dorbenia.player.kakuplayer", "com.iqiyi.octopus", "com.iqiyi.amoeba.player"},
        shadows = {ShadowKakuBaseMediaPlayer.class, ShadowKakuMediaInfoReader.class})
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File media;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // what the application does at start for the player
        PrefsHolder.getInstance().setPrefs(context.getSharedPreferences(PrefsHolder.POST_VALE, Context.MODE_PRIVATE));
        ConfigUtil.init(context, 4002216, false);
        AppPreferences.init(context);
        FileDbManager.getInstance().init(context);
        HistoryManager.getInstance().init(context);
        media = wav(new File(folder.getRoot(), "tone.wav"), 60);
    }

    @Test
    public void localFilePlaysPausesSeeksAndResumesWhereItStopped() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        PlaybackEngine engine = engine();
        assertNotNull(engine);
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine).getState());
        assertEquals(60_000, engine.getDuration());

        idle(5_000);
        assertEquals(5_000, engine.getTime(), 200);

        activity.findViewById(R.id.app_video_play).performClick();
        idle(0);
        assertEquals(KakuMediaPlayerState.MPS_Paused, player(engine).getState());
        int paused = engine.getTime();
        idle(3_000);
        assertEquals(paused, engine.getTime());

        engine.seekTo(20_000, true);
        idle(0);
        assertEquals(20_000, engine.getTime());

        controller.pause().stop().destroy();
        List<PlayInfo> saved = HistoryManager.getInstance().findByName(media.getPath());
        assertEquals(1, saved.size());
        assertEquals(20_000, saved.get(0).getPos(), 1_000);

        ActivityController<PlayerActivity> again = open();
        assertEquals(20_000, engine().getTime(), 1_000);
        again.pause().stop().destroy();
    }

    @Test
    public void speedPanelChangesTheEngineSpeed() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        ListView speeds = activity.findViewById(R.id.player_speed);
        int index = -1;
        for (int i = 0; i < speeds.getCount(); i++) {
            if (speeds.getItemAtPosition(i).toString().contains("2.0X")) {
                index = i;
            }
        }
        assertTrue(index >= 0);

        shadowOf(speeds).performItemClick(index);
        idle(0);

        assertEquals(2.0f, player(engine()).getSpeed(), 0.001f);
        int before = engine().getTime();
        idle(1_000);
        assertEquals(before + 2_000, engine().getTime(), 200);
        controller.pause().stop().destroy();
    }

    @Test
    public void abRepeatJumpsBackToAWhenPlaybackPassesB() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        PlaybackEngine engine = engine();

        idle(5_000);
        activity.findViewById(R.id.abstart_time).performClick();
        idle(5_000);
        activity.findViewById(R.id.abend_time).performClick();
        idle(2_000);
        assertTrue(engine.getTime() > 10_000);

        // the progress task runs on its own timer thread and hands each tick to the main thread
        for (int i = 0; i < 40 && engine.getTime() > 10_000; i++) {
            Thread.sleep(100);
            idle(0);
        }

        assertEquals(5_000, engine.getTime(), 300);
        controller.pause().stop().destroy();
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        media = wav(new File(folder.getRoot(), "lecture.wav"), 40 * 60);
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        ListView timers = activity.findViewById(R.id.lv_player_timer);

        shadowOf(timers).performItemClick(2);
        idle(29 * 60_000);
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());

        idle(2 * 60_000);
        assertEquals(KakuMediaPlayerState.MPS_Paused, player(engine()).getState());
        controller.pause().stop().destroy();
    }

    @Test
    public void fileSharedByAnotherAppOpensByActionView() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.setDataAndType(android.net.Uri.fromFile(media), "audio/wav");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surfacePlayer);
        controller.get().surfaceChanged(surface.getHolder(), 0, 1280, 720);
        idle(2_000);

        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());
        assertEquals(60_000, engine().getDuration());
        controller.pause().stop().destroy();
    }

    @Test
    public void actionViewWithoutStoragePermissionAsksFirst() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.setDataAndType(android.net.Uri.fromFile(media), "audio/wav");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle(0);

        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("storagePermission"));
        controller.pause().stop().destroy();
    }

    @Test
    public void unreadableFileShowsTheErrorPanel() throws Exception {
        media = new File(folder.getRoot(), "missing.wav");
        ActivityController<PlayerActivity> controller = open();

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_player_error_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    // ---- helpers

    private ActivityController<PlayerActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", media.getPath());
        intent.putExtra("file_name", media.getName());
        intent.putExtra("is_video", false);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surfacePlayer);
        activity.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        idle(0);
        return controller;
    }

    private static void idle(long millis) {
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlaybackEngine engine() throws Exception {
        Field field = PlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (PlaybackEngine) field.get(null);
    }

    private static ShadowKakuBaseMediaPlayer player(PlaybackEngine engine) throws Exception {
        Field field = PlaybackEngine.class.getDeclaredField("nativePlayer");
        field.setAccessible(true);
        return Shadow.extract(field.get(engine));
    }

    /** A silent 8 kHz mono 16-bit WAV file of the given length. */
    private static File wav(File file, int seconds) throws Exception {
        int rate = 8000;
        int data = rate * 2 * seconds;
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        le(header, 4, 36 + data);
        put(header, 8, "WAVEfmt ");
        le(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        le(header, 24, rate);
        le(header, 28, rate * 2);
        header[32] = 2;
        header[34] = 16;
        put(header, 36, "data");
        le(header, 40, data);
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw")) {
            out.write(header);
            out.setLength(header.length + (long) data);
        }
        return file;
    }

    private static void put(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
