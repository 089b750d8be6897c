/*
 * Shows, as a bottom-anchored dialog, the files that DownloadManager has cached for one page url,
 * and lets the user tick rows before handing off to DownloadTaskActivity. onCreateView builds the
 * views from the "url" and "downloadable" arguments that newInstance stores. onViewCreated
 * registers the dialog as a DownloadListener and runs loadDownloads on TaskExecutor, which filters
 * the cache, swaps in database rows by folder, sorts, and posts the list to the adapter on the UI
 * thread. Row clicks and the select-all text flip item statuses between 1 and 2, and
 * confirmDownload requires at least one row at status 2. Listener updates replace matching rows
 * until onDestroyView unregisters the dialog.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.comparator.DownloadTaskComparator;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.common.util.LocaleUtils;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.download.DownloadTaskActivity;
import com.iqiyi.amoeba.download.manager.DownloadListener;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadListDialog extends BaseDialogFragment
    implements DownloadListener {
  private DownloadableAdapter adapter;
  private CheckBox selectAllBox;
  private TextView downloadButton;

  private TextView selectAllText;
  private boolean switchOn = true;
  private RecyclerView recyclerView;
  private ImageView noDataImage;
  private View rootView;
  private Window dialogWindow;
  private FileEntry selectedItem = null;

  /**
   * Set only by loadDownloads, on the worker thread, from the "url" argument. Until then it is
   * null, so refreshItem's title comparison fails and updates are ignored.
   */
  private String url;
  /**
   * Read from the arguments in onCreateView. It picks the button text, which views are visible,
   * the page tag, and whether confirmDownload starts a download or only dismisses.
   */
  boolean downloadable;
  /**
   * Stays null unless the cache holds a list for the url. It is given to adapter.setItems twice:
   * once after sorting and again after access times are filled.
   */
  List<FileEntry> downloadItems = null;

  private View redDot;

  /**
   * Values go through setArguments so the framework can hand them back when it recreates the
   * fragment. A null or empty url leaves loadDownloads with no cache entry to read.
   */
  public static DownloadListDialog newInstance(String url, boolean downloadable) {
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putBoolean("downloadable", downloadable);
    DownloadListDialog fragment = new DownloadListDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Done before the view is returned, since a window feature can't be requested once the
    // dialog's content has been set.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Inflated without a parent, so the layout's root params are not applied; the window size is
    // set later in onStart.
    rootView = inflater.inflate(R.layout.dialog_downloadable_list, null);

    recyclerView = rootView.findViewById(R.id.list);
    selectAllBox = rootView.findViewById(R.id.cb_select_all);
    selectAllText = rootView.findViewById(R.id.select_all);
    selectAllBox.setOnClickListener(view -> onSelectAllBoxClick(view));

    selectAllText.setOnClickListener(view -> onSelectAllTextClick(view));

    recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    selectAllBox = rootView.findViewById(R.id.cb_select_all);
    downloadButton = rootView.findViewById(R.id.action_download);
    redDot = rootView.findViewById(R.id.download_red_dot);

    downloadButton.setOnClickListener(view -> onDownloadClick(view));

    rootView.findViewById(R.id.downloaded).setOnClickListener(view -> onDownloadedClick(view));

    rootView.findViewById(R.id.title).setOnClickListener(view -> onTitleClick(view));

    adapter = new DownloadableAdapter(getContext());

    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener((view, position) -> onItemClick(view, position));

    // Relies on the arguments set by newInstance; there is no null check here.
    downloadable = getArguments().getBoolean("downloadable");

    // When downloadable is false, the list and the select-all text are hidden, the no-data
    // container shows, and the button only dismisses. The checkbox stays hidden in both modes, so
    // select-all is driven from the text.
    downloadButton.setText(downloadable ? R.string.web_video_download : R.string.ensure);
    recyclerView.setVisibility(downloadable ? View.VISIBLE : View.GONE);
    selectAllBox.setVisibility(View.GONE);
    rootView.findViewById(R.id.select_all).setVisibility(
        downloadable ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.container_no_data).setVisibility(
        downloadable ? View.GONE : View.VISIBLE);

    // Starts checked but with the s_off text style; the listener then swaps between s_on and s_off
    // as the switch changes.
    Switch switchView = rootView.findViewById(R.id.vSwitch);
    switchView.setChecked(true);
    switchView.setSwitchTextAppearance(rootView.getContext(), R.style.s_off);

    switchOn = switchView.isChecked();
    switchView.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              switchView.setSwitchTextAppearance(rootView.getContext(), R.style.s_on);
            } else {
              switchView.setSwitchTextAppearance(rootView.getContext(), R.style.s_off);
            }

            switchOn = switchView.isChecked();
            switchOn = true;
          }
        });

    noDataImage = rootView.findViewById(R.id.iv_no_download_data);

    // Picks the guide image by locale: simplified Chinese, then Hong Kong or traditional Chinese,
    // and otherwise the English variant.
    if (LocaleUtils.isSimplifiedChinese()) {
      noDataImage.setImageResource(R.drawable.img_download_guide);
    } else if (LocaleUtils.isHongKong() || LocaleUtils.isTraditionalChinese()) {
      noDataImage.setImageResource(R.drawable.img_download_guide_hk);
    } else {
      noDataImage.setImageResource(R.drawable.img_download_guide_en);
    }
    return rootView;
  }

  private void onSelectAllBoxClick(View view) {
    toggleSelectAll();
  }

  private void onSelectAllTextClick(View view) {
    toggleSelectAll();
  }

  private void onDownloadClick(View view) {
    confirmDownload();
  }

  private void onDownloadedClick(View view) {
    openDownloadPage();
  }

  private void onTitleClick(View view) {
    openDownloadPage();
  }

  /**
   * Status 1 becomes 2 and 2 becomes 1; a row with any other status is left as is, but it is still
   * redrawn and the select-all state is recomputed. E.g. rows [1,2]: clicking row 0 gives [2,2],
   * isAllSelected returns true, and the text reads unselect_all.
   */
  private void onItemClick(View view, int position) {
    if(adapter.items.get(position).getStatus()==1){
      adapter.items.get(position).setStatus(2);
    }else if(adapter.items.get(position).getStatus()==2){
      adapter.items.get(position).setStatus(1);
    }
    selectedItem = adapter.items.get(position);
    adapter.notifyItemChanged(position);
    boolean isAllSelect = isAllSelected();
    selectAllBox.setChecked(isAllSelect);
    ((TextView)rootView.findViewById(R.id.select_all)).setText(isAllSelect?R.string.unselect_all:R.string.select_all);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    DownloadManager.getInstance().addListener(this);
    loadDownloadsAsync();

    // Cap the list height once it has been laid out
    new Handler().postDelayed(() -> adjustListHeight(),360);

    // The dot shows only while isDownloadRedshot is true, isDownloadEnterRedShot is still false
    // and the list is downloadable. openDownloadPage sets the second flag, so the dot stays hidden
    // on later openings.
    boolean showDot =
        !AppPreferences.getInstance().isDownloadEnterRedShot()
            && AppPreferences.getInstance().isDownloadRedshot()
            && downloadable;
    redDot.setVisibility(showDot?View.VISIBLE:View.GONE);
  }

  /**
   * Runs from a delayed post, so the activity may be gone by then. If the list is taller than half
   * the screen, its height is set to 60% of the screen. E.g. on a 2000px screen, an 1100px list
   * becomes 1200px, while a 900px list keeps its params.
   */
  private void adjustListHeight() {
    Activity activity = getActivity();
    if (activity == null || getActivity().isFinishing()) {
      return;
    }
    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

    if (recyclerView.getHeight() > (int) (ScreenUtil.getScreenHeight(getActivity()) * 0.5)) {
      params.height = (int) (ScreenUtil.getScreenHeight(getActivity()) * 0.6);
    }
    recyclerView.setLayoutParams(params);
  }

  private void openDownloadPage() {
    if(redDot.getVisibility()== View.VISIBLE){
      AppPreferences.getInstance().setDownloadEnterRedShot(true);
      redDot.setVisibility(View.GONE);
    }
    HomeHelper.openDownloadTasks(getActivity());
  }

  /**
   * In non-downloadable mode it only dismisses. Otherwise it reports the click, stores url in the
   * static DownloadManager.defaultName, and starts DownloadTaskActivity from the host activity
   * with request code 108, so the result goes to that activity rather than to this dialog. It then
   * gives the activity to DownloadManager and dismisses. With no row at status 2, it only shows a
   * toast, and only if the activity is still alive.
   */
  private void confirmDownload() {
    if (downloadable) {
      QosReporter.getInstance().postItemClick(
          getPageName(),
          getDefaultPageTag(),
          getPageName(),
          TrackingKeys.seatDownload);
      if (hasSelectedItem()) {
        DownloadManager.defaultName = url;
        Intent intent = new Intent(getActivity(), DownloadTaskActivity.class);
        getActivity().startActivityForResult(intent, 108);
        AppPreferences.getInstance().setDownloadUsed(true);
        DownloadManager.getInstance().setActivity(getActivity());
        getDialog().dismiss();
      } else {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
          Toast.makeText(getActivity(), getString(R.string.download_tip_select_first), Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      getDialog().dismiss();
    }
  }

  /**
   * Pairs with the addListener call in onViewCreated; updates that arrive after this are not
   * applied to the list.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    DownloadManager.getInstance().removeListener(this);
  }

  /**
   * Works from the current state. If no row is at status 1, every status-2 row drops to 1;
   * otherwise every status-1 row rises to 2, and other statuses are untouched. E.g. [1,2,4]
   * becomes [2,2,4] and the text reads unselect_all. An empty list counts as all selected, so
   * nothing changes and the text reads select_all.
   */
  private void toggleSelectAll() {
    boolean selectAll = isAllSelected();

    for (FileEntry entry : adapter.items) {
      if (selectAll) {
        if (entry.getStatus() == 2) {
          entry.status = 1;
        }
      } else {
        if (entry.status == 1) {
          entry.status = 2;
        }
      }
    }
    adapter.notifyDataSetChanged();

    selectAllBox.setChecked(!selectAll);
    if (selectAllBox.isChecked()) {
      selectAllText.setText(getString(R.string.unselect_all));
    } else {
      selectAllText.setText(getString(R.string.select_all));
    }
  }

  /**
   * Returns true when no row has status 1. That includes an empty list and one holding only
   * statuses such as 4 or 7.
   */
  private boolean isAllSelected() {
    boolean selectAll = true;
    for (FileEntry item : adapter.items) {
      if (item.getStatus() == 1) {
        selectAll = false;
        break;
      }
    }
    return selectAll;
  }

  /**
   * Stops at the first row with status 2; an empty list gives false.
   */
  private boolean hasSelectedItem() {
    boolean select = false;
    for (FileEntry item : adapter.items) {
      if (item.getStatus() == 2) {
        select = true;
        break;
      }
    }
    return select;
  }

  /**
   * Window attributes are set here because the dialog window exists by now: transparent
   * background, bottom animation, bottom gravity and the full display width.
   */
  @Override
  public void onStart() {
    super.onStart();
    dialogWindow = getDialog().getWindow();
    dialogWindow.setBackgroundDrawableResource(
        android.R.color.transparent);
    dialogWindow.setWindowAnimations(R.style.bottomDialog);
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();

    lp.gravity = Gravity.BOTTOM;
    lp.width = getResources().getDisplayMetrics().widthPixels;

    dialogWindow.setAttributes(lp);
  }

  @Override
  public String getPageName() {
    return TrackingKeys.pageDownloadList;
  }

  @Override
  public String getPageTag() {
    return downloadable ? TrackingKeys.tagDownloadable : TrackingKeys.tagNoDownloadable;
  }

  /**
   * refreshItem changes adapter state, so it is posted to the UI thread. The update is dropped
   * when the fragment has no activity.
   */
  @Override
  public void onUpdate(FileEntry item) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(() -> refreshItem(item));
  }

  private void refreshItem(FileEntry item) {
    // Only updates whose title equals this dialog's url are applied, and each row is compared by
    // folder and replaced on a match. The null check has to come before the size check.
    if (adapter.items == null || !item.getTitle().equals(url) || adapter.items.size() <= 0) {
      return;
    }
    for (int i = 0; i < adapter.items.size(); i++) {
      if (item.getFolder().equals(adapter.items.get(i).getFolder())) {
        adapter.items.set(i, item);
        adapter.notifyItemChanged(i);
      }
    }
  }

  /**
   * Runs loadDownloads on TaskExecutor, because it reads the database and looks up content
   * lengths.
   */
  private void loadDownloadsAsync() {
    TaskExecutor.execute(() -> {
      loadDownloads();
    });
  }

  /**
   * Runs on the worker thread. If the cache has no list for the url, or no entry passes the status
   * filter, downloadItems stays null or empty and the adapter is never given items.
   */
  private void loadDownloads() {
    if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("url"))) {
      url = getArguments().getString("url");
      List<FileEntry> downloadFiles = DownloadManager.cache.get(getArguments().getString("url"));
      if (downloadFiles != null) {
        downloadItems = new ArrayList<>();
        if (downloadFiles != null) {
          // Keep only the entries whose status the dialog lists
          for (FileEntry file : downloadFiles) {
            if (file.status == 2 ||
                file.status == 4 ||
                file.status == 7 ||
                file.status == 3 ||
                file.status == 5 ||
                file.status == 1 ||
                file.status == 9) {
              downloadItems.add(file);
            }
          }
        }
      }
    }
    // Database rows for this url with status 7, used below to override cache entries that share a
    // folder.
    List<FileEntry> downloadFilesWithDB = null;
    if (!TextUtils.isEmpty(url)) {
      downloadFilesWithDB =
          FileDbManager.getInstance().queryDownloadFilesByPathAndStatus(url, 7);
    }

    if (downloadItems != null && downloadItems.size() > 0) {
      if (downloadFilesWithDB != null) {
        // For each kept entry, every database row with the same folder overwrites it, so the last
        // match wins. The cost grows with the product of the two list sizes.
        for (int i = 0; i < downloadItems.size(); i++) {
          for (int j = 0; j < downloadFilesWithDB.size(); j++) {
            if (downloadFilesWithDB.get(j).getFolder().equals(downloadItems.get(i).getFolder())) {

              downloadItems.set(i, downloadFilesWithDB.get(j));
            }
          }
        }
      }

      // The exception is printed and rethrown, which ends this task; neither UI post below runs.
      try {
        Collections.sort(downloadItems, new DownloadTaskComparator());
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }

      // This first post shows the sorted list and syncs the select-all controls before access
      // times are filled.
      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> updateListUi());
      }

      // For each row whose access time is 0, the field is filled from
      // DownloadManager.getContentLength on this worker thread. The second post then hands the
      // updated rows to the adapter.
      for (FileEntry item : downloadItems) {
        if (item.getAccessTime() == 0) {
          item.setAccessTime(DownloadManager.getInstance().getContentLength(item.path));
        }
      }
      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> refreshAdapter());
      }
    }
  }

  private void updateListUi() {
    adapter.setItems(downloadItems);
    boolean selectAll = isAllSelected();

    selectAllBox.setChecked(selectAll);
    selectAllText.setText(getString(selectAll ? R.string.unselect_all : R.string.select_all));
  }

  /**
   * Only resets the items; the select-all controls keep the state updateListUi gave them.
   */
  private void refreshAdapter() {
    adapter.setItems(downloadItems);
  }
}
