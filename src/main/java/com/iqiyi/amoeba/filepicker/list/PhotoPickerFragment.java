/*
 * Shows images as a three-column grid grouped by directory, lets the user select them into
 * DownloadManager's task list, and opens ImagePagerActivity to preview one. Images arrive by two
 * paths. LoadPhotosTask reads them on DownloadManager.executor, either from FilesBrowser's cache
 * or from FileDbManager. FilesBrowser also calls onScanned while this fragment is registered,
 * between onViewCreated and onDestroyView. Both paths end in showItems: it copies the list into
 * items, numbers each image by directory through setPlayTime, hands the list to DownloadManager as
 * record tasks, sorts it and builds a new StickyNameGridAdapter. Selection by onItemCheck then
 * matches tasks on those playTime numbers.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.GenericListAdapter.IconClickListener;
import com.iqiyi.amoeba.filepicker.adapter.StickyNameGridAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StickyNameGridAdapter.OnItemCheckListener;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.listener.OnItemMoveListener;
import com.iqiyi.amoeba.filepicker.sort.RankComparator;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 照片选择页：按目录分组展示图片网格。
 */
public class PhotoPickerFragment extends GenericFileListFragment implements IconClickListener,OnItemCheckListener,ScanCallback{
	
	/**
	 * Shown when there are no images to display and hidden once a non-empty list is shown.
	 */
	public View emptyView = null;
	/**
	 * Defaults to true; it is passed to ImagePagerActivity and to the adapter's setSelectMode.
	 */
	private boolean checkBoxEnabled = true;
	GridView gridView;
	ProgressBar progressBar;
    /**
     * This fragment's own copy of the last list shown; showItems refills it, and reloadItems and
     * onResume reuse it without loading again.
     */
    private List<DownloadTask> items=new ArrayList<>();
	/**
	 * The first visible grid position, saved before opening the preview; -1 means nothing is
	 * saved. onActivityResult restores it and resets it.
	 */
	private int savedFirstPosition = -1;
	/**
	 * The same saved position, consumed separately by scrollToPendingPosition; -1 means no scroll
	 * is pending.
	 */
	private int pendingScrollPosition = -1;
	private OnItemMoveListener listener;
	private boolean loading = false;

	public void setMoveListener(OnItemMoveListener listener) {
		this.listener = listener;
	}

