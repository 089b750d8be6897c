/*
 * Keeps a per-path record of .qsv files (title, file size and a hidden-title flag) in the qsv.db
 * database and turns it into display names. getInstance returns one shared instance. init must run
 * first, because it opens the database and creates the DaoSession that every other method reads,
 * and that field stays null until then. Each public operation is synchronized on the instance and
 * looks up the row by exact path before reading, inserting, updating or deleting it.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.data.RecentItem;
import com.iqiyi.amoeba.common.log.AlogLogger;

import java.io.File;

public class QsvDbManager {
    private Object lock = new Object();
    private Object dbLock = new Object();
    private DaoSession daoSession;

    public static QsvDbManager getInstance() {
        return QsvDbManager.SingletonHolder.instance;
    }

    public void init(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "qsv.db");
        // getWritableDatabase creates qsv.db and runs onCreate to build its tables the first time
        // the file is opened.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        this.daoSession = daoMaster.newSession();
    }

    public synchronized void appendQsvInfo(String path, String title) {
        File file = new File(path);
        if (!file.exists()) {
            AlogLogger.error("AMB_DB_QsvDbManager", "append: file not exist");
        } else {
            long length = file.length();
            // unique() gives null when no row has this path. A stored row is updated only when the
            // title or the current file size differs, and its titleHidden flag is left as stored.
            RecentItem existing = this.daoSession.getQsvInfoDao().queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
            if (existing == null) {
                RecentItem item = new RecentItem();
                item.setPath(path);
                item.setTitle(title);
                item.setFileSize(length);
                item.setTitleHidden(false);
                this.daoSession.insert(item);
            } else if (!title.equals(existing.getTitle()) || length != existing.getFileSize()) {
                existing.setTitle(title);
                existing.setFileSize(length);
                this.daoSession.update(existing);
            }
        }
    }

    public synchronized boolean hasQsvInfo(String path) {
        RecentItem item = this.daoSession.getQsvInfoDao().queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
        return item != null;
    }

    // Shows the stored title as the file name unless it is hidden or empty
    public synchronized String getDisplayName(String path) {
        RecentItem item = this.daoSession.getQsvInfoDao().queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
        // With a visible title Foo, the path /sdcard/v/a.qsv gives 《Foo》.qsv. With no row, or a
        // hidden or empty title, it gives a.qsv. A path without / is returned whole, since
        // lastIndexOf yields -1 and the substring starts at 0.
        return item != null && !item.isTitleHidden() && !TextUtils.isEmpty(item.getTitle()) ? "《" + item.getTitle() + "》.qsv" : path.substring(path.lastIndexOf("/") + 1);
    }

    public synchronized String getQsvName(String path) {
        RecentItem item = this.daoSession.getQsvInfoDao().queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
        return item != null ? item.getTitle() : null;
    }

    public synchronized void deleteQsvInfo(String path) {
        QsvInfoDao dao = this.daoSession.getQsvInfoDao();
        RecentItem item = dao.queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
        if (item != null) {
            dao.delete(item);
        }
    }

    public synchronized void updateQsvInfo(String path, String title, boolean titleHidden) {
        QsvInfoDao dao = this.daoSession.getQsvInfoDao();
        RecentItem existing = dao.queryBuilder().where(QsvInfoDao.Properties.Path.eq(path)).unique();
        // A missing row is created even when the file is absent, with size 0. An existing row only
        // gets its hidden flag changed and keeps its stored title and size.
        if (existing == null) {
            File file = new File(path);
            long length = 0L;
            if (!file.exists()) {
                AlogLogger.error("AMB_DB_QsvDbManager", "update: file not exist");
            } else {
                length = file.length();
            }

            RecentItem item = new RecentItem();
            item.setPath(path);
            item.setTitle(title);
            item.setFileSize(length);
            item.setTitleHidden(titleHidden);
            this.daoSession.insert(item);
        } else {
            existing.setTitleHidden(titleHidden);
            this.daoSession.update(existing);
        }

    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single instance lazily.
     */
    private static class SingletonHolder {
        private static QsvDbManager instance = new QsvDbManager();
    }
}
