/*
 * Searches the app's stored file records by a typed keyword and optional filter chips, lists the
 * matches, and lets the user open, share, send, star, rename, merge, encrypt or delete each one.
 * Text edits, chip clicks, history-key clicks and the keyboard search action all go through
 * doSearch into startSearch. startSearch copies the query into volatile fields, increments a
 * sequence number and runs the database query on TaskExecutor; only the newest query's results
 * reach showResults. Submitted keywords are kept as history chips, stored separately for play mode
 * and the other mode. Row actions go through itemActionListener to FileActions, and every change
 * is recorded in syncFileData and resultIntent so the caller learns of it through setResult.
 */
package com.iqiyi.amoeba.search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.widget.ClearableEditText;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.FlowLayout;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.adapter.SearchResultAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.DocumentsUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends PausableActivity {


    /**
     * Request code for ImagePagerActivity-style pages; onActivityResult reruns the search when
     * such a page returns RESULT_SELECTION_CHANGED.
     */
    private static final int REQUEST_CODE_GET_FILE = 0;
    /**
     * Request code for ListPasswordActivity; its result resumes encryptCurrentFile once a password
     * is stored.
     */
    private static final int REQUEST_CODE_GET_PASSWORD = 1024;
    /**
     * Request code handled both in onActivityResult and in onRequestPermissionsResult; both paths
     * end in onLocationPermissionResult.
     */
    private static final int REQUEST_CHECK_RESULT_CODE = 102;
    /**
     * Result code sent back whenever a file was deleted, edited or starred; turnOnTransfer passes
     * the same value, 300, as a literal.
     */
    static final int RESULT_CODE_FILE_CHANGED = 300;

    /**
     * Collects change marks across every action in this session and is put into resultIntent each
     * time, so the caller gets the combined changes.
     */
    FileChange syncFileData;
    /**
     * A single Intent reused for every setResult call, so extras written by earlier actions stay
     * in it when later ones are added.
     */
    private Intent resultIntent = new Intent();

    private ClearableEditText searchEdit;
    private RecyclerView resultList;

    SearchResultAdapter adapter;

    private View tagContainer;
    private TextView tag1View, tag2View, tag3View, tag4View, tag5View, tag6View, tag7View;
    /**
     * Chip views in the same order as tagItems; initTags pairs them by index, so the two lists
     * must have equal length for the current mode.
     */
    private TextView[] tagViews;
    private View deleteButton;
    private View emptyView, emptyTipView;
    private View loadingTipView, progressBar;
    private FlowLayout historyKeysLayout;
    private View historyKeysTip, historyKeysHelpTip;
    private TextView historySwitchView;
    /**
     * History keywords, newest first, for the current mode only; it may be replaced by a new list
     * or a subList view in saveHistoryKey.
     */
    List<String> savedKeys;
    /**
     * 分组：0 大小，1 时间，2 类型，3 历史关键字
     */
    List<FlowLayout.TagOption> tagItems;
    int searchType;

    /**
     * Passed to the adapter once in initViews and not changed elsewhere in this class.
     */
    boolean selectionMode = false;

    List<FlowLayout.TagOption> pendingTags = new ArrayList<>();
    /**
     * Holds the selected chip for each group, keyed by group, so at most one option per group
     * takes part in a search.
     */
    private Map<Integer, FlowLayout.TagOption> selectedTagMap = new HashMap<>();
    boolean isPlaySearch;

    private static final int REQ_CODE_OPEN_DOCUMENT_TREE = 8000;
    /**
     * Static, so the path chosen in requestExtSdAccess is still available to onActivityResult when
     * the document-tree picker returns, even for a new instance.
     */
    static String lastFilePath;
    /**
     * Path waiting to be sent; set by onItemImageUpdated and cleared by sendSharedFile once
     * SendActivity is started.
     */
    public String sharePath;
    /**
     * Item and row position stored by onItemCheckChanged so that encryptCurrentFile can resume
     * after the password page returns.
     */
    DownloadTask currentFile;
    int currentPosition;
    /**
     * Set when this screen starts turning on transfer; checkTransferState clears it and sends the
     * pending file once the connection is up.
     */
    private boolean transferStatusChanged;
    /**
     * Runs the delayed checkTransferState polls; onDestroy removes every pending callback.
     */
    private final Handler transferHandler = new Handler();
    /**
     * Query snapshot written on the main thread by startSearch and read by searchInBackground on a
     * worker thread, hence volatile.
     */
    private volatile String searchKey = "";
    private volatile List<FlowLayout.TagOption> searchTags = new ArrayList<>();
    /**
     * Increased on every startSearch; a background query whose captured value no longer matches is
     * discarded.
     */
    private volatile int searchSeq;
    //是否打开搜索历史记录
    private boolean historyEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Falls back to the play navigation id when no search_type extra is present, which makes
        // the screen a play search.
        searchType = getIntent().getIntExtra("search_type", R.id.navigation_play);
        isPlaySearch = searchType == R.id.navigation_play;
        syncFileData = new FileChange();
        // History is loaded for the current mode before initViews, because initTags calls
        // onWaitingChanged, which builds chips from savedKeys.
        savedKeys = AppPreferences.getInstance()
                .getKeys(isPlaySearch);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Saves the current text as a history key on every back press, including the one triggered
        // by the back button.
        saveHistoryKey();
        super.onBackPressed();
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.SEARCH;
    }

    /**
     * 缓存最新搜索关键字并保存
     */
    private void saveHistoryKey() {
        // Trims first, so whitespace-only text counts as empty and surrounding spaces do not
        // create duplicates.
        String currentKey = searchEdit.getText().toString().trim();

        if (savedKeys == null) {
            savedKeys = new ArrayList<>();
        }

        // Keys are stored only if they are non-empty, not already present and at most 29
        // characters long.
        if (!TextUtils.isEmpty(currentKey)
                && !savedKeys.contains(currentKey)
                && currentKey.length() < 30) {
            // The newest key goes to the front. Example: with 36 keys stored, adding a 37th and
            // cutting to the first 36 drops the oldest key, which is the last one.
            savedKeys.add(0, currentKey);
            if (savedKeys.size() > 36) {
                savedKeys = savedKeys.subList(0, 36);
            }
            // Only written back when a key was added, so rejected or duplicate input leaves stored
            // preferences untouched.
            AppPreferences.getInstance()
                    .setKeys(savedKeys, isPlaySearch);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    void initViews() {
        searchEdit = (ClearableEditText) findViewById(R.id.edit);
        emptyView = findViewById(R.id.empty);
        emptyTipView = findViewById(R.id.empty_tip);
        progressBar = findViewById(R.id.progressbar);
        loadingTipView = findViewById(R.id.loading_tip);
        resultList = findViewById(R.id.recyler);
        historyKeysLayout = findViewById(R.id.history_keys);
        historyKeysTip = findViewById(R.id.tip_history_keys);
        historyKeysHelpTip = findViewById(R.id.tip_history_keys_help);
        tagContainer = findViewById(R.id.tag);
        tag1View = findViewById(R.id.tag1);
        tag2View = findViewById(R.id.tag2);
        tag3View = findViewById(R.id.tag3);
        tag4View = findViewById(R.id.tag4);
        tag5View = findViewById(R.id.tag5);
        tag6View = findViewById(R.id.tag6);
        tag7View = findViewById(R.id.tag7);
        // Play search shows only tag1 to tag3 (the time and size chips); the other mode puts tag4
        // to tag7 (the type chips) first.
        if (isPlaySearch) {
            tagViews = new TextView[]{tag1View, tag2View, tag3View};
            tag4View.setVisibility(View.GONE);
            tag5View.setVisibility(View.GONE);
            tag6View.setVisibility(View.GONE);
            tag7View.setVisibility(View.GONE);
        } else {
            tagViews = new TextView[]{tag4View, tag5View, tag6View, tag7View, tag1View, tag2View, tag3View};
        }
        deleteButton = findViewById(R.id.delete);
        // Asks for confirmation before clearing; clearing happens only through the dialog's
        // positive button.
        deleteButton.setOnClickListener(v -> onDeleteClick(v));
        NoBugLinearLayoutManager layoutManager = new NoBugLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        resultList.setLayoutManager(layoutManager);
        adapter = new SearchResultAdapter(this, selectionMode, 3);
        resultList.setAdapter(adapter);

        searchEdit.requestFocus();

        if (!isPlaySearch) {
            searchEdit.setHint(R.string.hint_search);
        }
        tagContainer.setVisibility(View.VISIBLE);
        searchEdit.setOnEditorActionListener(new EditorActionListener());
        findViewById(R.id.back)
                .setOnClickListener(v -> onBackClick(v));
        historySwitchView = findViewById(R.id.tv_switch);
        historySwitchView
                .setOnClickListener(v -> onSwitchClick(v));
        // Any edit hides the chip area and history through onSendingChanged(false), then searches
        // the new text immediately.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSendingChanged(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                doSearch(s.toString(), false);
            }
        });
        // Returns false so the edit text still handles the touch itself; this listener only makes
        // the cursor visible again after a search hid it.
        searchEdit.setOnTouchListener((v, event) -> onSearchTouch(v, event));
        initTags();
    }

    private void onDeleteClick(View v) {
        showClearHistoryDialog();
    }

    private void onBackClick(View v) {
        PrefsHolder.getInstance().setS4(TrackingKeys.BTN_BACK);
        onBackPressed();
    }

    private void onSwitchClick(View v) {
        // Toggles the chip and history area; the same method is also called with false by the text
        // watcher.
        onSendingChanged(!historyEnabled);
    }

    private boolean onSearchTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            searchEdit.setCursorVisible(true);
        }
        // Not consuming the event keeps normal focus and cursor placement working.
        return false;
    }

    private void showClearHistoryDialog() {

        new AmobaDialog()
                .setMessage(getString(R.string.tip_delete_history_keys))
                .setPositiveButton(getString(R.string.ensure), () -> clearHistoryKeys())
                .setNegativeButton(getString(R.string.cancel), null)
                .show(getSupportFragmentManager(), "ClearKeysDialog");
    }

    /**
     * Clears the stored list and the in-memory list, rebuilds the now-empty history chips and
     * clears the edit text; clearing the text also runs the text watcher.
     */
    private void clearHistoryKeys() {
        clearHistory();
    }

    private void clearHistory() {
        AppPreferences.getInstance().setKeys(new ArrayList<>(), isPlaySearch);
        savedKeys = new ArrayList<>();
        onWaitingChanged(false);
        searchEdit.setText("");
    }

    /**
     * Shows or hides the whole history block together: chip layout, delete button and both tips.
     */
    private void onCancelChanged(boolean showClear) {
        historyKeysLayout
                .setVisibility(showClear ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(showClear ? View.VISIBLE : View.GONE);
        historyKeysTip.setVisibility(showClear ? View.VISIBLE : View.GONE);
        historyKeysHelpTip.setVisibility(showClear ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets historyEnabled and shows or hides the chip container. When turned on, history appears
     * only if keys exist. Each call also sends a tracking event, so each text change reports the
     * switch-off item.
     */
    private void onSendingChanged(boolean sending) {
        historyEnabled = sending;

        tagContainer.setVisibility(historyEnabled ? View.VISIBLE : View.GONE);
        historySwitchView.setText(historyEnabled ? R.string.tip_switch_close : R.string.tip_switch_open);
        if (!historyEnabled) {
            onCancelChanged(false);
            QosReporter.getInstance().postItemClick(TrackingKeys.SEARCH, "", TrackingKeys.SEARCH, TrackingKeys.HISTORY_SWITCH_OFF);
        } else {
            onCancelChanged(savedKeys != null && savedKeys.size() > 0);
            QosReporter.getInstance().postItemClick(TrackingKeys.SEARCH, "", TrackingKeys.SEARCH, TrackingKeys.HISTORY_SWITCH_ON);
        }
    }

    /**
     * Group 2 options are the type chips and exist only in the non-play mode; groups 1 and 0 are
     * the time and size chips. The value of each option travels through getSelectedTags into
     * searchFiles.
     */
    void initTags() {
        tagItems = new ArrayList<>();
        if (!isPlaySearch) {
            tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_video), 2, 5, false));
            tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_audio), 2, 4, false));
            tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_photo), 2, 3, false));
            tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_file), 2, 0, false));
        }
        tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_recent_week), 1, 100, false));
        tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_recent_three_month), 1, 101, false));
        tagItems.add(new FlowLayout.TagOption(getString(R.string.lable_large_file), 0, 102, false));

        // Example for the non-play mode: seven options fill tag4, tag5, tag6, tag7, tag1, tag2,
        // tag3 in order, so tag4 gets video and tag1 gets recent week; in play mode the three
        // options go to tag1 to tag3.
        for (int i = 0; i < tagViews.length; i++) {
            tagViews[i].setTag(tagItems.get(i));
            tagViews[i].setText(tagItems.get(i).text);
            tagViews[i].setOnClickListener(v -> onTagClick(v));
        }
        // Draws the history chips after the filter chips are set up.
        onWaitingChanged(true);
    }

    /**
     * Keeps a single selection per group: first it clears every other chip of the same group, then
     * it toggles the clicked chip. Example: with "three months" selected, clicking "week"
     * unselects it and stores week under group 1; clicking week again removes group 1 from the
     * map.
     */
    private void onTagClick(View v) {
        FlowLayout.TagOption option = (FlowLayout.TagOption) v.getTag();
        for (TextView tagView : tagViews) {
            FlowLayout.TagOption tagOption = (FlowLayout.TagOption) tagView.getTag();
            if (tagOption.group == option.group) {
                // Compares by text so the clicked chip is not reset before it is toggled below.
                if (!option.text.equals(tagOption.text)) {
                    tagView.setSelected(false);
                    tagView.setTextColor(getResources().getColor(R.color.tv_gray));
                    tagOption.selected = false;
                    tagView.setTag(tagOption);
                }
            }
        }
        option.selected = !option.selected;
        v.setSelected(option.selected);
        if (option.selected) {
            selectedTagMap.put(option.group, option);
        } else {
            selectedTagMap.remove(option.group);
        }
        v.setTag(option);
        ((TextView) v).setTextColor(getResources().getColor(option.selected ? R.color.text_color_white : R.color.tv_gray));

        // Searches at once with the new chip set, even when the edit text is empty, because
        // doSearch also accepts selected tags alone.
        hideKeyboardAndSearch();
        String itemId = "";
        // Maps the option value set in initTags to a tracking item; an unknown value is reported
        // with an empty id.
        switch (option.value) {
            case 5:
                itemId = TrackingKeys.TAG_VIDEO;
                break;
            case 4:
                itemId = TrackingKeys.TAG_AUDIO;
                break;
            case 3:
                itemId = TrackingKeys.TAG_PHOTO;
                break;
            case 100:
                itemId = TrackingKeys.TAG_RECENT_WEEK;
                break;
            case 101:
                itemId = TrackingKeys.TAG_RECENT_THREE_MONTH;
                break;
            case 102:
                itemId = TrackingKeys.TAG_LARGE_FILE;
                break;
            case 0:
                itemId = TrackingKeys.TAG_FILE;
                break;
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.SEARCH, "", TrackingKeys.SEARCH, itemId);
    }

    /**
     * 刷新历史关键字标签
     */
    private void onWaitingChanged(boolean editing) {
        List<FlowLayout.TagOption> historyTags = new ArrayList<>();
        if (savedKeys != null) {
            // 历史关键字
            for (String key : savedKeys) {
                historyTags.add(new FlowLayout.TagOption(key, 3, 10000, false));
            }
            historyKeysLayout.setTags(historyTags, editing);
            historyKeysLayout.setOnTagClickListener((option, selected) -> onHistoryTagClick(option, selected));
        }
        // Checking tagContainer keeps history hidden while the user is typing, since
        // onSendingChanged(false) hid the container.
        onCancelChanged((savedKeys != null && savedKeys.size() > 0) && tagContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * A deselected history chip clears the text. setText already triggers a search through the
     * text watcher; the search started here increases searchSeq again, so only its results are
     * shown.
     */
    private void onHistoryTagClick(FlowLayout.TagOption option, boolean selected) {
        searchEdit.setText(selected ? option.text : "");
        hideKeyboardAndSearch();
    }

    /**
     * Handles only the keyboard search action: it hides input, searches with a toast for empty
     * input, then saves the key and redraws history so the new key appears as a chip.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchEdit.clearFocus();
                searchEdit.setCursorVisible(false);
                InputUtils.hideKeyboard(SearchActivity.this);
                doSearch(searchEdit.getText().toString(), true);
                saveHistoryKey();
                onWaitingChanged(false);
            }

            // Returning false leaves the event to the default editor handling as well.
            return false;
        }
    }

    private void hideKeyboardAndSearch() {
        searchEdit.clearFocus();
        searchEdit.setCursorVisible(false);
        InputUtils.hideKeyboard(this);
        doSearch(searchEdit.getText().toString(), false);
    }


    /**
     * key is used only for the empty check; startSearch reads the edit text again. Whitespace-only
     * text is not empty here, so it starts a search.
     */
    private void doSearch(String key, boolean showToast) {
        if (TextUtils.isEmpty(key) && getSelectedTags().isEmpty()) {
            if (showToast) {
                ToastUtil.showShortToast(this, getString(R.string.search_no_key));
            }
            // With nothing to search for, the list and all loading and empty indicators are
            // hidden, so the screen shows only the chips and history.
            resultList.setVisibility(View.GONE);
            loadingTipView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyTipView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        startSearch();
    }

    public List<FlowLayout.TagOption> getSelectedTags() {
        // Returns a copy, so the snapshot in searchTags is not changed by later chip clicks.
        return new ArrayList<>(selectedTagMap.values());
    }

    private void startSearch() {
        // Loading indicators stay visible until showResults for the newest search runs; results
        // from outdated searches never hide them.
        progressBar.setVisibility(View.VISIBLE);
        loadingTipView.setVisibility(View.VISIBLE);
        searchKey = searchEdit.getText().toString();
        searchTags = getSelectedTags();
        searchSeq++;
        TaskExecutor.execute(() -> searchInBackground());
    }

    /**
     * The query uses the edit text and tags as they were when the latest search was scheduled.
     * Results go back through runOnUiThread because views may only be touched on the main thread,
     * and only the latest search's results are shown.
     */
    private void searchInBackground() {
        // Captures the sequence before the query, so a search started while this one runs makes
        // this result outdated.
        int seq = searchSeq;
        List<DownloadTask> items = FileDbManager.getInstance()
                .searchFiles(isPlaySearch, searchKey, searchTags);
        runOnUiThread(() -> {
            // Runs on the main thread, where searchSeq is changed, so the comparison sees the
            // latest search number.
            if (seq == searchSeq) {
                onSearchResultUi(items);
            }
        });
    }

    private void onSearchResultUi(List<DownloadTask> items) {
        showResults(items);
    }

    private void showResults(List<DownloadTask> items) {
        loadingTipView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // A null result is treated like an empty one, which shows the empty view instead of the
        // list.
        boolean noData = items == null || items.size() == 0;
        emptyTipView.setVisibility(noData ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(noData ? View.VISIBLE : View.GONE);
        resultList.setVisibility(noData ? View.GONE : View.VISIBLE);
        if (!noData) {
            adapter.setItems(items);
            // Listeners are set again on each non-empty result; they route row actions to
            // itemActionListener.
            adapter.setItemActionListener(new BaseFileAdapter.ItemActionListener() {
                @Override
                public void onMoreClick(DownloadTask item, int pos, View anchor, Drawable thumb) {
                    int flags = FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC;
                    // m3u8 files also get the merge menu entry; the last argument reports whether
                    // the item's path is already in DownloadSelector.selectedTasks.
                    if (!StringUtil.isBlank(item.getFileName()) && item.getFileName().endsWith("m3u8")) {
                        flags |= FileMenuPopup.FLAG_MERGE;
                    }
                    FileActions.showItemMenu(SearchActivity.this, anchor, null, item, pos,
                            thumb, itemActionListener, flags, DownloadSelector.selectedTasks.containsKey(item.getPath()));
                }

                @Override
                public void onFavoriteClick(DownloadTask item, int pos) {
                    // The favorite button goes to onItemDelete, which toggles the star in
                    // itemActionListener.
                    itemActionListener.onItemDelete(item, pos);
                }
            });
            adapter.setItemClickListener((item, pos, thumb) -> onItemPlayClick(item, pos, thumb));
        }
    }

    private void onItemPlayClick(DownloadTask item, int pos, Drawable thumb) {
        // Opens the adapter's entry at pos instead of the clicked item argument, so the adapter's
        // current list decides what opens.
        openFile(adapter.items.get(pos));
    }

    /**
     * Type 2 opens the image viewer with the other type-2 rows as its pager list. Types 3 and 4
     * play with the list of type 3 and 4 rows. Types 1 and 5 to 8 are handed to the system through
     * FileUtils2. Any other type is ignored.
     */
    private void openFile(DownloadTask item) {

        int type = MediaFileUtils.getFileType(item.getPath());
        switch (type) {
            case 2:
                MediaLauncher.openImageViewer(this, filterByType(adapter.items, 2), item, false, false);
                break;
            case 3:
            case 4:
                MediaLauncher.openVideo(this, filterImagesAndAudio(adapter.items), item);
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                FileUtils2.openFile(this, new File(item.getPath()));
                break;
            default:
                break;
        }
    }

    /**
     * Keeps unchecked rows whose file type is 4 or 3, in list order, for the playback queue.
     */
    private List<DownloadTask> filterImagesAndAudio(List<DownloadTask> items) {
        List<DownloadTask> origin =  new ArrayList<>();
        for (DownloadTask item : items) {
            if (!item.checked) {
                if (MediaFileUtils.getFileType(item.getPath()) == 4
                        || MediaFileUtils.getFileType(item.getPath()) == 3) {
                    origin.add(item);
                }
            }
        }
        return origin;
    }

    /**
     * Keeps unchecked rows of exactly the given type, in list order.
     */
    private List<DownloadTask> filterByType(List<DownloadTask> items, int type) {
        List<DownloadTask> origin =  new ArrayList<>();
        for (DownloadTask item : items) {
            if (!item.checked && MediaFileUtils.getFileType(item.getPath()) == type) {
                origin.add(item);
            }
        }
        return origin;
    }

    public void startPlayback(DownloadTask item) {
        // Only on platform versions newer than P, the client is started when the service is not
        // running, before the task's selection is toggled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !AmoebaService.isRunning()) {
            AmoebaClient.getInstance().start(this, false);
        }
        DownloadSelector.toggleTask(item);
    }

    /**
     * Sending depends on the transfer state. INIT starts the service, refreshes and returns; OFF or
     * TURING_ON asks the user. Any other state sends, but only with storage permission (request
     * code 103) and a non-empty sharePath.
     */
    public void sendSharedFile() {
        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        // In the INIT state nothing is sent: receiving is started, the activity refreshed, and
        // sharePath is kept for a later attempt.
        if (status == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(this);
            HomeHelper.refreshActivity(this);
            return;
        }

        // TURING_ON is the state turnOnTransfer sets, so during startup the user sees the alert
        // instead of a send attempt.
        if (status == TransferState.InitStatus.OFF ||
                status == TransferState.InitStatus.TURING_ON) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onDefaultDialogOk(dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            // If storage permission is missing the call returns false and sharePath stays set, so
            // a later call can still send it.
            if (HomeHelper.ensureStoragePermission(this, 103) && !TextUtils.isEmpty(sharePath)) {
                Intent showPath = new Intent(this, SendActivity.class);
                showPath.putExtra("path", sharePath);
                showPath.putExtra("isShare", true);
                startActivity(showPath);
                // Cleared after starting SendActivity so the same path is not sent twice by a
                // later checkTransferState or permission result.
                sharePath = "";
            }
        }
    }

    private void onDefaultDialogOk(DialogInterface dialog, int which) {
        HomeHelper.refreshActivity(this);
    }

    /**
     * Marks transfer as turning on and reports it to the caller at once, then schedules the first
     * state check 10 seconds later.
     */
    @Override
    public void turnOnTransfer() {
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);
        transferStatusChanged = true;
        resultIntent.putExtra("update_transfer_status", transferStatusChanged);
        setResult(300, resultIntent);

        AmoebaClient.getInstance().configure(true, true);
        transferHandler.postDelayed(() -> checkTransferState(), 10000);
        AmoebaApplication.getInstance().createNetworkAp();
    }

    /**
     * Polls while the state is TURING_ON: it gives up and reports OFF only when Wi-Fi is off and
     * the activity is not paused, otherwise it checks again every second. Once the state is
     * SUCCESS with Wi-Fi on, the pending file is sent once, because the flag is cleared first.
     */
    private void checkTransferState() {
        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        if (status == TransferState.InitStatus.TURING_ON) {
            SystemListener.WifiState wifiState = TransferState.getInstance().getConnectionMode();
            if (!paused && wifiState == SystemListener.WifiState.OFF) {
                TransferState.getInstance().setStatus(TransferState.InitStatus.OFF);
                transferStatusChanged = true;
                resultIntent.putExtra("update_transfer_status", transferStatusChanged);
                setResult(300, resultIntent);
            } else {
                transferHandler.postDelayed(() -> checkTransferState(), 1000);
            }
            return;
        }

        // Any other state, or SUCCESS without Wi-Fi on, ends the polling without sending.
        if (status == TransferState.InitStatus.SUCCESS
                && TransferState.getInstance().getConnectionMode() == SystemListener.WifiState.ON
                && transferStatusChanged) {
            transferStatusChanged = false;
            sendSharedFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_RESULT_CODE:
                // Permissions are checked again here instead of using resultCode, since the
                // settings page does not report them.
                onLocationPermissionResult(PermissionUtil.hasAllPermissions(this, HomeActivity.locationPermissions));
                break;
            case REQ_CODE_OPEN_DOCUMENT_TREE:
                // Only a returned tree Uri is saved, linked to lastFilePath; a cancelled picker
                // changes nothing.
                if (data != null && data.getData() != null) {

                    //保存文件夹路径
                    Uri uri = data.getData();
                    DocumentsUtils.saveTreeUri(this, lastFilePath, uri);
                }
                break;
            case REQUEST_CODE_GET_PASSWORD:
                // Encryption resumes only if a password now exists; cancelling the password page
                // leaves the file unchanged.
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
                    encryptCurrentFile();
                }
                break;
            case REQUEST_CODE_GET_FILE:
                if (resultCode == ImagePagerActivity.RESULT_SELECTION_CHANGED) {
                    //重新刷新列表
                    startSearch();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void requestExtSdAccess() {
        // Prefers the first external root when it exists on disk; otherwise the earlier static
        // lastFilePath is kept.
        String[] roots = MediaFileUtils.getExternalStorageRoots(this);
        if (roots != null && roots.length > 0 && !TextUtils.isEmpty(roots[0])
                && new File(roots[0]).exists()) {
            lastFilePath = roots[0];
        }
        // Asks for document-tree access only when the path cannot already be written.
        if (!TextUtils.isEmpty(lastFilePath)
                && !DocumentsUtils.canWriteToPath(this, lastFilePath)) {
            DocumentsUtils.requestExtSdPermission(this, lastFilePath);
        }
    }

    /**
     * An empty grant array, which Android delivers when the request is interrupted, counts as not
     * granted; any single denial also fails.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = allPermissionsGranted(grantResults);
        // Only the location request code is handled here; other codes are ignored.
        switch (requestCode) {
            case REQUEST_CHECK_RESULT_CODE:
                onLocationPermissionResult(isGranted);
                break;
            default:
                break;
        }
    }

    private void onLocationPermissionResult(boolean isGranted) {
        if (isGranted) {
            // Even with permission granted, the send is skipped unless
            // PermissionUtil.checkLocationService returns true.
            if (PermissionUtil.checkLocationService(this)) {
                sendSharedFile();
            }
        } else {
            HomeHelper.showAccessDialog(this, false);
        }
    }

    /**
     * currentFile and currentPosition must have been set by onItemCheckChanged first. With no
     * password yet, the password page is opened and the flow resumes in onActivityResult.
     */
    public void encryptCurrentFile() {
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
            // The path is captured before encrypting, so the callback deletes the database row of
            // the original path.
            String path = currentFile.getPath();
            FileActions.encryptFile(this, currentFile, currentPosition, (t, position, type) -> removeEncryptedItem(path, t, position, type));
        } else {
            Intent intent = new Intent(this, ListPasswordActivity.class);
            intent.putExtra("isCheck", true);
            startActivityForResult(intent, REQUEST_CODE_GET_PASSWORD);
        }
    }

    /**
     * Removes the row, then rebinds the rows after it so their positions move up. Example: with 10
     * rows, removing position 3 leaves 9 and rebinds positions 3 to 8. It then deletes the record
     * and refreshes the browser lists for media type 4 or 5.
     */
    private void removeEncryptedItem(String currentPath, DownloadTask t, int position, int type) {
        adapter.items.remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
        FileDbManager.getInstance().deleteDownloadFilesByUrl(currentPath);
        if (MediaFileUtils.getMediaType(currentPath) == 4) {
            FilesBrowser.getInstance().refreshByType(111);
        } else if (MediaFileUtils.getMediaType(currentPath) == 5) {
            FilesBrowser.getInstance().refreshByType(110);
            FilesBrowser.getInstance().refreshByType(100);
        }
    }


    /**
     * Called after a delete is confirmed. The row is removed and the caller told only when
     * FileActions.deleteFile returns true.
     */
    private void deleteItem(DownloadTask item, int pos) {
        if (FileActions.deleteFile(this, item)) {
            adapter.items.remove(pos);
            adapter.notifyItemRemoved(pos);
            adapter.notifyItemRangeChanged(pos, adapter.items.size() - pos);
            ToastUtil.showShortToast(this, getString(R.string.file_delete_succ));
            FileDbManager.getInstance().deleteFilesByPath(item.getPath());
            // Type 5 items also set videoChange, in addition to the general change mark.
            syncFileData.markChanged(item.getType());
            if (item.getType() == 5) {
                syncFileData.videoChange = true;
            }
            resultIntent.putExtra("syn_file_status", true);
            resultIntent.putExtra("sync_file_data", syncFileData);
            setResult(RESULT_CODE_FILE_CHANGED, resultIntent);
        } else {
            // The failure message tells a general failure apart from a path outside external
            // storage.
            if (!FileActions.isOutsideExternalStorage(this, item.getPath())) {
                ToastUtil.showShortToast(this, getString(R.string.file_delete_fail));
            } else {
                ToastUtil.showShortToast(this, getString(R.string.not_support_sd));
            }
        }
    }

    private void hideKeyboard() {
        InputUtils.hideKeyboard(this);
    }

    /**
     * Shared end step for rename and merge: it hides the keyboard, rebinds the edited row and
     * reports the change to the caller the same way deleteItem does.
     */
    private void onItemEdited(DownloadTask item, int pos) {
        // 重命名、合并m3u8完成后，收起键盘
        new Handler().postDelayed(() -> hideKeyboard(), 500);
        InputUtils.hideKeyboard(this);
        adapter.notifyItemChanged(pos);
        syncFileData.markChanged(item.getType());
        if (item.getType() == 5) {
            syncFileData.videoChange = true;
        }
        resultIntent.putExtra("syn_file_status", true);
        resultIntent.putExtra("sync_file_data", syncFileData);

        setResult(RESULT_CODE_FILE_CHANGED, resultIntent);
    }

    /**
     * Routes each callback to an action as written: image update sends the file, thumbnail load
     * shares it, click opens details, long click merges m3u8, open renames, icon update toggles
     * playback selection, share asks to delete, delete toggles the star, and check change
     * encrypts.
     */
    ItemActionListener itemActionListener = new ItemActionListener() {
        @Override
        public void onListCleared() {

        }

        @Override
        public void onItemImageUpdated(DownloadTask item, int pos, Drawable thumb) {
            // Stores the bitmap only when the thumbnail is a BitmapDrawable; other drawables leave
            // the thumbnail null.
            item.setThumbnail(thumb instanceof BitmapDrawable ? ((BitmapDrawable) thumb).getBitmap() : null);
            DownloadManager.getInstance().addTask(item);
            // Sets sharePath before sending, because sendSharedFile reads the path from this
            // field.
            sharePath = item.getPath();
            sendSharedFile();
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask item, int pos, Drawable thumb) {
            FileActions.shareFileItem(SearchActivity.this, item);
        }

        @Override
        public void onItemClick(DownloadTask item, int pos) {
            FileActions.openFileDetail(SearchActivity.this, item);
        }

        @Override
        public void onItemLongClick(DownloadTask item, int pos) {
            FileActions.mergeM3u8WithLog(SearchActivity.this, TrackingKeys.SEARCH, item, pos,
                    (t, position, type) -> onMergeDone(item, pos, t, position, type));
        }

        private void onMergeDone(DownloadTask item, int pos, DownloadTask t, int position, int type) {
            onItemEdited(item, pos);
        }

        @Override
        public void onItemOpen(DownloadTask item, int pos) {
            FileActions.renameFileWithWarning(SearchActivity.this, TrackingKeys.SEARCH, item, pos,
                    (t, position, type) -> onRenameDone(item, pos, t, position, type));
        }

        private void onRenameDone(DownloadTask item, int pos, DownloadTask t, int position, int type) {
            onItemEdited(item, pos);
        }

        @Override
        public void onItemIconUpdated(DownloadTask item, int pos, Drawable thumb) {
            startPlayback(item);
        }

        @Override
        public void onItemShare(DownloadTask item, int pos) {
            FileActions.confirmDeleteFile(SearchActivity.this, item, pos, (t, position) -> onDeleteDone(t, position));
        }

        private void onDeleteDone(DownloadTask item, int pos) {
            deleteItem(item, pos);
        }

        @Override
        public void onItemDelete(DownloadTask item, int pos) {
            // Toggles the star, rebinds the row and reports the change; the toast is shown only
            // for completed items.
            FileActions.toggleStar(item);

            adapter.notifyItemChanged(pos);

            syncFileData.markChanged(item.getType());
            if (item.getType() == 5) {
                syncFileData.videoChange = true;
            }
            resultIntent.putExtra("syn_file_status", true);
            resultIntent.putExtra("sync_file_data", syncFileData);
            setResult(RESULT_CODE_FILE_CHANGED, resultIntent);
            if (item.isCompleted()) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.add_to_favorite));
            }

        }

        @Override
        public void onItemCheckChanged(DownloadTask item, int pos) {

            // Stored in fields so the encryption can resume from onActivityResult if the password
            // page has to open first.
            currentFile = item;
            currentPosition = pos;
            encryptCurrentFile();
        }
    };

    @Override
    public void onStart() {
        QosReporter.getInstance().postPlayerStart(TrackingKeys.SEARCH, TrackingKeys.SEARCH, "", "");
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Records this page as the source for tracking, then posts the time spent before the
        // activity pauses.
        PrefsHolder.getInstance().setS2(TrackingKeys.SEARCH);
        PrefsHolder.getInstance().setS3(TrackingKeys.SEARCH);
        QosReporter.getInstance().postTimeQos(TrackingKeys.SEARCH, "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops pending checkTransferState polls so none of them runs after the activity is
        // destroyed.
        transferHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int getPageMode() {
        return 3;
    }
}
