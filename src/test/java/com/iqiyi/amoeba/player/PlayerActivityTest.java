/*
 * Drives PlayerActivity through Robolectric and checks what a user would see: playback, pause,
 * seek, resume from history, speed, A-B repeat, sleep timer, repeat, playlist, menus,
 * picture-in-picture, background play, screenshots and subtitles. Each test writes its media into
 * a temporary folder and opens it through an intent, either built by open() or by the app's own
 * launch code. The main looper is driven by hand with idle(), which moves the looper's clock
 * forward. The engine and its native player are reached by reflection, and the engine sits in a
 * static field that each new activity replaces. Tests whose work runs on other threads poll
 * against wall-clock time.
 */
package com.iqiyi.amoeba.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.iqiyi.amoeba.sharezone.LoopbackEngine.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import com.dorbenia.player.kakuplayer.KakuMediaPlayerState;
import com.dorbenia.player.kakuplayer.ShadowKakuBaseMediaPlayer;
import com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a test audio file in the player from an intent, as the file lists and the notes do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorbenia.player.kakuplayer", "com.iqiyi.octopus", "com.iqiyi.amoeba.player"},
        shadows = {ShadowKakuBaseMediaPlayer.class, ShadowKakuMediaInfoReader.class,
                PlayerCastTest.ShadowSizedSurfaceView.class})
public class PlayerActivityTest {

    // Gives each test a fresh directory, which is deleted afterwards, so files such as tone.wav
    // never leak between tests.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A 60-second audio file by default; some tests replace it before calling open(), so that call
    // picks up the new file.
    private File media;

    @Before
    public void setUp() throws Exception {
        // 60 seconds gives wav() 8000 * 2 * 60 = 960000 data bytes, which the tests expect to read
        // back as a duration of 60000 ms.
        media = wav(new File(folder.getRoot(), "tone.wav"), 60);
    }

