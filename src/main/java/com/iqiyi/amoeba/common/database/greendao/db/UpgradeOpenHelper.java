package com.iqiyi.amoeba.common.database.greendao.db;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the app database and, on a schema upgrade, keeps the rows already stored: tables the new
 * schema adds are created, existing tables stay as they are (unlike DevOpenHelper, which drops all).
 */
public class UpgradeOpenHelper extends DaoMaster.DatabaseOpenHelper {

    public UpgradeOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " keeping data");
        DaoMaster.createAllTables(db, true);
    }
}
