/*
 * Holds one DAO per entity type for a single session over a shared database. For each table, the
 * constructor copies the master's config and gives the copy its own identity scope of the
 * requested type. It then builds the DAO on that copy and registers it by entity class. Entities
 * attached to this session reach their related DAOs through the getters.
 */
package com.iqiyi.amoeba.sdk.persistent;

import java.util.Map;

public class DaoSession extends org.greenrobot.greendao.AbstractDaoSession {

	private final org.greenrobot.greendao.internal.DaoConfig shareFileConfig;
	private final org.greenrobot.greendao.internal.DaoConfig transferDeviceConfig;
	private final org.greenrobot.greendao.internal.DaoConfig transferFileConfig;
	private final org.greenrobot.greendao.internal.DaoConfig transferFileListConfig;

	private final ShareFileDao shareFileDao;
	private final TransferDeviceDao transferDeviceDao;
	private final TransferFileDao transferFileDao;
	private final TransferFileListDao transferFileListDao;

	public DaoSession(org.greenrobot.greendao.database.Database db,
			org.greenrobot.greendao.identityscope.IdentityScopeType type,
			Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig> daoConfigMap) {
		super(db);

		// Each config is cloned before initIdentityScope, so the scope lives on this session's
		// copy and not on the map entry that later sessions also read. A DAO class missing from
		// the map makes get return null, and the clone call then throws a NullPointerException.
		shareFileConfig = daoConfigMap.get(ShareFileDao.class).clone();
		shareFileConfig.initIdentityScope(type);

		transferDeviceConfig = daoConfigMap.get(TransferDeviceDao.class)
				.clone();
		transferDeviceConfig.initIdentityScope(type);

		transferFileConfig = daoConfigMap.get(TransferFileDao.class).clone();
		transferFileConfig.initIdentityScope(type);

		transferFileListConfig = daoConfigMap.get(TransferFileListDao.class)
				.clone();
		transferFileListConfig.initIdentityScope(type);

		shareFileDao = new ShareFileDao(shareFileConfig,
				this);
		transferDeviceDao = new TransferDeviceDao(transferDeviceConfig,
				this);
		transferFileDao = new TransferFileDao(transferFileConfig,
				this);
		transferFileListDao = new TransferFileListDao(transferFileListConfig,
				this);

		// Registration maps each entity class to its DAO in the base session, for the session
		// operations that are given only an entity.
		registerDao(ShareFile.class, shareFileDao);
		registerDao(TransferDevice.class, transferDeviceDao);
		registerDao(TransferFile.class, transferFileDao);
		registerDao(TransferFileList.class, transferFileListDao);
	}

	public ShareFileDao getShareFileDao() {
		return shareFileDao;
	}

	public TransferDeviceDao getTransferDeviceDao() {
		return transferDeviceDao;
	}

	public TransferFileDao getTransferFileDao() {
		return transferFileDao;
	}

	public TransferFileListDao getTransferFileListDao() {
		return transferFileListDao;
	}

}
