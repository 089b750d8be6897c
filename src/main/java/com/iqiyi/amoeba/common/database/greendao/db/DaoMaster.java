package com.iqiyi.amoeba.common.database.greendao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Schema version 6 is repeated in the constructor below, in DatabaseOpenHelper and in its log
 * text; all three must change together.
 */
public class DaoMaster extends org.a.b.b_2 {
    public static void createAllTables(org.a.b.a.a_2 db, boolean ifNotExists) {
        DownloadFileinfoDao.createTable(db, ifNotExists);
        FileInfoDao.createTable(db, ifNotExists);
        QsvInfoDao.createTable(db, ifNotExists);
        SearchKeyDao.createTable(db, ifNotExists);
        VideoCardInfoDao.createTable(db, ifNotExists);
        VideoNoteGroupInfoDao.createTable(db, ifNotExists);
        VideoNoteInfoDao.createTable(db, ifNotExists);
        WebMarkDao.createTable(db, ifNotExists);
    }

    /**
     * ifExists true lets the upgrade path run even when some tables were never created.
     */
    public static void dropAllTables(org.a.b.a.a_2 db, boolean ifExists) {
        DownloadFileinfoDao.dropTable(db, ifExists);
        FileInfoDao.dropTable(db, ifExists);
        QsvInfoDao.dropTable(db, ifExists);
        SearchKeyDao.dropTable(db, ifExists);
        VideoCardInfoDao.dropTable(db, ifExists);
        VideoNoteGroupInfoDao.dropTable(db, ifExists);
        VideoNoteInfoDao.dropTable(db, ifExists);
        WebMarkDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new org.a.b.a.d_2(db));
    }

    public DaoMaster(org.a.b.a.a_2 db) {
        // Must match the version passed by DatabaseOpenHelper.
        super(db, 6);
        this.a(DownloadFileinfoDao.class);
        this.a(FileInfoDao.class);
        this.a(QsvInfoDao.class);
        this.a(SearchKeyDao.class);
        this.a(VideoCardInfoDao.class);
        this.a(VideoNoteGroupInfoDao.class);
        this.a(VideoNoteInfoDao.class);
        this.a(WebMarkDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(this.a, org.a.b.b.d_2.Session, this.c);
    }

    public static class DevOpenHelper extends DaoMaster.DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        // Upgrade: drops all tables and recreates them
        @Override
        public void a(org.a.b.a.a_2 db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            DaoMaster.dropAllTables(db, true);
            // Recreates the tables through the create override in DatabaseOpenHelper.
            this.a(db);
        }
    }

    public abstract static class DatabaseOpenHelper extends org.a.b.a.b_2 {
        public DatabaseOpenHelper(Context context, String name) {
            super(context, name, 6);
        }

        // Create: creates all tables of the schema
        @Override
        public void a(org.a.b.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version 6");
            // ifNotExists is false because this only runs on a fresh database.
            DaoMaster.createAllTables(db, false);
        }
    }
}
