/*
 * Checks SelectedFilesDialog against the tasks selected in the DownloadManager singleton. The
 * dialog shows them in groups; removing a row reaches both the manager and the listener; the clear
 * button empties the manager and reports once; and with nothing selected the dialog does not stay
 * added. Each test starts from an emptied manager, because the singleton keeps tasks between
 * tests.
 */
package com.iqiyi.amoeba.filepicker.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectedFilesDialogTest {
    /**
     * Real files on disk back each selected task, and the folder is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects what the dialog reports through its listener, so the test can check each call.
     */
    private final List<DownloadTask> removed = new ArrayList<>();
    private int cleared;

    @Before
    public void setUp() {
        DownloadManager.getInstance().clearTasks();
    }

    /**
     * Writes a real file of the given size and adds a matching task with type 3 to the manager,
     * which is what the dialog lists.
     */
    private DownloadTask selectFile(String name, int bytes) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        DownloadTask task = new DownloadTask();
        task.setName(name);
        task.setPath(file.getAbsolutePath());
        task.setSize(bytes);
        task.setType(3);
        DownloadManager.getInstance().addTask(task);
        return task;
    }

    private SelectedFilesDialog showDialog() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectedFilesDialog dialog = SelectedFilesDialog.newInstance(true);
        dialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onCleared() {
                cleared++;
            }

            @Override
            public void onRemoved(DownloadTask downloadTask) {
                removed.add(downloadTask);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "selected");
        // The groups are built on a worker thread and handed back to the main thread.
        for (int i = 0; i < 100 && (dialog.adapter == null || dialog.adapter.getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void removesOneFileThenClearsTheRest() throws Exception {
        DownloadTask first = selectFile("a.jpg", 10);
        DownloadTask second = selectFile("b.jpg", 20);
        SelectedFilesDialog dialog = showDialog();
        // a.jpg and b.jpg end up in a single group row.
        assertEquals(1, dialog.adapter.getItemCount());

        // A row's remove button reports to the listener the dialog gives the group adapter.
        dialog.adapter.deleteListener.onItemDelete(first, 0, null);
        // The removed task is gone from the manager, the other one stays, and the listener heard
        // of the removal exactly once.
        assertFalse(DownloadManager.getInstance().containsTask(first));
        assertTrue(DownloadManager.getInstance().containsTask(second));
        assertEquals(1, removed.size());
        assertEquals(first, removed.get(0));

        LoopbackEngine.tap(dialog.getView().findViewById(R.id.clear));
        shadowOf(Looper.getMainLooper()).idle();
        // Clear empties the whole task map and calls onCleared exactly once.
        assertTrue(DownloadManager.getInstance().getTaskMap().isEmpty());
        assertEquals(1, cleared);
    }

    @Test
    public void nothingIsShownWithoutSelection() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectedFilesDialog dialog = SelectedFilesDialog.newInstance(true);
        dialog.show(activity.getSupportFragmentManager(), "selected");
        shadowOf(Looper.getMainLooper()).idle();
        // setUp left nothing selected, so once the looper runs the dialog is no longer added to
        // the activity.
        assertFalse(dialog.isAdded());
    }
}
