/*
 * Stores one transfer session: its source, direction, creation time, total bytes, a title and the
 * deviceId of the peer. Once attached to a DaoSession it can update or delete itself. It can also
 * resolve its TransferDevice through deviceKey and lazily load the TransferFile rows that carry
 * its rowId. deleteCascade removes those file rows with a single delete query and then removes the
 * list row.
 */
package com.iqiyi.amoeba.sdk.persistent;

import java.util.Date;
import java.util.List;

public class TransferFileList {
	private Long rowId;
	/**
	 * Set to "web" or "share" by the manager's single-file paths, or copied from the request's own
	 * transferSource.
	 */
	private String transferSource;
	private Boolean isReceive;
	private Date createdTime;
	private Long totalBytes;
	/**
	 * Holds the chat message when the record is saved from a ShareRequest.
	 */
	private String title;
	private String deviceKey;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient TransferFileListDao dao;

	private TransferDevice device;
	/**
	 * Holds the deviceKey from the last time device was loaded; getDevice reloads whenever the
	 * current key is not that same reference.
	 */
	private transient String resolvedDeviceKey;
	private List<TransferFile> files;

	public void deleteCascade() {
		// Deletes the file rows directly in the database, so any TransferFile objects already held
		// in the session's identity scope stay there. The method needs an attached session, just
		// as delete does. Clearing files drops this entity's own cached list.
		daoSession.getTransferFileDao().queryBuilder()
				.where(TransferFileDao.Properties.listId.eq(rowId)).buildDelete().executeDeleteWithoutDetachingEntities();
		files = null;
		delete();
	}

	public TransferFileList(Long rowId, String transferSource, Boolean isReceive, Date createdTime, Long totalBytes, String title, String deviceKey) {
		this.rowId = rowId;
		this.transferSource = transferSource;
		this.isReceive = isReceive;
		this.createdTime = createdTime;
		this.totalBytes = totalBytes;
		this.title = title;
		this.deviceKey = deviceKey;
	}

	public TransferFileList() {
	}

	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	public String getTransferSource() {
		return transferSource;
	}

	public void setTransferSource(String transferSource) {
		this.transferSource = transferSource;
	}

	public Boolean getIsReceive() {
		return isReceive;
	}

	public void setIsReceive(Boolean isReceive) {
		this.isReceive = isReceive;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceId) {
		this.deviceKey = deviceId;
	}

	public TransferDevice getDevice() {
		String __key = this.deviceKey;
		// A null deviceKey leaves resolvedDeviceKey null, so every call queries again. A different
		// String object with equal text also triggers a reload.
		if (resolvedDeviceKey == null || resolvedDeviceKey != __key) {
			if (daoSession == null) {
				throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
			}
			TransferDevice deviceNew = daoSession.getTransferDeviceDao().load(__key);
			synchronized (this) {
				// Unlike getFiles, this path always replaces the cached device with the newly
				// loaded one.
				device = deviceNew;
				resolvedDeviceKey = __key;
			}
		}
		return device;
	}

	public List<TransferFile> getFiles() {
		if (files == null) {
			if (daoSession == null) {
				throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
			}
			// The file list is loaded once and cached; files added after the first call are not
			// seen until files is cleared, which only deleteCascade does.
			List<TransferFile> filesNew = daoSession.getTransferFileDao().findByListId(rowId);
			synchronized (this) {
				if (files == null) {
					files = filesNew;
				}
			}
		}
		return files;
	}

	/**
	 * Deletes this entity through its DAO.
	 * The entity must be attached to a session.
	 */
	public void delete() {
		if (dao == null) {
			throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
		}
		dao.delete(this);
	}

	/**
	 * Updates this entity through its DAO.
	 * The entity must be attached to a session.
	 */
	public void update() {
		if (dao == null) {
			throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
		}
		dao.update(this);
	}

	/** Binds this entity to a session and its DAO. */
	public void attach(DaoSession daoSession) {
		// Passing null detaches the entity, so delete, update and unloaded relation getters then
		// throw DaoException.
		this.daoSession = daoSession;
		dao = daoSession != null ? daoSession.getTransferFileListDao() : null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
