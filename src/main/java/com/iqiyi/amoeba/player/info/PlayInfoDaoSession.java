package com.iqiyi.amoeba.player.info;

import java.util.Map;

public class PlayInfoDaoSession extends org.a.b.c_2 {

    private final org.a.b.c.a_2 daoConfig;

    private final PlayInfoDao playInfoDao;

    public PlayInfoDaoSession(org.a.b.a.a_2 db, org.a.b.b.d_2 identityScopeType, Map<Class<? extends org.a.b.a_2<?, ?>>, org.a.b.c.a_2>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for PlayInfoDao.class, otherwise get returns null and this
        // line throws NullPointerException.
        daoConfig = daoConfigMap.get(PlayInfoDao.class).a();
        daoConfig.a(identityScopeType);

        playInfoDao = new PlayInfoDao(daoConfig, this);

        a(PlayInfo.class, playInfoDao);
    }
}