    @Test
    public void localFilePlaysPausesSeeksAndResumesWhereItStopped() throws Exception {
        // open() has already handed over the surface and run the looper, so playback is expected
        // to be running by the time it returns.
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        PlaybackEngine engine = engine();
        assertNotNull(engine);
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine).getState());
        assertEquals(60_000, engine.getDuration());

        // Moves the looper's clock on by 5 s; the allowed error of 200 ms covers ticks that fall
        // between posted steps.
        idle(5_000);
        assertEquals(5_000, engine.getTime(), 200);

        // the controls have hidden themselves; a tap on the picture brings them back
        tap(activity.findViewById(R.id.app_video_box));
        // The 400 ms lets the controls finish appearing, so the next tap reaches the play button
        // rather than the picture.
        idle(400);
        tap(activity.findViewById(R.id.app_video_play));
        idle(0);
        assertEquals(KakuMediaPlayerState.MPS_Paused, player(engine).getState());
        int paused = engine.getTime();
        // While paused the position must not move, even though 3 s of looper time pass.
        idle(3_000);
        assertEquals(paused, engine.getTime());

        engine.seekTo(20_000, true);
        idle(0);
        assertEquals(20_000, engine.getTime());

        // Tearing down the activity is what writes the position into history; the entry is looked
        // up by the file's path.
        controller.pause().stop().destroy();
        List<PlayInfo> saved = HistoryManager.getInstance().findByName(media.getPath());
        assertEquals(1, saved.size());
        assertEquals(20_000, saved.get(0).getPos(), 1_000);

        // A new activity puts a new engine in the static field, so engine() is read again here
        // instead of reusing the old reference.
        ActivityController<PlayerActivity> again = open();
        assertEquals(20_000, engine().getTime(), 1_000);
        again.pause().stop().destroy();
    }

    @Test
    public void speedPanelChangesTheEngineSpeed() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        tap(activity.findViewById(R.id.app_video_speed_v));
        idle(500);
        ListView speeds = activity.findViewById(R.id.player_speed);
        // Stays -1 when no row mentions 2.0X, and the assertion below then fails; because the loop
        // does not break, the last matching row wins.
        int index = -1;
        for (int i = 0; i < speeds.getCount(); i++) {
            if (speeds.getItemAtPosition(i).toString().contains("2.0X")) {
                index = i;
            }
        }
        assertTrue(index >= 0);

        // Converts the adapter position into an index among the rows on screen, since getChildAt
        // only counts visible children.
        tap(speeds.getChildAt(index - speeds.getFirstVisiblePosition()));
        idle(200); // a list takes a tap as a click once its pressed state has shown

        assertEquals(2.0f, player(engine()).getSpeed(), 0.001f);
        int before = engine().getTime();
        idle(1_000);
        // At 2.0x speed, 1000 ms of looper time should move the position by about 2000 ms.
        assertEquals(before + 2_000, engine().getTime(), 200);
        controller.pause().stop().destroy();
    }

    @Test
    public void abRepeatJumpsBackToAWhenPlaybackPassesB() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        PlaybackEngine engine = engine();
        // Opens the A-B panel at position 0, so A is marked at about 5 s and B at about 10 s.
        tap(activity.findViewById(R.id.iv_player_AB));

        idle(5_000);
        tap(activity.findViewById(R.id.abstart_time));
        idle(5_000);
        tap(activity.findViewById(R.id.abend_time));
        // B is marked where playback stands; a progress tick may take it back to A as soon as the tap is done
        assertEquals("00:00:10", activity.<android.widget.TextView>findViewById(R.id.abend_time).getText().toString());
        // just past B; the progress task runs on its own timer thread (each second of real time) and hands
        // each tick to the main thread, so the clock stands still until a tick takes playback back to A
        idle(100);
        // Waits up to 15 s of real time, running the main looper every 100 ms, until the position
        // drops back to 10000 ms or less; if it never does, the assertion below fails.
        for (long end = System.currentTimeMillis() + 15_000; engine.getTime() > 10_000 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle(0);
        }

        assertEquals(5_000, engine.getTime(), 300);
        controller.pause().stop().destroy();
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        // 40 minutes is long enough that the file cannot end by itself before the timer fires.
        media = wav(new File(folder.getRoot(), "lecture.wav"), 40 * 60);
        // Each test that opens the "more" menu first marks the privacy agreement.
        AppPreferences.getInstance().markPrivacyAgreed();
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        tap(menu(activity).findViewById(R.id.tv_player_timer));
        idle(500);
        ListView timers = activity.findViewById(R.id.lv_player_timer);

        // Picks the third row of the timer list; the assertions below expect that row to run out
        // between 29 and 31 minutes after the tap.
        tap(timers.getChildAt(2 - timers.getFirstVisiblePosition()));
        idle(29 * 60_000);
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());

        idle(2 * 60_000);
        assertEquals(KakuMediaPlayerState.MPS_Paused, player(engine()).getState());
        controller.pause().stop().destroy();
    }

    @Test
    public void fileSharedByAnotherAppOpensByActionView() throws Exception {
        // Grants storage access up front, so the ACTION_VIEW path goes on to play instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.setDataAndType(android.net.Uri.fromFile(media), "audio/wav");
        // Builds the activity directly rather than through start() so that the intent carries a
        // file URI and MIME type instead of the extras open() sets.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surfacePlayer);
        // The surface size is passed in by hand, just as in start().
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
        // The same ACTION_VIEW intent as the test above, but this test grants no storage
        // permission.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle(0);

        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("storagePermission"));
        controller.pause().stop().destroy();
    }

    @Test
    public void unreadableFileShowsTheErrorPanel() throws Exception {
        // Only a path is made here; the file is never written, so the player is given a file it
        // cannot read.
        media = new File(folder.getRoot(), "missing.wav");
        ActivityController<PlayerActivity> controller = open();

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_player_error_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void pipButtonShrinksThePlayerToPictureInPicture() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        // Declares the picture-in-picture feature so the button's handler finds the system able to
        // enter that mode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.software.picture_in_picture", true);
        ActivityController<PlayerActivity> controller = open(clip(), true);

        tap(controller.get().findViewById(R.id.iv_player_PIP));

        assertTrue(controller.get().isInPictureInPictureMode());
        // the user closes the small window
        controller.get().moveTaskToBack(true);
        controller.pause().stop().destroy();
    }

    @Test
    public void menuButtonOpensTheMenuWhoseABRepeatItemOpensTheABPanel() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        ActivityController<PlayerActivity> controller = open();

        tap(menu(controller.get()).findViewById(R.id.abrepeat));
        idle(0);

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fl_AB_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void backgroundPlayFromTheMenuKeepsPlayingUnderItsNotification() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        ActivityController<PlayerActivity> controller = open(clip(), true);

        tap(menu(controller.get()).findViewById(R.id.player_background));
        idle(0);
        // Choosing background play finishes the activity; stop() then lets it hand playback over
        // to the service.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        idle(2_000);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // the system runs the service, which shows the player's notification
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
        assertEquals(8001, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The engine in the static field must still be playing after its activity has stopped.
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());
        controller.destroy();
    }

    @Test
    public void trackItemOfTheMenuShowsTheAudioTracksOfTheFile() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        ActivityController<PlayerActivity> controller = open(clip(), true);

        tap(menu(controller.get()).findViewById(R.id.track));
        idle(0);

        ListView tracks = controller.get().findViewById(R.id.player_track);
        assertEquals(View.VISIBLE, tracks.getVisibility());
        // The clip is expected to expose exactly one audio track.
        assertEquals(1, tracks.getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void repeatButtonPlaysTheFileAgainWhenItEnds() throws Exception {
        // A 5-second file, so 6 s of looper time takes playback past its end.
        media = wav(new File(folder.getRoot(), "jingle.wav"), 5);
        ActivityController<PlayerActivity> controller = open();

        tap(controller.get().findViewById(R.id.iv_player_repeat));
        idle(6_000);
        // at the end the engine stops the player and a thread of its own waits for the stop, then hands
        // the restart to the main thread
        for (long end = System.currentTimeMillis() + 15_000;
                player(engine()).getState() != KakuMediaPlayerState.MPS_Playing && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(0);
        }

        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());
        // A position under 2000 ms shows that playback started again from the beginning rather
        // than carrying on.
        assertTrue(engine().getTime() < 2_000);
        controller.pause().stop().destroy();
    }

    @Test
    public void playlistButtonListsTheFilesAndPlaysThePickedOne() throws Exception {
        File chime = wav(new File(folder.getRoot(), "chime.wav"), 30);
        List<DownloadTask> files = new ArrayList<>();
        // Each DownloadTask carries only a path and a name, which is what the playlist lists and
        // plays.
        for (File file : new File[] {media, chime}) {
            DownloadTask task = new DownloadTask();
            task.setPath(file.getPath());
            task.setName(file.getName());
            files.add(task);
        }
        Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's own launcher builds the intent; the plain activity above only acts as its
        // caller, and start() then opens the intent it recorded.
        MediaLauncher.startPlayerActivity(picker, files, files.get(0), 0, false, 0);
        ActivityController<PlayerActivity> controller = start(shadowOf(picker).getNextStartedActivity());
        // Duration 60000 shows the first entry, the 60-second media file, is the one playing.
        assertEquals(60_000, engine().getDuration());

        tap(controller.get().findViewById(R.id.video_play_list));
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getCount());
        // Picks the second row, the 30-second chime, so a duration of 30000 shows the switch
        // happened.
        tap(list.getChildAt(1));
        idle(1_000);

        assertEquals(30_000, engine().getDuration());
        assertEquals(KakuMediaPlayerState.MPS_Playing, player(engine()).getState());
        controller.pause().stop().destroy();
    }

    @Test
    public void screenshotButtonSavesThePictureOfTheVideo() throws Exception {
        ActivityController<PlayerActivity> controller = open(clip(), true);
        // Two seconds of looper time let the video start before the screenshot is taken.
        idle(2_000);

        tap(controller.get().findViewById(R.id.iv_player_screenshot));

        // captured and saved on worker threads; the saved picture is then handed to the media scanner
        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // If nothing was scanned, iterator().next() throws and the test fails here.
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(FileCategory.WLAN_PLAY_DIR, saved.getParent());
        assertTrue(saved.getName().startsWith("Screenshot_") && saved.length() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void screenshotShowsItsPreviewBesideTheVideo() throws Exception {
        ActivityController<PlayerActivity> controller = open(clip(), true);
        idle(2_000);
        View preview = controller.get().findViewById(R.id.iv_screenshot_img);

        tap(controller.get().findViewById(R.id.iv_player_screenshot));
        // Uses the same 5-second polling budget as the test above, this time until the preview
        // view is on screen.
        for (int i = 0; i < 100 && !preview.isShown(); i++) {
            Thread.sleep(50);
            idle(0);
        }

        assertNotNull(((android.widget.ImageView) preview).getDrawable());
        android.graphics.Rect shown = new android.graphics.Rect();
        // isShown alone does not prove the view is on screen; a non-empty visible rectangle shows
        // it was actually laid out with a size.
        assertTrue(preview.isShown() && preview.getGlobalVisibleRect(shown) && !shown.isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void tapAfterTheAutoHideBringsBackLockAndScreenshotAndASecondTapHidesTheBars() throws Exception {
        ActivityController<PlayerActivity> controller = open(clip(), true);
        PlayerActivity activity = controller.get();
        View picture = activity.findViewById(R.id.app_video_box);
        View lock = activity.findViewById(R.id.iv_player_lock);
        // Six seconds of looper time let the controls hide themselves before the first tap.
        idle(6_000);

        tap(picture);
        idle(400);
        android.graphics.Rect shown = new android.graphics.Rect();
        View screenshot = activity.findViewById(R.id.iv_player_screenshot);
        assertTrue(screenshot.isShown() && screenshot.getGlobalVisibleRect(shown) && !shown.isEmpty());
        // A second tap while the controls are showing hides them again, including the lock.
        tap(picture);
        idle(400);
        assertFalse(activity.findViewById(R.id.player_top_bar_layout).isShown() || lock.isShown());

        // A third tap shows the controls again so the lock can be tapped; selection is how the
        // lock shows it is on.
        tap(picture);
        idle(400);
        tap(lock);
        assertTrue(lock.isSelected());
        controller.pause().stop().destroy();
    }

    @Test
    public void subtitlePickedBeforeIsListedAndMarkedAfterReopening() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        File clip = clip();
        // clip.srt has the same base name as clip.mp4 and lies beside it; second.srt is only
        // reached through the picker.
        srt(new File(folder.getRoot(), "clip.srt"));
        File second = srt(new File(folder.getRoot(), "second.srt"));
        ActivityController<PlayerActivity> controller = open(clip, true);
        tap(menu(controller.get()).findViewById(R.id.subtitle));
        idle(500);
        tap(controller.get().findViewById(R.id.tv_choose_subtitle));
        // the system's file picker covers the player, the user picks the file, the player comes back
        Intent picker = shadowOf(controller.get()).getNextStartedActivity();
        // Mimics the picker covering the player: the activity is paused and stopped, then
        // restarted before the result arrives.
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(second)));
        controller.resume();
        idle(0);
        // Closing the activity is expected to store the subtitle choice for the next opening.
        controller.pause().stop().destroy();

        ActivityController<PlayerActivity> again = open(clip, true);
        ListView subtitles = again.get().findViewById(R.id.player_subtitle);
        List<String> listed = new ArrayList<>();
        String marked = null;
        for (int i = 0; i < subtitles.getCount(); i++) {
            PlayerTrackInfo item = (PlayerTrackInfo) subtitles.getItemAtPosition(i);
            listed.add(item.getDesc());
            // Keeps the name of the last selected row; it stays null if no row is selected.
            marked = item.isSelected() ? item.getName() : marked;
        }
        // Rows are compared by description, which is the bare file name, while the selected row is
        // matched by its name, which is the full path.
        assertEquals(java.util.Arrays.asList("clip.srt", "second.srt"), listed);
        // the player shows the picked file again, from where it lies
        assertEquals(second.getPath(), marked);
        again.pause().stop().destroy();
    }

    @After
    public void leaveBackgroundPlay() throws Exception {
        // The static flag is not cleared when an activity is destroyed, so it is put back to false
        // after every test; otherwise a later test could start with background play still set.
        Field background = PlayerActivity.class.getDeclaredField("backAfterBackground");
        background.setAccessible(true);
        background.set(null, false);
    }

    // ---- helpers

    /** Taps the player's "more" button and returns the menu it opens. */
    private static View menu(PlayerActivity activity) {
        // idle(0) runs the posted work that shows the popup without moving the clock.
        tap(activity.findViewById(R.id.iv_player_more));
        idle(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** A video file: bytes the player's stand-in shows as a picture. */
    private File clip() throws Exception {
        // The same name every time, so a subtitle file named clip.srt is matched to it by base
        // name.
        File clip = new File(folder.getRoot(), "clip.mp4");
        byte[] bytes = new byte[320_000];
        // A fixed seed gives the same 320000 bytes on every run.
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(clip.toPath(), bytes);
        return clip;
    }

    private ActivityController<PlayerActivity> open() {
        return open(media, false);
    }

    // Passes the file by extras rather than by URI; is_video chooses between video and audio
    // handling.
    private ActivityController<PlayerActivity> open(File file, boolean video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", file.getPath());
        intent.putExtra("file_name", file.getName());
        intent.putExtra("is_video", video);
        return start(intent);
    }

    // Also used by the playlist test to open an intent built by the app itself.
    static ActivityController<PlayerActivity> start(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surfacePlayer);
        // Robolectric never creates a real surface, so the size is passed in by hand to let the
        // player start.
        activity.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        idle(0);
        return controller;
    }

    // With millis 0 only tasks already due run, and the clock stays where it is; with millis above
    // 0 the clock moves forward first, running tasks as they fall due, and then anything left that
    // is due runs.
    static void idle(long millis) {
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PlaybackEngine engine() throws Exception {
        // The engine is a static field, so it is read with a null receiver; it holds whatever the
        // most recently created activity put there.
        Field field = PlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (PlaybackEngine) field.get(null);
    }

    static ShadowKakuBaseMediaPlayer player(PlaybackEngine engine) throws Exception {
        Field field = PlaybackEngine.class.getDeclaredField("nativePlayer");
        field.setAccessible(true);
        // Returns the Robolectric shadow of the engine's native player, which is where the tests
        // read state and speed.
        return Shadow.extract(field.get(engine));
    }

    private static File srt(File file) throws Exception {
        // A single cue from 0.5 s to 2.0 s, encoded as UTF-8.
        java.nio.file.Files.write(file.toPath(), "1\n00:00:00,500 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
        return file;
    }

    /** A silent 8 kHz mono 16-bit WAV file of the given length. */
    static File wav(File file, int seconds) throws Exception {
        int rate = 8000;
        // Two bytes per sample for 16-bit mono, so 60 seconds is 8000 * 2 * 60 = 960000 bytes.
        int data = rate * 2 * seconds;
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        // The RIFF size is everything after its first 8 bytes: 36 header bytes plus the data,
        // 960036 for 60 seconds.
        le(header, 4, 36 + data);
        put(header, 8, "WAVEfmt ");
        // The fmt chunk is 16 bytes long; format 1 (PCM) and 1 channel follow at offsets 20 and
        // 22.
        le(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        le(header, 24, rate);
        // Byte rate is rate times a 2-byte block (16000 per second); block align 2 and 16 bits per
        // sample follow.
        le(header, 28, rate * 2);
        header[32] = 2;
        header[34] = 16;
        put(header, 36, "data");
        le(header, 40, data);
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw")) {
            out.write(header);
            // Extends the file to the header plus the data length; the (long) cast keeps the sum
            // from overflowing int for long files.
            out.setLength(header.length + (long) data);
        }
        return file;
    }

    // Writes one byte per char, so it only holds for ASCII tags such as "RIFF".
    private static void put(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    // Little-endian order, lowest byte first: 960036 (0x000EA624) becomes 0x24, 0xA6, 0x0E, 0x00.
    private static void le(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
