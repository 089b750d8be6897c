/*
 * Registers a loopback renderer under a display name, opens PlayerActivity on a patterned video
 * file, and taps the cast button. It then waits on background work until the device list fills and
 * the renderer reports PLAYING. The test checks that the URI the renderer received is a loopback
 * HTTP address ending with the file's name, that fetching it returns the exact bytes written, and
 * that the cast control screen was started for a result. The nested shadow gives every SurfaceView
 * a 1280x720 frame and is also listed in PlayerActivityTest's config. Renderers added here are
 * stopped after each test.
 */
package com.iqiyi.amoeba.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbenia.player.kakuplayer.ShadowKakuBaseMediaPlayer;
import com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader;
import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.TestRenderers;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.dlna.LoopbackRenderer;

/**
 * Casting from the player: its cast button lists the loopback TV, picking it sends the local
 * video's URL (served by the app) to the TV, which plays it, and the cast control screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorbenia.player.kakuplayer", "com.iqiyi.octopus", "com.iqiyi.amoeba.player"},
        shadows = {ShadowKakuBaseMediaPlayer.class, ShadowKakuMediaInfoReader.class,
                PlayerCastTest.ShadowSizedSurfaceView.class})
public class PlayerCastTest {

    /** Robolectric's surface holder has no frame (null); a shown video surface has its size. */
    @Implements(SurfaceView.class)
    public static class ShadowSizedSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so every getHolder() call returns the same object with the
         * same fixed frame.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Stops every renderer added by the test so none is still advertised when the next test
        // starts.
        TestRenderers.stopAll();
    }

    @Test
    public void castButtonSendsThePlayingVideoToThePickedTv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().markPrivacyAgreed();
        // The list is expected to show the renderer under exactly this name.
        LoopbackRenderer tv = TestRenderers.add("Living Room TV");

        byte[] bytes = new byte[160_000];
        // A repeating pattern (for example, i = 9 gives 279, stored as 23) that the fetch below
        // must return byte for byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        File media = new File(folder.getRoot(), "holiday.mp4");
        Files.write(media.toPath(), bytes);
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", media.getPath());
        intent.putExtra("file_name", media.getName());
        intent.putExtra("is_video", true);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surfacePlayer);
        // As in PlayerActivityTest.start(), the surface size is passed in by hand.
        activity.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();

        View castButton = activity.findViewById(R.id.iv_player_cast);
        assertEquals(View.VISIBLE, castButton.getVisibility());
        LoopbackEngine.tap(castButton);
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        RecyclerView list = popup.getContentView().findViewById(R.id.cast_device_list);
        // Device rows appear asynchronously, so this waits until exactly one row, the loopback TV,
        // is listed.
        waitUi(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Living Room TV", ((TextView) row.findViewById(R.id.tv_cast_device)).getText().toString());
        // The tap is sent to the list itself at the row's centre; getLeft and getTop are relative
        // to the list, so the list's touch handling routes it to that row.
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);

        // Sending the URL and starting playback happen off the main thread, so this polls until
        // the renderer reports it.
        waitUi(() -> "PLAYING".equals(tv.getState()));
        assertTrue(tv.getUri().startsWith("http://127.0.0.1:"));
        assertTrue(tv.getUri().endsWith("/holiday.mp4"));
        // the TV fetches the phone's file from the URL it was given
        try (InputStream in = new URL(tv.getUri()).openStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads the whole response, which is served by the app from the file on disk.
            in.transferTo(buf);
            assertArrayEquals(bytes, buf.toByteArray());
        }
        // The cast control screen is started for a result from the player; this reads the first
        // such start that was recorded.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CastActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    private static void tap(View view, float x, float y) {
        // The down and up events share one down time, with the up 50 ms later, so they read as a
        // single short tap.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Recycling after dispatch returns the events to MotionEvent's pool.
        down.recycle();
        up.recycle();
    }

    private static void waitUi(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 15 s of real time, running the main looper before every 50 ms sleep so
        // posted work can move the condition along.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more, so a timeout fails here with an assertion rather than passing
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}
