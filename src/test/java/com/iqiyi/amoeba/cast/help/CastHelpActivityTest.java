/*
 * Opens CastHelpActivity and checks that its help text holds the expected heading loaded from the
 * assets, that the title shows the tutorial string, and that the back button finishes the
 * activity.
 */
package com.iqiyi.amoeba.cast.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cast help page shows the help text from the app's assets under its title.
 */
@RunWith(RobolectricTestRunner.class)
public class CastHelpActivityTest {
    @Test
    public void showsTheHelpText() {
        CastHelpActivity activity = Robolectric.buildActivity(CastHelpActivity.class).setup().get();
        String help = ((TextView) activity.findViewById(R.id.cast_help_text)).getText().toString();
        // The help text doubles as the failure message, so a mismatch prints what was actually
        // loaded.
        assertTrue(help, help.contains("Cast to a TV"));
        assertEquals(activity.getString(R.string.cast_help_tutorial),
                ((TextView) activity.findViewById(R.id.cast_page_title)).getText().toString());
        LoopbackEngine.tap(activity.findViewById(R.id.button_back));
        assertTrue(activity.isFinishing());
    }
}
