/*
 * Sets up the PlayInfo database with greenDAO: it registers PlayInfoDao under schema version 1,
 * creates or drops its table, and hands out PlayInfoDaoSession objects built from the registered
 * configuration. The base open helper creates the table for a new database, and PlayInfoOpenHelper
 * handles any version change by dropping the table and creating it again, so stored play records
 * do not survive an upgrade.
 */
package com.iqiyi.amoeba.player.info;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PlayInfoDaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    /**
     * Given to the open helper; a stored database with a different version triggers onUpgrade,
     * which here deletes all rows.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        PlayInfoDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        PlayInfoDao.dropTable(db, ifExists);
    }

    public static abstract class PlayInfoBaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public PlayInfoBaseOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs only for a newly created database file, so the table cannot exist yet and
            // ifNotExists can be false.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade and recreates them. */
    public static class PlayInfoOpenHelper extends PlayInfoBaseOpenHelper {
        public PlayInfoOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Rebuilds an empty table after the drop, so the schema matches the current
            // createTable SQL.
            onCreate(db);
        }
    }

    public PlayInfoDaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's StandardDatabase so both constructors end in
        // the same setup.
        this(new org.greenrobot.greendao.database.StandardDatabase(db));
    }

    public PlayInfoDaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // Fills daoConfigMap with the PlayInfoDao configuration that newSession later hands to
        // each session.
        registerDaoClass(PlayInfoDao.class);
    }

    public PlayInfoDaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new PlayInfoDaoSession(db, type, daoConfigMap);
    }

    public PlayInfoDaoSession newSession() {
        // Defaults to the Session identity scope, so within one session loading the same id
        // returns the same PlayInfo object.
        return new PlayInfoDaoSession(db, org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }
}
