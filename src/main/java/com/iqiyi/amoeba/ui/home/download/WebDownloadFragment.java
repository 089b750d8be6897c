/*
 * Drives the web-download home tab, which has an address box with a suggestion popup and a
 * three-column grid of saved webmarks ending in an add cell. Typing in or touching the box
 * restarts a one-second debounce. When it fires, the clipboard is read, history matching the
 * current text is queried and de-duplicated off the UI thread, and the result is shown in a
 * CopyUrlPopup on the UI thread. Submitting the box or picking a suggestion stores the string as
 * search history, and these paths and webmark taps pass the chosen string to the host's
 * OnWebsiteListener. Share text is sent to the player instead. Webmarks load in the background and
 * reload when the download helper signals a change.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.CommonGuideActivity;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.widget.WebmarkDeleteMenuPopup;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.website.DownloadHelpMenu;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class WebDownloadFragment extends TrackedFragment {

    /**
     * Implemented by the host to open a URL or search string. onEditorAction and webmark taps call
     * it without a null check, so it must be set before the user can act.
     */
    public interface OnWebsiteListener {
        void onOpenWebsite(String url);
    }

    private ImageView downloadEnter;
    private ImageView searchLogo;
    private EditText urlInput;
    private RecyclerView websitesView;
    WebmarkAdapter webmarkAdapter;
    private View redDot;
    private ImageView helpView;

    /**
     * Created on the thread that builds the fragment and used only to post debounced suggestion
     * refreshes.
     */
    Handler handler = new Handler();
    /**
     * Time of the latest input or touch, compared against in refreshSuggestions to drop stale
     * debounce callbacks.
     */
    long lastInputTime;
    /**
     * Created lazily on the first display and then reused through setData.
     */
    CopyUrlPopup historyPopup;

    /**
     * Latest clipboard text read by loadPendingUrl. It is handed to the popup and is what
     * onSearchClickListener saves and opens.
     */
    String pendingUrl = "";

    private OnWebsiteListener listener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchLogo = (ImageView) view.findViewById(R.id.iv_search_logo);
        // A different logo is shown when the app signature equals either of two fixed values.
        if(StringUtil.isEqual(AppInfo.getSignature(),"2000400624f69e69f5efa048d50206cc")||
                StringUtil.isEqual(AppInfo.getSignature(),"2068200664b5813e256c4d51e35974de")){
            searchLogo.setImageResource(R.drawable.avatar_2);
        }
        urlInput = (EditText) view.findViewById(R.id.url);
        websitesView = (RecyclerView) view.findViewById(R.id.websites);
        redDot = view.findViewById(R.id.red_dot);
        helpView = (ImageView) view.findViewById(R.id.dowload_help);
        // Only the icon depends on this config flag. The click still opens the same help menu.
        if (ConfigUtil.isSiteImportExportOpen()) {
            helpView.setImageResource(R.drawable.ic_more_help);
        } else{
            helpView.setImageResource(R.drawable.help);
        }
        downloadEnter = (ImageView) view.findViewById(R.id.iv_download_enter);
        downloadEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the download list dialog through the child fragment manager, so it is tied
                // to this fragment's lifecycle.
                DownloadListDialog.newInstance("", false).show(WebDownloadFragment.this.getChildFragmentManager(), "guide");
            }
        });

        webmarkAdapter = new WebmarkAdapter(getActivity());
        websitesView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        webmarkAdapter = new WebmarkAdapter(getActivity());
        websitesView.setAdapter(webmarkAdapter);
        helpView.setOnClickListener(this::onHelpClick);
        urlInput.setOnEditorActionListener(this::onEditorAction);
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                if (handleShareUrl(url)) {
                    return;
                }
                scheduleRefresh();
            }
        });
        urlInput.setOnTouchListener(this::onUrlTouch);
        setupWebmarkList();
    }

    private void onHelpClick(View view) {
        if (getActivity() != null) {
            new DownloadHelpMenu(getActivity(), this::onGuideClick).showBelow(view);
        }
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageName(getActivity()), TrackingKeys.clickDownloadHelp);
    }

    private void onGuideClick(View view) {
        openDownloadGuide();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled. Returning false lets the editor keep its default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            urlInput.clearFocus();
            urlInput.setCursorVisible(false);
            InputUtils.hideKeyboard(getActivity());
            // Unlike the other history saves, this write runs on the UI thread. The raw, untrimmed
            // text is stored and opened.
            FileDbManager.getInstance().saveSearchKey(new HistoryItem(urlInput.getText().toString(), System.currentTimeMillis()));
            listener.onOpenWebsite(urlInput.getText().toString());
            if (historyPopup != null) {
                historyPopup.dismiss();
            }
        }
        return false;
    }

    private boolean onUrlTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN refreshes. Returning false leaves focus and cursor placement to the
        // EditText.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            urlInput.setCursorVisible(true);
            scheduleRefresh();
        }
        return false;
    }

    // Debounce: suggestions refresh only after a second without new input.
    private void scheduleRefresh() {
        // Earlier posted callbacks are not cancelled. The timestamp check turns all but the latest
        // into no-ops. Example: inputs at t=0 and t=400 post callbacks at 1000 and 1400. At 1000
        // the gap is 600, so it is skipped. At 1400 the gap is 1000, so it loads.
        lastInputTime = System.currentTimeMillis();
        handler.postDelayed(this::refreshSuggestions, 1000L);
    }

    private void refreshSuggestions() {
        // postDelayed runs no earlier than 1000 ms after the latest call, so that callback's gap
        // is at least 1000 and passes the check against 999.
        if (System.currentTimeMillis() - lastInputTime > 999L) {
            // Resetting the timestamp makes any other callback landing within the next second
            // skip.
            lastInputTime = System.currentTimeMillis();
            loadPendingUrl();
        }
    }

    private void openDownloadGuide() {
        // Opening the guide hides the red dot and stores the flag, so updateRedDot keeps it
        // hidden.
        getActivity().startActivity(CommonGuideActivity.createIntent(getActivity(), 101));
        redDot.setVisibility(View.GONE);
        AppPreferences.getInstance().setDownloadGuideRedShot(true);
    }

    private void loadPendingUrl() {
        // Runs on the UI thread from the handler, takes the second element of the clipboard pair,
        // and then moves the history query to TaskExecutor.
        pendingUrl = InputUtils.readClipboard(getActivity()).second;
        TaskExecutor.execute(this::loadHistory);
    }

    /**
     * Runs on a TaskExecutor thread and queries history entries that match the text currently in
     * the box.
     */
    private void loadHistory() {
        String currentText = urlInput.getText() == null ? "" : urlInput.getText().toString();
        List<HistoryItem> items = FileDbManager.getInstance().querySearchKeys(currentText);

        // Keeps the first item for each trimmed name, in query order, and drops null names. For
        // example, "abc" followed by "abc " yields only "abc".
        Set<String> names = new TreeSet<>();
        List<HistoryItem> list = new ArrayList<>();

        for (HistoryItem item : items) {
            if (item.name != null && !names.contains(item.name.trim())) {
                names.add(item.name.trim());
                list.add(item);
            }
        }

        // The popup is shown if there is any history or any clipboard text. The activity is
        // rechecked because the fragment may have detached while the query ran.
        final boolean displayPopup = !CollectionUtils.isEmpty(list) || !TextUtils.isEmpty(pendingUrl);
        Activity activity = getActivity();
        if (displayPopup && activity != null) {
            activity.runOnUiThread(() -> showHistoryPopup(list));
        }
    }

    private void showHistoryPopup(List<HistoryItem> list) {
        // The first call builds the popup with both listeners. Later calls only replace its data
        // before showing it again under the box.
        if (historyPopup == null) {
            historyPopup = new CopyUrlPopup(getActivity(), pendingUrl, list, onSearchClickListener, historyItemListener);
        } else {
            historyPopup.setData(pendingUrl, list, historyItemListener);
        }
        historyPopup.showBelow(urlInput);
    }

    private void loadWebmarks() {
        // Skips loading when the fragment is detached, since the query and the result post both
        // need the activity.
        if (getActivity() == null) {
            return;
        }
        TaskExecutor.execute(this::queryWebmarks);
    }

    /**
     * Queries on TaskExecutor and posts the result back only if getActivity() is still non-null at that
     * point.
     */
    private void queryWebmarks() {
        List<ItemInfo> webmarks = AmoebaDownloadHelper.getInstance().getWebMarks(getActivity());
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateWebmarks(webmarks));
        }
    }

    private void updateWebmarks(List<ItemInfo> webmarks) {
        webmarkAdapter.setItems(webmarks);
    }

    /**
     * Click handler of the popup's clipboard entry. It saves pendingUrl in the background, opens
     * it, and closes the popup. The popup always exists here because this listener is only handed
     * to it.
     */
    View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        private void saveHistory() {
            FileDbManager.getInstance().saveSearchKey(new HistoryItem(pendingUrl, System.currentTimeMillis()));
        }

        @Override
        public void onClick(View v) {
            TaskExecutor.execute(this::saveHistory);
            if (listener != null) {
                listener.onOpenWebsite(pendingUrl);
            }
            historyPopup.dismiss();
        }
    };

    /**
     * Callbacks for rows of the history list inside the popup.
     */
    HistoryAdapter.HistoryListener historyItemListener = new HistoryAdapter.HistoryListener() {
        @Override
        public void onItemClick(View v, int position, String keyword) {
            if (listener != null) {
                // The keyword is saved even when it is share text that goes to the player instead.
                // Nothing happens when no host listener is set.
                TaskExecutor.execute(() -> saveHistoryKey(keyword));
                if (handleShareUrl(keyword)) {
                    return;
                }
                listener.onOpenWebsite(keyword);
            }
        }

        private void saveHistoryKey(String keyword) {
            FileDbManager.getInstance().saveSearchKey(new HistoryItem(keyword, System.currentTimeMillis()));
        }

        @Override
        public void onEdit(View v, int position, String keyword) {
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            // setText fires afterTextChanged, so editing an entry also restarts the suggestion
            // debounce. Any selection failure is only logged.
            urlInput.setText(keyword.trim());
            urlInput.requestFocus();
            try {
                urlInput.setSelection(urlInput.getText().length());
            } catch (Exception e) {
                AlogLogger.error("AMB_DOWN_HomeWebDown", "mUrl setSelection error: " + e.getMessage());
            }
        }

        @Override
        public void onDelete(View v, int position) {
        }
    };

    /**
     * Registers reloadWebmarks with the download helper so changes made elsewhere trigger a
     * background reload, starts the first load, and wires the grid callbacks. When the fragment is
     * detached it returns early, leaving the grid without a listener.
     */
    public void setupWebmarkList() {
        if (getActivity() == null) {
            return;
        }

        AmoebaDownloadHelper.getInstance().setListener(this::reloadWebmarks);

        loadWebmarks();
        webmarkAdapter.setListener(new WebmarkAdapter.WebmarkListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The range check excludes the footer position, which equals items.size(). The
                // item's title field is what is passed to the host.
                if (position > -1 && position < webmarkAdapter.items.size()) {
                    ItemInfo webmark = webmarkAdapter.items.get(position);
                    listener.onOpenWebsite(webmark.title);
                    PrefsHolder.getInstance().setS2(TrackingKeys.rpageSyXz);
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageName(getActivity()), TrackingKeys.clickUrl);
                }

            }

            @Override
            public void onItemLongClick(View v, int position) {
                // A long press opens a delete menu anchored at the pressed cell. Choosing it
                // deletes the webmark at the position from the last bind.
                new WebmarkDeleteMenuPopup(getActivity(), v1 -> deleteWebmark(position, v1)).showAtAnchor(v);
            }

            private void deleteWebmark(int position, View v) {
                // The row is deleted from the database by its title. The same index is then
                // removed from the adapter list, and the whole grid is redrawn.
                FileDbManager.getInstance().deleteWebMarksByUrl(webmarkAdapter.items.get(position).title);
                webmarkAdapter.items.remove(position);
                webmarkAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFootClick() {
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageName(getActivity()), TrackingKeys.clickAddWebmark);
                AddWebmarkDialog dialog = new AddWebmarkDialog();
                dialog.setListener(new AddWebmarkDialog.Listener() {
                    @Override
                    public void onConfirm(String name, String url) {
                        // A webmark is added only when none is pending for the URL. The grid is
                        // then reloaded synchronously from the database on the UI thread.
                        if (!FileDbManager.getInstance().hasPendingWebMark(url)) {
                            ItemInfo itemInfo = new ItemInfo(name, url, 100, "", R.drawable.ic_webmark_default);
                            FileDbManager.getInstance().saveWebMark(itemInfo);
                            webmarkAdapter.setItems(FileDbManager.getInstance().queryWebMarks());
                            QosReporter.getInstance().postCollectionWebsite(url);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                // This uses the parent fragment manager, unlike the download list dialog, which
                // uses the child manager.
                dialog.show(getFragmentManager(), "add");
            }
        });
    }

    private void reloadWebmarks() {
        loadWebmarks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_tab_web_download;
    }

    /**
     * Refreshes the red dot each time onResume() runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();
    }

    public void refreshWebmarks() {
        // Queries the database synchronously on the calling thread, unlike the TaskExecutor path
        // in loadWebmarks.
        webmarkAdapter.setItems(FileDbManager.getInstance().queryWebMarks());
    }

    public void updateRedDot() {
        boolean redDotShown = AppPreferences.getInstance().isDownloadGuideRedShot();
        boolean moreThanThreeTimes = AppPreferences.getInstance().getDownloadTabClickCount() > 2;
        boolean isUsedModuleAlread = AppPreferences.getInstance().isDownloadUsed();
        // The dot shows only when the guide was never opened, the tab was clicked at least three
        // times, and the download module is still unused. Example: count 3, guide unopened and
        // module unused makes it visible, while count 2 keeps it hidden.
        boolean shouldRedDot = !redDotShown && moreThanThreeTimes && (!isUsedModuleAlread);
        // The dot view is null until onViewCreated runs, so external callers are tolerated before
        // then.
        if (redDot != null) {
            redDot.setVisibility(shouldRedDot ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(OnWebsiteListener listener) {
        this.listener = listener;
    }

    boolean isPopupShowing() {
        return historyPopup != null && historyPopup.isShowing();
    }

    public void dismissPopup() {
        if (historyPopup != null) {
            historyPopup.dismiss();
        }
    }

    @Override
    public String getPageName(Activity activity) {
        // Always reports the same tracking page, whatever activity is passed in.
        return TrackingKeys.rpageSyXz;
    }

    private boolean handleShareUrl(String url) {
        // Text containing the localized share tip or ending in ".wpenc" is unpacked and opened in
        // the player. The method returns true only when unpacking yields a URL. Exceptions, such
        // as getString on a detached fragment, are printed and return false.
        try {
            if (url != null) {
                if (url.contains(getString(R.string.online_or_http_share_text_tip)) || url.endsWith(".wpenc")) {
                    String shareUrl = InputUtils.extractWpencContent(url);
                    if (shareUrl != null) {
                        PlayLauncher.openUrl(getActivity(), 100, shareUrl);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
