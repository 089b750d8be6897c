/*
 * Opens the single pingback.db SQLite file through a process-wide singleton. It wraps insert,
 * update, delete, query and count so that a closed database or any exception gives a neutral
 * result (0, -1 or null) and a log entry instead of a throw. Callers must call open before any of
 * those data calls, because each one checks isOpen first and returns early on a null or closed
 * handle. The schema holds pingback_storage plus the QoS table whose statement comes from
 * QosSQLiteDataSource. onCreate, onUpgrade and onDowngrade bring both tables to version 3.
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.velreren.android.pingback.internal.logger.PingbackLog;

// Creates and open the database.
class PingbackSQLiteDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "PingbackManager.SQLiteHelper";
    private static final String DB_NAME = "pingback.db";
    /**
     * Raising this runs onUpgrade on existing installs; an installed version above it runs
     * onDowngrade, which discards all stored rows.
     */
    private static final int DB_VERSION = 3;

    /**
     * volatile so the unsynchronized null check in getInstance sees a fully built helper.
     */
    private static volatile PingbackSQLiteDbHelper sInstance;
    /**
     * Set only by open; null before the first open or after a failed one, and shared by every
     * caller of the singleton.
     */
    private SQLiteDatabase mDataBase;

    private PingbackSQLiteDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Used by both onCreate and onDowngrade; both statements use IF NOT EXISTS, so running it on a
     * database that already has a table does not fail.
     */
    private void createAllTables(final SQLiteDatabase db) {
        // uuid, state and create_at are the columns PingbackSQLiteDataSource selects and deletes by.
        db.execSQL("CREATE TABLE IF NOT EXISTS pingback_storage (_id INTEGER PRIMARY KEY,uuid TEXT,state INTEGER,type INTEGER,target_timestamp INTEGER,create_at INTEGER,object BLOB)");

        // Database version 2
        db.execSQL(QosSQLiteDataSource.SQL_CREATE_ENTRIES);
    }

    private void dropTable(final SQLiteDatabase db, final String tableName) {
        // The name is concatenated into the SQL, so only fixed table names should be passed, as
        // onDowngrade does.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Only the first call's context builds the helper; later calls ignore their argument and
     * return the same instance.
     */
    public static synchronized PingbackSQLiteDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PingbackSQLiteDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new PingbackSQLiteDbHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Pair with endTransaction; unless setTransactionSuccessful runs in between, endTransaction
     * rolls the work back.
     */
    protected void beginTransaction() {
        try {
            if (mDataBase != null) {
                mDataBase.beginTransaction();
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }

    @Override
    public void close() {
        // Closes the handle but keeps the reference, so isOpen turns false and data calls return
        // their closed results until open runs again.
        if (!isOpen()) {
            return;
        }


        try {
            mDataBase.close();
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }

    /**
     * Returns the number of rows removed, or 0 when the database is closed, the table is null or
     * the delete throws.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        if (!isOpen()) {
            return 0;
        }

        int rows = 0;
        try {
            if (table != null) {
                rows = mDataBase.delete(table, whereClause, whereArgs);
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }

        return rows;
    }

    protected void endTransaction() {
        try {
            if (mDataBase != null) {
                mDataBase.endTransaction();
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }

    public long insert(String table, ContentValues values) {
        if (!isOpen()) {
            return -1;
        }
        long rowId = -1;
        try {
            // CONFLICT_REPLACE makes a row whose _id already exists replace the old one; the
            // result is the new rowid, or -1 on failure.
            rowId = mDataBase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }  catch (Exception e) {
            PingbackLog.e(TAG, e);
        }

        return rowId;
    }

    public long count(String table, String selection, String[] selectionArgs) {
        if (!isOpen()) {
            return -1;
        }
        try {
            // -1 for both a closed database and an error keeps these cases apart from a real count
            // of 0.
            return DatabaseUtils.queryNumEntries(mDataBase, table, selection, selectionArgs);
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            return -1;
        }
    }

    public boolean isOpen() {
        return mDataBase != null && mDataBase.isOpen();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            dropTable(db, "pingback_storage");
            dropTable(db, "pingback_qos_data");
        } catch (Exception e) {
            // Should not happen
            PingbackLog.e(TAG, e);
        }
        try {
            createAllTables(db);
        } catch (SQLException e) {
            // Failed to create table
            PingbackLog.e(TAG, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks use <= and add up: a version 1 database gets the QoS table and then the three
        // columns, while version 2 gets only the columns.
        if (oldVersion <= 1) {
            db.execSQL(QosSQLiteDataSource.SQL_CREATE_ENTRIES);
        }
        // Version 3 adds the columns of PingbackSQLiteDataSource to the stored pingbacks.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE pingback_storage ADD COLUMN uuid TEXT");
            db.execSQL("ALTER TABLE pingback_storage ADD COLUMN state INTEGER");
            db.execSQL("ALTER TABLE pingback_storage ADD COLUMN create_at INTEGER");
        }
    }

    public void open(boolean readOnly) {
        try {
            // On failure mDataBase is set to null, so every later data call returns its neutral
            // result instead of touching a stale handle.
            mDataBase = readOnly ? getReadableDatabase() : getWritableDatabase();
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            mDataBase = null;
        }
    }

    public Cursor query(String table,
                        String[] columns,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder,
                        String limit) {
        if (!isOpen()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // distinct=true collapses identical rows. The caller owns the returned cursor and must
            // close it; null means closed or failed.
            cursor =  mDataBase.query(
                    true,
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    limit);
        }  catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
        return cursor;
    }

    protected void setTransactionSuccessful() {
        try {
            if (mDataBase != null) {
                mDataBase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!isOpen()) {
            return 0;
        }

        int rows = 0;
        // Null or empty values skip the update and return 0 rows.
        if (table != null && values != null && values.size() > 0) {
            try {
                rows = mDataBase.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                PingbackLog.e(TAG, e);
            }
        }
        return rows;
    }
}
