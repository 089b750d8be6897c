/*
 * Stores a peer that transfers were exchanged with, keyed by deviceId, along with its name,
 * address, type and last-active time. After attach binds an instance to a DaoSession, it can
 * update or delete itself. It can also lazily load the TransferFileList records that carry its id.
 * deleteCascade removes each of those lists, together with their files, before removing the device
 * row.
 */
package com.iqiyi.amoeba.sdk.persistent;

import java.util.Date;
import java.util.List;

public class TransferDevice {

	/**
	 * Id under which saveWebTransfer files every web transfer; it also serves as that device's
	 * name.
	 */
	public static String WEB_SHARE_DEVICE_ID = "__web_share_device";

	/**
	 * Id used by saveShareTransfer when no peer device is given.
	 */
	public static String NEARBY_SHARE_DEVICE_ID = "__nearby_share_device";

	private String deviceId;
	/**
	 * Filled from AmoebaDevice.getChecksum when the record is saved from a peer.
	 */
	private Integer deviceType;
	private String deviceName;
	/**
	 * TransferRecordManager stores the peer's osType here.
	 */
	private String deviceAddress;
	private Date lastActive;

	public TransferDevice(String deviceId, Integer deviceType, String deviceName, String deviceAddress, Date lastActive) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.lastActive = lastActive;
	}

	public TransferDevice() {
	}

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient TransferDeviceDao dao;

	private List<TransferFileList> fileLists;

	/**
	 * The lists are loaded first so the loop covers every stored list, even if none were fetched
	 * before. Clearing the cache afterwards stops a later getFileLists from returning the deleted
	 * lists.
	 */
	public void deleteCascade() {
		getFileLists();
		for (TransferFileList fileList : fileLists)
			fileList.deleteCascade();
		fileLists = null;
		delete();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public Date getLastActive() {
		return lastActive;
	}

	public void setLastActive(Date lastActive) {
		this.lastActive = lastActive;
	}

	/**
	 * The lists are queried once and then cached. The query runs outside the lock, and only the
	 * first result stored is kept, so racing threads end up with the same list. Lists added later
	 * are not seen until deleteCascade clears the cache.
	 */
	public List<TransferFileList> getFileLists() {
		if (fileLists == null) {
			if (daoSession == null) {
				throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
			}
			List<TransferFileList> fileListsNew = daoSession.getTransferFileListDao()
					.findByPeerId(deviceId);
			synchronized (this) {
				if (fileLists == null) {
					fileLists = fileListsNew;
				}
			}
		}
		return fileLists;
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
		// Passing null detaches the entity; after that, delete, update and an unloaded relation
		// getter throw DaoException.
		this.daoSession = daoSession;
		dao = daoSession != null ? daoSession.getTransferDeviceDao() : null;
	}

}
