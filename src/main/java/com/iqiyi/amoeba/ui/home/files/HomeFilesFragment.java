/*
 * Shows the home files tab: with storage permission it embeds or reattaches a file picker child
 * fragment, and without it shows the logo and permission tips instead. A file picked there goes to
 * onFileChosen, which keeps it in currentFile and, depending on the TransferState status, starts
 * receiving and creates a group, asks the user first, or opens SendActivity at once. While a group
 * is being created, the WlanReceiveManager state callback onChange sends the kept file.
 * groupCreating is cleared on pause and after each send attempt that gets past the tab check, so
 * later state changes do nothing.
 */
package com.iqiyi.amoeba.ui.home.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

public class HomeFilesFragment extends TrackedFragment implements WlanReceiveManager.StateListener {

    private ImageView logoView;
    private TextView permissionTipsView;
    private View filesContentView;
    /**
     * Null until refreshContent runs with storage permission granted, which is why the public
     * methods below check it before use.
     */
    public FilePickerTabFragment fileSelector;
    public boolean sendMode;
    /**
     * Keeps the last picked file across the asynchronous group creation so onChange can still send
     * it; cleared only once SendActivity has been launched.
     */
    private DownloadTask currentFile;

    // true while the checkbox mode still has to be switched on for the next selection
    public boolean pendingTransfer = true;
    // set while a group is being created; the pending file is sent once the state changes
    public boolean groupCreating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null && activity.getApplication() != null) {
            // Registering makes onChange fire on state changes. It must be matched by
            // removeStateListener in onDestroy to keep the manager from holding this fragment.
            WlanReceiveManager.getInstance(activity.getApplication()).addStateListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = view.findViewById(R.id.logo);
        permissionTipsView = view.findViewById(R.id.permission_tips);
        filesContentView = view.findViewById(R.id.files_content);
        refreshContent();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Activity activity = getActivity();
        if (activity != null && activity.getApplication() != null) {
            WlanReceiveManager.getInstance(activity.getApplication()).removeStateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A state change that arrives while paused therefore no longer sends the kept file.
        groupCreating = false;
    }

    @Override
    protected
    @LayoutRes
    int getLayoutId() {
        return R.layout.fragment_home_tab_files;
    }

    @SuppressWarnings("WeakerAccess")
    public void refreshContent() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without permission no selector is created here and only the logo and tips are shown.
        if (HomeHelper.hasStoragePermission(activity)) {
            FragmentManager fm = getChildFragmentManager();
            if (fm == null) {
                return;
            }
            // Reuses the selector under the "FileSelector" tag whenever one is already attached.
            // This tag must match the one used when adding it below.
            if (fm.findFragmentByTag("FileSelector") != null) {
                fileSelector = (FilePickerTabFragment) fm.findFragmentByTag("FileSelector");
                // The listener is set again on a reused selector so that picks reach this fragment
                // instance.
                fileSelector.setTransferListener((file, drawable) -> {
                    handleFileSelected(file, drawable);
                });
            } else {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fileSelector = new FilePickerTabFragment();
                fileSelector.setTransferListener((file, drawable) -> {
                    handleFileSelected(file, drawable);
                });
                Bundle arguments = new Bundle();
                arguments.putBoolean("is_sender_mode", true);
                arguments.putBoolean("is_checkbox_visible", false);
                fileSelector.setArguments(arguments);
                fragmentTransaction.add(R.id.files_content, fileSelector, "FileSelector");
                fragmentTransaction.commit();
            }
            if (fileSelector != null) {
                fileSelector.setCheckboxVisible(false);
            }
            filesContentView.setVisibility(View.VISIBLE);
            permissionTipsView.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            // Picker page changes are forwarded to switchTab so the host's status bar colour
            // follows the page.
            fileSelector.setChangeListener(this::onTabRequested);
        } else {
            logoView.setVisibility(View.VISIBLE);
            permissionTipsView.setVisibility(View.VISIBLE);
            filesContentView.setVisibility(View.GONE);
        }
    }

    private void handleFileSelected(DownloadTask file, Drawable drawable) {
        onFileChosen(file, drawable);
    }

    private void onTabRequested(int pageState) {
        switchTab(pageState);
    }

    @Nullable
    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.rpageSyLl;
    }

    /**
     * Entering send mode clears queued DownloadManager tasks and shows checkboxes only while
     * pendingTransfer is true; leaving it always clears and re-arms the flag. For example, calls
     * true, true, false, true clear tasks on the first, skip the second, and clear on the third
     * and fourth.
     */
    public void setSelectMode(boolean sendMode) {
        if (fileSelector == null) {
            return;
        }
        this.sendMode = sendMode;

        if (sendMode) {
            if (pendingTransfer) {
                DownloadManager.getInstance().clearTasks();
                fileSelector.setCheckboxVisible(sendMode);
                pendingTransfer = false;
            }
        } else {
            pendingTransfer = true;
            DownloadManager.getInstance().clearTasks();
            fileSelector.setCheckboxVisible(sendMode);
        }
    }

    public void updateTabs(FileChange fileChange, boolean forceReload) {
        if (fileSelector != null) {
            fileSelector.updateTabs(fileChange, forceReload);
        }
    }

    private void switchTab(int pageState) {
        Activity activity = getActivity();
        if (activity != null) {
            ((HomeActivity) activity).applyStatusBarColor(pageState);
        }
    }

    public boolean hasSelection() {
        return fileSelector != null && fileSelector.isCurrentPageSelected();
    }

    public void setSortMode(int sortBy) {
        if (fileSelector != null) {
            fileSelector.onSortTypeChanged(sortBy);
        }
    }

    /**
     * The file is stored before the activity check, so it is remembered even when the fragment is
     * detached.
     */
    public void onFileChosen(DownloadTask file, Drawable drawable) {
        this.currentFile = file;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only a BitmapDrawable can supply a thumbnail; any other drawable leaves the file's
        // thumbnail as it was.
        if (drawable instanceof BitmapDrawable) {
            file.setThumbnail(((BitmapDrawable) drawable).getBitmap());
        }
        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        // In INIT the group is created right away; the file is sent later from onChange once the
        // state changes.
        if (status == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(activity);
            startCreatingGroup(activity);
        } else if (status == TransferState.InitStatus.OFF || status == TransferState.InitStatus.TURING_ON) {
            // ask the user before creating a group while it is switched off
            new AlertDialog.Builder(activity).setMessage(R.string.alert_create_group_off).setPositiveButton(android.R.string.ok, (di, i) -> {
                onGroupDialogOk(activity, di, i);
            }).setNegativeButton(android.R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            // Any other status means a group is ready, so the file is sent immediately.
            sendFileToActivity(activity, file);
        }
    }

    private void onGroupDialogOk(Activity activity, DialogInterface dialogInterface, int i) {
        startCreatingGroup(activity);
    }

    private void startCreatingGroup(Activity activity) {
        // Set before createGroup so a state change fired during creation already finds the flag
        // on.
        groupCreating = true;
        HomeHelper.createGroup(activity);
    }

    private void sendFileToActivity(Activity activity, DownloadTask file) {
        final FragmentActivity host = getActivity();
        if (host != null && file != null) {
            if (host instanceof HomeActivity) {
                // Only sends while the files tab is selected; returning here keeps both
                // groupCreating and currentFile, so a later onChange can try again.
                if (((HomeActivity) host).selectedNavId != R.id.navigation_files) {
                    return;
                }
            }
            AlogLogger.debug("AMB_FILE_HomeFilesManagerFragmen", file.getPath());
            // Both the permission check and a non-empty path are required; if either fails nothing
            // is queued, currentFile stays, but groupCreating is still cleared below, so the file
            // is not retried on later state changes.
            if (HomeHelper.ensureStoragePermission(activity, 103) && !TextUtils.isEmpty(file.getPath())) {
                // The file is queued in DownloadManager before SendActivity starts, and its path
                // is also passed as an extra.
                DownloadManager.getInstance().addTask(file);
                Intent intent = new Intent(activity, SendActivity.class);
                intent.putExtra("path", file.getPath());
                intent.putExtra("isShare", true);
                startActivity(intent);
                currentFile = null;
            }
            groupCreating = false;
        }
    }

    @Override
    public void onChange() {
        // Called by WlanReceiveManager on each state change; ignored unless a group creation
        // started here. A null activity makes sendFileToActivity do nothing.
        if (groupCreating) {
            sendFileToActivity(getActivity(), currentFile);
        }
    }

}
