/*
 * Reads unsynced file records from the file database for the home screen. getTopRecords sorts them
 * with OrdinalDescComparator and keeps at most the first 20. resetAllRecords sets each record's
 * modify time to 0 and saves it back. isListChanged compares a held list with a fresh query to
 * decide whether the display needs updating.
 */
package com.iqiyi.amoeba.ui.home;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.sort.OrdinalDescComparator;

import java.util.Collections;
import java.util.List;

public class HomeDataUtils {

	public static List<DownloadTask> getTopRecords() {
		List<DownloadTask> list = FileDbManager.getInstance().queryUnsyncedFiles();
		try {
			Collections.sort(list, new OrdinalDescComparator());
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is printed and then rethrown, so callers still receive the sort
			// exception.
			throw e;
		}
		if (CollectionUtils.size(list) > 20)
			list = list.subList(0, 20);
		return list;
	}

	public static void resetAllRecords() {
		List<DownloadTask> allRecords = FileDbManager.getInstance().queryUnsyncedFiles();
		for (DownloadTask fileInfo : allRecords) {
			fileInfo.setModifyTime(0);
			FileDbManager.getInstance().saveFile(fileInfo);
		}
	}

	public static boolean isListChanged(List<DownloadTask> list, List<DownloadTask> newRecords) {
		if (list == null && newRecords == null) {
			return false;
		}

		if (list == null || newRecords == null) {
			return true;
		}

		if (list.size() != newRecords.size()) {
			return true;
		}

		int itemCount = CollectionUtils.size(list);
		// The comparison is by position, so the same records in a different order count as a
		// change. Path, modify time, size and duration text must all match at each index.
		for (int i = 0; i < itemCount; i++) {
			if (!StringUtil.isEqual(list.get(i).getPath(), newRecords.get(i).getPath())) {
				return true;
			}
			if (list.get(i).getModifyTime() != newRecords.get(i).getModifyTime() ||
					list.get(i).getSize() != newRecords.get(i).getSize() ||
					(!StringUtil.isEqual(list.get(i).getDurationText(), newRecords.get(i).getDurationText()))) {
				return true;
			}

		}
		return false;
	}
}
