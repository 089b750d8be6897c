/*
 * Builds and shows the home screen's scrolling list of video cards from the scanned or
 * database-stored video files. loadVideos reads the videos from FilesBrowser on the first scan and
 * from FileDbManager after that. updateHomeCardData groups them into cards by parent directory, by
 * configured merge patterns and into special cards. updateVideoList and syncAdapterWithCards then
 * push the cards to HomeVideoAdapter, either by setting a first page or by diffing against a
 * snapshot of the previous cards. Worker threads build homeVideoCardList and cardIndexMap, and the
 * UI thread applies them. mAdapterToUpdated lets only one build run at a time, and
 * mWaitToRefreshUi queues one follow-up reload.
 */
package com.iqiyi.amoeba.ui.home.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.CardConfigManager;
import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.data.VideoCardData;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.common.util.BubbleToast;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.NameComparator;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.filepicker.browser.FileScanner;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.filepicker.sort.PinyinNameComparator;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeDataUtils;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Receives scan results as a ScanCallback once onViewCreated registers it with FilesBrowser, and
 * stops when onDestroy unregisters it.
 */
public class HomeVideoPlayFragment extends TrackedFragment implements ScanCallback {
    private static final String TAG = "AMB_APP_HomeVideoPlayFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ImageView logoView;
    private TextView permissionTipsView;
    private ProgressBar loadingView;
    private TextView loadingTipsView;
    private HomeVideoAdapter adapter;
    /**
     * Snapshot of the previous card list, taken at the start of each non-distinct rebuild.
     * syncAdapterWithCards treats index i of this list as the card at adapter position i when it
     * diffs. A distinct rebuild leaves it empty, which makes the adapter reset instead.
     */
    private List<VideoCardData> preVideoCardList = new ArrayList<>();
    private List<VideoCardData> homeVideoCardList = new ArrayList<>();
    /**
     * 已被隐藏的视频
     */
    private List<DownloadTask> hiddenVideos = new ArrayList<>();
    /**
     * Snapshot of cardIndexMap's keys from the previous rebuild. A new card whose full directory
     * is missing here gets inserted into the adapter.
     */
    private HashMap<String, Integer> preCardIndexMap = new HashMap<>();
    /**
     * Maps a card's full directory, or a merge key, to its card. While grouping, the values are
     * positions in homeVideoCardList. Later steps mostly use it as a key set through containsKey.
     */
    private HashMap<String, Integer> cardIndexMap = new HashMap<>();
    /**
     * Caches the merge pattern matched for each parent directory across rebuilds. An empty string
     * means the directory was checked and matched nothing, which avoids repeating matchCardName.
     * It is cleared when the card config changes.
     */
    private HashMap<String, String> mDirectoryMergePatternMap = new HashMap<>();
    /**
     * Per-rebuild count of videos for each merge pattern (the pattern, not the merge key). It is
     * filled only when a report is due, then posted through QosReporter.
     */
    private HashMap<String, Integer> cardCountMap = new HashMap<>();

    /**
     * When false, every video that is not a camera or download video goes to a card for its own
     * directory, and no merge pattern is checked.
     */
    private boolean mIsMergeFolderOn = true;

    /**
     * Copied from FilesBrowser.localScanDone on each rebuild, and passed to the adapter with every
     * setItems and setNoMore call.
     */
    private boolean mIsFileLoaded = false;

    public boolean isFileLoaded() {
        return mIsFileLoaded;
    }
    /**
     * True from the moment refreshUI claims a build until updateVisibilityState releases it on the
     * UI thread. It is volatile because worker threads and the UI thread both read it.
     */
    private volatile boolean mAdapterToUpdated = false;
    /**
     * Set when a load or scan arrives during a build. Any number of such arrivals collapse into
     * the one reload that updateVisibilityState starts.
     */
    private boolean mWaitToRefreshUi = false;
    /**
     * Set by distinct loads and card removals that arrive during a build. It makes the queued
     * reload distinct only if a filter preference really differs.
     */
    private boolean mFileFilterChanged = false;
    /**
     * This and the next three fields keep the filter preferences as they were in onCreate. They
     * are compared with the current values when a queued refresh is decided.
     */
    private int mFileFilterVideoSizeSetting = 0;
    private boolean mFileFilterVideoSizeOn = false;
    private int mFileFilterVideoDurationSetting = 0;
    private boolean mFileFilterVideoDurationOn = false;
    /**
     * Runs the delayed refreshUI retries. Once onDestroy has nulled it, no further retries are
     * scheduled.
     */
    private Timer mTimer = new Timer();
    /**
     * When non-empty, onCreateGroupClick sends this path to SendActivity once, after the storage
     * permission check passes, and then clears it.
     */
    private String mPendingSharePath;
    /**
     * The titles are filled in m() only when isAdded() is true.
     */
    private String mShortVideoCardTitle;
    /**
     * Each title names one special card. The short, blockbuster, favourite and recent titles also
     * end that card's pseudo-directory key, so they need to be set before the first rebuild.
     */
    private String mAllDownloadsCardTitle;
    private String mBlockbusterCardTitle;
    private String mRecordCardTitle;
    private String mFavoriteCardTitle;
    private String mRecentCardTitle;

    /**
     * True once the adapter holds every card in homeVideoCardList. appendCardsToAdapter uses it to
     * choose between adding a page and only scrolling.
     */
    private boolean mFullyLoaded = false;
    /**
     * Page size: the first page and each load-more step add at most this many cards.
     */
    private int mLoadMoreSize = 8;

    private HomeVideoRefreshListener mRefreshListener = new HomeVideoRefreshListener();

