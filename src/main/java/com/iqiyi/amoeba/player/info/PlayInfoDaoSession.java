/*
 * Gives each session its own PlayInfoDao, built from a copy of the master's configuration with the
 * requested identity scope, and registers it for PlayInfo.
 */
package com.iqiyi.amoeba.player.info;

import java.util.Map;

public class PlayInfoDaoSession extends org.greenrobot.greendao.AbstractDaoSession {

    private final org.greenrobot.greendao.internal.DaoConfig daoConfig;

    private final PlayInfoDao playInfoDao;

    public PlayInfoDaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType identityScopeType, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from altering the master's shared config, so scopes stay
        // per session.
        daoConfig = daoConfigMap.get(PlayInfoDao.class).clone();
        daoConfig.initIdentityScope(identityScopeType);

        playInfoDao = new PlayInfoDao(daoConfig, this);

        registerDao(PlayInfo.class, playInfoDao);
    }
}
