/*
 * Runs the screen where the user picks files in a tabbed picker and sends them to receivers listed
 * by a receiver fragment. It also handles share launches: the system ACTION_SEND and
 * ACTION_SEND_MULTIPLE intents, and an "isShare" extra; these hide the picker and show only the
 * receivers. The picker reports selection changes through onSelectionChanged, which rebuilds the
 * title from the count. ReceiveFragment reports transfer state back through the TransferCallback
 * methods. Shared URIs become tasks in DownloadManager, the same store whose task count drives the
 * title. A bottom-sheet sort menu saves the chosen order code in AppPreferences and forwards it to
 * the picker.
 */
package com.iqiyi.amoeba.send;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.BubbleToast;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.filepicker.list.FilePickerTabFragment;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.search.SearchSendableActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself with the receiver fragment in initViews, so the three TransferCallback methods
 * below are driven by that fragment.
 */
public class SendActivity extends PausableActivity implements ReceiveFragment.TransferCallback {

    /**
     * Its visibility is saved in onSaveInstanceState and restored in initViews, so it must be
     * assigned before either runs.
     */
    private View receiversContainer;
    private ReceiveFragment receiversFragment;

    /**
     * Either created fresh in initViews or recovered from the FragmentManager by the tag
     * "FileSelector" after recreation.
     */
    private FilePickerTabFragment tabFragment;
    private TextView titleText;
    private TextView actionText;
    private ImageView addButton, searchButton;
    TextView durationSort;
    TextView timeSort;
    TextView nameSort;
    TextView sizeSort;
    TextView sizeAscSort;
    TextView durationAscSort;
    TextView timeAscSort;
    TextView nameAscSort;

    /**
     * Set to true by each of the three share branches in initViews and never cleared here. It
     * makes isTransparent true, skips page stats in onResume and overrides the title in
     * updateSelectionTitle.
     */
    boolean systemShare;
    /**
     * A one-shot flag: openSearch sets it and the next onResume refreshes the tabs once, then
     * clears it.
     */
    boolean returningFromSearch;

    /**
     * One instance reused for every result set by onVisibilityChangedAnimated.
     */
    private Intent resultIntent = new Intent();

    /**
     * These four bundle keys link onSaveInstanceState with the restore branch of initViews; both
     * sides must use the same names.
     */
    private final static String pageTitleKey = "page_title_string";
    private final static String receiversVisibleKey = "is_receivers_visible";
    private final static String clearButtonVisibleKey = "is_clear_button_visible";
    private final static String clearButtonEnabledKey = "is_clear_button_enabled";
    /**
     * Both location permissions must be granted before a share launch can continue; see the dialog
     * in initViews.
     */
    private final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Built lazily on the first showSortMenu call. The sort TextViews are bound at that moment, so
     * updateSortColors needs showSortMenu to have run first.
     */
    private BottomSheetDialog sortSheet;


    @Override
    public int getPageMode() {
        return 0;
    }

