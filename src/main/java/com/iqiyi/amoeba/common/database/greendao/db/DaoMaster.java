/*
 * Sets up the greenDAO schema at version 6 over eight entity tables. The static create and drop
 * helpers run each table's DDL in one fixed order. The constructor registers the same eight DAO
 * classes, so AbstractDaoMaster keeps a config for each in daoConfigMap, and newSession passes
 * that map to a DaoSession. DatabaseOpenHelper creates the tables when a database file is first
 * made. DevOpenHelper answers any version change by dropping and recreating every table, so stored
 * rows do not survive an upgrade.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Called from onCreate with ifNotExists false, so each CREATE TABLE runs without IF NOT EXISTS
     * and expects the table to be absent.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DownloadFileinfoDao.createTable(db, ifNotExists);
        FileInfoDao.createTable(db, ifNotExists);
        QsvInfoDao.createTable(db, ifNotExists);
        SearchKeyDao.createTable(db, ifNotExists);
        VideoCardInfoDao.createTable(db, ifNotExists);
        VideoNoteGroupInfoDao.createTable(db, ifNotExists);
        VideoNoteInfoDao.createTable(db, ifNotExists);
        WebMarkDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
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
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Keep this 6 equal to the version DatabaseOpenHelper passes to its superclass, since the
        // helper's number is the one that decides between onCreate and onUpgrade.
        super(db, 6);
        registerDaoClass(DownloadFileinfoDao.class);
        registerDaoClass(FileInfoDao.class);
        registerDaoClass(QsvInfoDao.class);
        registerDaoClass(SearchKeyDao.class);
        registerDaoClass(VideoCardInfoDao.class);
        registerDaoClass(VideoNoteGroupInfoDao.class);
        registerDaoClass(VideoNoteInfoDao.class);
        registerDaoClass(WebMarkDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session uses Session identity scope, so entities loaded by key are cached
        // for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static class DevOpenHelper extends DaoMaster.DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        // Upgrade: drops all tables and recreates them
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop go on when a table is missing, before onCreate rebuilds
            // the whole schema.
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    public abstract static class DatabaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public DatabaseOpenHelper(Context context, String name) {
            super(context, name, 6);
        }

        // Create: creates all tables of the schema
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 6");
            DaoMaster.createAllTables(db, false);
        }
    }
}
