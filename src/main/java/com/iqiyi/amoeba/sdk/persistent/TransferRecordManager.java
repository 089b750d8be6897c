/*
 * Process-wide store for the SDK's transfer history, its shared-file list and the running byte
 * totals. initDatabase must run first: it opens the database, creates the session every other
 * method uses and loads the sent and received totals from shared preferences. The save methods
 * turn a finished request, a web transfer or a single shared resource into a device row, a
 * file-list row and file rows. The list row is inserted before its files so that each file can
 * carry the list's rowId. Public methods other than initDatabase are synchronized on the
 * singleton, so their writes do not interleave.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.sdk.util.ImageUtils;
import com.iqiyi.amoeba.sdk.bluetooth.ShareWebServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransferRecordManager {
	private SharedPreferences preferences;
	private DaoSession daoSession;

	/**
	 * Running totals that are mirrored to the preference keys recv and send; only saveTransferTask
	 * adds to them.
	 */
	private long receivedBytes;
	private long sentBytes;

	/**
	 * The holder class is loaded, and the instance built, on the first getInstance call, and JVM
	 * class initialization runs that construction once.
	 */
	private static class InstanceHolder {
		private static final TransferRecordManager INSTANCE = new TransferRecordManager();
	}

	public static TransferRecordManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * This method is not synchronized, and every other method dereferences daoSession, so it must
	 * finish before any of them run. Calling it again opens a fresh session and rereads the
	 * totals.
	 */
	public void initDatabase(Context context) {
		SQLiteDatabase db = new DaoMaster.DevOpenHelper(context, "transfer.db").getWritableDatabase();
		daoSession = new DaoMaster(db).newSession();
		preferences = context.getSharedPreferences("sdk", Context.MODE_PRIVATE);
		receivedBytes = preferences.getLong("recv", 0);
		sentBytes = preferences.getLong("send", 0);
	}

	public synchronized List<TransferDevice> listDevices() {
		// Detaching first clears the cached TransferDevice objects, so the query builds fresh
		// objects from the rows instead of returning earlier copies.
		daoSession.getTransferDeviceDao().detachAll();
		return daoSession.getTransferDeviceDao().queryBuilder()
				.orderDesc(TransferDeviceDao.Properties.lastTransferDate)
				.list();
	}

	public synchronized TransferDevice findDevice(String deviceId) {
		daoSession.getTransferDeviceDao().detachAll();
		// unique returns null when no row matches and throws when more than one row does.
		return daoSession.getTransferDeviceDao().queryBuilder()
				.where(TransferDeviceDao.Properties.deviceId.eq(deviceId))
				.unique();
	}

	public synchronized List<TransferFileList> listFileLists() {
		return daoSession.getTransferFileListDao().queryBuilder()
				.orderDesc(TransferFileListDao.Properties.transferDate)
				.list();
	}

	public synchronized List<ShareFile> listShareFiles() {
		return daoSession.getShareFileDao().queryBuilder().list();
	}

	/**
	 * Every matching row is loaded only to test whether at least one exists.
	 */
	public synchronized boolean hasShareFile(String path) {
		return daoSession.getShareFileDao().queryBuilder()
				.where(ShareFileDao.Properties.filePath.eq(path))
				.list().size() > 0;
	}

	/**
	 * Replaces the whole stored share list: all existing rows are deleted before the items are
	 * inserted, so an empty list clears the table.
	 */
	public synchronized void saveShareFiles(List<MediaItem> items) {
		ShareFileDao shareFileDao = daoSession.getShareFileDao();
		shareFileDao.deleteAll();
		for (MediaItem i : items) {
			ShareFile shareFile = new ShareFile();
			shareFile.setFilePath(i.path);
			shareFile.setFileTitle(i.displayName);
			shareFile.setFileSize(i.size);
			// The media type goes into fileName, the artist into fileTag and the duration into
			// fileNote; loadShareFiles reads them back from the same fields.
			shareFile.setFileName(i.mediaType);
			shareFile.setFileTag(i.artist);
			shareFile.setFileNote(i.duration);
			if (i.thumbnail != null)
				shareFile.setThumbnail(ImageUtils.compressToBytes(i.thumbnail));

			shareFileDao.insert(shareFile);
		}
		// When the selector is marked dirty, its selection is rebuilt from the same items, keyed
		// by path. The flag is then cleared, so the next save leaves the selection alone. These
		// copies are never inserted, so their rowId stays null.
		if (DownloadSelector.selectedTasks != null
				&& DownloadSelector.dirty) {
			if (DownloadSelector.selectedTasks.size() > 0) {
				DownloadSelector.selectedTasks.clear();
			}
			DownloadSelector.dirty = false;
			for (MediaItem i : items) {
				ShareFile shareFile = new ShareFile();
				shareFile.setFilePath(i.path);
				shareFile.setFileTitle(i.displayName);
				shareFile.setFileSize(i.size);
				shareFile.setFileName(i.mediaType);
				shareFile.setFileTag(i.artist);
				shareFile.setFileNote(i.duration);
				if (i.thumbnail != null)
					shareFile.setThumbnail(ImageUtils.compressToBytes(i.thumbnail));
				DownloadSelector.selectedTasks.put(shareFile.getFilePath(), shareFile);
			}
		}
	}

	/**
	 * Builds MediaItems from the stored rows, passing null as the last constructor argument and
	 * decoding any thumbnail bytes back into a bitmap.
	 */
	public synchronized List<MediaItem> loadShareFiles() {
		List<ShareFile> items = daoSession.getShareFileDao().queryBuilder().list();
		ArrayList<MediaItem> result = new ArrayList<>();
		for (ShareFile i : items) {
			MediaItem item = new MediaItem(i.getFileName(), i.getFileTitle(), i.getFileSize(),
					i.getFilePath(), null);
			item.artist = i.getFileTag();
			item.duration = i.getFileNote();
			if (i.getThumbnail() != null) {
				byte[] bits = i.getThumbnail();
				item.thumbnail = BitmapFactory.decodeByteArray(bits, 0, bits.length);
			}
			result.add(item);
		}
		return result;
	}

	/**
	 * Records one request exchanged with peer d. Only resources whose downloadedBytes equals
	 * length count as finished, and both loops skip the rest. For example, three resources of
	 * which two finished give totalFiles 2, two file rows, and a totalSize equal to the sum of
	 * those two lengths.
	 */
	public synchronized void saveTransferTask(ShareRequest t, AmoebaDevice d) {

		TransferFileDao fileDao = daoSession.getTransferFileDao();
		TransferFileListDao listDao = daoSession.getTransferFileListDao();
		TransferDeviceDao deviceDao = daoSession.getTransferDeviceDao();

		Date now = Calendar.getInstance().getTime();

		int totalFiles = 0;
		long totalSize = 0;
		for (ResourceData rd : t.resources) {
			if (rd.downloadedBytes != rd.length) continue;
			totalFiles++;
		}

		// Nothing is written when no resource finished and the chat message is null or empty. A
		// request with only a chat message still gets a list row with no files.
		if (totalFiles == 0
				&& (t.chatMessage == null || t.chatMessage.length() == 0)) {
			return;
		}

		// A new device is created here with only its id; its name, address, type and last-active
		// time are filled in after the files are written.
		TransferDevice peer = deviceDao.load(d.getDeviceId());
		if (peer == null) {
			peer = new TransferDevice();
			peer.setDeviceId(d.getDeviceId());
			deviceDao.insert(peer);
		}

		TransferFileList fileList = new TransferFileList();
		fileList.setTransferSource(t.transferSource);
		fileList.setIsReceive(t.isReceive);
		fileList.setCreatedTime(now);
		fileList.setDeviceKey(d.getDeviceId());
		fileList.setTitle(t.chatMessage);
		listDao.insert(fileList);

		for (ResourceData rd : t.resources) {
			if (rd.downloadedBytes != rd.length) continue;

			TransferFile file = new TransferFile();
			file.setFileTitle(rd.type);
			file.setFileName(rd.displayName);
			file.setByteCount(rd.length);
			file.setFilePath(rd.pathName);
			// getRowId is read only after listDao.insert(fileList). Moving that call below this loop
			// would give each file whatever rowId the list held before it.
			file.setFileListId(fileList.getRowId());

			totalSize += rd.length;

			fileDao.insert(file);
		}

		// The peer's details and last-active time are refreshed on every saved transfer, not only
		// when the peer is new.
		peer.setDeviceName(d.getName());
		peer.setDeviceAddress(d.osType);
		peer.setDeviceType(d.getChecksum());
		peer.setLastActive(now);
		peer.update();

		// The total is known only after the loop, so the list row, inserted before it, is updated
		// with the total here.
		fileList.setTotalBytes(totalSize);
		fileList.update();

		// The total for the transfer's direction is persisted with apply, which writes in the
		// background while the in-memory field is already current.
		if (t.isReceive) {
			receivedBytes += totalSize;
			preferences.edit().putLong("recv", receivedBytes).apply();
		} else {
			sentBytes += totalSize;
			preferences.edit().putLong("send", sentBytes).apply();
		}
	}

	/**
	 * Records one web transfer as a list holding a single file under the shared web device, which
	 * is created on first use with its id as its name. The download flag becomes the list's
	 * direction, and the byte totals are left unchanged.
	 */
	public synchronized void saveWebTransfer(ShareWebServer.ShareEntry entry, boolean download) {
		TransferFileDao fileDao = daoSession.getTransferFileDao();
		TransferFileListDao listDao = daoSession.getTransferFileListDao();
		TransferDeviceDao deviceDao = daoSession.getTransferDeviceDao();

		Date now = Calendar.getInstance().getTime();
		TransferDevice peer = deviceDao.load(TransferDevice.WEB_SHARE_DEVICE_ID);
		if (peer == null) {
			peer = new TransferDevice();
			peer.setDeviceId(TransferDevice.WEB_SHARE_DEVICE_ID);
			peer.setDeviceName(TransferDevice.WEB_SHARE_DEVICE_ID);
			deviceDao.insert(peer);
		}

		TransferFileList fileList = new TransferFileList();
		fileList.setTransferSource("web");
		fileList.setCreatedTime(now);
		fileList.setTotalBytes(entry.size);
		fileList.setIsReceive(download);
		fileList.setDeviceKey(TransferDevice.WEB_SHARE_DEVICE_ID);
		listDao.insert(fileList);

		TransferFile file = new TransferFile();
		file.setFileTitle(entry.label);
		file.setFileName(entry.name);
		file.setByteCount(entry.size);
		file.setFilePath(entry.path);
		file.setFileListId(fileList.getRowId());
		fileDao.insert(file);

		peer.setLastActive(now);
		peer.update();
	}

	/**
	 * With a peer, records one resource as a single-file "share" list and refreshes the peer's
	 * details. Without a peer, it only makes sure the nearby device exists, with type 0, and
	 * writes no list or file.
	 */
	public synchronized void saveShareTransfer(ResourceData resourceData, AmoebaDevice d) {
		TransferFileDao fileDao = daoSession.getTransferFileDao();
		TransferFileListDao listDao = daoSession.getTransferFileListDao();
		TransferDeviceDao deviceDao = daoSession.getTransferDeviceDao();

		Date now = Calendar.getInstance().getTime();

		if (d != null) {
			TransferDevice peer = deviceDao.load(d.getDeviceId());
			if (peer == null) {
				peer = new TransferDevice();
				peer.setDeviceId(d.getDeviceId());
				deviceDao.insert(peer);
			}
			peer.setDeviceName(d.getName());
			peer.setDeviceAddress(d.osType);
			peer.setDeviceType(d.getChecksum());

			TransferFileList fileList = new TransferFileList();
			fileList.setTransferSource("share");
			fileList.setCreatedTime(now);
			// The full length is recorded here without the downloadedBytes check that
			// saveTransferTask applies.
			fileList.setTotalBytes(resourceData.length);
			fileList.setIsReceive(resourceData.paused);
			fileList.setDeviceKey(peer.getDeviceId());
			listDao.insert(fileList);

			TransferFile file = new TransferFile();
			file.setFileTitle(resourceData.type);
			file.setFileName(resourceData.displayName);
			file.setByteCount(resourceData.length);
			file.setFilePath(resourceData.pathName);
			file.setFileListId(fileList.getRowId());
			fileDao.insert(file);

			peer.setLastActive(now);
			peer.update();
		} else {
			TransferDevice peer = deviceDao.load(TransferDevice.NEARBY_SHARE_DEVICE_ID);
			if (peer == null) {
				peer = new TransferDevice();
				peer.setDeviceId(TransferDevice.NEARBY_SHARE_DEVICE_ID);
				peer.setDeviceName(TransferDevice.NEARBY_SHARE_DEVICE_ID);
				peer.setDeviceType(0);
				deviceDao.insert(peer);
			}
		}

	}

}
