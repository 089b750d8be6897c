/*
 * Lets the user pick files to share. A FilePickerTabFragment shows the tabs, but the selection
 * itself lives in the DownloadManager singleton's task map, and its size drives the title, the
 * bottom bar and the guide popup. DownloadManager.shareMode is set to true in onCreate and back to
 * false in onDestroy. The back key, the back button and the ensure button all end in
 * onBackPressed, which sends the task map through WebShareSender: nearby sharing with result 10010
 * in share-area mode, plain sharing otherwise. FilesBrowser initialisation is handed to
 * TaskExecutor from onCreate.
 */
package com.iqiyi.amoeba.webshare;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.wlanplay.R;

public class SharedFilePickActivity extends PausableActivity {
    private Button ensureButton;
    private Button cancelButton;
    private View pickContainer;
    private TextView titleView;
    private TextView actionView;
    private int selectCount = 0;
    private FilePickerTabFragment fileSelector;
    /**
     * Read from the "share_area_mode" extra; it is passed to the fragment as is_shared_mode and
     * picks which WebShareSender method onBackPressed calls.
     */
    private boolean shareAreaMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_share_pick);
        shareAreaMode = getIntent().getBooleanExtra("share_area_mode", false);
        findViewById(R.id.toolbar_divider).setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.tv_page_title);
        actionView = findViewById(R.id.tv_action);
        ensureButton = findViewById(R.id.btn_ensure);
        cancelButton = findViewById(R.id.btn_cancel);
        View backBtn = findViewById(R.id.button_back);
        backBtn.setOnClickListener(v -> onBackButtonClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        pickContainer = findViewById(R.id.id_container_pick);
        // The task map may already hold selections when the page opens, so the count starts from
        // its size rather than from zero.
        int initialSelectCount = DownloadManager.getInstance().getTaskMap().size();
        titleView.setOnClickListener(v -> showSelectDialog(v));
        updateSelectionCount(initialSelectCount);
        ensureButton = (Button) findViewById(R.id.btn_ensure);
        ensureButton.setOnClickListener(v -> onEnsureClick(v));
        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is created and tagged "FileSelector". After recreation the
        // FragmentManager restores it, so it is looked up by that tag instead of being added a
        // second time.
        if (savedInstanceState == null) {
            FragmentTransaction trans = fm.beginTransaction();
            fileSelector = new FilePickerTabFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_sender_mode", true);
            args.putBoolean("is_shared_mode", shareAreaMode);
            args.putBoolean("is_checkbox_visible", true);
            fileSelector.setArguments(args);
            trans.add(R.id.id_fragment_container_file_selector, fileSelector, "FileSelector");
            trans.commit();
        } else {
            fileSelector = (FilePickerTabFragment) fm.findFragmentByTag("FileSelector");
        }
        // Set after both branches because a restored fragment must also report changes to this
        // activity instance.
        fileSelector.setChangeListener(count -> onSelectionChanged(count));
        actionView.setOnClickListener(v -> onShareClick(v));

        loadFilesAsync();
        // Stays true for as long as this activity lives; onDestroy resets it.
        DownloadManager.getInstance().shareMode = true;
    }

    private void onBackButtonClick(View v) {
        handleBackPress();
    }

    /**
     * Empties the whole selection, then refreshes the tabs so their checkboxes match, and zeroes
     * the count, which hides the bottom bar.
     */
    private void onCancelClick(View v) {
        DownloadManager.getInstance().clearTasks();
        fileSelector.refreshAllTabs();
        updateSelectionCount(0);
    }

    private void showSelectDialog(View v) {
        SelectedFilesDialog fragment = new SelectedFilesDialog();
        fragment.setOnDismissListener(dialog -> onDialogDismiss(fragment, dialog));
        // Both callbacks recount from the task map instead of adjusting the old count, so the
        // shown number follows whatever the dialog removed.
        fragment.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                SharedFilePickActivity.this.updateSelectionCount(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                SharedFilePickActivity.this.updateSelectionCount(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });
        fragment.show(getSupportFragmentManager(), "SelectSetDialog");
    }

    /**
     * When the dialog closes, the tabs are synced with the dialog's selectionTracker so removals
     * made there show in the lists.
     */
    private void onDialogDismiss(SelectedFilesDialog fragment, DialogInterface dialog) {
        fileSelector.updateTabs(fragment.selectionTracker, false);
    }

    /**
     * Confirming goes through onBackPressed, so the selection is sent the same way as when the
     * user presses back.
     */
    private void onEnsureClick(View v) {
        onBackPressed();
    }

    private void onSelectionChanged(int count) {
        updateSelectionCount(count);
    }

    /**
     * Clears every selected task and refreshes the tabs, then reports a clearSelectionClick using
     * page keys from PrefsHolder. Unlike onCancelClick, it does not call updateSelectionCount
     * itself.
     */
    private void onShareClick(View v) {
        DownloadManager.getInstance().clearTasks();
        fileSelector.refreshAllTabs();
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(),
                PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.clearSelectionClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().shareMode = false;
    }

    /**
     * The parameter shadows the field. With 3 the title shows selected_file formatted with 3 and
     * underlined, the bar appears, the ensure button reads add_shared_files with 3, and the guide
     * popup is scheduled. With 0 or less the plain title returns and the bar is hidden.
     */
    public void updateSelectionCount(int selectCount){
        if (selectCount > 0) {
            titleView.setText(StringUtil.underlineText(getString(R.string.selected_file, selectCount)));
            pickContainer.setVisibility(View.VISIBLE);
            ensureButton.setText(this.getString(R.string.add_shared_files, selectCount));
            scheduleGuidePopup();
        } else {
            titleView.setText(R.string.select_file);
            pickContainer.setVisibility(View.GONE);
        }
        updateTitleStyle( selectCount > 0);
    }

    /**
     * Selected state uses a blue border and blue text; otherwise the background is white with the
     * normal text colour.
     */
    private void updateTitleStyle(boolean isSelected) {
        titleView.setBackgroundResource(isSelected ? R.drawable.shape_selected_blue_border : R.color.white);
        titleView.setTextColor(getResources().getColor(isSelected ? R.color.blue : R.color.color_text));
    }

    /**
     * Returns true for every key, so all key presses are consumed here. Only back does anything,
     * through handleBackPress.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return true;
    }

    private void handleBackPress() {
        // the tab at index 4 consumes back itself until it can exit
        if (fileSelector != null && fileSelector.viewPager != null
                && fileSelector.viewPager.getCurrentItem() == 4
                && fileSelector.fileBrowserFragment != null
                && !fileSelector.fileBrowserFragment.isAtRoot()) {
            return;
        }

        // On tab 1 or tab 2, if that fragment is in viewMode 2, back switches it to viewMode 1 and
        // the page stays open. Otherwise the page closes through onBackPressed.
        if (fileSelector.viewPager.getCurrentItem() == 1 && fileSelector.videoFragment != null && fileSelector.videoFragment.viewMode == 2) {
            fileSelector.videoFragment.setViewMode(1);
        } else if (fileSelector.viewPager.getCurrentItem() == 2 && fileSelector.musicFragment != null && fileSelector.musicFragment.viewMode == 2) {
            fileSelector.musicFragment.setViewMode(1);
        } else {
            onBackPressed();
        }
    }

    /**
     * The selection is sent before super.onBackPressed finishes the activity. Result 10010 is set
     * only in share-area mode.
     */
    @Override
    public void onBackPressed(){
        if (shareAreaMode) {
            WebShareSender.sendSelectedFilesWithType();
            setResult(10010);
        } else {
            WebShareSender.sendSelectedFiles();
        }
        super.onBackPressed();
    }

    @Override
    public String getCurrentTag() {
        return TrackingKeys.sharedFilePickPage;
    }

    /**
     * Passes the application context rather than the activity, since the task may run after the
     * activity is gone.
     */
    private void loadFilesAsync() {
        TaskExecutor.execute(() -> initFilesBrowser());
    }

    private void initFilesBrowser() {
        FilesBrowser.getInstance().init(getApplicationContext());
    }

    @Override
    public int getPageMode() {
        return 0;
    }

    private void showGuidePopup() {
        guidePopup = new SelectedGuidePopup(this, true);
        guidePopup.show();
    }

    SelectedGuidePopup guidePopup;
    private boolean scheduled = false;

    /**
     * Skipped when the activity is finishing, when AppPreferences reports isSelectedEditGuide, or
     * when a popup is already scheduled. Because scheduled is never reset, each activity instance
     * shows the popup at most once, 500 ms after the first positive count.
     */
    private void scheduleGuidePopup() {
        if (isFinishing() || AppPreferences.getInstance().isSelectedEditGuide() || scheduled) {
            return;
        }
        scheduled = true;
        new Handler().postDelayed(() ->onGuideDelay(), 500);
    }

    private void onGuideDelay() {
        showGuidePopup();
    }
}