    /**
     * Pull-to-refresh handler: it forces a fresh media scan through FilesBrowser, whose results
     * come back through onScanned.
     */
    private class HomeVideoRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            AlogLogger.debug(TAG, "onRefresh: start");
            // The rescan starts after 1000 ms, with started cleared first. The spinner stops
            // as soon as the scan is started, not when it ends.
            new Handler().postDelayed(this::scanMediaAndStopRefresh, 1000);
        }

        private void scanMediaAndStopRefresh() {
            AlogLogger.debug(TAG, "onRefresh: executing");
            FilesBrowser.getInstance().started = false;
            FilesBrowser.getInstance().start(true);
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlogLogger.verbose(TAG, "onCreate, mTimer is " + mTimer);
        // Timer used by refreshUI for its delayed retries. A load asked for before this fragment
        // was created has already scheduled its retry on it.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // The filter preferences are read once here. updateVisibilityState compares them with the
        // live values to tell whether a queued refresh must rebuild from scratch.
        mFileFilterVideoSizeOn = AppPreferences.getInstance().isFileFilterVideoSizeOn();
        mFileFilterVideoSizeSetting = AppPreferences.getInstance().getFileFilterVideoSize();
        mFileFilterVideoDurationOn = AppPreferences.getInstance().isFileFilterVideoDurationOn();
        mFileFilterVideoDurationSetting = AppPreferences.getInstance().getFileFilterVideoDuration();
        // The merge switch is read only here, so a later change takes effect only when the
        // fragment is created again.
        mIsMergeFolderOn = AppPreferences.getInstance().isCardMergeSwitchOn();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getString needs an attached fragment, so the titles are left unset when the fragment is
        // not added.
        if (isAdded()) {
            mShortVideoCardTitle = getString(R.string.home_page_video_card_short_video);
            mAllDownloadsCardTitle = getString(R.string.my_downloads);
            mBlockbusterCardTitle = getString(R.string.home_page_video_card_blockbuster);
            mRecordCardTitle = getString(R.string.home_page_video_card_record);
            mFavoriteCardTitle = getString(R.string.home_page_video_card_favorite);
            mRecentCardTitle = getString(R.string.recent_played_videos);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        // The RecyclerView shows only the cards the adapter holds. The full list stays in
        // homeVideoCardList and is paged in by the scroll listener.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_blue);
        logoView = (ImageView) view.findViewById(R.id.logo);
        permissionTipsView = (TextView) view.findViewById(R.id.permission_tips);
        loadingView = (ProgressBar) view.findViewById(R.id.loading);
        loadingTipsView = (TextView) view.findViewById(R.id.loading_tips);

        NoBugLinearLayoutManager manager = new NoBugLinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(createItemDecoration());
        // On reaching the end of the list, the cards are filtered against the database's hidden
        // cards on a worker thread, and the next page is appended.
        recyclerView.addOnScrollListener(new HomeVideoScrollListener() {
            @Override
            public void onLoadMore() {
                refreshCardsInBackground();
            }
        });

        // Later scans report through onScanned. The matching removeObserver is in onDestroy.
        FilesBrowser.getInstance().addObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving state triggers a distinct reload. During a build, loadData only queues it and
        // sets mFileFilterChanged.
        loadData(true);
    }

    private RecyclerView.ItemDecoration createItemDecoration() {
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.home_play_card_item_divider));
        return divider;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and nulled before teardown, so pending retries stop and
        // refreshUI's null check schedules no new ones.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();

        AlogLogger.debug(TAG, "onDestroy");
        FilesBrowser.getInstance().removeObserver(this);
    }

    private List<DownloadTask> queryVideosFromDb() {
        // The size switch turns megabytes into bytes: a setting of 10 gives 10 * 1024 * 1024 =
        // 10485760. The product is computed in int before widening, so the setting has to stay
        // below 2048. Duration is in seconds, and 0 means that filter is off.
        long minSize = AppPreferences.getInstance().isFileFilterVideoSizeOn() ? AppPreferences.getInstance().getFileFilterVideoSize() * 1024 * 1024 : 0;
        long minDuration = AppPreferences.getInstance().isFileFilterVideoDurationOn() ? AppPreferences.getInstance().getFileFilterVideoDuration() : 0;
        AlogLogger.debug(TAG, "queryVideosInDb: filter with minSizeInBytes: " + minSize
                + ", minDurationInSeconds: " + minDuration);
        // If either filter is on, both thresholds go to queryLargeFiles, and the one whose switch
        // is off is passed as 0. With both off, every file of type 5 is queried.
        if (minSize > 0 || minDuration > 0) {
            return FileDbManager.getInstance().queryLargeFiles(minSize, minDuration);

        } else {
            return FileDbManager.getInstance().queryFilesByType(5);
        }
    }

    /**
     * Picks the video source by the first-scan flag. The database query filters by itself, while
     * the in-memory FilesBrowser list is filtered here or, with no filter on, de-duplicated by
     * path. Both sources pass through filterHiddenFiles.
     */
    private List<DownloadTask> loadVideos() {
        List<DownloadTask> videoList;
        if (!AppPreferences.getInstance().isFirstScanMedia()) {
            // Media already scanned: read from the database
            videoList = queryVideosFromDb();
        } else {
            videoList = FilesBrowser.getInstance().videos;
            long minSize = AppPreferences.getInstance().isFileFilterVideoSizeOn() ? AppPreferences.getInstance().getFileFilterVideoSize() * 1024 * 1024 : 0;
            long minDuration = AppPreferences.getInstance().isFileFilterVideoDurationOn() ? AppPreferences.getInstance().getFileFilterVideoDuration() : 0;
            AlogLogger.debug(TAG, "getHomeVideos: filter with minSizeInBytes: " + minSize
                    + ", minDurationInSeconds: " + minDuration);
            if (minSize > 0 || minDuration > 0) {
                videoList = FileScanner.filterBySize(videoList, minSize, minDuration);

            } else {
                videoList = FileScanner.distinctByPath(videoList);
            }
        }

        return FileScanner.filterHiddenFiles(videoList);
    }

    /**
     * Only type 100 is handled. The passed list is only logged, and the videos are reloaded
     * through loadVideos. During a build the scan is queued through mWaitToRefreshUi instead of
     * starting a parallel build.
     */
    @Override
    public void onScanned(List<DownloadTask> list, int type) {
        if (type == 100) {
            AlogLogger.debug(TAG, "updateUIWithData: mAdapterToUpdated: " + mAdapterToUpdated + ", mWaitToRefreshUi: " + mWaitToRefreshUi);
            if (!mAdapterToUpdated) {
                AlogLogger.debug(TAG, "updateUIWithData: Notify data size: " + list.size());
                TaskExecutor.execute(() -> refreshAfterLoad(type));

            } else {
                mWaitToRefreshUi = true;
            }
        }
    }

    /**
     * Reloads with distinct false, so the current cards become the snapshot and the adapter is
     * diffed rather than reset.
     */
    private void refreshAfterLoad(int type) {
        List<DownloadTask> listVideos = loadVideos();
        refreshUI(listVideos, type, false);
    }

    /**
     * Accepts only types 100 and 119, and for those list must be non-null because its size is
     * logged. distinct true drops the previous snapshot, so the adapter is reset to the first
     * page.
     */
    public void refreshUI(final List<DownloadTask> list, final int type, boolean distinct) {
        AlogLogger.debug(TAG, "refreshUI: dataSize: " + (list != null ? list.size() : 0) +
                ", type: " + type +
                ", filterUpdated: " + distinct);
        if (type == 100 || type == 119) {
            FragmentActivity activity = getActivity();

            AlogLogger.debug(TAG, "refreshUI: hit: data size is " + list.size() + ", getActivity() is " + getActivity() + ", mAdapterToUpdated "
                    + mAdapterToUpdated + ", mWaitToRefreshUi is " + mWaitToRefreshUi);
            // Builds only with no rebuild in flight, getActivity() non-null and isAdded() true. Otherwise the same
            // list and flag are retried every 1000 ms, unless mWaitToRefreshUi already queues a
            // refresh for after the current one.
            boolean canBuild;
            // The check and the claim happen under one lock, so two worker threads cannot both
            // start a build. The claim is released later by updateVisibilityState on the UI
            // thread.
            synchronized (this) {
                canBuild = !mAdapterToUpdated && activity != null && isAdded();
                if (canBuild) {
                    mAdapterToUpdated = true;
                }
            }
            if (canBuild) {
                // Fills homeVideoCardList first, then hands it to the adapter. updateVideoList
                // relies on the card list being complete.
                updateHomeCardData(list, distinct);
                updateVideoList(distinct);

            } else if (mTimer != null && !mWaitToRefreshUi) {
                AlogLogger.warn(TAG, "refreshUI: will delay 1s");
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshUI(list, type, distinct);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Groups a video under the merge key that getMergeKey returns for the pattern. The first video
     * creates a TO_BE_MERGED card titled by getCardNameFor, and later videos are appended through
     * cardIndexMap. For example, two directories matching the same pattern share one card.
     */
    private synchronized void addToMergedCard(DownloadTask task, String pattern, boolean isToContribute) {
        String value = CardConfigManager.getMergeKey(pattern);
        if (!cardIndexMap.containsKey(value)) {
            VideoCardData videoCardData = new VideoCardData(value, CardConfigManager.getCardNameFor(value), TabType.TO_BE_MERGED.getValue());
            videoCardData.addVideo(task);
            homeVideoCardList.add(videoCardData);
            cardIndexMap.put(value, homeVideoCardList.size() - 1);
            AlogLogger.info(TAG, "mergePatternList is: " + value);

        } else {
            Integer index = cardIndexMap.get(value);
            // The stored index is used only when it is within the list. An out-of-range index
            // drops the video from this card without error.
            if (index != null && index < homeVideoCardList.size() && index >= 0) {
                VideoCardData cardData = homeVideoCardList.get(index);
                cardData.addVideo(task);
            }
        }

        // Count the videos of each merge pattern for reporting
        if (isToContribute) {
            // Counts per pattern. Two patterns sharing a merge key are therefore reported
            // separately.
            Integer count = cardCountMap.get(pattern);
            if (count == null) {
                cardCountMap.put(pattern, 1);
            } else {
                cardCountMap.put(pattern, count + 1);
            }
        }
    }

    /**
     * Rebuilds homeVideoCardList in this order: snapshot the old cards, group videos into
     * directory, merged, camera and download cards and fill the special lists, hide cards recorded
     * in the database, sort by name, prepend special cards, report, then strip hidden videos and
     * drop empty cards. It runs under the fragment's lock.
     */
    private synchronized void updateHomeCardData(final List<DownloadTask> list, boolean distinct) {
        AlogLogger.debug(TAG, "updateHomeCardData: size: " + list.size() + ", filterUpdated: " + distinct);
        mAdapterToUpdated = true;
        // Collects the videos of every card hidden in the database. At the end they are removed
        // from every remaining card, including the special ones.
        hiddenVideos.clear();

        // Cached pattern matches are stale once the card config changes, so they are recomputed
        // for every directory in this pass.
        if (CardConfigManager.isCardConfigChanged()) {
            AlogLogger.info(TAG, "updateHomeCardData: cardConfigChanged! Will reset mDirectoryMergePatternMap");
            mDirectoryMergePatternMap.clear();
            CardConfigManager.resetCardConfigChanged();
        }

        mIsFileLoaded = FilesBrowser.getInstance().localScanDone;
        preVideoCardList.clear();
        preCardIndexMap.clear();
        // With distinct true the snapshot stays empty. syncAdapterWithCards then takes the branch
        // that resets the adapter to the first page.
        if (!distinct) {
            preVideoCardList.addAll(homeVideoCardList);
            preCardIndexMap.putAll(cardIndexMap);
        }

        homeVideoCardList.clear();
        cardIndexMap.clear();
        cardCountMap.clear();

        // Card reports are sent only when CardConfigManager says a post is due and the local scan
        // has finished.
        boolean isToContribute = CardConfigManager.isPostDue() && mIsFileLoaded;
        AlogLogger.debug(TAG, "will post card info " + isToContribute);

        AlogLogger.debug(TAG, "preVideoCardList is updated to: " + preVideoCardList.size());
        List<DownloadTask> recentFiles, recordFiles, blockbusters, downloads,
                shortVideos;
        String recordParentDirectory = null;

        // Sorting a copy keeps the caller's list, possibly a retried one, in its original order.
        List<DownloadTask> videoList = new ArrayList<>(list);
        String parentDirectoryPath;

        try {
            Collections.sort(videoList, new PinyinNameComparator());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        List<DownloadTask> favorites = new ArrayList<>();
        // The recent card's videos come from HomeDataUtils.getTopRecords, not from the scanned
        // list.
        recentFiles = HomeDataUtils.getTopRecords();
        recordFiles = new ArrayList<>();
        blockbusters = new ArrayList<>();
        downloads = new ArrayList<>();
        shortVideos = new ArrayList<>();
        // A video can land in several special lists (completed, long, short) and in exactly one of
        // four groups: camera, downloads, merged or its own directory. For example, a completed
        // long video in FileStorage.saveDir appears in favorites, blockbusters and downloads.
        for (DownloadTask task : videoList) {
            if (task.isCompleted()) {
                favorites.add(task);
            }
            if (task.isLongVideo()) {
                blockbusters.add(task);
            }
            if (task.isShortVideo()) {
                shortVideos.add(task);
            }

            // Camera videos skip directory grouping. The record card uses the parent directory of
            // the first camera video in pinyin order as its key.
            if (task.isCamera()) {
                recordFiles.add(task);
                if (recordParentDirectory == null) {
                    recordParentDirectory = MediaFileUtils.getParentDirPath(task.getPath());
                }
                continue;
            }
            parentDirectoryPath = MediaFileUtils.getParentDirPath(task.getPath());
            // Exact string match. Only videos directly inside the save directory go to the
            // downloads card.
            if (StringUtil.isEqual(parentDirectoryPath, FileStorage.saveDir)) {
                downloads.add(task);
                continue;
            }
            if (mIsMergeFolderOn) {
                // A null value means the directory has not been checked yet. An empty string means
                // it was checked and matched no pattern, so it falls through to a card for its own
                // directory.
                String mergePattern = mDirectoryMergePatternMap.get(parentDirectoryPath);
                if (mergePattern == null) {
                    String mergePatternName = CardConfigManager.matchCardName(parentDirectoryPath);
                    if (!StringUtil.isBlank(mergePatternName)) {
                        mDirectoryMergePatternMap.put(parentDirectoryPath, mergePatternName);
                        addToMergedCard(task, mergePatternName, isToContribute);
                        continue;
                    } else {
                        mDirectoryMergePatternMap.put(parentDirectoryPath, "");
                    }

                } else if (!StringUtil.isBlank(mergePattern)) {
                    addToMergedCard(task, mergePattern, isToContribute);
                    continue;
                }
            }
            if (!cardIndexMap.containsKey(parentDirectoryPath)) {
                VideoCardData videoCardData = new VideoCardData(parentDirectoryPath, TabType.OTHER.getValue());
                videoCardData.addVideo(task);
                homeVideoCardList.add(videoCardData);
                cardIndexMap.put(parentDirectoryPath, homeVideoCardList.size() - 1);
            } else {
                int index = cardIndexMap.get(parentDirectoryPath);
                VideoCardData cardData = homeVideoCardList.get(index);
                cardData.addVideo(task);
            }
        }

        // Walks backwards so that removing card i does not shift cards not yet visited. A failure
        // here is logged and the cards not yet checked stay visible.
        try {
            for (int i = CollectionUtils.size(homeVideoCardList) - 1; i >= 0; i--) {
                if (FileDbManager.getInstance().hasVideoCard(homeVideoCardList.get(i).getFullDirectory())) {
                    AlogLogger.info(TAG, "will hide card: " + homeVideoCardList.get(i).getTitle());
                    cardIndexMap.remove(homeVideoCardList.get(i).getFullDirectory());
                    // For example, if hidden directory /a holds v1, and v1 is also long, v1 later
                    // leaves the blockbuster card too.
                    hiddenVideos.addAll(homeVideoCardList.get(i).getVideos());
                    if (i < homeVideoCardList.size()) {
                        homeVideoCardList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            AlogLogger.error(TAG, "updateHomeCardData: failed with " + e.getCause());
            e.printStackTrace();
        }

        try {
            // Only directory and merged cards are sorted by name. The special cards are prepended
            // afterwards, so they stay above the sorted ones.
            Collections.sort(homeVideoCardList, new NameComparator());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Each special card is inserted at position 0, so the last one added ends up on top. The
        // order from the top is recent, favorite, record, blockbuster, downloads, short, then the
        // sorted cards, before moveVideoFolderFirst runs.
        if (CollectionUtils.isNotEmpty(shortVideos)) {
            if (!FileDbManager.getInstance().hasVideoCardOfType(TabType.SHORT_VIDEO.getValue())) {
                // The special cards are keyed by a pseudo-directory plus their title. If the
                // database hides this card type, its videos go to hiddenVideos and are later
                // removed from every other card as well.
                VideoCardData shortVideoCard = new VideoCardData("/HOME_VIDEO_CARD_MOCK_HEAD/" + mShortVideoCardTitle , TabType.SHORT_VIDEO.getValue(), shortVideos);
                homeVideoCardList.add(0, shortVideoCard);
                cardIndexMap.put(shortVideoCard.getFullDirectory(), cardIndexMap.size());
                AlogLogger.debug(TAG, "card is: " + shortVideoCard.getTitle() + shortVideoCard.getVideos().size());
            } else {
                hiddenVideos.addAll(shortVideos);
            }
        }
        if (CollectionUtils.isNotEmpty(downloads)) {
            // Keyed by the real save directory and titled with the string resource, unlike the
            // pseudo-directory special cards.
            VideoCardData downloadsCard = new VideoCardData(FileStorage.saveDir, TabType.DOWNLOADS.getValue(), downloads);
            downloadsCard.setTitle(mAllDownloadsCardTitle);
            homeVideoCardList.add(0, downloadsCard);
            cardIndexMap.put(downloadsCard.getFullDirectory(), cardIndexMap.size());
            AlogLogger.debug(TAG, "card is: " + downloadsCard.getTitle() + downloadsCard.getVideos().size());
        }
        if (CollectionUtils.isNotEmpty(blockbusters)) {
            VideoCardData blockbusterCard = new VideoCardData("/HOME_VIDEO_CARD_MOCK_HEAD/" + mBlockbusterCardTitle , TabType.BLOCKBUSTER.getValue(), blockbusters);
            if (!FileDbManager.getInstance().hasVideoCardOfType(blockbusterCard.getCardType())) {
                homeVideoCardList.add(0, blockbusterCard);
                cardIndexMap.put(blockbusterCard.getFullDirectory(), cardIndexMap.size());
                AlogLogger.debug(TAG, "card is: " + blockbusterCard.getTitle() + blockbusterCard.getVideos().size());
            } else {
                hiddenVideos.addAll(blockbusters);
            }
        }
        if (CollectionUtils.isNotEmpty(recordFiles)) {
            VideoCardData recordCard = new VideoCardData(recordParentDirectory, TabType.RECORD.getValue(), recordFiles);
            recordCard.setTitle(mRecordCardTitle);
            if (!FileDbManager.getInstance().hasVideoCardOfType(recordCard.getCardType())) {
                homeVideoCardList.add(0, recordCard);
                cardIndexMap.put(recordCard.getFullDirectory(), cardIndexMap.size());
                AlogLogger.debug(TAG, "card is: " + recordCard.getTitle() + recordCard.getVideos().size());
            } else {
                hiddenVideos.addAll(recordFiles);
            }
        }
        if (CollectionUtils.isNotEmpty(favorites)) {
            VideoCardData favoriteCard = new VideoCardData("/HOME_VIDEO_CARD_MOCK_HEAD/" + mFavoriteCardTitle, TabType.FAVORITE.getValue(), favorites);
            homeVideoCardList.add(0, favoriteCard);
            cardIndexMap.put(favoriteCard.getFullDirectory(), cardIndexMap.size());
            AlogLogger.debug(TAG, "card is: " + favoriteCard.getTitle() + favoriteCard.getVideos().size());
        }

        // 视频用户上报
        if (isToContribute) {
            // 文件夹命中规则时，用户是否上报
            for (Map.Entry<String, Integer> entry : cardCountMap.entrySet()) {
                // Posts the video count of each matched merge pattern, flagged as merged.
                QosReporter.getInstance().postCardInfo(entry.getKey(), true, entry.getValue());
            }
        }
        for (VideoCardData data : homeVideoCardList) {
            // Each card's videos are sorted in place. The recent card is added only after this
            // loop, so its videos keep the order getTopRecords gave.
            FileSorter.sort(data.getVideos(), 11);
            // 文件夹未命中规则时，用户是否上报
            if (isToContribute && !CardConfigManager.getCardNames().containsKey(data.getFullDirectory())) {
                QosReporter.getInstance().postCardInfo(data.getFullDirectory(), data.isToBeMerged(), CollectionUtils.size(data.getVideos()));
            }
            AlogLogger.debug(TAG, "card is " + data.getTitle() + ", " + data.getFullDirectory());
        }
        if (CollectionUtils.isNotEmpty(recentFiles)) {
            VideoCardData recentCard = new VideoCardData("/HOME_VIDEO_CARD_MOCK_HEAD/" + mRecentCardTitle, TabType.RECENT.getValue(), recentFiles);
            homeVideoCardList.add(0, recentCard);
            cardIndexMap.put(recentCard.getFullDirectory(), cardIndexMap.size());
            AlogLogger.debug(TAG, "card is: " + recentCard.getTitle() + recentCard.getVideos().size());

            if (isToContribute) {
                QosReporter.getInstance().postCardInfo(recentCard.getFullDirectory(), recentCard.isToBeMerged(), CollectionUtils.size(recentCard.getVideos()));
            }
        }

        AlogLogger.debug(TAG, "isFileLoaded is " + mIsFileLoaded + ", mHomeVideoCardList.size(): " + homeVideoCardList.size());
        AlogLogger.debug(TAG, "mDirectoryMergePatternMap size " + mDirectoryMergePatternMap.size());

        if (isToContribute) {
            // 更新上报时间
            AppPreferences.getInstance().setCardPostLastTime(System.currentTimeMillis());
        }

        // The card count is posted once for each time both flags are set. Clearing them keeps
        // later rebuilds from posting again.
        if (FilesBrowser.getInstance().mounted && FilesBrowser.getInstance().fastScanDone) {
            AlogLogger.debug(TAG, "updateHomeCardData: post card_stat: " + homeVideoCardList.size());
            QosReporter.getInstance().postCardStat(homeVideoCardList.size());
            FilesBrowser.getInstance().fastScanDone = false;
            FilesBrowser.getInstance().mounted = false;
        }

        // Walks backwards so removals keep the remaining indices valid. A card whose videos were
        // all hidden, such as a favorite card holding only hidden videos, is dropped.
        for (int i = CollectionUtils.size(homeVideoCardList) - 1; i >= 0; i--) {
            homeVideoCardList.get(i).getVideos().removeAll(hiddenVideos);
            if (CollectionUtils.isEmpty(homeVideoCardList.get(i).getVideos())) {
                homeVideoCardList.remove(i);
            }
        }
    }

    /**
     * Runs on the building worker thread. The first call creates the adapter and its listener and
     * sets it on the UI thread. Later calls diff through syncAdapterWithCards on the UI thread.
     */
    private synchronized void updateVideoList(boolean distinct) {
        AlogLogger.debug(TAG, "updateVideoList, mAdapter is " + adapter);
        homeVideoCardList = HomeHelper.moveVideoFolderFirst(homeVideoCardList);
        if (adapter == null) {
            adapter = new HomeVideoAdapter(getActivity());
            adapter.setListener(new HomeVideoAdapter.OnCardActionListener() {
                @Override
                public void onCardClick(int cardPosition) {
                    // Ignores clicks on positions that the current card list no longer covers.
                    if (cardPosition >= CollectionUtils.size(homeVideoCardList) || homeVideoCardList == null || homeVideoCardList.size() == 0) {
                        AlogLogger.debug(TAG, "onShowMoreClick, cardPosition " + cardPosition);
                        return;
                    }
                    PrefsHolder.getInstance().setS2(TrackingKeys.rpageSyBf);
                    Intent intent = new Intent(getActivity(), VideoInCardActivity.class);
                    intent.putExtra("extra_title", adapter.getItems().get(cardPosition).getTitle());
                    intent.putExtra("extra_full_directory", adapter.getItems().get(cardPosition).getFullDirectory());
                    intent.putExtra("extra_size", CollectionUtils.size(adapter.getItems().get(cardPosition).getVideos()));
                    // The card's videos are handed to VideoInCardActivity through
                    // DownloadManager.selectedTasks. The intent carries only the title, directory,
                    // size and type.
                    DownloadManager.getInstance().selectedTasks = adapter.getItems().get(cardPosition).getVideos();
                    intent.putExtra("extra_type", adapter.getItems().get(cardPosition).getCardType());

                    // Started through the activity with request code 106, so the result reaches
                    // the activity, not this fragment.
                    getActivity().startActivityForResult(intent, 106);
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", PrefsHolder.getInstance().getS3(), TrackingKeys.rseatSyMore);
                }

                @Override
                public void onCardRemoved(int cardPosition, VideoCardData card) {
                    if (getActivity() == null || !(getActivity() instanceof HomeActivity)) {
                        return;
                    }
                    ((HomeActivity) getActivity()).scheduleGuideCheck();
                    if (homeVideoCardList != null) {
                        homeVideoCardList.remove(card);
                    }
                    mFileFilterChanged = true;
                    loadData(true);
                }

                @Override
                public void onCardItemClick(int cardPosition, int filePosition) {
                    // Both indices are checked against homeVideoCardList, which can differ from
                    // the adapter's items while a diff is still applying.
                    if (cardPosition >= CollectionUtils.size(homeVideoCardList) || filePosition >= CollectionUtils.size(homeVideoCardList.get(cardPosition).getVideos())) {
                        AlogLogger.debug(TAG, "onPreviewClick, cardPosition " + cardPosition + ", filePosition " + filePosition);
                        return;
                    }
                    DownloadTask task = homeVideoCardList.get(cardPosition).getVideos().get(filePosition);
                    List<DownloadTask> items = homeVideoCardList.get(cardPosition).getVideos();
                    int cardType = homeVideoCardList.get(cardPosition).getCardType();

                    // For card type 1 the playlist is queried again from the database for the
                    // video's parent directory with the current filters, and the start position is
                    // found again in that list.
                    if (cardType == 1) {
                        int lastSlash = task.getPath().lastIndexOf("/");
                        String path = task.getPath().substring(0, lastSlash);
                        long minSize = AppPreferences.getInstance().isFileFilterVideoSizeOn() ? AppPreferences.getInstance().getFileFilterVideoSize() * 1024 * 1024 : 0;
                        long minDuration = AppPreferences.getInstance().isFileFilterVideoDurationOn() ? AppPreferences.getInstance().getFileFilterVideoDuration() : 0;
                        items = FileDbManager.getInstance().queryLargeFilesByName(path, minSize, minDuration);
                        filePosition = MediaFileUtils.indexOfFileInList(task, items);
                    }

                    MediaLauncher.startPlayerActivity(getActivity(), items, task, filePosition, true, cardType);
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", PrefsHolder.getInstance().getS3(), TrackingKeys.rseatSyOpen);
                }

            });
            if (getActivity() != null) {
                // The view and adapter are touched only on the UI thread.
                getActivity().runOnUiThread(this::setAdapterToView);
            }

        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::notifyAdapterUpdated);
            }
        }
    }

    /**
     * Shows the first page. With 20 cards, min(8, 20) = 8 are set and mFullyLoaded stays false.
     * With 5 cards, all 5 are set, mFullyLoaded becomes true and the loading footer is turned off.
     */
    private void setAdapterToView() {
        AlogLogger.debug(TAG, "will setAdapter, mHomeVideoCardList.size is " + homeVideoCardList.size());
        recyclerView.setAdapter(adapter);
        adapter.setItems(homeVideoCardList.subList(0, Math.min(mLoadMoreSize, CollectionUtils.size(homeVideoCardList))), mIsFileLoaded);
        if (CollectionUtils.size(adapter.getItems()) == CollectionUtils.size(homeVideoCardList)) {
            mFullyLoaded = true;
            adapter.setLoading(false);
        }
        updateVisibilityState();
    }

    private void notifyAdapterUpdated() {
        syncAdapterWithCards();
    }

    /**
     * Ends every UI-thread update path and releases mAdapterToUpdated. With no cards while the
     * local scan is still running, the loading views are left as they are.
     */
    private void updateVisibilityState() {
        if (CollectionUtils.isNotEmpty(homeVideoCardList)) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            loadingTipsView.setVisibility(View.GONE);
            showEmptyState(false);

        } else {
            recyclerView.setVisibility(View.GONE);
            if (FilesBrowser.getInstance().localScanDone) {
                loadingView.setVisibility(View.GONE);
                loadingTipsView.setVisibility(View.GONE);
                showEmptyState(true);
            }
        }
        mAdapterToUpdated = false;
        AlogLogger.info(TAG, "adapterUpdated, will set mAdapterToUpdated to " + mAdapterToUpdated);

        if (mWaitToRefreshUi) {
            mWaitToRefreshUi = false;
            // A queued refresh is distinct only when a filter change was flagged and some filter
            // preference differs from the snapshot taken in onCreate(). The flag is cleared either way.
            boolean changed = mFileFilterChanged
                    && (mFileFilterVideoSizeOn != AppPreferences.getInstance().isFileFilterVideoSizeOn()
                    || mFileFilterVideoSizeSetting != AppPreferences.getInstance().getFileFilterVideoSize()
                    || mFileFilterVideoDurationOn != AppPreferences.getInstance().isFileFilterVideoDurationOn()
                    || mFileFilterVideoDurationSetting != AppPreferences.getInstance().getFileFilterVideoDuration());
            mFileFilterChanged = false;
            boolean finalChanged = changed;
            // The queued reload runs on a worker thread, because loadVideos may query the
            // database.
            TaskExecutor.execute(() -> refreshUIAfterWait(finalChanged));
        }
    }

    /**
     * Reloads the videos and rebuilds as type 100. distinct comes from the filter comparison in
     * updateVisibilityState.
     */
    private void refreshUIAfterWait(boolean distinct) {
        AlogLogger.info(TAG, "mWaitToRefreshUi was true, will refreshUI");
        List<DownloadTask> listVideos = loadVideos();
        refreshUI(listVideos, 100, distinct);
    }

    /**
     * Runs on the UI thread and queues its edits as more UI-thread runnables, which run after it
     * returns, in posting order. Identical lists only refresh visibility. An empty card list
     * replaces all items. An empty snapshot resets to the first page. Otherwise it posts removals,
     * updates and additions, then finishAdapterUpdate.
     */
    private void syncAdapterWithCards() {
        AlogLogger.info(TAG, "preVideoCardList.size() is " + preVideoCardList.size() + ", mHomeVideoCardList.size() is " + homeVideoCardList.size() + ", mAdapter.getData().size() is " + adapter.getItems().size());

        // A copy is compared, so the check does not depend on whether the adapter shares
        // homeVideoCardList's list object.
        List<VideoCardData> adapterItems = adapter.getItems() != null ? new ArrayList<>(adapter.getItems()) : null;
        if (CollectionUtils.isSameList(adapterItems, homeVideoCardList)) {
            updateVisibilityState();
            return;
        }

        int exactCount;
        exactCount = CollectionUtils.size(adapter.getItems());

        if (CollectionUtils.isEmpty(homeVideoCardList)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::updateAdapterData);
            }
        } else if (CollectionUtils.isEmpty(preVideoCardList)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::applyCardListToAdapter);
            }
        } else {
            // Walks adapter positions from the end and treats preVideoCardList[i] as the card at
            // position i. Posting removals in descending order keeps the lower positions valid
            // when they run.
            for (int i = exactCount - 1; i >= 0; i--) {
                if (i <= preVideoCardList.size() - 1) {
                    if (!cardIndexMap.containsKey(preVideoCardList.get(i).getFullDirectory())) {
                        AlogLogger.debug(TAG, "remove " + i + ", " + preVideoCardList.get(i).getFullDirectory());
                        if (getActivity() != null) {
                            int finalI = i;
                            getActivity().runOnUiThread(() -> removeAdapterItem(finalI));
                            // Each posted removal lowers exactCount, so it ends as the adapter
                            // size expected after the removals.
                            exactCount--;
                        }
                    } else {
                        int cardIndex = findCardIndex(preVideoCardList.get(i).getFullDirectory());
                        if (cardIndex >= 0 && cardIndex < homeVideoCardList.size()) {
                            // Compares the new card's videos with those the adapter shows at
                            // position i. The result lets updateItem know whether the list
                            // changed.
                            boolean playTimeChanged = HomeDataUtils.isListChanged(homeVideoCardList.get(cardIndex).getVideos(), adapter.getItems().get(i).getVideos());
                            if (getActivity() != null && cardIndex < adapter.getItems().size() && cardIndex >= 0 && cardIndex < homeVideoCardList.size()) {
                                int finalI = i;
                                boolean finalChanged = playTimeChanged;
                                int finalCardIndex = cardIndex;
                                getActivity().runOnUiThread(() -> updateAdapterItemAsync(finalI, finalCardIndex, finalChanged));
                            }
                        } else {
                            // There seems something wrong
                            AlogLogger.warn(TAG, "something must be wrong! Index is " + i + ", pre is " + preVideoCardList.get(i).getFullDirectory());
                        }
                    }
                }
            }

            int cardsSize = CollectionUtils.size(homeVideoCardList);
            // Position in the new list of the card the adapter currently shows last, or -1 when
            // the adapter is empty or that card is gone.
            int adapterSize = adapter.getItems() != null && adapter.getItems().size() != 0 ? findCardIndex(adapter.getItems().get(Math.max(CollectionUtils.size(adapter.getItems()) - 1, 0)).getFullDirectory()) : -1;

            // Example: 20 cards, exactCount 8, last adapter card now at index 9 gives max(9,
            // min(20, max(8, 8))) = 9, so the first 9 new cards are checked for additions. With 3
            // cards the scan stops at 3.
            int maxIndex = Math.max(adapterSize, Math.min(cardsSize, Math.max(exactCount, mLoadMoreSize)));
            for (int i = 0; i < maxIndex; i++) {
                // A card absent from the old snapshot is inserted at its position in the new list.
                if (!preCardIndexMap.containsKey(homeVideoCardList.get(i).getFullDirectory())) {
                    AlogLogger.debug(TAG, "add " + i + ", " + homeVideoCardList.get(i).getFullDirectory());
                    if (getActivity() != null) {
                        int finalI = i;
                        getActivity().runOnUiThread(() -> addAdapterItem(finalI));
                    }
                }
            }

            if (getActivity() != null) {
                // Posted last, so the load-more flag and visibility are set only after every
                // queued edit has been applied.
                getActivity().runOnUiThread(this::finishAdapterUpdate);
            }
        }
    }

    /**
     * Used when the new card list is empty, so the adapter is cleared and the empty state can
     * show.
     */
    private void updateAdapterData() {
        adapter.setItems(homeVideoCardList, mIsFileLoaded);
        updateVisibilityState();
    }

    /**
     * With no snapshot there is nothing to diff, so the adapter is reset to the first page of at
     * most mLoadMoreSize cards.
     */
    private void applyCardListToAdapter() {
        adapter.setItems(homeVideoCardList.subList(0, Math.min(mLoadMoreSize, CollectionUtils.size(homeVideoCardList))), mIsFileLoaded);
        updateLoadMoreFlag();
        updateVisibilityState();
    }

    private void removeAdapterItem(int index) {
        adapter.removeItem(index);
    }

    private void updateAdapterItemAsync(int adapterIndex, int cardIndex, boolean playTimeChanged) {
        // Defers the update by one more UI-thread turn, so it runs after runnables already queued.
        getActivity().runOnUiThread(() -> notifyItemChanged(adapterIndex, cardIndex, playTimeChanged));
    }

    private void notifyItemChanged(int adapterIndex, int cardIndex, boolean playTimeChanged) {
        adapter.updateItem(adapterIndex, homeVideoCardList.get(cardIndex), playTimeChanged);
    }

    private void addAdapterItem(int index) {
        // Reads homeVideoCardList when the runnable runs, not when it was posted.
        adapter.addItem(index, homeVideoCardList.get(index));
    }

    private void finishAdapterUpdate() {
        // setNoMore receives the local-scan flag, so the footer state follows whether scanning has
        // finished.
        adapter.setNoMore(mIsFileLoaded);
        updateLoadMoreFlag();
        AlogLogger.debug(TAG, "updated adapter size is " + CollectionUtils.size(adapter.getItems()));
        updateVisibilityState();
    }

    /**
     * Turns the loading footer on whenever the adapter holds fewer cards than homeVideoCardList.
     */
    private void updateLoadMoreFlag() {
        if (CollectionUtils.size(adapter.getItems()) == CollectionUtils.size(homeVideoCardList)) {
            mFullyLoaded = true;
            adapter.setLoading(false);
        } else {
            mFullyLoaded = false;
            adapter.setLoading(true);
        }
    }

    private void refreshCardsInBackground() {
        // The database query in filterCardsByDb runs off the UI thread.
        TaskExecutor.execute(this::filterCardsByDb);
    }

    /**
     * 加载更多时 再次与数据库比对过滤隐藏
     */
    private void filterCardsByDb() {
        // Builds the set of full directories the database lists as hidden cards. The TreeSet also
        // skips duplicate rows.
        Set<String> directories = new TreeSet<>();
        Set<String> keys = new TreeSet<>();
        List<CardData> dbCardList = new ArrayList<>();
        for (CardData d : FileDbManager.getInstance().queryVideoCards()) {
            if (!directories.contains(d.getFullDirectory())) {
                directories.add(d.getFullDirectory());
                dbCardList.add(d);
            }
        }
        List<VideoCardData> cardList = new ArrayList<>();
        for (VideoCardData d : homeVideoCardList) {
            if (!directories.contains(d.getFullDirectory())) {
                cardList.add(d);
            }
        }

        // Identifies each card already in the adapter by title + full directory + card type, so
        // appendCardsToAdapter can skip it.
        for (VideoCardData d : adapter.getItems()) {
            keys.add(d.getTitle() + d.getFullDirectory() + d.getCardType());
        }

        // 更新全量cardList
        homeVideoCardList = cardList;
        if (getActivity() == null) {
            return;
        }
        // homeVideoCardList is replaced before the append is posted, so the append pages through
        // the filtered list.
        getActivity().runOnUiThread(() -> appendCardsToAdapter(keys));
    }

    /**
     * Appends one page of cards not yet shown. Example: with 20 cards and 8 shown, 8 < 12 gives a
     * page of 8. On the next call, 16 are shown and 8 < 4 is false, so the last 4 are added and
     * loading ends.
     */
    private void appendCardsToAdapter(Set<String> keys) {
        if (!mFullyLoaded) {
            int pageSize;
            if (mLoadMoreSize < CollectionUtils.size(homeVideoCardList) - CollectionUtils.size(adapter.getItems())) {
                mFullyLoaded = false;
                pageSize = mLoadMoreSize;
            } else {
                mFullyLoaded = true;
                adapter.setLoading(false);
                // Refresh the last adapter position now that loading is off
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
                pageSize = CollectionUtils.size(homeVideoCardList) - CollectionUtils.size(adapter.getItems());
            }

            int addDelta = 0;
            int adapterBase = CollectionUtils.size(adapter.getItems());

            for (VideoCardData data : homeVideoCardList) {
                // Cards already shown are skipped by key, and adding stops once the page is full.
                if (keys.contains(data.getTitle() + data.getFullDirectory() + data.getCardType())
                        || addDelta >= pageSize) {
                    continue;
                }
                adapter.addItem(adapterBase + addDelta, data);
                addDelta++;
            }

        } else {
            // When everything is already loaded, the list scrolls back up by the footer height if
            // it can scroll up.
            boolean canScroll = recyclerView.canScrollVertically(-1);
            if (canScroll) {
                recyclerView.smoothScrollBy(0, -getResources().getDimensionPixelOffset(R.dimen.home_video_card_list_footer_height));
            }
        }
    }

    /**
     * Linear search by full directory in the current card list. It returns -1 and logs when
     * nothing matches.
     */
    private int findCardIndex(String fullDirectory) {
        for (int index = 0; index < CollectionUtils.size(homeVideoCardList); index++) {
            if (StringUtil.isEqual(fullDirectory, homeVideoCardList.get(index).getFullDirectory())) {
                return index;
            }
        }
        AlogLogger.warn(TAG, "Not found! fullDirectory is" + fullDirectory);
        return -1;
    }

    /**
     * During the first media scan it shows the loading spinner, or the permission tip when storage
     * permission is missing. During a build it only queues a reload, and marks a filter change
     * when distinct. Otherwise it loads on a worker thread.
     */
    public void loadData(boolean distinct) {
        AlogLogger.info(TAG, "load data " + distinct);
        if (AppPreferences.getInstance().isFirstScanMedia()) {
            AlogLogger.verbose(TAG, "isFirstScanMedia(), will show loading");
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (HomeHelper.hasStoragePermission(activity)) {
                    showLoading();
                } else {
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    permissionTipsView.setVisibility(View.VISIBLE);
                    loadingTipsView.setVisibility(View.GONE);
                    loadingTipsView.setText(R.string.tip_find_videos);
                }
            }
        }

        if (mAdapterToUpdated) {
            mWaitToRefreshUi = true;
            if (distinct) {
                mFileFilterChanged = true;
            }
            return;
        }

        TaskExecutor.execute(() -> loadDataAndRefresh(distinct));
    }

    private void loadDataAndRefresh(boolean distinct) {
        // Loading runs on the worker thread. A null list skips the refresh.
        final List<DownloadTask> list = loadVideos();
        AlogLogger.verbose(TAG, "loadData, list size is " + CollectionUtils.size(list));
        if (list != null) {
            refreshUI(list, 100, distinct);
        }
    }

    /**
     * The same logo and tip views serve the empty state and the permission state, so the tip text
     * is set again here.
     */
    private void showEmptyState(boolean shouldShow) {
        logoView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        permissionTipsView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        permissionTipsView.setText(R.string.tip_no_videoes);
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    public void showLoading() {
        if (getActivity() != null) {
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            permissionTipsView.setVisibility(View.GONE);
            loadingTipsView.setVisibility(View.VISIBLE);
            loadingTipsView.setText(R.string.tip_find_videos);
        }

    }

    /**
     * While the transfer state is OFF or TURING_ON, a dialog is shown, and its OK button refreshes
     * the activity. Otherwise the storage permission is checked with request code 101, and any
     * pending share path is sent to SendActivity.
     */
    public void onCreateGroupClick() {
        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        if (status == TransferState.InitStatus.OFF || status == TransferState.InitStatus.TURING_ON) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        HomeHelper.refreshActivity(getActivity());
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            BubbleToast.cancelToast();
            if (HomeHelper.ensureStoragePermission(getActivity(), 101)) {
                if (!TextUtils.isEmpty(mPendingSharePath)) {
                    Intent intent = new Intent(getActivity(), SendActivity.class);
                    intent.putExtra("path", mPendingSharePath);
                    intent.putExtra("isShare", true);
                    startActivity(intent);
                    mPendingSharePath = "";
                }
            }

            // The click is reported whenever the transfer state allows sharing, even when no path
            // is pending.
            QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.rpageSyBf, TrackingKeys.fxan);
        }
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.rpageSyBf;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_tab_video_card;
    }

}
