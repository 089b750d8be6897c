package com.iqiyi.amoeba.ui.home.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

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

/** SCREENS-08/09: the home Play tab shows the scanned video folders as cards; a card's "more" lists its videos. */
@RunWith(RobolectricTestRunner.class)
public class HomeVideoPlayFragmentTest {
    @Before
    public void setUp() throws Exception {
        LoopbackEngine.consentingUser();
        LoopbackEngine.freshScanner();
        for (String video : new String[]{"Trips/beach.mp4", "Trips/hills.mp4", "Lessons/algebra.mp4"}) {
            File file = new File(Environment.getExternalStorageDirectory(), video);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[64 * 1024]);
        }
    }

    /** Starts the app from the launcher, as the phone does, and waits for the Play tab's cards. */
    private RecyclerView playTabCards() throws Exception {
        HomeActivity home = LoopbackEngine.homeAfter(LoopbackEngine.launch());
        RecyclerView cards = home.findViewById(R.id.recycler);
        for (int i = 0; i < 1000 && titles(cards).size() < 2; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return cards;
    }

    private static List<String> titles(RecyclerView cards) {
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void thePlayTabShowsACardPerScannedFolderAtStart() throws Exception {
        List<String> titles = titles(playTabCards());
        assertTrue(titles.toString(), titles.contains("Trips"));
        assertTrue(titles.toString(), titles.contains("Lessons"));
    }

    @Test
    public void aCardsMoreOpensItsVideos() throws Exception {
        RecyclerView cards = playTabCards();
        View trips = cards.getChildAt(titles(cards).indexOf("Trips"));
        trips.findViewById(R.id.tv_more).performClick();
        ShadowLooper.idleMainLooper();

        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoInCardActivity.class.getName(), more.getComponent().getClassName());
        VideoInCardActivity card = Robolectric.buildActivity(VideoInCardActivity.class, more).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView videos = card.findViewById(R.id.recycler_view);
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals(View.GONE, card.findViewById(R.id.empty_holder).getVisibility());
    }
}
