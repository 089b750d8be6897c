/*
 * Walks the background cast flow through real activities under Robolectric, with a connected
 * loopback renderer playing a clip. Leaving CastActivity by its back button must add a
 * CastFloatView to the window manager's views. Tapping that bubble must start CastActivity and
 * remove it, and quitting through the exit dialog must remove it for good. Bubbles are found by
 * scanning the shadow window manager's views, and the main looper is idled after each UI step so
 * posted work runs before the asserts.
 */
package com.iqiyi.amoeba.cast.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.TestRenderers;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The cast in the background: leaving the control screen puts the cast bubble on the home screen,
 * tapping it opens the control screen again, and quitting the cast takes the bubble away.
 */
@RunWith(RobolectricTestRunner.class)
public class CastFloatWindowTest {

    @Before
    public void setUp() {
        // The library keeps one instance per process: receivers of home screens of earlier tests
        // would get this test's broadcast too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // FloatWindowManager is a singleton, so a bubble left behind by a failed assert would
        // otherwise be found by the next test's scan.
        FloatWindowManager.getInstance().removeFloatView();
        TestRenderers.stopAll();
    }

    private static List<View> overlays(Context context) {
        // Robolectric's shadow of the window manager records the views added to it, which is where
        // the bubble overlay ends up.
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Returns the first CastFloatView among the attached views, or null when no bubble is
     * attached.
     */
    private static CastFloatView bubble(Context context) {
        for (View v : overlays(context)) {
            if (v instanceof CastFloatView) return (CastFloatView) v;
        }
        return null;
    }

    /**
     * A down and an up at the same point (10,10), 50 ms apart with no move between them; both
     * events are recycled after dispatch.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void backgroundCastShowsTheBubbleThatReturnsToTheCastScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WelcomeActivity.isInitialized = true; // home is opened by the welcome flow
        // Grants the storage, phone-state and location permissions up front so no permission
        // request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The bubble is an overlay window, which needs the draw-over-other-apps permission.
        ShadowSettings.setCanDrawOverlays(true);
        TestRenderers.startAndConnect("Kitchen TV");
        // the TV plays the video the app cast to it
        TestRenderers.cast(new CastVideo("http://127.0.0.1:9/clip.mp4", "clip", "/sdcard/clip.mp4"));

        // HomeActivity is created first so it is running when the cast screen is left.
        Robolectric.buildActivity(HomeActivity.class).setup().get();
        CastActivity cast = Robolectric.buildActivity(CastActivity.class).setup().get();
        LoopbackEngine.tap(cast.findViewById(R.id.iv_back));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cast.isFinishing());

        CastFloatView bubble = bubble(app);
        // The bubble's content must be visible, not merely attached.
        assertEquals(View.VISIBLE, bubble.contentView.getVisibility());

        tap(bubble);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the started intent instead of launching it, so the reopened cast
        // screen is built by hand below from that intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CastActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(bubble(app));

        // back to the background; the cast screen opened again as its notification does, and quit
        CastActivity again = Robolectric.buildActivity(CastActivity.class, opened).setup().get();
        LoopbackEngine.tap(again.findViewById(R.id.iv_back));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bubble(app) != null);
        // A fresh CastActivity is opened once more, this time to quit through the exit dialog.
        CastActivity last = Robolectric.buildActivity(CastActivity.class).setup().get();
        LoopbackEngine.tap(last.findViewById(R.id.cast_quit));
        shadowOf(Looper.getMainLooper()).idle();
        // The quit button shows a dialog fragment tagged CastExitDialog; its confirm button is
        // found by the R.string.ensure text and tapped.
        DialogFragment dialog = (DialogFragment) last.getSupportFragmentManager().findFragmentByTag("CastExitDialog");
        LoopbackEngine.tap(LoopbackEngine.find(dialog.getDialog().getWindow().getDecorView(), last.getString(R.string.ensure)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.isFinishing());
        // Confirming the quit finishes the screen and leaves no bubble behind.
        assertNull(bubble(app));
    }
}
