/*
 * Lets the user pick search results as files to send while a receiver panel is shown alongside.
 * The receiver panel is a ReceiveFragment hosted in its own container. Its transfer callbacks
 * route back here, and only the waiting state has an effect: it turns the result list on or off.
 * Checking a result toggles its task in the shared DownloadManager singleton and redraws that row.
 */
package com.iqiyi.amoeba.search;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.send.ReceiveFragment;
import com.iqiyi.wlanplay.R;

public class SearchSendableActivity extends SearchActivity implements ReceiveFragment.TransferCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// These fields are set before initViews, so the views are built with selection on and the
		// non-play search keys loaded.
		selectionMode = true;
		syncFileData = new FileChange();
		isPlaySearch = false;
		savedKeys = AppPreferences.getInstance().getKeys(isPlaySearch);
		initViews();

		// A fresh start adds the receiver fragment. After recreation the fragment manager has
		// already restored it, so it is looked up by the same "Receivers" tag rather than added a
		// second time.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			receiversFragment = ReceiveFragment.newInstance();
			ft.add(R.id.id_fragment_container_receivers, receiversFragment, "Receivers");
			ft.commit();
		} else {
			receiversFragment = (ReceiveFragment) getSupportFragmentManager().findFragmentByTag("Receivers");
		}
		// The callback and flags are set on both paths, so the restored fragment is wired the same
		// way as a new one.
		receiversFragment.setTransferCallback(this);
		receiversFragment.setRescanOnResume(true);
		receiversFragment.setShowClickHint(false);
	}

	@Override
	public void onSendingChanged(boolean sending) {

	}

	@Override
	public void onCancelChanged(boolean enabled) {

	}

	@Override
	public void onWaitingChanged(boolean waiting) {
		// The result list accepts checks only while the receiver panel reports it is waiting.
		adapter.setEnabled(waiting);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	void initViews() {
		super.initViews();
		// Check events replace the base behaviour with the send-selection toggle below.
		adapter.setItemCheckListener((item, position, thumbnail) -> onItemPlayClick(item, position, thumbnail));
	}

	private void onItemPlayClick(DownloadTask item, int position, Drawable thumbnail) {
		// Acts as a toggle on the shared task list: a second check of the same item removes it.
		if (DownloadManager.getInstance().containsTask(item)) {
			DownloadManager.getInstance().removeTask(item);
		} else {
			Bitmap bitmap = null;
			// Only a BitmapDrawable yields a bitmap; any other thumbnail, or none, stores a null
			// thumbnail on the task.
			if (thumbnail instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) thumbnail).getBitmap();
			}
			item.setThumbnail(bitmap);
			DownloadManager.getInstance().addTask(item);
		}
		// Redraws just this row so its checked state follows the task list.
		adapter.notifyItemChanged(position);
	}

	@Override
	public int getPageMode() {
		return 5;
	}

	private ReceiveFragment receiversFragment;
}
