/*
 * Lays out an anchor view 300 px from the left of a plain activity and opens a FileMenuPopup at it
 * with no position. It checks the popup window's x against the anchor's location in the window
 * plus an offset of -30 dp.
 */
package com.iqiyi.amoeba.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.iqiyi.amoeba.common.data.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FileMenuPopupTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void withoutPositionOpensThirtyDpLeftOfTheAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(10, 10);
        lp.leftMargin = 300;
        root.addView(anchor, lp);
        activity.setContentView(root);
        // Lays out the root by hand so that the anchor has a position in the window before the
        // popup reads it.
        root.layout(0, 0, 640, 900);

        DownloadTask task = new DownloadTask();
        task.setPath("/sdcard/Movies/film.mp4");
        FileMenuPopup popup = new FileMenuPopup(activity, FileMenuPopup.FLAG_MASK_BASIC, task, false);
        // With a null position, the popup places itself relative to the anchor.
        popup.showAt(anchor, null);

        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The x offset is -30dp, converted to pixels once.
        assertEquals(at[0] + popup.dpToPx(activity, -30), params.x);
    }
}
