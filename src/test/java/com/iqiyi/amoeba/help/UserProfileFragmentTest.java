/*
 * Checks the avatar carousel in the user profile page, reading the fragment's avatarId,
 * avatarRecycler and avatarLayoutManager fields directly. Each test opens the profile activity,
 * lets the main looper settle, and finds which avatar is selected and whether it is drawn at full
 * scale. Selection is driven through avatarLayoutManager.selectAvatar, and idling afterwards lets
 * the scroll finish before the checks.
 */
package com.iqiyi.amoeba.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {

    /**
     * Builds and sets up the activity, then idles 100 ms so the fragment placed in the container
     * has laid out its avatar list.
     */
    private UserProfileFragment open() {
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (UserProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.id_fragment_container);
    }

    /**
     * Returns the row view at an adapter position, which exists only once that position has been
     * laid out.
     */
    private static View avatar(UserProfileFragment fragment, int position) {
        return fragment.avatarRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theSavedAvatarOpensCentredAndFullSize() {
        // Stores the avatar before opening, so the fragment starts from the saved choice rather
        // than its default.
        AppPreferences.getInstance().setAvatarId(3);
        UserProfileFragment fragment = open();
        assertEquals(3, fragment.avatarId);
        // A scale of 1 within 0.01 means the avatar is the centred, full-size one.
        assertEquals(1f, avatar(fragment, 3).getScaleX(), 0.01f);
    }

    @Test
    public void selectingAnOffCentreAvatarCentresItAndKeepsIt() {
        UserProfileFragment fragment = open();
        fragment.avatarLayoutManager.selectAvatar(2);
        // Two seconds of looper time let the scroll to the chosen avatar finish before the
        // selection is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, fragment.avatarId);
        assertEquals(1f, avatar(fragment, 2).getScaleX(), 0.01f);
    }

    @Test
    @Config(qualifiers = "w480dp")
    public void theFirstAvatarCentredOnAWideScreenIsTheOneSelected() {
        // Saved avatar 2 makes selecting 0 a real change of choice.
        AppPreferences.getInstance().setAvatarId(2);
        UserProfileFragment fragment = open();
        fragment.avatarLayoutManager.selectAvatar(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, fragment.avatarId);
        assertEquals(1f, avatar(fragment, 0).getScaleX(), 0.01f);
    }
}
