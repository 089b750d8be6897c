package com.iqiyi.amoeba.sdk.persistent;

import java.util.Map;

/**
 * Holds one DAO per entity. Entities bound through attach reach the other DAOs through this
 * session.
 */
public class DaoSession extends org.a.b.c_2 {

	private final org.a.b.c.a_2 shareFileConfig;
	private final org.a.b.c.a_2 transferDeviceConfig;
	private final org.a.b.c.a_2 transferFileConfig;
	private final org.a.b.c.a_2 transferFileListConfig;

	private final ShareFileDao shareFileDao;
	private final TransferDeviceDao transferDeviceDao;
	private final TransferFileDao transferFileDao;
	private final TransferFileListDao transferFileListDao;

	public DaoSession(org.a.b.a.a_2 db,
			org.a.b.b.d_2 type,
			Map<Class<? extends org.a.b.a_2<?, ?>>, org.a.b.c.a_2> daoConfigMap) {
		super(db);

		// get returns null for an unregistered class, and the chained call then throws. Each DAO
		// must be registered in the DaoMaster constructor.
		shareFileConfig = daoConfigMap.get(ShareFileDao.class).a();
		shareFileConfig.a(type);

		transferDeviceConfig = daoConfigMap.get(TransferDeviceDao.class)
				.a();
		transferDeviceConfig.a(type);

		transferFileConfig = daoConfigMap.get(TransferFileDao.class).a();
		transferFileConfig.a(type);

		transferFileListConfig = daoConfigMap.get(TransferFileListDao.class)
				.a();
		transferFileListConfig.a(type);

		shareFileDao = new ShareFileDao(shareFileConfig,
				this);
		transferDeviceDao = new TransferDeviceDao(transferDeviceConfig,
				this);
		transferFileDao = new TransferFileDao(transferFileConfig,
				this);
		transferFileListDao = new TransferFileListDao(transferFileListConfig,
				this);

		a(ShareFile.class, shareFileDao);
		a(TransferDevice.class, transferDeviceDao);
		a(TransferFile.class, transferFileDao);
		a(TransferFileList.class, transferFileListDao);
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
