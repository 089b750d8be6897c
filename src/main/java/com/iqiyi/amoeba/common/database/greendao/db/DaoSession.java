/*
 * Holds one DAO per table for a single session, each built from its own copy of the master's
 * config. The constructor clones every config from the map and gives the copy the requested
 * identity scope. It then wraps the copy in a DAO bound to this session and maps an entity class
 * to that DAO. Generic session calls such as insert(entity) and update(entity) pick the DAO
 * through that class mapping, so QsvDbManager's insert of a RecentItem lands in qsvInfoDao. Only
 * QsvInfoDao has a getter.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.data.PlayRecord;
import com.iqiyi.amoeba.common.data.RecentItem;
import com.iqiyi.amoeba.common.data.VideoInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    /**
     * Per-session config copies, each carrying the identity cache set up in the constructor rather
     * than one shared through the master's map.
     */
    private final DaoConfig downloadFileinfoDaoConfig;
    private final DaoConfig fileInfoDaoConfig;
    private final DaoConfig qsvInfoDaoConfig;
    private final DaoConfig searchKeyDaoConfig;
    private final DaoConfig videoCardInfoDaoConfig;
    private final DaoConfig videoNoteGroupInfoDaoConfig;
    private final DaoConfig videoNoteInfoDaoConfig;
    private final DaoConfig webMarkDaoConfig;
    private final DownloadFileinfoDao downloadFileinfoDao;
    private final FileInfoDao fileInfoDao;
    private final QsvInfoDao qsvInfoDao;
    private final SearchKeyDao searchKeyDao;
    private final VideoCardInfoDao videoCardInfoDao;
    private final VideoNoteGroupInfoDao videoNoteGroupInfoDao;
    private final VideoNoteInfoDao videoNoteInfoDao;
    private final WebMarkDao webMarkDao;

    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps this session's identity scope apart from the master's map and from other
        // sessions. If a DAO class was never registered in DaoMaster, get returns null and the
        // clone call throws.
        this.downloadFileinfoDaoConfig = daoConfigMap.get(DownloadFileinfoDao.class).clone();
        // With Session scope, entities loaded by key are cached and reused within this session.
        // With None, no cache is kept.
        this.downloadFileinfoDaoConfig.initIdentityScope(identityScopeType);
        this.fileInfoDaoConfig = daoConfigMap.get(FileInfoDao.class).clone();
        this.fileInfoDaoConfig.initIdentityScope(identityScopeType);
        this.qsvInfoDaoConfig = daoConfigMap.get(QsvInfoDao.class).clone();
        this.qsvInfoDaoConfig.initIdentityScope(identityScopeType);
        this.searchKeyDaoConfig = daoConfigMap.get(SearchKeyDao.class).clone();
        this.searchKeyDaoConfig.initIdentityScope(identityScopeType);
        this.videoCardInfoDaoConfig = daoConfigMap.get(VideoCardInfoDao.class).clone();
        this.videoCardInfoDaoConfig.initIdentityScope(identityScopeType);
        this.videoNoteGroupInfoDaoConfig = daoConfigMap.get(VideoNoteGroupInfoDao.class).clone();
        this.videoNoteGroupInfoDaoConfig.initIdentityScope(identityScopeType);
        this.videoNoteInfoDaoConfig = daoConfigMap.get(VideoNoteInfoDao.class).clone();
        this.videoNoteInfoDaoConfig.initIdentityScope(identityScopeType);
        this.webMarkDaoConfig = daoConfigMap.get(WebMarkDao.class).clone();
        this.webMarkDaoConfig.initIdentityScope(identityScopeType);
        this.downloadFileinfoDao = new DownloadFileinfoDao(this.downloadFileinfoDaoConfig, this);
        this.fileInfoDao = new FileInfoDao(this.fileInfoDaoConfig, this);
        this.qsvInfoDao = new QsvInfoDao(this.qsvInfoDaoConfig, this);
        this.searchKeyDao = new SearchKeyDao(this.searchKeyDaoConfig, this);
        this.videoCardInfoDao = new VideoCardInfoDao(this.videoCardInfoDaoConfig, this);
        this.videoNoteGroupInfoDao = new VideoNoteGroupInfoDao(this.videoNoteGroupInfoDaoConfig, this);
        this.videoNoteInfoDao = new VideoNoteInfoDao(this.videoNoteInfoDaoConfig, this);
        this.webMarkDao = new WebMarkDao(this.webMarkDaoConfig, this);
        // The entity class given here decides which DAO serves session-level calls. For example,
        // daoSession.insert on a FileEntry reaches downloadFileinfoDao, whatever the DAO's own
        // name suggests. Registering the same class twice would replace the earlier mapping.
        registerDao(FileEntry.class, this.downloadFileinfoDao);
        registerDao(DownloadTask.class, this.fileInfoDao);
        registerDao(RecentItem.class, this.qsvInfoDao);
        registerDao(HistoryItem.class, this.searchKeyDao);
        registerDao(CardData.class, this.videoCardInfoDao);
        registerDao(PlayRecord.class, this.videoNoteGroupInfoDao);
        registerDao(VideoInfo.class, this.videoNoteInfoDao);
        registerDao(ItemInfo.class, this.webMarkDao);
    }

    public QsvInfoDao getQsvInfoDao() {
        return this.qsvInfoDao;
    }
}
