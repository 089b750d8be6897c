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

/**
 * Holds one config and one DAO per table, all built once in the constructor and fixed after.
 */
public class DaoSession extends org.a.b.c_2 {
    private final org.a.b.c.a_2 downloadFileinfoDaoConfig;
    private final org.a.b.c.a_2 fileInfoDaoConfig;
    private final org.a.b.c.a_2 qsvInfoDaoConfig;
    private final org.a.b.c.a_2 searchKeyDaoConfig;
    private final org.a.b.c.a_2 videoCardInfoDaoConfig;
    private final org.a.b.c.a_2 videoNoteGroupInfoDaoConfig;
    private final org.a.b.c.a_2 videoNoteInfoDaoConfig;
    private final org.a.b.c.a_2 webMarkDaoConfig;
    private final DownloadFileinfoDao downloadFileinfoDao;
    private final FileInfoDao fileInfoDao;
    private final QsvInfoDao qsvInfoDao;
    private final SearchKeyDao searchKeyDao;
    private final VideoCardInfoDao videoCardInfoDao;
    private final VideoNoteGroupInfoDao videoNoteGroupInfoDao;
    private final VideoNoteInfoDao videoNoteInfoDao;
    private final WebMarkDao webMarkDao;

    /**
     * The map must hold an entry for all eight DAO classes; a missing one makes get return null
     * and the following call throws NullPointerException. Every table receives the same identity
     * scope type.
     */
    public DaoSession(org.a.b.a.a_2 db, org.a.b.b.d_2 identityScopeType, Map<Class<? extends org.a.b.a_2<?, ?>>, org.a.b.c.a_2> daoConfigMap) {
        super(db);
        // The copy taken from the shared map is what this session changes, so the map entry itself
        // is left as it was.
        this.downloadFileinfoDaoConfig = daoConfigMap.get(DownloadFileinfoDao.class).a();
        this.downloadFileinfoDaoConfig.a(identityScopeType);
        this.fileInfoDaoConfig = daoConfigMap.get(FileInfoDao.class).a();
        this.fileInfoDaoConfig.a(identityScopeType);
        this.qsvInfoDaoConfig = daoConfigMap.get(QsvInfoDao.class).a();
        this.qsvInfoDaoConfig.a(identityScopeType);
        this.searchKeyDaoConfig = daoConfigMap.get(SearchKeyDao.class).a();
        this.searchKeyDaoConfig.a(identityScopeType);
        this.videoCardInfoDaoConfig = daoConfigMap.get(VideoCardInfoDao.class).a();
        this.videoCardInfoDaoConfig.a(identityScopeType);
        this.videoNoteGroupInfoDaoConfig = daoConfigMap.get(VideoNoteGroupInfoDao.class).a();
        this.videoNoteGroupInfoDaoConfig.a(identityScopeType);
        this.videoNoteInfoDaoConfig = daoConfigMap.get(VideoNoteInfoDao.class).a();
        this.videoNoteInfoDaoConfig.a(identityScopeType);
        this.webMarkDaoConfig = daoConfigMap.get(WebMarkDao.class).a();
        this.webMarkDaoConfig.a(identityScopeType);
        // DAOs are built only after every config is set, since each one takes its config and this
        // session.
        this.downloadFileinfoDao = new DownloadFileinfoDao(this.downloadFileinfoDaoConfig, this);
        this.fileInfoDao = new FileInfoDao(this.fileInfoDaoConfig, this);
        this.qsvInfoDao = new QsvInfoDao(this.qsvInfoDaoConfig, this);
        this.searchKeyDao = new SearchKeyDao(this.searchKeyDaoConfig, this);
        this.videoCardInfoDao = new VideoCardInfoDao(this.videoCardInfoDaoConfig, this);
        this.videoNoteGroupInfoDao = new VideoNoteGroupInfoDao(this.videoNoteGroupInfoDaoConfig, this);
        this.videoNoteInfoDao = new VideoNoteInfoDao(this.videoNoteInfoDaoConfig, this);
        this.webMarkDao = new WebMarkDao(this.webMarkDaoConfig, this);
        this.a(FileEntry.class, this.downloadFileinfoDao);
        this.a(DownloadTask.class, this.fileInfoDao);
        this.a(RecentItem.class, this.qsvInfoDao);
        this.a(HistoryItem.class, this.searchKeyDao);
        this.a(CardData.class, this.videoCardInfoDao);
        this.a(PlayRecord.class, this.videoNoteGroupInfoDao);
        this.a(VideoInfo.class, this.videoNoteInfoDao);
        this.a(ItemInfo.class, this.webMarkDao);
    }

    /**
     * Only the QsvInfo DAO has a getter; QsvDbManager reaches its table solely through it.
     */
    public QsvInfoDao getQsvInfoDao() {
        return this.qsvInfoDao;
    }
}
