/*
 * Keeps play history in the playhistory.db database through one shared session. The holder class
 * creates the single instance on the first getInstance call. init must run before any query or
 * save, because it opens the database and creates the session.
 */
package com.iqiyi.amoeba.player.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayInfoDao;
import com.iqiyi.amoeba.player.info.PlayInfoDaoMaster;
import com.iqiyi.amoeba.player.info.PlayInfoDaoSession;

import java.util.List;

public class HistoryManager {
    private PlayInfoDaoSession session;

    private static class Holder{
        private static HistoryManager instance = new HistoryManager();
    }

    private HistoryManager() {}

    public static HistoryManager getInstance() {
        return Holder.instance;
    }

    public void init(Context context) {
        PlayInfoDaoMaster.PlayInfoOpenHelper helper = new PlayInfoDaoMaster.PlayInfoOpenHelper(context, "playhistory.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        PlayInfoDaoMaster master = new PlayInfoDaoMaster(db);
        session = master.newSession();
    }

    /**
     * The synchronized methods share the manager's lock, so a query never runs while save is
     * writing.
     */
    public synchronized List<PlayInfo> getAll() {
        return session.queryBuilder(PlayInfo.class).list();
    }

    public synchronized List<PlayInfo> findByName(String name) {
        // Matches entries whose path property equals the given name exactly.
        return session.queryBuilder(PlayInfo.class).where(PlayInfoDao.Properties.path.eq(name)).list();
    }

    public synchronized void save(List<PlayInfo> list) {
        if (session == null) return;

        // all entries are written in a single transaction
        session.runInTx(() -> insertAll(list));
    }

    /**
     * Each element is cast to PlayInfo, so the list must hold only PlayInfo objects.
     */
    private void insertAll(List list) {
        for (Object pInfo : list) {
            PlayInfo info = (PlayInfo) pInfo;
            session.insertOrReplace(info);
        }
    }
}
