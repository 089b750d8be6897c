/*
 * Robolectric tests for CopyUrlPopup, which shows copied text above a list of saved search keys
 * read from FileDbManager. setUp empties the database and saves two keys: "cartoon" at time 1000
 * and a URL at 2000. It also builds a bare FragmentActivity to host the popup. popup builds the
 * popup from the current key list, with a listener that only records clicked keywords, and shown
 * places it below an anchor and idles until the rows are bound. The tests compare the shown rows,
 * the recorded clicks and savedKeys, which rereads the database after each change.
 */
package com.iqiyi.amoeba.ui.home.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CopyUrlPopupTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
        // The manager is a singleton kept across tests, so the old keys are cleared before the two
        // known ones are saved.
        FileDbManager.getInstance().clearSearchKeys();
        // The times 1000 and 2000 fix the order. The URL is newer, so a newest-first list shows it
        // at position 0 and "cartoon" at position 1.
        FileDbManager.getInstance().saveSearchKey(new HistoryItem("cartoon", 1000L));
        FileDbManager.getInstance().saveSearchKey(new HistoryItem("http://videos.example.test", 2000L));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Reads the keys back from the database with an empty query, so the asserts see what was
     * stored and not only what the adapter shows.
     */
    private static List<String> savedKeys() {
        List<String> keys = new ArrayList<>();
        for (HistoryItem item : FileDbManager.getInstance().querySearchKeys("")) {
            keys.add(item.name);
        }
        return keys;
    }

    /**
     * Clicks append the keyword to clicked, and the edit and delete callbacks do nothing. Any row
     * removal seen in the tests therefore comes from the popup itself.
     */
    private CopyUrlPopup popup(String copied, List<String> clicked) {
        return new CopyUrlPopup(activity, copied, FileDbManager.getInstance().querySearchKeys(""), v -> { },
                new HistoryAdapter.HistoryListener() {
                    @Override
                    public void onItemClick(View v, int position, String keyword) {
                        clicked.add(keyword);
                    }

                    @Override
                    public void onEdit(View v, int position, String keyword) {
                    }

                    @Override
                    public void onDelete(View v, int position) {
                    }
                });
    }

    /** Shows the popup below the top of the screen, as the browser shows it below its address box, and lays it out. */
    private RecyclerView shown(CopyUrlPopup popup) {
        View anchor = new View(activity);
        // The anchor spans the width and is one pixel high. Idling lets it be laid out before the
        // popup is placed relative to it.
        activity.setContentView(anchor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        shadowOf(Looper.getMainLooper()).idle();
        popup.showBelow(anchor);
        // The second idle lets the RecyclerView bind its rows, so findViewHolderForAdapterPosition
        // returns a holder for positions 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();
        return popup.getContentView().findViewById(R.id.history_keys);
    }

    @Test
    public void suggestionsShowTheCopiedUrlAndTheSearchHistoryNewestFirst() {
        List<String> clicked = new ArrayList<>();
        CopyUrlPopup popup = popup("http://copied.example.test/watch", clicked);
        View content = popup.getContentView();
        // Non-empty copied text shows the copy row; the second test passes "" and expects GONE.
        assertEquals(View.VISIBLE, content.findViewById(R.id.copy_container).getVisibility());
        assertEquals("http://copied.example.test/watch", ((TextView) content.findViewById(R.id.copy_content)).getText().toString());

        RecyclerView list = shown(popup);
        // 2 rows, one for each saved key; the newest, the URL, comes first.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("http://videos.example.test", ((TextView) first.findViewById(R.id.tv_key)).getText().toString());
        // Tapping the key text of row 0 must report that row's keyword through onItemClick.
        LoopbackEngine.tap(first.findViewById(R.id.tv_key));
        assertEquals("http://videos.example.test", clicked.get(0));
    }

    @Test
    public void deletingAHistoryRowRemovesItFromTheDatabaseAndClearingEmptiesIt() {
        CopyUrlPopup popup = popup("", new ArrayList<>());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.copy_container).getVisibility());

        RecyclerView list = shown(popup);
        // Position 1 is "cartoon", the older key. Deleting it leaves only the URL, both in the
        // adapter and in the database.
        LoopbackEngine.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, savedKeys().size());
        assertEquals("http://videos.example.test", savedKeys().get(0));

        // Clearing asks first: the dialog tagged clear must be confirmed with its ensure button.
        // After that the database holds no keys and the key section is hidden.
        LoopbackEngine.tap(popup.getContentView().findViewById(R.id.key_clear));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("clear");
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.ensure));
        assertEquals(0, savedKeys().size());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.key_container).getVisibility());
    }
}