	/**
	 * 构造方法。
	 */
	@SuppressLint("ValidFragment")
	public PhotoPickerFragment() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_image_photo;
	}

	/**
	 * 创建实例
	 * @param isSenderMode 是否当前为发送端文件选择器
	 * @param checkboxVisible 是否显示选择框
	 * @return PhotoPickerFragment 实例
	 */
	public static PhotoPickerFragment newInstance(boolean isSenderMode, boolean checkboxVisible) {
		// Passing options in an argument Bundle rather than as constructor parameters lets the
		// framework recreate the fragment through the no-argument constructor.
		PhotoPickerFragment fragment = new PhotoPickerFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_sender_mode", isSenderMode);
		args.putBoolean("is_checkbox_visible", checkboxVisible);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		gridView = (GridView) view.findViewById(R.id.asset_grid);
		emptyView = view.findViewById(R.id.empty_view);
		progressBar = view.findViewById(R.id.pb);

		gridView.setNumColumns(3);

		bindItemListeners();

		// Registering here pairs with removeObserver in onDestroyView, so scan callbacks reach
		// this fragment only while its view exists.
		FilesBrowser.getInstance().addObserver(this);

		// The first load runs off the UI thread. The task holds the fragment only weakly, so a
		// fragment that has been released meanwhile simply gets no result.
		PhotoPickerFragment.LoadPhotosTask task = new PhotoPickerFragment.LoadPhotosTask(this);
		task.executeOnExecutor(DownloadManager.executor, new String[0]);
	}

	void bindItemListeners() {
		gridView.setOnItemClickListener((parent, view, position, id) -> this.onItemClick(parent, view, position, id));
		gridView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
	}

	/* **************************************************
	 * -----------------| Item Click Logic |-------------
	 * **************************************************
	 */
	private void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored when the adapter's list is null or the position falls outside it.
		if (adapter.getItems()!=null && position>=0&&position<=adapter.getItems().size()-1) {
			//StickyNameGridAdapter稍微特殊一点
            if (checkboxVisible) {
                // In selection mode a tap toggles the item as an icon click would, instead of
                // opening the preview, and then asks the move listener to refresh.
                this.onIconClick(((StickyNameGridAdapter) adapter).getItems().get(position), null);
				if (listener != null) {
					listener.onDataRefresh();
				}
            } else {
				// The position is saved twice: once for onActivityResult to restore after a
				// selection change, and once for a later scrollToPendingPosition call.
				savedFirstPosition = gridView.getFirstVisiblePosition();
				pendingScrollPosition = savedFirstPosition;
				Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
				intent.putExtra("pos", position);
				intent.putExtra("photomode", true);
				intent.putExtra("checkboxVisuable", checkboxVisible);
				intent.putExtra("isCheckBoxEnabled", checkBoxEnabled);
				// Two click events bracket the activity start. The first carries this page's name,
				// tag and alias with the preview seat. The second picks its page and block by
				// usesAllTab and carries the photo-click seat.
				QosReporter.getInstance().postItemClick(getPageName(getActivity()),getPageTag(getActivity()),getPageAlias(),TrackingKeys.RSEAT_PHOTO_PREVIEW);
				this.startActivityForResult(intent, 0);
				QosReporter.getInstance().postItemClick(usesAllTab()?TrackingKeys.RPAGE_PRIMARY:TrackingKeys.RPAGE_SECONDARY,
						"",
						usesAllTab()?TrackingKeys.BLOCK_PRIMARY:TrackingKeys.BLOCK_SECONDARY,
						TrackingKeys.RSEAT_PHOTO_CLICK);
            }
		} else {
			return;
		}
	}


	private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		Activity activity = getActivity();
		// Only page modes 1 and 2 switch the host into select mode. Returning true tells the grid
		// the long press was handled.
		int hostPageMode = ((PausableActivity)activity).getPageMode();
		if(activity != null  && (hostPageMode == 2 || hostPageMode == 1)) {
			((PausableActivity)activity).onSelectModeChanged(true);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the RESULT_SELECTION_CHANGED result refreshes the grid. The scroll restore is
		// posted to run later on the main thread instead of right after notifyDataSetChanged, and
		// it clears the saved position afterwards.
		if (resultCode == ImagePagerActivity.RESULT_SELECTION_CHANGED) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (savedFirstPosition != -1) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						gridView.setSelection(savedFirstPosition);
						savedFirstPosition = -1;
					}
				});
			}
		}
	}
	@Override
	public void onPause() {
		refreshSelection();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FilesBrowser.getInstance().removeObserver(this);
	}

	/**
	 * Scrolls to the saved position once, then resets it to -1, so a second call does nothing.
	 */
	public void scrollToPendingPosition() {
		if (gridView != null && pendingScrollPosition != -1) {
			gridView.setSelection(pendingScrollPosition);
			pendingScrollPosition = -1;
		}
	}

	/**
	 * Sender mode gives 112, otherwise 103. The value is compared with the type in onScanned and
	 * used as the cache key in LoadPhotosTask.
	 */
	protected int getLoadType() {
		return usesAllTab() ? 112 : 103;
	}

	/**
	 * Shares the fragment's lock with reloadItems, so the two never rebuild the adapter at the
	 * same time. It returns with no change for a null list or an activity that is absent or
	 * finishing. Otherwise the incoming list is copied into items before anything else happens.
	 */
	protected synchronized void showItems(List<DownloadTask> items) {
		//对应退出Activity导致Fragment detach的这种异常
		Activity activity = getActivity();
		if (items == null || activity == null||activity.isFinishing()){
			return;
		}

		this.items.clear();
		this.items.addAll(items);
		hideProgress();
		if(this.items!=null&&this.items.size()>0){
			// assignIndices returns its argument, so list is the items object itself. The
			// numbering follows the list's original order, and the sort below then reorders items
			// in place.
			List<DownloadTask> list = assignIndices(this.items);
			DownloadManager.getInstance().setRecordTasks(list);
		    if(senderMode){
		    	// In sender mode DownloadManager syncs its task fields right after the record
		    	// tasks are replaced.
		    	DownloadManager.getInstance().syncTaskFields();
			}
			Map<String, Integer> groupMap = countByName(this.items);
			try {
				Collections.sort(list, new RankComparator());
			} catch (Exception e) {
				e.printStackTrace();
				// The stack trace is printed and the exception rethrown, so a sort failure still
				// reaches the caller and no adapter is built.
				throw e;
			}
			// A new adapter replaces the old one on every call, so the icon-click and check
			// listeners must be attached again each time.
			adapter = new StickyNameGridAdapter(activity, list,groupMap, checkboxVisible);
		    gridView.setAdapter(adapter);
			adapter.setIconClickListener(this);
		    ((StickyNameGridAdapter)adapter).setOnItemCheckListener(this);
			emptyView.setVisibility(View.GONE);
			dispatchNoData(false);
		}else {
			// For an empty list, any existing adapter is cleared in place. The no-data signal is
			// raised only outside sender mode.
			if (adapter != null) {
				adapter.clearItems();
				adapter.notifyDataSetChanged();
			}
			emptyView.setVisibility(View.VISIBLE);
	     if(!senderMode){
         	  dispatchNoData(true);
	     }
		}
	}

	/**
	 * Rebuilds the grid from the items already held, with no copy and no load. It follows the same
	 * steps and empty-list handling as showItems.
	 */
	protected synchronized void reloadItems(){
		Activity activity = getActivity();
		if (items == null ||activity == null||activity.isFinishing()){
			return;
		}
		hideProgress();

		if(items!=null&&items.size()>0){
			List<DownloadTask> list = assignIndices(items);
		    DownloadManager.getInstance().setRecordTasks(list);
		    if(senderMode){
		    	DownloadManager.getInstance().syncTaskFields();
			}
			Map<String, Integer> groupMap = countByName(items);
			try {
				Collections.sort(list, new RankComparator());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			adapter = new StickyNameGridAdapter(activity, list,groupMap, checkboxVisible);
			gridView.setAdapter(adapter);
			adapter.setIconClickListener(this);
			((StickyNameGridAdapter)adapter).setOnItemCheckListener(this);
			emptyView.setVisibility(View.GONE);
			dispatchNoData(false);
		}else {
			if (adapter != null) {
				adapter.clearItems();
				adapter.notifyDataSetChanged();
			}
			emptyView.setVisibility(View.VISIBLE);
			if(!senderMode){
				dispatchNoData(true);
			}
		}
	}

	@Override
	public void onResume() {
		// Before super.onResume, any held items are renumbered and set again as DownloadManager's
		// record tasks.
		if(this.items!=null&&this.items.size()>0){
			List<DownloadTask> list = assignIndices(this.items);
			DownloadManager.getInstance().setRecordTasks(list);
		}
		super.onResume();
		// hasCache takes priority and only rebuilds from the held items. Otherwise hasDownload
		// starts a fresh load, and the flag is cleared so the load runs once.
		if (DownloadManager.getInstance().hasCache) {
			reloadItems();
		} else if (DownloadManager.getInstance() != null && DownloadManager.getInstance().hasDownload) {
			loadItems();
			DownloadManager.getInstance().hasDownload = false;
		}
	}

	//异步加载数据。
	public void loadItems() {
		PhotoPickerFragment.LoadPhotosTask task = new PhotoPickerFragment.LoadPhotosTask(this);
		task.executeOnExecutor(DownloadManager.executor, new String[0]);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /* **************************************************
	 * -----------------| Loader 读取媒体库（异步任务） |-----------
     * **************************************************
     */

	//被FilesBrowser调起。
	@Override
	public  void onScanned(final List<DownloadTask> items, final int type) {
		final Activity activity = getActivity();
		// Results for a different type are dropped, as are results that arrive after the fragment
		// has lost its activity. Matching results are shown on the UI thread.
		if (type != getLoadType() || activity == null) {
			return;
		}
		activity.runOnUiThread(() -> showItemsOnUi(items));
	}

	private void showItemsOnUi(List items) {
		showItems(items); //最终展示。
	}

	public void showProgress(){
		if(progressBar!=null)progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress(){
		if(progressBar!=null)progressBar.setVisibility(View.GONE);
	}

	static class LoadPhotosTask extends AsyncTask {
		/**
		 * A weak reference, so a queued or running task does not keep the fragment alive.
		 */
		WeakReference<PhotoPickerFragment> fragmentRef;;

		LoadPhotosTask(PhotoPickerFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected void onPreExecute() {
			PhotoPickerFragment fragment = fragmentRef.get();
			if(fragment == null){
				return;
			}
			fragment.showProgress();
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on the executor thread; params is the empty String array passed at execution.
			return loadPhotos((String[]) params);
		}
		@Override
		protected void onPostExecute(Object o) {
			// Runs on the UI thread with doInBackground's result, which may be null.
			deliverResult((List) o);
		}
		protected List<DownloadTask> loadPhotos(String... ignored) {
			List<DownloadTask> images = new ArrayList<>();
			PhotoPickerFragment fragment = fragmentRef.get();
			if(fragment == null){
				return null;
			}
			// FilesBrowser's cache is used on the first media scan, or whenever the fragment is
			// outside sender mode. Otherwise the entries stored under "extra_photo" are read from
			// the database. If the cache has not been loaded yet, the method returns null.
			// deliverResult then shows nothing, and the progress bar set in onPreExecute stays
			// visible until a later showItems call.
			if (AppPreferences.getInstance().isFirstScanMedia() || !fragment.usesAllTab()) {
				if (FilesBrowser.getInstance().imageListLoaded) { //图片列表已经读取过
					images = FilesBrowser.getInstance().getListByType(fragment.getLoadType()); //直接从缓存获取
				} else {
					return null;
				}
			} else { //从数据库读取
                images = FileDbManager.getInstance().queryFilesByKey("extra_photo");
            }
			return images;
		}
		protected void deliverResult(List<DownloadTask> images) {
			PhotoPickerFragment fragment = fragmentRef.get();
			if (fragment == null || images == null) return;
			fragment.showItems(images);
		}
	}

	/* **************************************************
	 * -----------------|Tool to 预处理数据 |-----------
     * **************************************************
     */

	/**
	 * 分配每个Item的分组索引（序号），用于View分组显示
	 * assign 'sort index' to each image, for presenting them in grouped style
	 */
	private List<DownloadTask> assignIndices(List<DownloadTask> images) {
		// Gives each distinct getDir() value a number starting at 1, in first-seen order, and
		// stores it through setPlayTime. For example, dirs /a, /b, /a, /c become 1, 2, 1, 3. The
		// list is changed in place and the same object is returned.
		Map<String, Integer> imageMap = new HashMap<>();
		int index = 1;
		for (DownloadTask image : images) {
			String key = image.getDir();
			if (!imageMap.containsKey(key)) {
				image.setPlayTime(index);
				imageMap.put(key, index);
				index++;
			} else {
				image.setPlayTime(imageMap.get(key));
			}
		}
		return images; //返回含义index的集合
	}

	//统计每个目录下的条目数。
	public Map<String, Integer>  countByName(List<DownloadTask> list){
		// Counts entries per getDir() value; for example, /a, /b, /a gives {/a=2, /b=1}. The
		// adapter receives this map as its group sizes.
		Map<String,Integer> map = new HashMap() ;
		List<String> lists = new ArrayList<>();
		for (DownloadTask s : list) {
			lists.add(s.getDir());
		}
		for (String key : lists) {
			 Integer count = map.get(key);
			 map.put(key, (count == null) ? 1 : count + 1);
		}
		return map;
	}

	/**
	 *实现文件选中的方法
	 */
	@Override
	public void onItemCheck(long key, boolean isCheck) {
		// key is a directory number from assignIndices, so every record task sharing that playTime
		// is visited. Whether the tasks are removed or added depends on hasPlayTime, read once
		// before the loop: a contained key removes each matching task, otherwise each is added.
		// Both listeners fire once per matching task.
		AtomicReference<List<DownloadTask>> downloadTaskList = new AtomicReference<>(DownloadManager.getInstance().getRecordTasks());
		boolean hasContainTask = DownloadManager.getInstance().hasPlayTime(key);
		boolean isSelect = true; //0取消 1选中
		for (DownloadTask task : downloadTaskList.get()) {
			if (task.getPlayTime() == key) {
				if (isCheck) {
					if (hasContainTask) {
						DownloadManager.getInstance().removeTask(task);
						isSelect = false;
					} else {
						DownloadManager.getInstance().addTask(task);
					}
				} else {
					if (hasContainTask) {
						DownloadManager.getInstance().removeTask(task);
						isSelect = false;
					} else {
						DownloadManager.getInstance().addTask(task);
					}
				}
				if (listener != null) {
					listener.onDataRefresh();
				}
				if(selectListener!=null){
				    selectListener.onFileSelectChange();
                }
			}
		}
        // One tracking event is posted per call; it uses RSEAT_SELECT unless at least one task was
        // removed.
        QosReporter.getInstance().postItemClick(usesAllTab()?TrackingKeys.RPAGE_PRIMARY:TrackingKeys.RPAGE_SECONDARY, "", usesAllTab()?TrackingKeys.BLOCK_PRIMARY:TrackingKeys.BLOCK_SECONDARY, isSelect?TrackingKeys.RSEAT_SELECT:TrackingKeys.RSEAT_UNSELECT);
	}

	@Override
	public boolean usesAllTab() {
		// Ties the all-tab behaviour to sender mode, which switches the load type, the loading
		// source and the tracking page and block.
		return senderMode;
	}

	/**
	 * 点击列表项的icon图标，进行选中状态的显示（item方法）
	 */
	@Override
	public void onIconClick(DownloadTask item, Drawable icon) {
	// After the base class handles the icon click, the move listener is told to refresh.
	super.onIconClick(item, icon);
		if (listener != null) {
			listener.onDataRefresh();
		}
	}

    public void setCheckBoxVisible(boolean visible){
	    // The field is updated first, so adapters built later pick it up; an existing adapter gets
	    // it through setEnabled.
	    checkboxVisible = visible;
		if (adapter != null){
			adapter.setEnabled(checkboxVisible);
		}
    }

    public void setCheckBoxEnabled(boolean enabled){
	    // The field is stored for the preview intent and future adapters; an existing adapter gets
	    // it through setSelectMode.
	    this.checkBoxEnabled = enabled;
		if(adapter != null) {
			adapter.setSelectMode(checkBoxEnabled);
		}
    }

	@Override
	public String getPageName(Activity activity) {
		// Page modes 0, 1 and 2 map to the page names. Any other mode, or an activity that is not a
		// PausableActivity, gives "".
		if (activity != null && activity instanceof PausableActivity) {
			switch (((PausableActivity)activity).getPageMode()) {
				case 0:
					return TrackingKeys.RPAGE_PRIMARY;
				case 1:
					return TrackingKeys.RPAGE_SECONDARY;
				case 2:
					return TrackingKeys.RPAGE_TERTIARY;
				default:
					return "";
			}
		}
		return "";
	}

    @Override
    public boolean shouldReportPage() {
		return false;
    }
}
