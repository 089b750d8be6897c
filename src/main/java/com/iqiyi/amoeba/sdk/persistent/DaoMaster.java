/*
 * Creates the SQLite schema for the four transfer-record tables and hands out sessions over one
 * database. The constructor registers each DAO class, and newSession passes the resulting
 * per-table configs on to a DaoSession. The open helpers build every table when a database is
 * first created. The dev helper answers a version change by dropping all tables and rebuilding
 * them, so stored rows do not survive an upgrade.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {

	/**
	 * Tables are created one DAO at a time, and the same ifNotExists flag is passed to each of
	 * them.
	 */
	public static void createAllTables(org.greenrobot.greendao.database.Database db,
			boolean ifNotExists) {
		ShareFileDao.createTable(db, ifNotExists);
		TransferDeviceDao.createTable(db, ifNotExists);
		TransferFileDao.createTable(db, ifNotExists);
		TransferFileListDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(org.greenrobot.greendao.database.Database db,
			boolean ifExists) {
		ShareFileDao.dropTable(db, ifExists);
		TransferDeviceDao.dropTable(db, ifExists);
		TransferFileDao.dropTable(db, ifExists);
		TransferFileListDao.dropTable(db, ifExists);
	}

	public static abstract class DatabaseOpenHelper extends
			org.greenrobot.greendao.database.DatabaseOpenHelper {
		public DatabaseOpenHelper(Context context, String name) {
			// Every database opened this way is tagged with SCHEMA_VERSION, so raising that
			// constant is what makes an older database go through onUpgrade.
			super(context, name, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(org.greenrobot.greendao.database.Database db) {
			Log.i("greenDAO", "Creating tables for schema version "
					+ SCHEMA_VERSION);
			createAllTables(db,
					false);
		}
	}

	/** Drops all tables on upgrade and recreates them. */
	public static class DevOpenHelper extends DatabaseOpenHelper {
		public DevOpenHelper(Context context, String name) {
			super(context, name);
		}

		@Override
		public void onUpgrade(org.greenrobot.greendao.database.Database db,
				int oldVersion, int newVersion) {
			Log.i("greenDAO",
					"Upgrading schema from version " + oldVersion
					+ " to " + newVersion + " by dropping all tables");
			// The drop uses true so that a table missing from the old schema does not stop the
			// drop before onCreate rebuilds everything.
			dropAllTables(db,
					true);
			onCreate(db);
		}
	}

	public static final int SCHEMA_VERSION = 1;

	public DaoMaster(SQLiteDatabase db) {
		this(new org.greenrobot.greendao.database.StandardDatabase(db));
	}

	public DaoMaster(org.greenrobot.greendao.database.Database db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(ShareFileDao.class);
		registerDaoClass(TransferDeviceDao.class);
		registerDaoClass(TransferFileDao.class);
		registerDaoClass(TransferFileListDao.class);
	}

	public DaoSession newSession() {
		// Each call builds a new session with its own DAO instances over the same database and the
		// configs registered in the constructor.
		return new DaoSession(db,
				org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
