package com.iqiyi.amoeba.ui.home.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the app class joins the build with the START issue; until then the plain Application hosts the test
@Config(application = android.app.Application.class)
public class CopyUrlPopupTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
        FileDbManager.getInstance().clearSearchKeys();
        FileDbManager.getInstance().saveSearchKey(new HistoryItem("cartoon", 1000L));
        FileDbManager.getInstance().saveSearchKey(new HistoryItem("http://videos.example.test", 2000L));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static List<String> savedKeys() {
        List<String> keys = new ArrayList<>();
        for (HistoryItem item : FileDbManager.getInstance().querySearchKeys("")) {
            keys.add(item.name);
        }
        return keys;
    }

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

    private static RecyclerView laidOut(CopyUrlPopup popup) {
        RecyclerView list = popup.getContentView().findViewById(R.id.history_keys);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void suggestionsShowTheCopiedUrlAndTheSearchHistoryNewestFirst() {
        List<String> clicked = new ArrayList<>();
        CopyUrlPopup popup = popup("http://copied.example.test/watch", clicked);
        View content = popup.getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.copy_container).getVisibility());
        assertEquals("http://copied.example.test/watch", ((TextView) content.findViewById(R.id.copy_content)).getText().toString());

        RecyclerView list = laidOut(popup);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("http://videos.example.test", ((TextView) first.findViewById(R.id.tv_key)).getText().toString());
        first.performClick();
        assertEquals("http://videos.example.test", clicked.get(0));
    }

    @Test
    public void deletingAHistoryRowRemovesItFromTheDatabaseAndClearingEmptiesIt() {
        CopyUrlPopup popup = popup("", new ArrayList<>());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.copy_container).getVisibility());

        RecyclerView list = laidOut(popup);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, savedKeys().size());
        assertEquals("http://videos.example.test", savedKeys().get(0));

        popup.confirmClearHistory();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("clear");
        dialog.getView().findViewById(R.id.ensure).performClick();
        assertEquals(0, savedKeys().size());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.key_container).getVisibility());
    }
}
