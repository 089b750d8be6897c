/*
 * Checks the search screen that SendActivity opens, using file and search helpers shared with
 * SearchActivityTest. In the first test, three files are stored and "beach" is typed. Checking a
 * result's box adds a task to the DownloadManager singleton, and unchecking it removes that task.
 * The second test starts the loopback engine and writes a ShareMessage hello on a socket to port
 * 9455, as a nearby phone would. It then waits until the cue asks the user to pick a receiver.
 */
package com.iqiyi.amoeba.search;

import static com.iqiyi.amoeba.search.SearchActivityTest.names;
import static com.iqiyi.amoeba.search.SearchActivityTest.row;
import static com.iqiyi.amoeba.search.SearchActivityTest.shown;
import static com.iqiyi.amoeba.search.SearchActivityTest.store;
import static com.iqiyi.amoeba.search.SearchActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The search SendActivity opens, with the receivers panel to send the picked files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SearchSendableActivityTest {

    /**
     * Collects the names of every task held by the DownloadManager singleton, in the order
     * getAllTasks returns them; the test reads this list as the current pick.
     */
    private static List<String> queued() {
        List<String> names = new ArrayList<>();
        for (DownloadTask task : DownloadManager.getInstance().getAllTasks()) {
            names.add(task.getName());
        }
        return names;
    }

    @Test
    public void foundFilesArePickedForTheReceiversPanel() throws Exception {
        long now = System.currentTimeMillis();
        store("beach.mp4", 1024, now, 5);
        store("beach.pdf", 1024, now, 12);
        store("notes.pdf", 1024, now, 12);
        // Empties the shared task list, so the equality checks below see only what this test
        // checks and unchecks.
        DownloadManager.getInstance().clearTasks();

        // SendActivity starts it without extras
        SearchSendableActivity page = Robolectric.buildActivity(SearchSendableActivity.class).setup().get();
        Fragment receivers = page.getSupportFragmentManager().findFragmentByTag("Receivers");
        assertNotNull(receivers);
        // indexOfChild returns -1 unless the fragment's view is a direct child of the receivers
        // container.
        assertTrue(((ViewGroup) page.findViewById(R.id.id_fragment_container_receivers)).indexOfChild(receivers.getView()) >= 0);

        type(page, "beach");
        // notes.pdf is stored too but does not match "beach", so only the two beach files are
        // expected.
        assertEquals(names("beach.mp4", "beach.pdf"), shown(page));
        CheckBox box = row(page, "beach.pdf").findViewById(R.id.iv_select);
        // LoopbackEngine.tap throws on a hidden view, and a disabled box would ignore the touch.
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isEnabled());
        LoopbackEngine.tap(box);
        assertEquals(List.of("beach.pdf"), queued());
        LoopbackEngine.tap(row(page, "beach.pdf").findViewById(R.id.iv_select));
        // A second tap on the same row's box undoes the pick, leaving an empty list.
        assertEquals(List.of(), queued());
    }

    @Test
    public void oneReceiverNearbyIsOfferedForTheSend() throws Exception {
        LoopbackEngine.start();
        // start() returns only once port 9455 accepts connections, so this socket can connect.
        // try-with-resources closes it before the finally block stops the engine.
        try (Socket peer = new Socket("127.0.0.1", 9455)) {
            SearchSendableActivity page = Robolectric.buildActivity(SearchSendableActivity.class).setup().get();
            // a single phone nearby says hello, as the receiving app does
            ShareMessage hello = new ShareMessage("peer0001");
            hello.item.name = "Peer phone";
            hello.clientId = "peer0001";
            peer.getOutputStream().write(hello.toBytes());

            TextView cue = page.findViewById(R.id.tv_cue);
            // waitFor idles the main looper and polls for up to 15 seconds, then fails with
            // "timeout".
            LoopbackEngine.waitFor(() -> page.getString(R.string.cue_click_to_select_send).contentEquals(cue.getText()));
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_peer_list).getVisibility());
        } finally {
            // Stopping in finally resets the engine's service, listeners and transfer state even
            // when an assertion fails.
            LoopbackEngine.stop();
        }
    }
}
