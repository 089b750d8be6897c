/*
 * Runs the screen where the user picks which local files to share, using the DownloadManager
 * singleton's task map as the selection. onCreate clears that map, refills it from the persisted
 * share list, then sets the title and buttons from the count. After that, the hosted
 * FilePickerTabFragment and the selected-files dialog report changes through updateSelectionState.
 * Add hands the selection to WebShareSender, while cancel empties the map and publishes an empty
 * nearby share list. The back key first unwinds the file browser or a secondary video or music
 * view before leaving, and DownloadManager.hasCache is true from onCreate until onDestroy.
 */
package com.iqiyi.amoeba.sharezone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.persistent.ShareFile;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.webshare.WebShareSender;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSharedFilePickActivity extends PausableActivity {
    /**
     * The title also acts as a button that opens the selected-files dialog, and its text and
     * highlight follow the selection count.
     */
    TextView titleView;
    Button cancelButton, addButton;
    /**
     * Created in onCreate or found by the "FileSelector" tag after recreation, then used by the
     * back, cancel and resume handlers.
     */
    private FilePickerTabFragment fileSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_share_pick);
        final View toolbarDivider = findViewById(R.id.toolbar_divider);
        toolbarDivider.setVisibility(View.GONE);
        titleView = findViewById(R.id.tv_page_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedFilesDialog dialog = new SelectedFilesDialog();
                // On dismiss, the tabs are updated from the dialog's selectionTracker so they
                // reflect what was changed in the dialog.
                dialog.setOnDismissListener(arg0 -> LocalSharedFilePickActivity.this.fileSelector.updateTabs(dialog.selectionTracker, false));
                dialog.setListener(new SelectedFilesDialog.SelectionListener() {
                    @Override
                    public void onRemoved(DownloadTask task) {
                        // Recounts from the task map so the title and buttons match what remains
                        // after the removal.
                        updateSelectionState(DownloadManager.getInstance().getTaskMap().values().size());
                    }

                    @Override
                    public void onCleared() {
                        updateSelectionState(DownloadManager.getInstance().getTaskMap().values().size());
                    }
                });
                dialog.show(LocalSharedFilePickActivity.this.getSupportFragmentManager(), "SelectSetDialog");
            }
        });
        TextView textAction = (TextView) findViewById(R.id.tv_action);
        textAction.setVisibility(View.GONE);
        findViewById(R.id.button_back).setOnClickListener(v -> onBackClick(v));
        addButton = findViewById(R.id.share_btn_add);
        addButton.setOnClickListener(v -> onAddClick(v));
        cancelButton = findViewById(R.id.share_cancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        // Paired with the reset in onDestroy, so it stays true for as long as this screen exists.
        DownloadManager.getInstance().hasCache = true;
        // Cleared before seeding so the map ends up holding exactly the persisted shares, not
        // leftovers from an earlier session.
        DownloadManager.getInstance().clearTasks();
        List<ShareFile> shareFiles = TransferRecordManager.getInstance().listShareFiles();
        if (shareFiles != null) {
            for (ShareFile file : TransferRecordManager.getInstance().listShareFiles()) {
                DownloadTask task = new DownloadTask();
                // The byte size comes from the file on disk (File.length gives 0 if the file is
                // gone), while the size text uses the size stored with the share record.
                File realFile = new File(file.getFilePath());
                task.setName(realFile.getName());
                task.setSize(realFile.length());
                task.setSizeText(MediaFileUtils.formatFileSize(file.getFileSize()));
                // The stored file note is shown in the duration slot.
                task.setDurationText(file.getFileNote());
                task.setPath(file.getFilePath());
                // QSV files take their display name from QsvDbManager by path instead of the
                // on-disk file name.
                if (MediaHelper.isQsv(task)) {
                    task.setName(QsvDbManager.getInstance().getDisplayName(task.getPath()));
                }
                // map the stored share type to the task's media type
                switch (file.getFileName()) {
                    case "audio":
                        task.setType(4);
                        break;
                    case "video":
                        task.setType(5);
                        break;
                    case "image":
                        task.setType(3);
                        break;
                    case "app":
                        task.setType(2);
                        break;
                    case "folder":
                        task.setType(0);
                        task.isFolder = true;
                        break;
                    // Unknown types get type 0 like folders but leave isFolder false.
                    default:
                        task.setType(0);
                        break;
                }
                DownloadManager.getInstance().addTask(task);
            }
        }
        // This is the same state logic as updateSelectionState, so keep the two in step. For
        // example, 3 seeded shares give an underlined "selected 3" title, both buttons enabled,
        // and 3 on the add button.
        final int selectedCount = DownloadManager.getInstance().getTaskMap().size();
        if (selectedCount == 0) {
            titleView.setText(R.string.select_file);
            setAddButtonState(addButton, false);
            setCancelButtonState(cancelButton, false);
            addButton.setText(getString(R.string.add_shared_files, 0));
        } else {
            titleView.setText(StringUtil.underlineText(getString(R.string.selected_file, selectedCount)));
            setAddButtonState(addButton, true);
            setCancelButtonState(cancelButton, true);
            addButton.setText(getString(R.string.add_shared_files, selectedCount));
        }
        setTitleHighlight(selectedCount > 0);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A null bundle means first creation, so the fragment is added once. After recreation the
        // fragment manager has already restored it, and adding it again would stack a second copy,
        // so it is looked up by the same tag.
        if (savedInstanceState == null) {
            // add FileSelector fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fileSelector = new FilePickerTabFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_sender_mode", true);
            args.putBoolean("is_checkbox_visible", true);
            fileSelector.setArguments(args);
            transaction.add(R.id.id_fragment_container_file_selector, fileSelector, "FileSelector");
            transaction.commit();
        } else {
            fileSelector = (FilePickerTabFragment) fragmentManager.findFragmentByTag("FileSelector");
        }
        // Set after both branches so that a new or a restored fragment routes count changes to
        // updateSelectionState.
        fileSelector.setChangeListener(this::onFilesChanged);
        // Refreshes the file browser's received-image data through TaskExecutor rather than inline
        // in onCreate.
        initFilePickerAsync();
    }

    private void onBackClick(View view) {
        handleBackKey();
    }


    private void onAddClick(View view) {
        onAddSharedFiles();
    }

    /**
     * Empties the shared selection, marks DownloadSelector dirty, publishes an empty list through
     * shareFileNearby and redraws every tab; the title and buttons are not reset here directly.
     */
    private void onCancelClick(View v) {
        DownloadManager.getInstance().clearTasks();
        DownloadSelector.dirty = true;
        AmoebaClient.getInstance().shareFileNearby(new ArrayList<>());
        fileSelector.refreshAllTabs();
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS3(), TrackingKeys.qkyxan);
    }

    private void onFilesChanged(int selectedCount) {
        this.updateSelectionState(selectedCount);
    }


    /**
     * Follows the same rules as the seeding block in onCreate. For example, 0 gives the plain
     * select-file title, both buttons disabled and 0 on the add button; 5 gives an underlined
     * "selected 5" title, both buttons enabled and 5 on the add button.
     */
    public void updateSelectionState(int selectedCount) {
        if (selectedCount > 0) {
            titleView.setText(StringUtil.underlineText(getString(R.string.selected_file, selectedCount)));
            setAddButtonState(addButton, true);
            setCancelButtonState(cancelButton, true);
            addButton.setText(getString(R.string.add_shared_files, selectedCount));
        } else {
            titleView.setText(R.string.select_file);
            setAddButtonState(addButton, false);
            addButton.setText(getString(R.string.add_shared_files, 0));
            setCancelButtonState(cancelButton, false);
        }
        setTitleHighlight(selectedCount > 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        QosReporter.getInstance().postPlayerStart(getPageTitle(), PrefsHolder.getInstance().getS3(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS4());
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.localSharePickPage;
    }

    @Override
    public void onPause() {
        super.onPause();
        QosReporter.getInstance().postTimeQos(getPageTitle(), getPageId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws every tab each time the screen returns to the foreground, so the checkboxes are
        // re-read from the current selection.
        fileSelector.refreshAllTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().hasCache = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all key-down events stop here and only back does
        // anything.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey();
        }
        return true;
    }


    /**
     * Checks the back cases in order. On tab 4, with a file browser away from its root, nothing
     * happens here. On tab 1 or 2, with the video or music fragment in view mode 2, that mode
     * drops to 1 and the screen stays; for example, back on tab 2 with music in mode 2 ends in
     * mode 1. Any other case leaves through onBackPressed.
     */
    private void handleBackKey() {
        if (fileSelector != null && fileSelector.viewPager != null
                && fileSelector.viewPager.getCurrentItem() == 4 && fileSelector.fileBrowserFragment != null) {
            if (!fileSelector.fileBrowserFragment.isAtRoot()) {
                return;
            }
        }
        if (fileSelector.viewPager.getCurrentItem() == 1
                && fileSelector.videoFragment != null && fileSelector.videoFragment.viewMode == 2) {
            fileSelector.videoFragment.setViewMode(1);
        } else if (fileSelector.viewPager.getCurrentItem() == 2
                && fileSelector.musicFragment != null && fileSelector.musicFragment.viewMode == 2) {
            fileSelector.musicFragment.setViewMode(1);
        } else {
            onBackPressed();
        }
    }

    /**
     * Reports the click, asks WebShareSender to send the current selection with its types, then
     * shows the success toast once that call returns, without checking any outcome.
     */
    protected void onAddSharedFiles() {
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.gxqWdgxTjan);
        WebShareSender.sendSelectedFilesWithType();
        ToastUtil.showShortToast(this, getString(R.string.add_shared_file_success));
    }

    @Override
    public void onBackPressed() {
        // Sets result code 10010 before leaving, so a caller that started this screen for a result
        // receives it.
        setResult(10010);
        super.onBackPressed();
    }

    @Override
    public String getCurrentTag() {
        return TrackingKeys.localSharePickTag;
    }

    private void initFilePickerAsync() {
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                initFilePicker();
            }
        };
        TaskExecutor.execute(action);
    }

    private void initFilePicker() {
        FilesBrowser.getInstance().updateReceiveImages(getApplicationContext());
    }


    /**
     * Enabled uses the cancel selector with blue text; disabled uses the unenabled shape with dark
     * grey text and blocks clicks.
     */
    private void setCancelButtonState(Button button, boolean blue) {
        if (blue) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.selector_bottom_text_cancel);
            button.setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.shape_bottom_text_unenable);
            button.setTextColor(getResources().getColor(R.color.darker_gray));
        }
    }

    /**
     * Enabled uses the common selector and disabled uses the grey one; the text stays white in
     * both states, so only the background shows the difference.
     */
    private void setAddButtonState(Button button, boolean red) {
        if (red) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.selector_bottom_text_common);
            button.setTextColor(getResources().getColor(R.color.white));
        } else {
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.selector_bottom_text_grey);
            button.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Any selection gives a blue-bordered background and blue text; no selection gives a white
     * background and the normal text colour.
     */
    private void setTitleHighlight(boolean highlight) {
        titleView.setBackgroundResource(highlight ? R.drawable.shape_selected_blue_border : R.color.white);
        titleView.setTextColor(getResources().getColor(highlight ? R.color.blue : R.color.color_text));
    }

    @Override
    public int getPageMode() {
        return 0;
    }
}
