/*
 * Covers LocalSharedFilePickActivity with real files in a temporary folder. check() does what a
 * picker tab does: it adds a DownloadTask to DownloadManager and tells the "FileSelector" fragment
 * the count changed. The add button then stores the pick through TransferRecordManager, which
 * sharedPaths reads back. A second page must start from that stored list, and removing a row in
 * its SelectedFilesDialog lowers the count. setUp initialises the databases and starts the
 * loopback engine; tearDown stops it.
 */
package com.iqiyi.amoeba.sharezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.sdk.persistent.ShareFile;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalSharedFilePickActivityTest {
    /**
     * JUnit deletes this folder and its files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        FileDbManager.getInstance().init(app);
        TransferRecordManager.getInstance().initDatabase(app);
        LoopbackEngine.start();
    }

    @After
    public void tearDown() throws Exception {
        LoopbackEngine.stop();
    }

    /**
     * Writes zeroed bytes, so file.length() equals bytes; for example, trip.mp4 is 4096 bytes.
     */
    private File newFile(String name, int bytes) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** What a picker tab does when the user checks a file: the task joins the selection and the count is reported. */
    private static void check(LocalSharedFilePickActivity activity, File file, int type) {
        DownloadTask task = new DownloadTask();
        task.setName(file.getName());
        task.setPath(file.getAbsolutePath());
        // The size is taken from the file on disk, so it matches what newFile wrote.
        task.setSize(file.length());
        task.setType(type);
        DownloadManager.getInstance().addTask(task);
        ((FilePickerTabFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelector")).notifyCountChanged();
    }

    /**
     * Gives the stored file paths in listShareFiles order.
     */
    private static List<String> sharedPaths() {
        List<String> paths = new ArrayList<>();
        for (ShareFile f : TransferRecordManager.getInstance().listShareFiles()) {
            paths.add(f.getFilePath());
        }
        return paths;
    }

    @Test
    public void chosenFilesStayInTheShareListAndARemovedOneLeavesIt() throws Exception {
        File video = newFile("trip.mp4", 4096);
        File doc = newFile("notes.pdf", 1024);
        LocalSharedFilePickActivity picker = Robolectric.buildActivity(LocalSharedFilePickActivity.class).setup().get();
        check(picker, video, 5);
        check(picker, doc, 10);
        // The add button is enabled once the two checks are reported.
        assertTrue(picker.addButton.isEnabled());

        LoopbackEngine.tap(picker.addButton);
        // Saving finishes off the main thread, so the test polls, failing after 15 seconds.
        LoopbackEngine.waitFor(() -> sharedPaths().size() == 2);
        assertTrue(sharedPaths().contains(video.getAbsolutePath()));
        assertTrue(sharedPaths().contains(doc.getAbsolutePath()));

        // opened again, the page starts from the stored share list
        LocalSharedFilePickActivity again = Robolectric.buildActivity(LocalSharedFilePickActivity.class).setup().get();
        // The label is formatted with the stored count, 2, before anything is checked on this
        // page.
        assertEquals(again.getString(R.string.add_shared_files, 2), again.addButton.getText().toString());
        LoopbackEngine.tap(again.titleView);
        // Runs the main looper so the dialog is added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        SelectedFilesDialog dialog = (SelectedFilesDialog) again.getSupportFragmentManager().findFragmentByTag("SelectSetDialog");
        // the dialog groups the selection on a worker thread; its row of the video has a remove button
        View rows = dialog.getView().findViewById(R.id.recyler);
        LoopbackEngine.waitFor(() -> rowOf(rows, "trip.mp4") != null);
        LoopbackEngine.tap(rowOf(rows, "trip.mp4").findViewById(R.id.remove));
        dialog.dismiss();
        // Idling lets the dismissal's work run before the label is read again, now with a count of
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(again.getString(R.string.add_shared_files, 1), again.addButton.getText().toString());

        LoopbackEngine.tap(again.addButton);
        LoopbackEngine.waitFor(() -> sharedPaths().size() == 1);
        // Only the document is left, so the single stored path is its path.
        assertEquals(doc.getAbsolutePath(), sharedPaths().get(0));
    }

    /** The list row (the view holding a remove button) that shows the given name, or null. */
    private static View rowOf(View root, String name) {
        // Searches depth first, in child order. On a TextView showing the name, it climbs parents
        // until a view contains a remove button. It returns that view, or null if the top is
        // reached without one. For example, the "trip.mp4" label yields its row.
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (v.getParent() instanceof View && v.findViewById(R.id.remove) == null) {
                v = (View) v.getParent();
            }
            return v.findViewById(R.id.remove) != null ? v : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) root).getChildAt(i), name);
                // The first matching child wins, so later rows with the same name are never
                // reached.
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
