/*
 * Shows RatingDialogFragment for GuideType.MENU in a plain FragmentActivity and checks two of its
 * buttons: "later" removes the dialog, while confirming a low rating opens the feedback dialog.
 */
package com.iqiyi.amoeba.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {
    private FragmentActivity activity;
    private RatingDialogFragment rating;

    @Before
    public void setUp() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        rating = RatingDialogFragment.newInstance(GuideType.MENU);
        rating.show(activity.getSupportFragmentManager(), "RatingDialog");
        // show commits its fragment transaction asynchronously; idling the main looper runs it so
        // getView is non-null in each test.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notNowClosesTheRatingDialog() {
        assertEquals(activity.getString(R.string.rating_dialog_title_rating),
                ((TextView) rating.getView().findViewById(R.id.dialog_title)).getText().toString());
        LoopbackEngine.tap(rating.getView().findViewById(R.id.bt_later));
        // No fragment under the tag passed to show means the dialog was dismissed and removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
    }

    @Test
    public void aLowRatingSubmittedAsksForFeedback() {
        // A rating of 2 with the market score set to 4 is expected to lead to the feedback dialog.
        AppPreferences.getInstance().setRatingParamsMarketScore(4);
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(2);
        LoopbackEngine.tap(rating.getView().findViewById(R.id.bt_confirm));

        // The feedback dialog is looked up by its own tag and must be an AmobaDialog.
        AmobaDialog feedback = (AmobaDialog) activity.getSupportFragmentManager().findFragmentByTag("FeedbackDialog");
        assertNotNull(feedback);
        assertEquals(activity.getString(R.string.feedback_dialog_title),
                ((TextView) feedback.getView().findViewById(R.id.title)).getText().toString());
    }
}
