/*
 * Lists received files in a file picker fragment set to receiver mode, with an edit mode in which
 * the selection held by the DownloadManager singleton can be shared or deleted. File index rescans
 * and deletions run on TaskExecutor, and their results come back to the UI thread. Clicking a
 * file, finishing a permission request, or a state change from WlanReceiveManager all lead to
 * ShareHelper.shareFile with the stored filePath and request code 107. turnOnTransfer starts a
 * polling loop on pollHandler that watches the transfer status until Wi-Fi is found off, and
 * onDestroy cancels that loop and unregisters the listener.
 */
package com.iqiyi.amoeba.receive;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.TransferState.InitStatus;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.listener.SystemListener.WifiState;
import com.iqiyi.amoeba.ui.ShareHelper;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class ReceiveActivity extends PausableActivity implements WlanReceiveManager.StateListener {

    private FilePickerTabFragment fileSelector;
    /**
     * Set when a file is clicked or transfer state changes; notifyTransferUpdated consumes it and
     * clears it, so one update triggers at most one share.
     */
    private boolean transferUpdated;
    /**
     * Path of the last clicked file, reused when sharing resumes after a transfer update or a
     * permission grant.
     */
    public String filePath;
    /**
     * Carries only the transfer polling callbacks, so onDestroy can cancel all of them at once.
     */
    private final Handler pollHandler = new Handler();

    private TextView titleText;
    private View editBar;
    private TextView selectedText;
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);
        titleText = findViewById(R.id.tv_page_title);
        findViewById(R.id.toolbar_divider).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.received_files));

        findViewById(R.id.button_back).setOnClickListener(view -> onBackClick(view));

        findViewById(R.id.cancel).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id.share).setOnClickListener(view -> onShareClick(view));
        findViewById(R.id.delete).setOnClickListener(view -> onDeleteClick(view));

        editBar = (View) findViewById(R.id.file_edit);

        selectedText = findViewById(R.id.selected);
        selectedText.setText(R.string.select_file);

        // Empties any selection left over in the singleton before this screen starts showing
        // checkboxes and counts.
        DownloadManager.getInstance().clearTasks();

        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        // On a fresh start the picker is created with sender mode and checkboxes off; after
        // recreation the restored fragment is looked up by the same "FileSelector" tag, so a
        // second copy is never added.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();

            fileSelector = new FilePickerTabFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_sender_mode", false);
            arguments.putBoolean("is_checkbox_visible", false);
            fileSelector.setArguments(arguments);

            ft.add(R.id.id_fragment_container_file_selector, fileSelector, "FileSelector");
            ft.commit();
        } else {
            fileSelector = (FilePickerTabFragment) fm.findFragmentByTag("FileSelector");
        }
        selectedText.setOnClickListener(view -> onSelectClick(view));
        // Selection count changes update the select label through applyStatusBarColor.
        fileSelector.setChangeListener(count -> onSelectionCountChanged(count));
        fileSelector.setTransferListener((fileInfo, previewView) -> onFileClick(fileInfo, previewView));

        // Registers for onChange and onSelectModeChanged callbacks; removed again in onDestroy.
        WlanReceiveManager.getInstance(getApplication()).addStateListener(this);

        refreshFileIndexAsync();
    }

    private void onBackClick(View view) {
        handleBack();
    }

    private void onCancelClick(View view) {
        applyEditMode(false);
    }

    private void onShareClick(View view) {
        shareSelectedFiles();
    }

    private void onDeleteClick(View view) {
        deleteSelectedFiles();
    }

    private void onSelectClick(View view) {
        // The dialog edits the selection in the DownloadManager directly, so each removal or clear
        // recomputes the label from the task map size instead of a stored count.
        SelectedFilesDialog selectDialog = new SelectedFilesDialog();
        selectDialog.setOnDismissListener(dialog -> onSelectSetDismissed(selectDialog, dialog));
        selectDialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                applyStatusBarColor(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                applyStatusBarColor(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });
        selectDialog.show(getSupportFragmentManager(), "SelectSetDialog");
    }

    private void onSelectSetDismissed(SelectedFilesDialog selectDialog, DialogInterface dialog) {
        // On dismiss the picker tabs are refreshed from the dialog's selection tracker to reflect
        // items removed there.
        fileSelector.updateTabs(selectDialog.selectionTracker, false);
    }

    private void onSelectionCountChanged(int count) {
        applyStatusBarColor(count);
    }

    private void onFileClick(DownloadTask fileInfo, Drawable previewView) {
        // Marks a pending share so that a later transfer-state change can repeat the share of this
        // same path.
        transferUpdated = true;
        filePath = fileInfo.getPath();
        ShareHelper.shareFile(this, filePath, 107);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFileIndexAsync();
        if (fileSelector != null) {
            // Restores the photo list scroll position after a 500 ms delay, once the fragment has
            // had time to lay out its lists.
            new Handler().postDelayed(() -> refreshFileSelector(), 500);
        }
    }

    private void refreshFileSelector() {
        fileSelector.restorePhotoScrollPosition();
    }

    @Override
    public String getPageTitle() {
        return PrefsHolder.getInstance().getS2();
    }

    /**
     * A count of 3, for example, shows the underlined selected-files text with 3 and the blue
     * border style; 0 or less restores the plain select prompt.
     */
    public void applyStatusBarColor(int count) {
        if (count > 0) {
            selectedText.setText(StringUtil.underlineText(getString(R.string.selected_file, count)));
        } else {
            selectedText.setText(R.string.select_file);
        }
        setSelectedStyle(count > 0);
    }

    private void setSelectedStyle(boolean isSelected) {
        selectedText.setBackgroundResource(isSelected ? R.drawable.shape_selected_blue_border : R.color.white);
        selectedText.setTextColor(getResources().getColor(isSelected ? R.color.blue : R.color.color_text));
    }

    private void shareSelectedFiles() {
        // Shares every task in the manager, or shows a toast when nothing is selected.
        if (DownloadManager.getInstance().getAllTasks().isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
        } else {
            FileActions.shareFiles(this, DownloadManager.getInstance().getAllTasks());
        }
    }

    private void deleteSelectedFiles() {
        // Deletion runs only after the user confirms; the picked list passed back is ignored
        // because performDelete takes the tasks from the manager.
        FileActions.confirmDeleteFiles(this, DownloadManager.getInstance().getAllTasks(), filePath -> onFilesPicked(filePath));
    }

    private void onFilesPicked(List<?> pickedFiles) {
        deleteInBackground();
    }

    private void deleteInBackground() {
        // The per-type change summary is taken on the UI thread before the background task takes
        // the tasks, so it describes the selection as it was at confirmation and is later used to
        // refresh the tabs.
        FileChange fileChange = DownloadManager.getInstance().countByType();
        TaskExecutor.execute(() -> performDelete(fileChange));
    }

    /**
     * Runs on a TaskExecutor thread; the database removal happens off the UI thread and the
     * outcome is handed back with runOnUiThread.
     */
    private void performDelete(FileChange fileChange) {
        List<DownloadTask> selected = DownloadManager.getInstance().takeAllTasks();
        List<DownloadTask> unSupported = FileActions.removeFilesFromDb(this, selected);
        runOnUiThread(() -> onDeleteFinished(selected, unSupported, fileChange));
    }

    private void onDeleteFinished(List<DownloadTask> selected, List<DownloadTask> unSupported, FileChange fileChange) {
        // If every selected file is unsupported, only the notice is shown and edit mode stays on.
        // With 5 selected and 2 unsupported, the notice is shown, no toast appears, and edit mode
        // is closed. With none unsupported, the toast gives the full selected count, which is 0
        // for an empty selection.
        if (selected.size() == unSupported.size() && selected.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, unSupported);
            return;
        }
        if (unSupported.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, unSupported);
        }
        if (unSupported.isEmpty()) {
            ToastUtil.showShortToast(this, getString(R.string.file_delete_with_number, selected.size() - unSupported.size()));
        }
        onSelectModeChanged(false);
        fileSelector.updateTabs(fileChange, false);
        refreshFileIndexAsync();
    }

    @Override
    public void onSelectModeChanged(boolean visible) {
        editMode = visible;
        applyEditMode(editMode);
    }

    /**
     * Turning edit mode off also clears the manager's selection and refreshes every tab, so
     * checkboxes never reappear with stale state. Each direction posts its own tracking click.
     */
    private void applyEditMode(boolean isEditMode) {
        if (isEditMode) {
            fileSelector.setCheckboxVisible(true);
            editBar.setVisibility(View.VISIBLE);
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.CLICK_RECEIVE_EDIT_ON);
        } else {
            DownloadManager.getInstance().clearTasks();
            fileSelector.refreshAllTabs();
            editBar.setVisibility(View.GONE);
            fileSelector.setCheckboxVisible(false);
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.CLICK_RECEIVE_EDIT_OFF);
        }
    }

    /**
     * Back is routed through handleBack; true is returned for every key code.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return true;
    }

    /**
     * Back first leaves edit mode, then returns the video tab (index 1) or music tab (index 2)
     * from view mode 2 to view mode 1, and only otherwise closes the activity.
     */
    private void handleBack() {
        if (editBar.getVisibility() == View.VISIBLE) {
            applyEditMode(false);
        } else if (fileSelector.viewPager.getCurrentItem() == 1 && fileSelector.videoFragment != null && fileSelector.videoFragment.viewMode == 2) {
            fileSelector.videoFragment.setViewMode(1);
        } else if (fileSelector.viewPager.getCurrentItem() == 2 && fileSelector.musicFragment != null && fileSelector.musicFragment.viewMode == 2) {
            fileSelector.musicFragment.setViewMode(1);
        } else if (fileSelector != null && fileSelector.viewPager != null && fileSelector.viewPager.getCurrentItem() == 4 && fileSelector.fileBrowserFragment != null && !fileSelector.fileBrowserFragment.isAtRoot()) {

        } else {
            onBackPressed();
        }
    }

    /**
     * Rescans received images on a background thread; called on create, on resume and after
     * deletions.
     */
    private void refreshFileIndexAsync() {
        TaskExecutor.execute(() -> scanFiles());
    }

    private void scanFiles() {
        FilesBrowser.getInstance().updateReceiveImages(getApplicationContext());
    }

    /**
     * Marks the status TURING_ON, sets result 1000 with the update flag for the caller, configures
     * the client, tries an immediate share, and schedules the first status poll 10 seconds later.
     */
    @Override
    public void turnOnTransfer() {
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);
        transferUpdated = true;
        Intent data = new Intent();
        data.putExtra("update_transfer_status", transferUpdated);
        setResult(1000, data);

        AmoebaClient.getInstance().configure(true, true);
        notifyTransferUpdated();

        pollHandler.postDelayed(() -> pollTransferStatus(), 10000);
        AmoebaApplication.getInstance().createNetworkAp();
    }

    /**
     * Polls every second while the status is TURING_ON or SUCCESS. It stops once the activity is
     * not paused and the connection mode reports Wi-Fi OFF: the status is then set to OFF and the
     * caller is told through result 1000. It also stops as soon as the status becomes anything
     * else.
     */
    private void pollTransferStatus() {
        InitStatus status = TransferState.getInstance().getStatus();

        if (status == InitStatus.TURING_ON || status == InitStatus.SUCCESS) {
            WifiState wifiState = TransferState.getInstance().getConnectionMode();

            if (!paused && wifiState == WifiState.OFF) {
                TransferState.getInstance().setStatus(InitStatus.OFF);

                transferUpdated = true;
                Intent data = new Intent();
                data.putExtra("update_transfer_status", transferUpdated);
                setResult(1000, data);
                notifyTransferUpdated();
            } else {
                pollHandler.postDelayed(() -> pollTransferStatus(), 1000);
            }
        }
    }

    /**
     * Shares only while HomeHelper reports a connection and an update is pending, then clears the
     * flag so repeated calls do not share again.
     */
    private void notifyTransferUpdated() {
        if (HomeHelper.isConnected()) {
            if (transferUpdated) {
                ShareHelper.shareFile(this, filePath, 107);
                transferUpdated = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 102 rechecks the location permissions directly instead of relying on the result
        // code, then follows the same path as a runtime permission reply.
        if (requestCode == 102) {
            handlePermissionResult(PermissionUtil.hasAllPermissions(this, HomeActivity.locationPermissions));
        }
    }

    /**
     * @param grantResults 对应申请权限数组返回的PackageManager.PERMISSION_GRANTED或者PackageManager.PERMISSION_DENIED
     * @return 返回所有权限是否都通过
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array counts as not granted; Android delivers one when the permission
        // request is interrupted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int grant : grantResults) {
            if (grant == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isAllGranted = allPermissionsGranted(grantResults);
        if (requestCode == 102) {
            handlePermissionResult(isAllGranted);
        }
    }

    /**
     * If all permissions are granted and location service is on, the stored path is shared, or
     * nothing happens when no file has been clicked yet. A denial shows the access dialog.
     */
    private void handlePermissionResult(boolean isAllGranted) {
        if (isAllGranted) {
            if (PermissionUtil.checkLocationService(this)) {
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }
                ShareHelper.shareFile(this, filePath, 107);
            }
        } else {
            HomeHelper.showAccessDialog(this, false);
        }
    }

    @Override
    public void onChange() {
        // Reacts only while this activity is the one held as current, so a background instance
        // does not start a share.
        if (ActivityHolder.getInstance().getActivity() instanceof ReceiveActivity) {
            notifyTransferUpdated();
        }
    }

    @Override
    public Class<?> getRedirectClass() {
        return ListPasswordActivity.class;
    }

    @Override
    public int getPageMode() {
        return 1;
    }

    @Override
    protected void onDestroy() {
        // Cancels pending polls and unregisters the listener before destruction, so no callback
        // reaches a destroyed activity.
        pollHandler.removeCallbacksAndMessages(null);
        WlanReceiveManager.getInstance(getApplication()).removeStateListener(this);
        super.onDestroy();
    }

}
