package com.iqiyi.amoeba.filepicker.list;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.listener.IntChangeListener;
import com.iqiyi.amoeba.filepicker.listener.LoadingListener;
import com.iqiyi.amoeba.filepicker.listener.ShareTransferListener;
import com.iqiyi.amoeba.filepicker.receiver.SelectedFileListReceiver;

import java.util.Map;

/**
 * Main tab container fragment for the file picker UI.
 * <p>
 * Hosts a ViewPager with five tab fragments. Manages fragment creation,
 * selection reporting, storage permission requests, and tab lifecycle.
 */
public class FilePickerTabFragment extends BaseFragment {
    /** Tab positions in the ViewPager. */
    private static final int PICTURE_POSITION = 0;
    private static final int VIDEO_POSITION = 1;
    private static final int MUSIC_POSITION = 2;
    private static final int APPS_POSITION = 3;
    private static final int FILES_POSITION = 4;

    /** True if this is the sender side. */
    boolean senderMode = true;

    /** Mode reported by the host PausableActivity. */
    int pickerMode;

    /** Listener passed on to the tab fragments. */
    ShareTransferListener transferListener;

    /** Preferences for persisting ViewPager position. */
    private SharedPreferences preferences;

    /** Receiver for file list change broadcasts. */
    SelectedFileListReceiver storageReceiver = null;

    /** Callback for overall selection count changes. */
    IntChangeListener changeListener = null;

    /** Callback for loading state changes per tab. */
    LoadingListener loadingListener = null;

    /** Tab bar for the ViewPager. */
    TabLayout tabLayout;

    /** Whether to show checkboxes on file items. */
    public boolean checkboxVisible = false;

    /** First tab fragment. */
    ImageFragment pictureFragment;

    /** Second tab fragment. */
    public VideoListFragment videoFragment;

    /** Third tab fragment. */
    public AppListFragment musicFragment;

    /** Fourth tab fragment (apps). */
    public ChildAppFragment appsFragment;

    /** Fifth tab fragment. */
    public FileBrowserFragment fileBrowserFragment;

    /** ViewPager for horizontal tab switching. */
    public ViewPager viewPager;

    /** Set when a saved position of 5 was mapped to the last tab. */
    boolean positionAdjusted = false;

    /**
     * Scrolls the photo grid of the first tab to its pending position.
     */
    public void restorePhotoScrollPosition() {
        if (pictureFragment != null) {
            pictureFragment.scrollToPendingPosition();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Without arguments the defaults stay: sender mode on, checkboxes hidden.
            senderMode = b.getBoolean("is_sender_mode");
            checkboxVisible = b.getBoolean("is_checkbox_visible");
        }
        // Created once. onPause, onResume and every position load depend on it being set.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = getView().findViewById(R.id.tab_layout);
        viewPager = getView().findViewById(R.id.view_pager);
        Activity ac = getActivity();
        if (ac != null && ac instanceof PausableActivity) {
            // pickerMode has to be read before initChildFragments, which passes it into each
            // newInstance. Without a PausableActivity host it keeps its previous value (0 at
            // first).
            pickerMode = ((PausableActivity) ac).getPageMode();
        }
        // Must run before checkStoragePermission, which may call setupViewPager right away. The
        // adapter and page callbacks dereference these fields.
        initChildFragments();
        checkStoragePermission();
    }

