/*
 * Stores QosStats records in pingback_qos_data through the ContentResolver at mContentUri, not
 * through the helper directly. Each record is kept as JSON in content_json next to its start and
 * end times. save writes a record and returns the new row id, load reads every row back ordered by
 * start_time, and delete removes one row by the id that load set on it. Failures are logged and
 * passed to handleDatabaseException, and callers get -1, an empty list or a silent return rather
 * than an exception.
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosStats;

/**
 * Database operations for QosStats
 */
public class QosSQLiteDataSource extends BaseSQLiteDataSource implements QosDataSource {
    /**
     * Package-visible so the helper's onCreate and its version 1 upgrade create exactly this
     * table.
     */
    static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS pingback_qos_data (_id INTEGER PRIMARY KEY,start_time INTEGER,end_time INTEGER,content_json TEXT)";
    private static final String TAG = "PingbackManager.QosSQLiteDataSource";

    /**
     * Projection used by load; cursorToStats reads only _id and content_json from it.
     */
    private static final String[] COLUMNS = {"_id", "start_time", "content_json"};

    public QosSQLiteDataSource(final Context context) {
        super(context);
    }

    /**
     * Returns null when the JSON does not parse or a column is missing. load skips those rows, so
     * a bad row drops out of the result but stays in the table.
     */
    private QosStats cursorToStats(final Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String content_json = cursor.getString(cursor.getColumnIndexOrThrow("content_json"));

            PingbackLog.i(TAG, "Converts RunData id: ", id);
            QosStats runData = QosStats.fromJson(content_json);
            if (runData != null) {
                // The row's _id is written onto the parsed object so a later delete can address
                // that row.
                runData.id = id;
                return runData;
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
        return null;
    }

    private ContentValues dataToValues(final QosStats data) {
        ContentValues values = new ContentValues();
        values.put("start_time", data.getStartTime());
        values.put("end_time", data.getEndTime());
        values.put("content_json", data.toJson());
        return values;
    }

    @Override
    protected String getTableName() {
        return "pingback_qos_data";
    }

    @Override
    public void delete(final QosStats data) {
        // An id of -1 marks a record that has no row, so nothing is sent to the resolver.
        if (data == null || data.id == -1) {
            return;
        }

        try {
            mContext.getContentResolver().delete(mContentUri, "_id=?", new String[] {String.valueOf(data.id)});
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            handleDatabaseException(e, "PM_DB_delete_run_data", "");
        }
    }

    @Override
    public List<QosStats> load() {
        List<QosStats> runDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ascending start_time returns the oldest records first.
            cursor = mContext.getContentResolver().query(mContentUri, COLUMNS, null, null, "start_time ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    QosStats qosData = cursorToStats(cursor);
                    if (qosData != null) {
                        runDataList.add(qosData);
                    }
                }
            }
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            handleDatabaseException(e, "PM_DB_load_run_data", "");
        } finally {
            closeCursor(cursor);
        }
        if (PingbackLog.isDebug()) {
            PingbackLog.v(TAG, "loaded runData: ", runDataList.size(), " pingbacks");
        }
        return runDataList;
    }

    @Override
    public long save(final QosStats data) {
        if (data == null) {
            return -1;
        }

        // When the base class marks the source unavailable, save returns -1 without trying the
        // insert.
        if (!mDataSourceAvailable) {
            return -1;
        }

        long id = -1;
        ContentValues values = dataToValues(data);
        try {
            Uri result = mContext.getContentResolver().insert(mContentUri, values);
            if (result != null) {
                // parseId reads the trailing numeric path segment, so a result ending in /7 gives
                // 7; a null result keeps id at -1.
                id = ContentUris.parseId(result);
            }
            PingbackLog.d(TAG, "RunData saved with id: ", id);
        } catch (Exception e) {
            handleDatabaseException(e, "PM_db_insert_failure", String.valueOf(data));
        }

        return id;
    }
}