    /**
     * Mirrors the last onWaitingChanged value and is passed to each new SelectedFilesDialog.
     */
    boolean sendEnabled = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        initViews(savedInstanceState);
    }

    /**
     * Creates the network access point, marks the status TURING_ON and configures the client. It
     * then schedules the first checkTuringStatus call after 10000 ms, so the status stays
     * TURING_ON for at least ten seconds.
     */
    @Override
    public void turnOnTransfer() {
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);
        AmoebaClient.getInstance().configure(true, true);
        new Handler().postDelayed(() -> checkTuringStatus(), 10000);
        AmoebaApplication.getInstance().createNetworkAp();
    }

    // Keeps polling while turning on until the connection is off and the activity is not paused.
    private void checkTuringStatus() {
        // If something else has already moved the status away from TURING_ON, no new check is
        // posted and the polling chain ends.
        if (TransferState.getInstance().getStatus() == TransferState.InitStatus.TURING_ON) {
            SystemListener.WifiState wifiState = TransferState.getInstance().getConnectionMode();
            if (paused || wifiState != SystemListener.WifiState.OFF) {
                new Handler().postDelayed(() -> checkTuringStatus(), 1000);
            } else {
                // Reached only when the activity is not paused and the Wi-Fi state is OFF; this
                // ends the turning-on state.
                TransferState.getInstance().setStatus(TransferState.InitStatus.OFF);
            }
        }
    }

    /**
     * Set before starting the search screen so that onResume, on return, refreshes the tabs and
     * shows any selection made there.
     */
    private void openSearch() {
        returningFromSearch = true;
        startActivity(new Intent(this, SearchSendableActivity.class));
    }

    /**
     * Builds or restores the two fragments, wires listeners, deletes temporary share files, then
     * picks one of three share modes or the normal picker mode from the launch intent.
     */
    private void initViews(Bundle savedInstanceState) {
        View view = findViewById(R.id.toolbar_divider);

        view.setVisibility(View.GONE);
        receiversContainer = findViewById(R.id.id_fragment_container_receivers);
        titleText = findViewById(R.id.tv_page_title);
        actionText = findViewById(R.id.tv_action);
        addButton = findViewById(R.id.iv_add_btn);
        // The add button is reused as the sort button: it gets the sort icon here and onSortClick
        // below.
        addButton.setImageResource(R.drawable.ic_sort);
        searchButton = findViewById(R.id.search);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this::onSearchClick);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // On a fresh start both fragments are added under the tags "FileSelector" and "Receivers".
        // The restore branch finds them again only by these exact tags.
        if (savedInstanceState == null) {
            titleText.setText(R.string.select_file);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            tabFragment = new FilePickerTabFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_sender_mode", true);
            bundle.putBoolean("is_checkbox_visible", true);
            tabFragment.setArguments(bundle);
            receiversFragment = ReceiveFragment.newInstance();
            transaction.add(R.id.id_fragment_container_file_selector, tabFragment, "FileSelector");
            transaction.add(R.id.id_fragment_container_receivers, receiversFragment, "Receivers");
            transaction.commit();

            // A normal launch starts with an empty task list. An isShare launch keeps whatever
            // tasks are already there.
            if (!getIntent().getBooleanExtra("isShare", false)) {
                DownloadManager.getInstance().clearTasks();
            }
        } else {
            // On recreation the title, the receivers container and the action text come back from
            // the bundle written by onSaveInstanceState. The fragments themselves are recreated by
            // the FragmentManager and are only looked up.
            titleText.setText(savedInstanceState.getString(pageTitleKey));
            titleText.setTextColor(getResources().getColor(R.color.blue));

            receiversContainer.setVisibility(savedInstanceState.getBoolean(receiversVisibleKey) ? View.VISIBLE : View.GONE);

            actionText.setVisibility(
                    savedInstanceState.getBoolean(clearButtonVisibleKey) ? View.VISIBLE : View.GONE);

            actionText.setEnabled(savedInstanceState.getBoolean(clearButtonEnabledKey));

            tabFragment = (FilePickerTabFragment) fragmentManager.findFragmentByTag("FileSelector");
            receiversFragment = (ReceiveFragment) fragmentManager.findFragmentByTag("Receivers");
        }

        // Wired after both branches so that fresh and recovered fragments alike report to this
        // activity.
        tabFragment.setChangeListener(this::onSelectionChanged);
        receiversFragment.setTransferCallback(this);

        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(this::onBackButtonClick);

        actionText.setOnClickListener(this::onActionClick);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Remove temporary files left over from an earlier share
        SharedPreferences sp = getSharedPreferences("transfer", Context.MODE_PRIVATE);
        // With no stored set, nothing is deleted. Each path is deleted without checking whether it
        // still exists or whether delete succeeded.
        Set<String> tempFiles = sp.getStringSet("tempFiles", null);
        if (tempFiles != null) {
            for (String filePath : tempFiles) {
                File tempFile = new File(filePath);
                tempFile.delete();
            }
        }
        // The hint starts from the isShare extra; the share block below forces it on for system
        // shares too.
        receiversFragment.setShowClickHint(intent.getBooleanExtra("isShare", false));
        // Because && binds tighter than ||, this reads (type non-null and action is SEND or
        // SEND_MULTIPLE) or isShare. For example, an isShare launch with a null type still enters.
        if (type != null
                && (Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action))
                || getIntent().getBooleanExtra("isShare", false)) {
            // If either location permission is missing or location services are off, a
            // non-cancelable dialog appears whose only button finishes the activity.
            if (!PermissionUtil.hasAllPermissions(this, locationPermissions)
                    || !PermissionUtil.checkLocationService(this)) {
                AmobaDialog dialog = new AmobaDialog().setTitle(getString(R.string.check_permission_location))
                        .setMessage(getString(R.string.toast_open_location_message))
                        .setPositiveButton(getString(R.string.toast_get_it), this::finishActivity);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "CheckPermissionsDialog");
            }
            receiversFragment.setShowClickHint(true);
        }
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            // A single-item share with no EXTRA_STREAM, such as plain text, is rejected with a
            // toast and the activity closes.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                ToastUtil.showLongToast(getApplicationContext(), getString(R.string.not_support_text_message));
                finish();
            } else {
                // Wraps the one URI in a list so the single and multiple cases share
                // startSystemShare and importUrisAsync.
                ArrayList<Uri> list = new ArrayList<>();
                list.add(uri);
                titleText.setText(R.string.system_share_button);
                AmoebaApplication.getInstance().startReceiving(this);
                findViewById(R.id.id_fragment_container_receivers).setVisibility(View.VISIBLE);
                receiversFragment.setHintEnabled(true);
                receiversFragment.startSystemShare(list, type);
                actionText.setVisibility(View.GONE);
                // The receiver fragment is told not to rescan on resume while a share is in
                // progress.
                receiversFragment.setRescanOnResume(false);
                // The picker is both hidden through a transaction and its container set to GONE,
                // leaving only the receivers visible.
                fragmentManager.beginTransaction().hide(tabFragment).commit();
                findViewById(R.id.id_fragment_container_file_selector).setVisibility(View.GONE);
                systemShare = true;
                importUrisAsync(list);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            // Same steps as the single-item branch, but with the whole URI list from the intent.
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            titleText.setText(R.string.system_share_button);
            AmoebaApplication.getInstance().startReceiving(this);
            findViewById(R.id.id_fragment_container_receivers).setVisibility(View.VISIBLE);
            receiversFragment.setHintEnabled(true);
            receiversFragment.startSystemShare(list, type);
            actionText.setVisibility(View.GONE);
            receiversFragment.setRescanOnResume(false);
            fragmentManager.beginTransaction().hide(tabFragment).commit();
            findViewById(R.id.id_fragment_container_file_selector).setVisibility(View.GONE);
            systemShare = true;

            importUrisAsync(list);
        } else if (getIntent().getBooleanExtra("isShare", false)) {
            // The isShare launch carries no URIs. Its "path" extra becomes the share text in
            // single-share mode, nothing is imported, and the search button is hidden as well.
            titleText.setText(R.string.system_share_button);
            AmoebaApplication.getInstance().startReceiving(this);
            findViewById(R.id.id_fragment_container_receivers).setVisibility(View.VISIBLE);
            receiversFragment.setHintEnabled(true);
            receiversFragment.setSingleShare(true);
            receiversFragment.setShareText(getIntent().getStringExtra("path"));
            actionText.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            receiversFragment.setRescanOnResume(false);
            fragmentManager.beginTransaction().hide(tabFragment).commit();
            findViewById(R.id.id_fragment_container_file_selector).setVisibility(View.GONE);
            systemShare = true;
        }
        // The sort button shows only when the current page is selected and the action text is
        // hidden. updateActionButton and updateSelectionTitle apply the same rule.
        addButton.setVisibility(tabFragment != null && tabFragment.isCurrentPageSelected() && actionText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this::onSortClick);
        // Only the normal picker mode gets the blue bordered title; share modes keep the default
        // styling.
        if (!systemShare) {
            titleText.setTextColor(getResources().getColor(R.color.blue));
            titleText.setBackgroundResource(R.drawable.shape_selected_blue_border);
        }
    }

    private void onSearchClick(View view) {
        openSearch();
    }

    private void onSelectionChanged(int pageType) {
        updateSelectionTitle(pageType);
    }

    private void onBackButtonClick(View view) {
        handleBackPress();
    }

    /**
     * Clears the whole selection and refreshes every tab so their checkboxes match the empty task
     * list. It then lets the receivers rescan on resume again and reports the click.
     */
    private void onActionClick(View view) {
        BubbleToast.cancelToast();
        DownloadManager.getInstance().clearTasks();
        tabFragment.refreshAllTabs();
        receiversFragment.setRescanOnResume(true);
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.qkyxan);
    }

    private void finishActivity() {
        finish();
    }

    private void onSortClick(View view) {
        showSortMenu();
    }

    /**
     * Writes the four values that the restore branch of initViews reads. The title goes in as a
     * plain String, so any underline span from updateSelectionTitle is not kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(pageTitleKey, titleText.getText().toString());
        outState.putBoolean(receiversVisibleKey, receiversContainer.getVisibility() == View.VISIBLE);

        outState.putBoolean(clearButtonVisibleKey, actionText.getVisibility() == View.VISIBLE);

        outState.putBoolean(clearButtonEnabledKey, actionText.isEnabled());

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. Page stats are skipped in share modes, because isTransparent
        // returns systemShare.
        PermissionUtil.showAssistDialog(this);
        if (!isTransparent()) {
            reportPageStat();
        }
        if (returningFromSearch) {
            tabFragment.refreshAllTabs();
            returningFromSearch = false;
        }
    }


    /**
     * Finishes the screen whether or not the cancel succeeded.
     */
    @Override
    public void onCancelChanged(boolean succeed) {
        finish();
    }


    @Override
    public void onSendingChanged(boolean isSending) {
        // The action text is enabled exactly while sending is reported.
        actionText.setEnabled(isSending);
    }


    @Override
    public void onWaitingChanged(boolean isWaiting) {
        // Keeps three things in step: sendEnabled for the selected-files dialog, the picker's
        // display flag and the action text's enabled state.
        sendEnabled = isWaiting;
        tabFragment.setDisplayFlag(isWaiting);
        actionText.setEnabled(isWaiting);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, even when handleBackPress takes no action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Leaves selection mode 2 on the tabs at positions 1 and 2 before going back.
    private void handleBackPress() {
        // The checks run in order. On pager position 4 with a file browser that is not at its
        // root, none applies, so the press is consumed without leaving the screen.
        if (tabFragment.viewPager.getCurrentItem() == 1 && tabFragment.videoFragment != null && tabFragment.videoFragment.viewMode == 2) {
            tabFragment.videoFragment.setViewMode(1);
        } else if (tabFragment.viewPager.getCurrentItem() == 2 && tabFragment.musicFragment != null && tabFragment.musicFragment.viewMode == 2) {
            tabFragment.musicFragment.setViewMode(1);
        } else if (tabFragment == null || tabFragment.viewPager == null || tabFragment.viewPager.getCurrentItem() != 4 || tabFragment.fileBrowserFragment == null || tabFragment.fileBrowserFragment.isAtRoot()) {
            onBackPressed();
        }
    }

    /**
     * Reports a page show using the "rPage" and "subPage" entries of the picker's selected-file
     * map; a null map reports nothing.
     */
    protected void reportPageStat() {
        Map<String, String> selectedMap = tabFragment.getSelectedFileMap();
        if (selectedMap != null) {
            QosReporter.getInstance().postItemShow(selectedMap.get("rPage"), selectedMap.get("subPage"), TrackingKeys.fswjSbq);
        }
    }

    @Override
    public boolean isTransparent() {
        // True in every share mode; onResume uses it to decide whether to report page stats.
        return systemShare;
    }


    @Override
    public void onVisibilityChangedAnimated(boolean changedToVisible, boolean animate) {
        // Each time the view becomes visible, the same intent gets the extra again and is set as
        // the result with code 530.
        if (changedToVisible) {
            resultIntent.putExtra("syn_file_status", true);
            setResult(530, resultIntent);
        }
    }


    /**
     * The first call inflates and binds the sheet. Every call then highlights the saved order type
     * and recomputes the duration rows' visibility, because the current tab may have changed since
     * the sheet was built.
     */
    private void showSortMenu() {

        if (sortSheet == null) {
            sortSheet = new BottomSheetDialog(this);
            View view = View.inflate(this, R.layout.layout_home_sort, null);
            durationSort = view.findViewById(R.id.duration);
            timeSort = view.findViewById(com.iqiyi.wlanplay.R.id.time);
            nameSort = view.findViewById(R.id.name);
            durationAscSort = view.findViewById(R.id.duration_asc);
            timeAscSort = view.findViewById(R.id.time_asc);
            nameAscSort = view.findViewById(R.id.name_asc);
            sizeSort = view.findViewById(R.id.size);
            sizeAscSort = view.findViewById(R.id.size_asc);

            durationSort.setOnClickListener(v -> onDurationSortClick(view, v));
            // The two duration rows are hidden while isSecondTabSelected is true, meaning pager
            // position 2.
            durationSort.setVisibility(isSecondTabSelected() ? View.GONE : View.VISIBLE);

            durationAscSort.setOnClickListener(v -> onDurationAscClick(view, v));
            durationAscSort.setVisibility(isSecondTabSelected() ? View.GONE : View.VISIBLE);

            timeSort.setOnClickListener(v -> onTimeSortClick(view, v));

            nameSort.setOnClickListener(v -> onNameSortClick(view, v));

            timeAscSort.setOnClickListener(v -> onTimeAscClick(view, v));

            nameAscSort.setOnClickListener(v -> onNameAscClick(view, v));

            sizeSort.setOnClickListener(v -> onSizeSortClick(view, v));

            sizeAscSort.setOnClickListener(v -> onSizeAscClick(view, v));
            sortSheet.setContentView(view);
        }
        // Reads the last saved code, so the row chosen in an earlier session shows as selected.
        updateSortColors(AppPreferences.getInstance().getOrderLastType());
        durationSort.setVisibility(isSecondTabSelected() ? View.GONE : View.VISIBLE);
        durationAscSort.setVisibility(!isSecondTabSelected() ? View.VISIBLE : View.GONE);
        sortSheet.show();
        // Two tracking events fire on every opening: a click on the sort button and a show of the
        // panel.
        QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.sy, TrackingKeys.rseatSySort);
        QosReporter.getInstance().postItemShow(TrackingKeys.sy, "", TrackingKeys.sortPanel);
    }

    /**
     * Each row handler passes a fixed code: name 10, time 11, duration 12, size 13, size_asc 14,
     * name_asc 15, time_asc 16, duration_asc 17. updateSortColors checks these same numbers, so
     * the two lists must change together.
     */
    private void onDurationSortClick(View view, View tv) {
        applySortOrder(12, view, tv);
    }

    private void onDurationAscClick(View view, View tv) {
        applySortOrder(17, view, tv);
    }

    private void onTimeSortClick(View view, View tv) {
        applySortOrder(11, view, tv);
    }

    private void onNameSortClick(View view, View tv) {
        applySortOrder(10, view, tv);
    }

    private void onTimeAscClick(View view, View tv) {
        applySortOrder(16, view, tv);
    }

    private void onNameAscClick(View view, View tv) {
        applySortOrder(15, view, tv);
    }

    private void onSizeSortClick(View view, View tv) {
        applySortOrder(13, view, tv);
    }

    private void onSizeAscClick(View view, View tv) {
        applySortOrder(14, view, tv);
    }

    /**
     * False when the picker or its pager is missing; true only when the pager's current item is 2.
     */
    public boolean isSecondTabSelected() {
        return tabFragment != null && tabFragment.viewPager != null && tabFragment.viewPager.getCurrentItem() == 2;
    }

    /**
     * The row whose code equals orderType turns blue and the others grey. For example, 16 colours
     * only timeAscSort blue; a value outside 10–17 leaves all eight grey.
     */
    private void updateSortColors(int orderType) {
        durationSort.setTextColor(getResources().getColor(orderType == 12 ? R.color.color_blue : R.color.text_color_dark_grey));
        timeSort.setTextColor(getResources().getColor(orderType == 11 ? R.color.color_blue : R.color.text_color_dark_grey));
        nameSort.setTextColor(getResources().getColor(orderType == 10 ? R.color.color_blue : R.color.text_color_dark_grey));

        durationAscSort.setTextColor(getResources().getColor(orderType == 17 ? R.color.color_blue : R.color.text_color_dark_grey));
        timeAscSort.setTextColor(getResources().getColor(orderType == 16 ? R.color.color_blue : R.color.text_color_dark_grey));
        nameAscSort.setTextColor(getResources().getColor(orderType == 15 ? R.color.color_blue : R.color.text_color_dark_grey));
        sizeSort.setTextColor(getResources().getColor(orderType == 13 ? R.color.color_blue : R.color.text_color_dark_grey));
        sizeAscSort.setTextColor(getResources().getColor(orderType == 14 ? R.color.color_blue : R.color.text_color_dark_grey));
    }

    /**
     * Highlights the chosen row, saves the code so the next showSortMenu highlights it too,
     * forwards it to the picker and closes the sheet.
     */
    private void applySortOrder(int orderType, View view, View tv) {
        updateSortColors(orderType);

        AppPreferences.getInstance().setOrderLastType(orderType);


        if (tabFragment != null) {
            tabFragment.onSortTypeChanged(orderType);
        }
        if (sortSheet != null) {
            sortSheet.dismiss();
        }
    }

    @Override
    public void updateActionButton() {
        // Called from outside this file; it applies the same sort-button visibility rule as
        // initViews.
        addButton.setVisibility(tabFragment != null && tabFragment.isCurrentPageSelected() && actionText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * pageType is used as the selected-file count; the dialog callbacks pass the DownloadManager
     * task-map size. For example, 3 makes an underlined, clickable title built from
     * R.string.selected_file with 3, and turns off rescan on resume. A value of 0 or less restores
     * the plain title. In share mode the last block then overrides the title and hides all three
     * buttons, whatever the count.
     */
    public void updateSelectionTitle(int pageType) {

        if (pageType > 0) {
            titleText.setBackgroundResource(R.drawable.shape_selected_blue_border);
            titleText.setTextColor(getResources().getColor(R.color.blue));
            titleText.setOnClickListener(this::onSelectedFilesClick);
            titleText.setText(StringUtil.underlineText(getString(R.string.selected_file, pageType)));
            receiversFragment.setHintEnabled(true);
            actionText.setEnabled(true);
            receiversFragment.setRescanOnResume(false);
            // The guide popup appears on each positive update until AppPreferences reports the
            // guide as seen.
            if (!AppPreferences.getInstance().isSelectedEditGuide()) {
                new SelectedGuidePopup(this, true).show();
            }
        } else {
            titleText.setBackgroundResource(R.color.white);
            titleText.setTextColor(getResources().getColor(R.color.color_text));
            titleText.setText(R.string.select_file);
            searchButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(tabFragment != null && tabFragment.isCurrentPageSelected() && actionText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            receiversFragment.setRescanOnResume(true);
        }
        if (systemShare) {
            titleText.setText(R.string.system_share_button);
            titleText.setBackgroundResource(R.color.white);
            actionText.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    private void onSelectedFilesClick(View view) {
        // A new dialog is built on each click, using the current sendEnabled value.
        final SelectedFilesDialog selectedDialog = SelectedFilesDialog.newInstance(sendEnabled);
        selectedDialog.setOnDismissListener((di) -> onSelectedFilesDismiss(selectedDialog, di));
        selectedDialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask mediaFileInfoItem) {
                // After a removal the count is read again from DownloadManager, so the title
                // follows the real task count. When it reaches 0, the title goes back to the plain
                // text.
                int pageType = DownloadManager.getInstance().getTaskMap().values().size();
                updateSelectionTitle(pageType);
            }

            @Override
            public void onCleared() {
                int pageType = DownloadManager.getInstance().getTaskMap().values().size();
                updateSelectionTitle(pageType);
            }
        });
        selectedDialog.show(getSupportFragmentManager(), "selectSetDialog");
    }

    private void onSelectedFilesDismiss(SelectedFilesDialog dialog, DialogInterface di) {
        // On dismiss, the picker tabs are updated from the dialog's selectionTracker so that
        // removals made in the dialog also show in the lists.
        tabFragment.updateTabs(dialog.selectionTracker, false);
    }

    private void importUrisAsync(List<Uri> uriList) {
        // Hands the resolution of the URIs to TaskExecutor instead of running importFiles inline.
        TaskExecutor.execute(() -> importFiles(uriList));
    }

    /**
     * Turns the URIs into DownloadTasks. Only tasks of type 5 or 4 get their media info filled
     * before being added; all others are added as they come.
     */
    private void importFiles(List<Uri> uriList) {
        List<DownloadTask> taskList = MediaFileUtils.getFilesFromUris(getApplicationContext(), uriList);
        for (DownloadTask task : taskList) {
            int type = task.getType();
            if (type == 5 || type == 4) {
                MediaHelper.fillMediaInfoItem(task, type);
            }
            // Adds each task to the shared DownloadManager, the same store whose size the
            // selection title counts.
            DownloadManager.getInstance().addTask(task);
        }
    }
}