    @Override
    public void onPause() {
        Activity ac = getActivity();
        // Nulling after unregistering keeps a second onPause from unregistering the same receiver
        // twice, which Context rejects with IllegalArgumentException.
        if (storageReceiver != null && ac != null) {
            ac.unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
        if (viewPager != null) {
            saveViewPagerPosition(senderMode, viewPager.getCurrentItem());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity ac = getActivity();
        if (storageReceiver == null && ac != null && viewPager != null && viewPager.getAdapter() != null) {
            registerStorageReceiver(ac);
        }
        refreshCurrentPage(false, false);
        // Only the receiver side keeps this flag. It is cleared on read, so each request moves the
        // pager once. In sender mode the pager stays on its current page.
        if (consumePositionChange(senderMode)) {
            viewPager.setCurrentItem(loadViewPagerPosition(senderMode));
        }
        refreshHost();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity ac = getActivity();
        // Reports a page leave unless the host is a PausableActivity whose mode is 2 and whose tag
        // is not rpageSyLl. A null activity also reports.
        if (ac == null || !(ac instanceof PausableActivity) ||
                (ac instanceof PausableActivity &&
                        (((PausableActivity) ac).getCurrentTag().equals(TrackingKeys.rpageSyLl) ||
                                ((PausableActivity) ac).getPageMode() != 2))) {
            refreshCurrentPage(false, true);
        }
    }

    /**
     * Shows a dialog that requests READ_EXTERNAL_STORAGE if it is not granted;
     * otherwise sets up the ViewPager immediately.
     */
    private void checkStoragePermission() {
        Activity ac = getActivity();
        if (ac == null) return;

        if (ContextCompat.checkSelfPermission(ac,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Confirming and cancelling both lead to the same permission request. The pager is set
            // up only after a grant arrives in onRequestPermissionsResult.
            new AmobaDialog()
                    .setMessage(getString(R.string.tip_storage_permisson))
                    .setPositiveButton(getString(R.string.confirm_ok),
                            () -> requestStoragePermission(ac))
                    .setCancelListener(() -> requestStoragePermissionRetry(ac))
                    .show(getActivity().getSupportFragmentManager(), "storagePermission");
        } else {
            setupViewPager();
        }
    }

    /** Immediately requests the storage permission. */
    private static void requestStoragePermission(Activity ac) {
        ActivityCompat.requestPermissions(ac,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                200);
    }

    /** Requests storage permission again after a dialog cancel event. */
    private static void requestStoragePermissionRetry(Activity ac) {
        ActivityCompat.requestPermissions(ac,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                200);
    }

    /** @return the fragment layout resource ID. */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_selector;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pickerMode == 2) return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code both request methods use. On denial a toast is shown and the
        // pager stays without an adapter.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViewPager();
            } else {
                ToastUtil.showLongToast(getContext(), getResources().getString(R.string.tip_permission_denied_and_not_get_file_info_list));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Lazy-initializes all child tab fragments and their callbacks. Wires up
     * selection change, no-data, and transfer listeners.
     */
    private void initChildFragments() {
        if (appsFragment == null) {
            appsFragment = ChildAppFragment.newInstance(senderMode, checkboxVisible, pickerMode);
        }
        // Listeners are rebound on every call, even for reused fragments, so they point at this
        // instance after a view is recreated.
        appsFragment.setSelectListener(this::notifyCountChanged);
        appsFragment.setNoDataListener(this::updateAppsTab);

        if (pictureFragment == null) {
            pictureFragment = ImageFragment.newInstance(senderMode, checkboxVisible, pickerMode);
        }
        pictureFragment.setPhotoCallback(this::notifyCountChanged);
        pictureFragment.setNoDataListener(this::updatePictureTab);
        pictureFragment.setAlbumCallback(this::notifyCountChanged);
        pictureFragment.setHeaderCallback(this::notifyCountChanged);

        if (musicFragment == null) {
            musicFragment = AppListFragment.newInstance(senderMode, checkboxVisible, pickerMode);
        }
        musicFragment.setNoDataListener(this::updateMusicTab);
        musicFragment.setSelectListener(this::notifyCountChanged);
        // The listener's current value is passed, so setTransferListener must be called before
        // onViewCreated for it to reach the tabs.
        musicFragment.setTransferListener(transferListener);

        if (videoFragment == null) {
            videoFragment = VideoListFragment.newInstance(senderMode, checkboxVisible, pickerMode);
        }
        videoFragment.setSelectListener(this::notifyCountChanged);
        videoFragment.setNoDataListener(this::updateVideoTab);
        videoFragment.setTransferListener(transferListener);

        if (fileBrowserFragment == null) {
            // Called only for its side effect: a saved position of 5 sets positionAdjusted, which
            // newInstance reads on the next line. The returned index is discarded here.
            loadViewPagerPosition(senderMode);
            fileBrowserFragment = FileBrowserFragment.newInstance(senderMode, pickerMode, positionAdjusted);
            // The files tab gets the listener only when it is created here, unlike the music
            // and video tabs.
            fileBrowserFragment.setTransferListener(transferListener);
        }
        fileBrowserFragment.setSelectionListener(this::notifyCountChanged);
        fileBrowserFragment.setNoDataListener(this::updateFilesTab);
    }

    private void updateAppsTab(boolean isEmpty) { updateFilterState(isEmpty, APPS_POSITION); }
    private void updatePictureTab(boolean isEmpty) { updateFilterState(isEmpty, PICTURE_POSITION); }
    private void updateMusicTab(boolean isEmpty) { updateFilterState(isEmpty, MUSIC_POSITION); }
    private void updateVideoTab(boolean isEmpty) { updateFilterState(isEmpty, VIDEO_POSITION); }
    private void updateFilesTab(boolean isEmpty) { updateFilterState(isEmpty, FILES_POSITION); }

    /**
     * Sets up the ViewPager with the tab adapter and registers a page change
     * listener. Also registers the storage receiver for file list change
     * events. Restores the saved ViewPager position.
     */
    private void setupViewPager() {
        String[] titles = getResources().getStringArray(R.array.array_res);
        Activity ac = getActivity();
        if (ac != null && getChildFragmentManager() != null && titles != null) {
            viewPager.setAdapter(new TabPagerAdapter(
                    getChildFragmentManager(), titles
            ));
            // Above the five-tab count, so every page stays alive once created and switching tabs
            // never destroys one.
            viewPager.setOffscreenPageLimit(6);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            int index = loadViewPagerPosition(senderMode);
            // Setting the page before setupWithViewPager lets the tab bar start on the restored
            // tab.
            viewPager.setCurrentItem(index);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Order: the page view report comes first, then the tab's loading state, then
                    // the host's load and release hooks.
                    refreshCurrentPage(true, false);
                    refreshPageOnSelect(position);
                    refreshHost();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // Register file list change receiver
        registerStorageReceiver(ac);
    }

    /** Registers the receiver for file list change broadcasts. */
    private void registerStorageReceiver(Activity ac) {
        storageReceiver = new SelectedFileListReceiver() {
            @Override
            public void onSelectedFileListChanged() {
                // Refresh all tabs when the file list changes
                refreshAllTabs();
            }
        };
        IntentFilter filter = new IntentFilter();
        // Must match the action string the list-change broadcast is sent with. The receiver is
        // registered at setup and again in onResume after onPause unregisters it.
        filter.addAction("ACTION_CHOOSE_FILE_LIST_CHANGED");
        ac.registerReceiver(storageReceiver, filter);
    }

    /**
     * Reports a page event for the current tab through PageReporter. A
     * transparent host only gets a key stored in PrefsHolder.
     *
     * @param accumulate passed on to the page view report
     * @param leave      true to report through reportPageLeave
     */
    protected void refreshCurrentPage(boolean accumulate, boolean leave) {
        FragmentActivity ac = getActivity();
        // A transparent host only stores the wmFs key and returns, so no view or leave report is
        // sent.
        if (ac != null && ac instanceof PausableActivity && ((PausableActivity) ac).isTransparent()) {
            String url = TrackingKeys.wmFs;
            PrefsHolder.getInstance().setS2(url);
            return;
        }
        // The adapter is set only once storage access is granted, so nothing is reported before
        // that.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        TabPagerAdapter a = (TabPagerAdapter) viewPager.getAdapter();
        // The fragment is looked up directly, so no tab click is posted for a page report.
        Fragment f = fragmentAt(viewPager.getCurrentItem());
        if (leave) {
            PageReporter.reportPageLeave(f, ac);
        } else {
            PageReporter.reportPageView(f, accumulate, ac);
        }
    }

    /**
     * Returns the file selection map for the current tab.
     *
     * @return  current tab's selected files, or null
     */
    public Map<String, String> getSelectedFileMap() {
        // Requires onViewCreated to have run. Returns null until a storage grant sets the adapter.
        TabPagerAdapter a = (TabPagerAdapter)viewPager.getAdapter();
        if (a == null) return null;
        Fragment f = fragmentAt(viewPager.getCurrentItem());
        return PageReporter.buildReportParams(f,false,getActivity());
    }

    /**
     * Refreshes the selection state on all active tab fragments.
     */
    public void refreshAllTabs() {
        if (appsFragment != null) {
            appsFragment.refreshSelection();
        }
        if (musicFragment != null) {
            musicFragment.refreshSelection();
        }
        if (videoFragment != null) {
            videoFragment.refreshSelection();
        }
        if (pictureFragment != null) {
            pictureFragment.refreshSelection();
        }
        if (fileBrowserFragment != null) {
            fileBrowserFragment.reloadCurrentDirectory();
        }
    }

    /**
     * Refreshes specific tab fragments based on a {@link FileChange} event.
     *
     * @param fileChange  describes which file types changed
     * @param forceReload true to force a full reload
     */
    public void updateTabs(FileChange fileChange, boolean forceReload) {
        // fileChange must not be null. The files tab refreshes on every call regardless of the
        // change flags.
        if (appsFragment != null && fileChange.apkChange) {
            appsFragment.reloadAppLists();
        }
        if (musicFragment != null && fileChange.audioChange) {
            musicFragment.refreshAdapter();
        }
        if (videoFragment != null && fileChange.videoChange) {
            videoFragment.setForceReload(forceReload);
        }
        if (pictureFragment != null && fileChange.photoChange) {
            pictureFragment.handleBack();
        }
        if (fileBrowserFragment != null) {
            fileBrowserFragment.refresh();
        }
    }

    /**
     * Sets checkbox visibility for all tab fragments.
     *
     * @param checkboxVisible true to show checkboxes
     */
    public void setCheckboxVisible(boolean checkboxVisible) {
        // The stored value is passed to fragments created later in initChildFragments. Existing
        // ones are updated below.
        this.checkboxVisible = checkboxVisible;
        if (pictureFragment != null) {
            pictureFragment.setCheckboxVisible(checkboxVisible);
        }
        if (appsFragment != null) {
            appsFragment.setCheckboxVisibleAndKeep(checkboxVisible);
        }
        if (musicFragment != null) {
            musicFragment.setCheckboxVisible(checkboxVisible);
        }
        if (videoFragment != null) {
            videoFragment.setSelectMode(checkboxVisible);
        }
        if (fileBrowserFragment != null) {
            fileBrowserFragment.setSelectMode(checkboxVisible);
        }
    }

    /**
     * Passes the flag on to all tab fragments.
     *
     * @param b the flag to pass on
     */
    public void setDisplayFlag(boolean b) {
        if (pictureFragment != null) {
            pictureFragment.setCheckboxEnabled(b);
        }
        if (appsFragment != null) {
            appsFragment.setCheckboxVisible(b);
        }
        if (musicFragment != null) {
            musicFragment.setSelectMode(b);
        }
        if (videoFragment != null) {
            videoFragment.setCheckboxVisible(b);
        }
        if (fileBrowserFragment != null) {
            fileBrowserFragment.setMultiSelectEnabled(b);
        }
    }

    /** Sets the callback for overall selection count changes. */
    public void setChangeListener(IntChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /** Notifies the host of the total file selection count. */
    public void notifyCountChanged() {
        if (changeListener != null) {
            // The count is the size of DownloadManager's task map, a total across all tabs, not
            // the calling tab's selection.
            changeListener.onChange(DownloadManager.getInstance().getTaskMap().size());
        }
    }

    /** Persists the current ViewPager page index. */
    public void saveViewPagerPosition(boolean isSenderMode, int position) {
        SharedPreferences.Editor editor = preferences.edit();
        // Sender and receiver sides keep separate keys, so each restores its own last tab.
        String key = isSenderMode ? "pref_viewpager_position_sender" : "pref_receive_page_position";
        editor.putInt(key, position);
        // apply() writes to disk asynchronously, but the value is visible through this preferences
        // object at once.
        editor.apply();
    }

    /**
     * Loads the saved ViewPager page index. A saved position of 5 is mapped
     * to the last tab and sets positionAdjusted.
     */
    private int loadViewPagerPosition(boolean isSenderMode) {
        String key = isSenderMode ? "pref_viewpager_position_sender" : "pref_receive_page_position";
        int result = preferences.getInt(key, 0);
        // Position 5 is one past the last tab. It is folded onto the files tab (stored 5
        // returns 4) and sets positionAdjusted, which this class never resets to false. Any other
        // stored value, or the default 0, passes through unchanged.
        if (result == FILES_POSITION + 1) {
            result = FILES_POSITION;
            positionAdjusted = true;
        }
        return result;
    }

    /**
     * Checks if a page position change was requested and consumes the flag.
     *
     * @param isSenderMode true for sender mode
     * @return true if position was changed
     */
    private boolean consumePositionChange(boolean isSenderMode) {
        boolean result = false;
        if (!isSenderMode) {
            // Read and cleared in one step; the flag is written false even when it was already
            // false.
            result = preferences.getBoolean("pref_receive_page_position_change", false);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_receive_page_position_change", false);
            editor.apply();
        }
        return result;
    }

    /**
     * On the receiver side, notifies the loading listener when the given tab
     * is the current one.
     */
    private void updateFilterState(boolean isEmpty, int position) {
        // Only the receiver side reports, only for the visible tab, and only with a callback set.
        // viewPager must already exist.
        if (!senderMode && position == viewPager.getCurrentItem()
                && loadingListener != null) {
            boolean isFileEmpty = isEmpty;
            // For the apps tab the incoming flag is replaced by appsFragment.isEmpty(), so
            // isEmpty() returning true sends onLoadingChanged(false).
            if (position == APPS_POSITION) isFileEmpty = appsFragment.isEmpty();
            loadingListener.onLoadingChanged(!isFileEmpty);
        }
    }

    /**
     * Refreshes a newly-selected page's UI based on its position.
     *
     * @param position the 0-based tab index
     */
    private void refreshPageOnSelect(int position) {
        // Each call also refreshes the tab (refreshAdapter, updateView), and its return is used as
        // the empty flag. All fragments are non-null here because initChildFragments runs before
        // the adapter exists.
        switch (position) {
            case PICTURE_POSITION:
                updateFilterState(pictureFragment.isGridVisible(), PICTURE_POSITION);
                break;
            case VIDEO_POSITION:
                updateFilterState(videoFragment.refreshAdapter(), VIDEO_POSITION);
                break;
            case MUSIC_POSITION:
                updateFilterState(musicFragment.updateView(), MUSIC_POSITION);
                break;
            case APPS_POSITION:
                updateFilterState(appsFragment.isEmpty(), APPS_POSITION);
                break;
            case FILES_POSITION:
                updateFilterState(fileBrowserFragment.isEmpty(), FILES_POSITION);
                break;
            default:
                break;
        }
    }

    /**
     * @return true if the current tab's fragment is in selection mode 2
     */
    public boolean isCurrentPageSelected() {
        // Only checked when checkboxes are hidden or the host mode is 0. True only on the music or
        // video tab in selectionMode 2.
        if (!checkboxVisible || getPickerMode() == 0) {
            if (viewPager != null) {
                if (viewPager != null && viewPager.getCurrentItem() == MUSIC_POSITION
                        && musicFragment != null && musicFragment.viewMode == 2) {
                    return true;
                }
                return viewPager.getCurrentItem() == VIDEO_POSITION && videoFragment != null && videoFragment.viewMode == 2;
            }
        }
        return false;
    }

    /** @return the host activity's mode, or -1 */
    public int getPickerMode() {
        // -1 means there is no PausableActivity host, distinct from the modes 0 and 2 checked
        // elsewhere.
        if (getActivity() != null && getActivity() instanceof PausableActivity) {
            return ((PausableActivity) getActivity()).getPageMode();
        }
        return -1;
    }

    /**
     * Handles a change of the sort order for tab fragments, reporting the action
     * to QosReporter.
     *
     * @param sortType the new sort type
     */
    public void onSortTypeChanged(int sortType) {
        if (musicFragment != null) {
            musicFragment.refreshSelection();
        }
        if (videoFragment != null) {
            videoFragment.refreshSelection();
        }
        // Types outside 10 to 14 still post a click, with an empty element.
        String element = "";
        switch (sortType) {
            case 10:
                element = TrackingKeys.selectModeElement10;
                break;
            case 11:
                element = TrackingKeys.selectModeElement11;
                break;
            case 12:
                element = TrackingKeys.selectModeElement12;
                break;
            case 13:
                element = TrackingKeys.selectModeElement13;
                break;
            case 14:
                element = TrackingKeys.selectModeElement14;
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.selectorPage, "", TrackingKeys.selectModeBlock, element);
    }

    /** Calls the host activity's updateActionButton and updateDeleteExportButtons. */
    private void refreshHost() {
        Activity ac = getActivity();
        // Load is called before release, back to back, on every resume and page change.
        if (ac != null && ac instanceof PausableActivity) {
            ((PausableActivity) ac).updateActionButton();
            ((PausableActivity) ac).updateDeleteExportButtons();
        }
    }

    /** @return the tab fragment at the given position, without posting a click. */
    private Fragment fragmentAt(int position) {
        switch (position) {
            case PICTURE_POSITION: return pictureFragment;
            case VIDEO_POSITION: return videoFragment;
            case MUSIC_POSITION: return musicFragment;
            case FILES_POSITION: return fileBrowserFragment;
            default: return appsFragment;
        }
    }

    /** Sets the listener passed on to the tab fragments. */
    public void setTransferListener(ShareTransferListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    public String getPageName(Activity ac) {
        return "";
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }

    /**
     * Adapter for the main ViewPager tabs; reports each tab it hands out.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        String[] titles;

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        TabPagerAdapter(FragmentManager fm, String[] titles, BaseFragment... fragments) {
            // The fragments varargs is ignored; pages always come from this fragment's fields.
            this(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Every call posts a click event. getPageName returns an empty string here.
            if (position == PICTURE_POSITION) {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", TrackingKeys.appTabBlock, TrackingKeys.appTabElement);
                return pictureFragment;
            } else if (position == VIDEO_POSITION) {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", TrackingKeys.imageTabBlock, TrackingKeys.imageTabElement);
                return videoFragment;
            } else if (position == MUSIC_POSITION) {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", TrackingKeys.musicTabBlock, TrackingKeys.musicTabElement);
                return musicFragment;
            } else if (position == APPS_POSITION) {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", TrackingKeys.videoTabBlock, TrackingKeys.videoTabElement);
                return appsFragment;
            } else if (position == FILES_POSITION) {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", TrackingKeys.transferTabBlock, TrackingKeys.transferTabElement);
                return fileBrowserFragment;
            }
            // Positions outside 0 to 4 fall back to the fourth-tab fragment.
            return appsFragment;
        }

        @Override
        public int getCount() {
            // The tab count comes from the string array, not from the five fields. Positions past
            // 4 reuse the fourth-tab fragment.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
