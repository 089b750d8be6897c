/*
 * Robolectric tests for the home Play tab, which shows scanned videos as cards by folder, and for
 * VideoInCardActivity, which lists one card's videos. setUp writes two videos under Trips and one
 * under Lessons in external storage, after LoopbackEngine.consentingUser and freshScanner.
 * playTabCards launches the app from the launcher screen and polls until two card titles appear.
 * titles and moreOf scroll the list in 100-pixel steps, because a RecyclerView only holds child
 * views for the rows on screen. openCard taps a card's more, takes the recorded intent and builds
 * the activity from it, since Robolectric only records the start.
 */
package com.iqiyi.amoeba.ui.home.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The home Play tab shows the scanned video folders as cards; a card's "more" lists its videos. */
@RunWith(RobolectricTestRunner.class)
public class HomeVideoPlayFragmentTest {
    @Before
    public void setUp() throws Exception {
        LoopbackEngine.consentingUser();
        LoopbackEngine.freshScanner();
        // Two files in Trips and one in Lessons give the counts the tests rely on: two cards, and
        // 2 videos on the Trips card.
        for (String video : new String[]{"Trips/beach.mp4", "Trips/hills.mp4", "Lessons/algebra.mp4"}) {
            File file = new File(Environment.getExternalStorageDirectory(), video);
            file.getParentFile().mkdirs();
            // Each file is 64 * 1024 = 65536 zero bytes, so it has a non-zero size without being a
            // playable video.
            Files.write(file.toPath(), new byte[64 * 1024]);
        }
    }

    /** Starts the app from the launcher, as the phone does, and waits for the Play tab's cards. */
    private RecyclerView playTabCards() throws Exception {
        HomeActivity home = LoopbackEngine.homeAfter(LoopbackEngine.launch());
        RecyclerView cards = home.findViewById(R.id.recycler);
        // Up to 1000 rounds of a 10 ms looper idle plus a 10 ms sleep, about 20 seconds at most.
        // The sleep gives the scan's thread time to deliver. The loop stops once both folder
        // titles are seen.
        for (int i = 0; i < 1000 && titles(cards).size() < 2; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return cards;
    }

    /** The titles of all cards, read as a finger scrolls the list from the top to the end. */
    private static List<String> titles(RecyclerView cards) {
        List<String> titles = new ArrayList<>();
        // Each call starts from the top, so an earlier scroll cannot hide the first cards.
        cards.scrollToPosition(0);
        do {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < cards.getChildCount(); i++) {
                TextView title = cards.getChildAt(i).findViewById(R.id.tv_title);
                // A card can stay on screen across several scroll steps, so titles already
                // recorded are skipped. Children without a tv_title are ignored.
                if (title != null && !titles.contains(title.getText().toString())) {
                    titles.add(title.getText().toString());
                }
            }
        } while (cards.canScrollVertically(1) && scrolled(cards));
        return titles;
    }

    /**
     * The scroll is done as a side effect. It always returns true so it can sit in the loop
     * condition after canScrollVertically.
     */
    private static boolean scrolled(RecyclerView cards) {
        cards.scrollBy(0, 100);
        return true;
    }

    /** Scrolls the cards from the top until the card's "more" is wholly on the screen, and returns it. */
    private static View moreOf(RecyclerView cards, String title) {
        cards.scrollToPosition(0);
        Rect shown = new Rect();
        // At most 100 steps of 100 pixels; after that the test fails and names the missing title.
        for (int step = 0; step < 100; step++) {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < cards.getChildCount(); i++) {
                TextView name = cards.getChildAt(i).findViewById(R.id.tv_title);
                View more = cards.getChildAt(i).findViewById(R.id.tv_more);
                // getGlobalVisibleRect is true when any part of the view shows. Requiring the
                // visible height to equal the full height means the list edge does not clip the
                // button, so the tap lands on it.
                if (name != null && title.contentEquals(name.getText()) && more.getGlobalVisibleRect(shown)
                        && shown.height() == more.getHeight()) {
                    return more;
                }
            }
            cards.scrollBy(0, 100);
        }
        throw new AssertionError("no card " + title);
    }

    /** Taps the card's "more" and opens the screen it asks for. */
    private VideoInCardActivity openCard(String title) throws Exception {
        LoopbackEngine.tap(moreOf(playTabCards(), title));
        // The tap only records the start on the application's shadow. The next started intent must
        // name VideoInCardActivity.
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoInCardActivity.class.getName(), more.getComponent().getClassName());
        // The activity is built from the recorded intent, so it gets the card's extras, and is
        // taken through its setup lifecycle.
        VideoInCardActivity card = Robolectric.buildActivity(VideoInCardActivity.class, more).setup().get();
        ShadowLooper.idleMainLooper();
        return card;
    }

    @Test
    public void thePlayTabShowsACardPerScannedFolderAtStart() throws Exception {
        List<String> titles = titles(playTabCards());
        assertTrue(titles.toString(), titles.contains("Trips"));
        assertTrue(titles.toString(), titles.contains("Lessons"));
    }

    @Test
    public void aCardsMoreOpensItsVideos() throws Exception {
        VideoInCardActivity card = openCard("Trips");
        RecyclerView videos = card.findViewById(R.id.recycler_view);
        // Trips holds beach.mp4 and hills.mp4, so 2 items and a hidden empty placeholder.
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals(View.GONE, card.findViewById(R.id.empty_holder).getVisibility());
    }

    /** On a card's screen the user selects every video, deletes them and goes back. */
    @Test
    public void aCardsVideosAreSelectedAllDeletedAndBackLeaves() throws Exception {
        VideoInCardActivity card = openCard("Trips");
        RecyclerView videos = card.findViewById(R.id.recycler_view);
        // a folder's videos show as a grid: a long press on a picture starts the selection
        videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_shortcut).performLongClick();
        // Idling runs what the long press posted before select all and delete are tapped.
        ShadowLooper.idleMainLooper();
        LoopbackEngine.tap(card.findViewById(R.id.iv_select_all));
        LoopbackEngine.tap(card.findViewById(R.id.iv_delete));
        // Delete asks for confirmation in the dialog tagged MultiDeleteDialog; its ensure button
        // carries out the deletion.
        DialogFragment confirm = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("MultiDeleteDialog");
        LoopbackEngine.tap(confirm.getView().findViewById(R.id.ensure));
        // The adapter can still hold items when the tap returns. The loop allows up to 500 rounds
        // of 10 ms idling plus 10 ms sleep, about 10 seconds, for it to empty.
        for (int i = 0; i < 500 && videos.getAdapter().getItemCount() > 0; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        assertEquals(0, videos.getAdapter().getItemCount());
        File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
        // Checks the files are gone from disk, not only from the list.
        assertFalse(new File(trips, "beach.mp4").exists());
        assertFalse(new File(trips, "hills.mp4").exists());
        // Back must finish the card screen; isFinishing turns true once finish has been called.
        LoopbackEngine.tap(card.findViewById(R.id.btn_back));
        assertTrue(card.isFinishing());
    }
}
