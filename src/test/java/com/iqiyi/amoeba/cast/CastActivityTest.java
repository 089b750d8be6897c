/*
 * Tests CastActivity under Robolectric against a renderer on loopback. setUp connects a fresh
 * renderer and casts a ten-minute clip to it before every test. Each test acts on the screen as a
 * user would, then waits until the renderer's own state, position, volume or URI changes. Because
 * of this, commands must actually cross the DLNA control path to pass. tearDown empties the
 * playlist and stops the renderers, because CastSession and the controller are singletons kept
 * across tests.
 */
package com.iqiyi.amoeba.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.dlna.LoopbackRenderer;

/**
 * The cast control screen drives the renderer: its position shows back, pause/seek/volume (keys
 * and swipes) reach it, and quitting stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CastActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoopbackRenderer tv;

    @Before
    public void setUp() throws Exception {
        tv = TestRenderers.startAndConnect("Bedroom TV");
        CastVideo video = new CastVideo("http://127.0.0.1:9/clip.mp4", "clip", "/sdcard/clip.mp4");
        // 600000 ms is ten minutes. The later seek to 120000 ms lands inside it, at 00:02:00.
        video.duration = 600000;
        TestRenderers.cast(video);
    }

    @After
    public void tearDown() {
        CastSession.getInstance().setPlaylist(new ArrayList<>());
        TestRenderers.stopAll();
    }

    /**
     * Polls for up to 15 s. Between checks it runs the main looper's queued tasks, so callbacks
     * from the renderer's threads reach the views. The closing assert fails the test if the
     * condition still does not hold at the deadline.
     */
    private static void waitUi(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void screenShowsPositionAndControlsTheRenderer() throws Exception {
        ActivityController<CastActivity> controller = Robolectric.buildActivity(CastActivity.class).setup();
        CastActivity activity = controller.get();
        TextView current = activity.findViewById(R.id.app_video_currentTime_l);
        assertEquals("clip", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Bedroom TV", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // The position text starts at 00:00:00. Any other value means a position report from the
        // renderer has reached the screen.
        waitUi(() -> !"00:00:00".contentEquals(current.getText()));

        LoopbackEngine.tap(activity.findViewById(R.id.app_video_play));
        // The clip is playing after setUp, so this tap on the play button should pause the
        // renderer.
        waitUi(() -> "PAUSED_PLAYBACK".equals(tv.getState()));

        SeekBar seekBar = activity.findViewById(R.id.app_video_seekBar);
        seekBar.setProgress(120000);
        // Invokes the listener directly, the way a finger lifting off the bar would. Setting the
        // progress alone does not send a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitUi(() -> tv.getPositionMs() == 120000);
        // 120000 ms is 2 minutes, which the hours:minutes:seconds position text shows as 00:02:00.
        waitUi(() -> "00:02:00".contentEquals(current.getText()));

        int before = tv.getVolume();
        // Only a change in the renderer's volume is checked, not its size or direction.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitUi(() -> tv.getVolume() != before);

        LoopbackEngine.tap(activity.findViewById(R.id.cast_quit));
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping quit only shows a confirmation dialog, found by its fragment tag. The renderer
        // stops only after the ensure button inside that dialog is tapped.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CastExitDialog");
        LoopbackEngine.tap(LoopbackEngine.find(dialog.getDialog().getWindow().getDecorView(), activity.getString(R.string.ensure)));
        waitUi(() -> "STOPPED".equals(tv.getState()));
        assertTrue(activity.isFinishing());
        // Quitting must also clear the current device kept by DlnaInfoProvider.
        assertEquals(null, DlnaInfoProvider.getInstance().getCurrentDevice());
    }

    @Test
    public void swipeUpOnTheRightHalfSetsTheRendererVolume() throws Exception {
        CastActivity activity = Robolectric.buildActivity(CastActivity.class).setup().get();
        int before = tv.getVolume();
        View box = activity.findViewById(R.id.app_cast_video_box);
        // Three quarters of the width lies in the right half of the box, where this test expects a
        // vertical swipe to change the volume.
        float x = box.getWidth() * 0.75f;
        long t = SystemClock.uptimeMillis();
        // The finger moves from 75% to 40% of the height in two moves and then lifts, an upward
        // swipe of 35% of the box. The events are 20 ms apart and share the down time t.
        float[] ys = {box.getHeight() * 0.75f, box.getHeight() * 0.6f, box.getHeight() * 0.4f, box.getHeight() * 0.4f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], x, ys[i], 0);
            box.dispatchTouchEvent(e);
            e.recycle();
        }
        // The label is read once, right after the gesture. The wait then requires the renderer's
        // volume to settle on exactly the percentage shown.
        String shown = ((TextView) activity.findViewById(R.id.tv_volume)).getText().toString();
        waitUi(() -> tv.getVolume() != before && shown.equals(tv.getVolume() + "%"));
        // The fast-seek panel staying hidden shows the vertical swipe was not taken as a seek.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_video_fast_rewind).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void holdingAFingerOnTheVideoKeepsTheRendererAudible() throws Exception {
        CastActivity activity = Robolectric.buildActivity(CastActivity.class).setup().get();
        int before = tv.getVolume();
        View box = activity.findViewById(R.id.app_cast_video_box);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.getWidth() * 0.75f, box.getHeight() * 0.5f, 0);
        box.dispatchTouchEvent(down);
        down.recycle();
        // Advances the clock by twice the tap timeout with no move or up event, so the down counts
        // as a hold rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() * 2L));
        waitUi(() -> tv.getVolume() != before);
        assertTrue(tv.getVolume() > 0);
    }

    private static DownloadTask task(String path, String name) {
        DownloadTask t = new DownloadTask();
        t.setPath(path);
        t.setName(name);
        // Every entry gets the same duration string, 300000.
        t.setDurationText("300000");
        return t;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the bar's buttons all fit on the 320 dp screen
    public void nextInThePlaylistPushesTheNextVideoToTheRenderer() throws Exception {
        // A real 1024-byte file backs the second entry. After the switch, the session must report
        // this same path.
        File second = folder.newFile("second.mp4");
        Files.write(second.toPath(), new byte[1024]);
        CastSession.getInstance().setPlaylist(Arrays.asList(
                task("/sdcard/clip.mp4", "clip"), task(second.getPath(), "second")));
        CastActivity activity = Robolectric.buildActivity(CastActivity.class).setup().get();

        LoopbackEngine.tap(activity.findViewById(R.id.video_play_next));
        // Only the file name at the end of the renderer's URI is compared, together with the
        // PLAYING state.
        waitUi(() -> tv.getUri() != null && tv.getUri().endsWith("/second.mp4") && "PLAYING".equals(tv.getState()));
        assertEquals("second", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(second.getPath(), CastSession.getInstance().getDevice().filePath);

        LoopbackEngine.tap(activity.findViewById(R.id.video_play_pre));
        waitUi(() -> tv.getUri().endsWith("/clip.mp4") && "PLAYING".equals(tv.getState()));

        // Full screen shows its own set of controls, and the next button there must reach the
        // renderer too.
        LoopbackEngine.tap(activity.findViewById(R.id.app_video_fullscreen));
        LoopbackEngine.tap(activity.findViewById(R.id.video_play_next_full)); // the full-screen twin
        waitUi(() -> tv.getUri().endsWith("/second.mp4") && "PLAYING".equals(tv.getState()));
    }

    @Test
    public void backSendsTheCastToTheFloatingWindow() {
        CastActivity activity = Robolectric.buildActivity(CastActivity.class).setup().get();
        // LocalBroadcastManager delivers through the main looper, so the receiver sees the intent
        // only once the looper is idled below.
        java.util.List<android.content.Intent> sent = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, android.content.Intent intent) {
                        sent.add(intent);
                    }
                }, new android.content.IntentFilter("broad_cast_launch_float_window"));

        LoopbackEngine.tap(activity.findViewById(R.id.iv_back));
        shadowOf(Looper.getMainLooper()).idle();

        // Back must start CastService, send exactly one float-window broadcast, set result code
        // 2003 and finish the activity.
        assertEquals(com.iqiyi.amoeba.cast.service.CastService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(1, sent.size());
        assertEquals(2003, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
