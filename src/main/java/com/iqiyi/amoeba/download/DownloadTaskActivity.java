/*
 * Runs the download task screen: a two-tab pager (downloading, downloaded) with an edit mode on
 * the downloaded tab where selected tasks can be shared or deleted. Selected tasks are read from
 * the shared common.data DownloadManager instance, and the downloaded fragment reports count
 * changes through its selection listener into updateSelectedCount, which redraws the bottom edit
 * bar. Deletion runs on TaskExecutor and returns to the UI thread in onDeleteFinished, which
 * leaves edit mode and reloads the list. Red-dot visibility is always queried from FileDbManager
 * off the UI thread and applied with runOnUiThread. On back, the result intent built in onCreate
 * is returned with code 321 only when the downloaded list reports a change.
 */
package com.iqiyi.amoeba.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.SelectAllGuidePopup;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.setting.DownloadSettingActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.util.List;

/**
 * 任务中心页面，显示已经下载和下载列表
 */
public class DownloadTaskActivity extends PausableActivity {

    /**
     * Created here, or replaced by the instances the pager restores; the pager adapter hands out
     * these same instances, so they must be set before the pager's first layout asks for pages.
     */
    private DownloadingFragment downloadingFragment;
    /**
     * Dereferenced without a null check by applyEditMode, selectAll and updateSelectedCount, so
     * initFragments or the pager's instantiateItem must have assigned it before any of those run.
     */
    private DownloadedFragment downloadedFragment;
    public ViewPager viewPager;
    private TabLayout tabLayout;
    private View fileEditLayout;
    private TextView selectedText;
    private ImageView selectAllView;
    /**
     * Its visibility is only changed on the UI thread, after a background database query or an
     * explicit show.
     */
    View redDot;
    /**
     * Last selected-item guide popup; showDownloadTip checks whether it is still showing so the
     * two guides never overlap.
     */
    SelectedGuidePopup tipPopup;
    private ImageView settingView;
    /**
     * Returned with result code 321 from onBackPressed; its extras are set in onCreate and
     * extended in onActivityResult.
     */
    private Intent resultIntent = new Intent();
    /**
     * Running total of tasks actually deleted in this activity instance, tasks minus unsupported
     * ones. A value above 1 lets entering edit mode show the select-all guide.
     */
    public int deletedCount = 0;
    /**
     * Created during construction on the main thread, so the 10-second keep-screen checks posted
     * here run on the UI thread; onStop drops them.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);
        // initViews sets the pager adapter before initFragments creates the fragments; this works
        // because the pager asks for pages only at its first layout, after onCreate returns.
        initViews();
        initFragments();

        // The result payload is prepared once up front, so onBackPressed can return it without
        // rebuilding it.
        FileChange fileChange = new FileChange();
        fileChange.markChanged(5);
        resultIntent.putExtra("syn_file_status", true);
        resultIntent.putExtra("sync_file_data", fileChange);
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.downloadPage;
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.download_list));
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);

        fileEditLayout = findViewById(R.id.file_edit);

        selectedText = (TextView) findViewById(R.id.selected);
        selectedText.setOnClickListener(this::onSelectedClick);
        selectAllView = (ImageView) findViewById(R.id.select_all);
        selectAllView.setOnClickListener(this::onSelectAllClick);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.share).setOnClickListener(this::onShareClick);
        findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);

        ImageView imageView = ((ImageView) findViewById(R.id.iv_add_btn));
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ic_my_download);
        imageView.setOnClickListener(this::onAddClick);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter must be set before setupWithViewPager so the tabs are built from its titles
        // and count.
        viewPager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        redDot = findViewById(R.id.download_red_dot);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // The database read runs on TaskExecutor; refreshForPage hands the answer back to
                // the UI thread.
                TaskExecutor.execute(() -> refreshForPage(position));
                // Position 0 reports the downloading-tab key, any other position the
                // downloaded-tab key.
                QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(),
                        PrefsHolder.getInstance().getSubRpage(),
                        PrefsHolder.getInstance().getS2(),
                        position == 0 ? TrackingKeys.clickTabDownloadeding : TrackingKeys.clickTabDownloaded);
            }

            private void refreshForPage(int position) {
                // Opening the downloaded tab (position 1) clears the stored red-dot preference.
                if (position == 1) {
                    AppPreferences.getInstance().setDownloadRedshot(false);
                }

                // The dot itself follows only the database query, whichever tab was selected.
                final boolean autoDownload = FileDbManager.getInstance().hasNewDownloads();
                runOnUiThread(() -> applyRedDot(autoDownload));
            }

            private void applyRedDot(boolean show) {
                redDot.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });

        settingView = (ImageView) findViewById(R.id.iv_download_setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadTaskActivity.this, DownloadSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onSelectedClick(View v) {
        final SelectedFilesDialog d = new SelectedFilesDialog();
        d.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                // After the dialog removes a task, the count is recomputed from the size of the
                // task map, not from the removed task.
                updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });

        // Dismissing the dialog redraws the downloaded list so its checkmarks match removals made
        // in the dialog.
        d.setOnDismissListener(di -> onSelectDialogDismiss(di));
        d.show(this.getSupportFragmentManager(), " selectSetDialog");
    }

    private void onSelectDialogDismiss(DialogInterface di) {
        this.downloadedFragment.adapter.notifyDataSetChanged();
    }

    private void onSelectAllClick(View v) {
        selectAll();
    }

    private void onCancelClick(View v) {
        applyEditMode(false);
    }

    private void onShareClick(View v) {
        shareSelected();
    }

    private void onDeleteClick(View v) {
        deleteSelected();
    }

    private void onAddClick(View v) {
        openMyDownloads();
    }

    private void initFragments() {
        downloadingFragment = new DownloadingFragment();
        downloadedFragment = new DownloadedFragment();
        // Attached to the freshly created fragment; instantiateItem attaches it again when the
        // pager supplies a restored instance.
        downloadedFragment.setSelectionListener(i -> onSelectionChanged(i));
    }

    private void onSelectionChanged(int count) {
        this.updateSelectedCount(count);
    }

    /**
     * The argument is the number of selected tasks. Zero resets the selection's dirty
     * flag and shows the plain prompt. The select-all icon shows as filled only when the count
     * equals the adapter's item count.
     */
    public void updateSelectedCount(int count) {
        // Example: a count of 3 shows the underlined "selected" text, tries the selected guide,
        // and, being above 1, also tries the select-all guide.
        if (count > 0) {
            selectedText.setText(StringUtil.underlineText(getString(R.string.selected_file, count)));
            showSelectTip();
            if (count > 1) {
                showDownloadTip();
            }
        } else {
            // An empty selection also resets the DownloadManager dirty flag.
            DownloadManager.getInstance().setDirty(false);
            selectedText.setText(R.string.select_file);
        }
        selectedText.setTextColor(getResources().getColor(count > 0 ? R.color.blue : R.color.color_text));
        selectedText.setBackgroundResource(count > 0 ? R.drawable.shape_selected_blue_border : R.color.white);
        // Example: with 5 adapter items, a count of 5 shows the filled icon and a count of 4 the
        // outline icon; a missing adapter or item list always gives the outline.
        selectAllView.setImageResource(downloadedFragment.adapter != null && downloadedFragment.adapter.items != null && count == downloadedFragment.adapter.items.size() ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending keep-screen checks are dropped so none run while stopped; onResume posts a new
        // one.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSelectModeChanged(boolean show) {
        applyEditMode(show);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1061 is the request code used by openMyDownloads; only result code 330 from that screen
        // is handled.
        if (requestCode == 1061 && resultCode == 330) {
            if (data != null && data.getBooleanExtra("syn_file_status", false) && downloadedFragment != null) {
                // A sync flag marks the list changed and reloads it at once.
                downloadedFragment.setListChanged(true);
                downloadedFragment.loadData();
            }

            if (data != null && data.getBooleanExtra("update_transfer_status", false)
                    && downloadedFragment != null) {
                // A transfer-status update is forwarded in this activity's own result and marks
                // the list changed without reloading.
                resultIntent.putExtra("update_transfer_status", true);
                downloadedFragment.setListChanged(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before checking edit mode, so it is set even when this back press only
        // leaves edit mode.
        if (downloadedFragment != null && downloadedFragment.isListChanged()) {
            AlogLogger.debug("AMB_DOWN_DownloadTaskActivity", "downloads changed, will set result");
            setResult(321, resultIntent);
        }

        // A visible edit bar means edit mode; back then exits edit mode instead of finishing the
        // activity.
        if (fileEditLayout.getVisibility() == View.VISIBLE) {
            applyEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    private void applyEditMode(boolean editMode) {
        if (editMode) {
            selectedText.setText(R.string.select_file);

            downloadedFragment.setEditMode(true);
            fileEditLayout.setVisibility(View.VISIBLE);
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(),
                    PrefsHolder.getInstance().getSubRpage(),
                    PrefsHolder.getInstance().getS2(),
                    TrackingKeys.yjsbjan);
            // The select-all guide is offered on entering edit mode only after more than one task
            // has been deleted in this instance.
            if (deletedCount > 1) {
                showDownloadTip();
            }
        } else {
            // Selection is cleared in DownloadManager before refreshing the adapter so items
            // redraw unselected; the select-all icon and text colour are reset.
            DownloadManager.getInstance().clearTasks();
            downloadedFragment.refreshAdapter();
            fileEditLayout.setVisibility(View.GONE);
            downloadedFragment.setEditMode(false);
            selectAllView.setImageResource(R.drawable.ic_select_all_able);
            selectedText.setTextColor(getResources().getColor(R.color.color_text));
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(),
                    PrefsHolder.getInstance().getSubRpage(),
                    PrefsHolder.getInstance().getS2(),
                    TrackingKeys.yjsqxan);
        }
    }

    private void openMyDownloads() {
        startActivityForResult(new Intent(this, MyDownloadsActivity.class), 1061);

        QosReporter.getInstance().postItemClick(
                PrefsHolder.getInstance().getS2(),
                PrefsHolder.getInstance().getSubRpage(),
                PrefsHolder.getInstance().getS2(),
                TrackingKeys.clickDownloadedlist);
    }

    private void shareSelected() {
        // An empty selection shows a toast and shares nothing.
        if (DownloadManager.getInstance().getAllTasks().isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
            return;
        }

        FileActions.shareFiles(this, DownloadManager.getInstance().getAllTasks());
    }

    private void deleteSelected() {
        // The callback's list is ignored; deleteFilesInBackground re-reads the selection from
        // DownloadManager.
        FileActions.confirmDeleteFiles(this, DownloadManager.getInstance().getAllTasks(),
                fileList -> onFilesDeleteRequested(fileList));
    }

    private void onFilesDeleteRequested(List fileList) {
        deleteSelectedFiles();
    }

    /**
     * 全选
     */
    public void selectAll() {
        downloadedFragment.selectAll();
        selectAllView.setImageResource(downloadedFragment.isAllSelected() ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    private void deleteSelectedFiles() {
        TaskExecutor.execute(() -> deleteFilesInBackground());
    }

    private void deleteFilesInBackground() {
        // This single list drives the database removal, the per-path record deletion and the
        // summary in onDeleteFinished.
        List<DownloadTask> tasks = DownloadManager.getInstance().takeAllTasks();
        // Returns the tasks whose files could not be removed; onDeleteFinished compares its size
        // with the full list.
        final List<DownloadTask> unsupportFiles = FileActions.removeFilesFromDb(this, tasks);
        for (DownloadTask task : tasks) {
            // The download record is deleted by path for every taken task, including unsupported
            // ones.
            FileDbManager.getInstance().deleteDownloadFilesByUrl(task.getPath());
        }

        runOnUiThread(() -> onDeleteFinished(tasks, unsupportFiles));
    }

    private void onDeleteFinished(List<DownloadTask> tasks, List<DownloadTask> unsupportFiles) {
        // Example: 2 tasks, both unsupported, only shows the notice and returns, keeping edit mode
        // with no count change or reload. With 0 tasks this branch is skipped and a toast for 0
        // files follows.
        if (tasks.size() == unsupportFiles.size() && tasks.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, unsupportFiles);
            return;
        }

        if (unsupportFiles.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, unsupportFiles);
        }

        // The count toast appears only when no file was unsupported; a mixed result shows just the
        // notice.
        if (unsupportFiles.isEmpty()) {
            ToastUtil.showShortToast(this, getString(R.string.file_delete_with_number, tasks.size() - unsupportFiles.size()));
        }

        // Example: 4 tasks with 1 unsupported adds 3.
        this.deletedCount = this.deletedCount + tasks.size() - unsupportFiles.size();
        // Routes through applyEditMode(false), which clears the selection and hides the edit bar.
        onSelectModeChanged(false);

        if (downloadedFragment != null) {
            downloadedFragment.setListChanged(true);
            downloadedFragment.loadData();
        }
    }

    @Override
    public int getPageMode() {
        return 1;
    }

    @Override
    public void onStart() {
        // The page-start event is reported before super.onStart.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.downloadPage, TrackingKeys.downloadPage, "", Integer.toString(0));
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on from each resume; checkDownloading clears the flag once nothing is
        // downloading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The first check runs after 10 seconds and reschedules itself every 10 seconds while
        // downloads remain active.
        handler.postDelayed(() -> recheckDownloading(), 10 * 1000);
        TaskExecutor.execute(() -> refreshRedDot());
    }

    private void recheckDownloading() {
        checkDownloading();
    }

    private void refreshRedDot() {
        updateRedDot(FileDbManager.getInstance().hasNewDownloads());
    }

    @Override
    protected void onPause() {
        // The page keys are written into PrefsHolder before the time report and before
        // super.onPause.
        PrefsHolder.getInstance().setS2(TrackingKeys.downloadPage);
        PrefsHolder.getInstance().setS3(TrackingKeys.downloadPage);
        QosReporter.getInstance().postTimeQos(TrackingKeys.downloadPage, "");

        super.onPause();
    }

    private void checkDownloading() {
        // Uses the download.manager DownloadManager, a different class from the common.data one
        // that holds the selection.
        boolean isDownloading = com.iqiyi.amoeba.download.manager.DownloadManager.getInstance().hasActiveDownloads();
        AlogLogger.debug("AMB_DOWN_DownloadTaskActivity", "checkDownloading: " + "isDownloading: " + isDownloading);
        if (!isDownloading) {
            if (getWindow() != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            handler.postDelayed(() -> recheckDownloadingDelayed(), 10 * 1000);
        }
    }

    private void recheckDownloadingDelayed() {
        checkDownloading();
    }

    class TabAdapter extends FragmentPagerAdapter {

        /**
         * Built when the adapter is constructed; its length fixes the page count at 2, with
         * position 0 the downloading tab and 1 the downloaded tab.
         */
        String[] tabTitles = {getString(R.string.status_download_doing), getString(R.string.status_download_over)};

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return downloadedFragment;
                default:
                    return downloadingFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a fragment the FragmentManager restored or the one
            // from getItem; the fields are reassigned so the activity drives the fragment actually
            // shown.
            Object item = super.instantiateItem(container, position);
            if (position == 1) {
                downloadedFragment = (DownloadedFragment) item;
                // A restored fragment has lost the listener, so it is attached again here.
                downloadedFragment.setSelectionListener(i -> onSelectionChanged(i));
            } else {
                downloadingFragment = (DownloadingFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    private void showRedDot() {
        redDot.setVisibility(View.VISIBLE);
    }

    public void updateRedDot(boolean show) {
        // Showing is applied directly; hiding re-queries the database first, so a false argument
        // can still leave the dot visible.
        if (show) {
            runOnUiThread(() -> showRedDot());
        } else {
            TaskExecutor.execute(() -> queryRedDot());
        }
    }

    private void queryRedDot() {
        final boolean autoDownload = FileDbManager.getInstance().hasNewDownloads();
        runOnUiThread(() -> setRedDotVisible(autoDownload));
    }

    private void setRedDotVisible(boolean visible) {
        redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showDownloadTip() {
        //仅在编辑模式下、未展示过且没有其他提示显示时，展示"全选"引导
        if ( AppPreferences.getInstance().isCardGuideAllSelect()
                ||(AppPreferences.getInstance().isCardGuideAllSelect()&&deletedCount<=1)
                || fileEditLayout.getVisibility() != View.VISIBLE
                || (tipPopup != null&&tipPopup.isShowing())) {
            return;
        }

        new SelectAllGuidePopup(this).show(getWindow().getDecorView());
        // The flag is stored right after showing, so the guide appears at most once until the
        // preference is reset.
        AppPreferences.getInstance().setCardGuideAllSelect(true);
        QosReporter.getInstance().postItemShow(TrackingKeys.downloadPage, "", TrackingKeys.guideSelectAll);
    }

    private void showSelectTip() {
        // Returns when the selected-edit guide preference is already set.
        if (AppPreferences.getInstance().isSelectedEditGuide()) {
            return;
        }

        tipPopup = new SelectedGuidePopup(this, false);
        // Tapping this guide chains to the select-all guide, which still applies its own
        // conditions.
        tipPopup.showWithCallback(view -> onTipPopupClick(view));
    }

    private void onTipPopupClick(View v) {
        showDownloadTip();
    }
}
