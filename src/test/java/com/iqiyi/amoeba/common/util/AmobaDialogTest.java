/*
 * Shows an AmobaDialog that has only a message and two buttons in a bare FragmentActivity, then
 * taps the positive button. It checks that only the positive callback ran, exactly once, and that
 * the dialog fragment was removed.
 */
package com.iqiyi.amoeba.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AmobaDialogTest {

    @Test
    public void positiveButtonCallsBackAndCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicInteger confirmed = new AtomicInteger();
        AtomicInteger cancelled = new AtomicInteger();
        AmobaDialog dialog = new AmobaDialog()
                .setMessage("Delete 3 files?")
                .setPositiveButton("Delete", confirmed::incrementAndGet)
                .setNegativeButton("Cancel", cancelled::incrementAndGet);
        dialog.show(activity.getSupportFragmentManager(), "confirm");
        // Runs the pending fragment transaction so that the dialog's view exists.
        ShadowLooper.idleMainLooper();

        View root = dialog.getView();
        assertEquals("Delete 3 files?", ((TextView) root.findViewById(R.id.content)).getText().toString());
        // No title was set, so the title view is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.title).getVisibility());
        LoopbackEngine.tap(root.findViewById(R.id.ensure));
        // The removal is committed on the main looper; idling runs it before the fragment lookup.
        ShadowLooper.idleMainLooper();

        assertEquals(1, confirmed.get());
        assertEquals(0, cancelled.get());
        // The tag passed to show is gone from the fragment manager once the dialog has closed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm"));
    }
}
