/*
 * Shows the hide-filter guide popup at the bottom of an activity's decor view and checks that the
 * popup's window carries the anchor's window token. The popup is built from the application
 * context, not from the activity.
 */
package com.iqiyi.amoeba.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HideFilterGuidePopupTest {

    @Test
    public void showsInTheAnchorsWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        HideFilterGuidePopup popup = new HideFilterGuidePopup(activity.getApplicationContext());
        popup.showAtBottom(anchor);

        // The popup window takes its token from the anchor; without one it cannot be added.
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(anchor.getWindowToken(), params.token);
    }
}
