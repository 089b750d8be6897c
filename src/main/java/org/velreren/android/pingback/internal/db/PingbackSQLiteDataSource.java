/*
 * Stores pingback records through the context's content resolver at the inherited uri: each row
 * holds queryable columns (uuid, state, type, target_timestamp, create_at) plus the whole record
 * serialized into the object column. Writes build their rows with toContentValues. Reads go
 * through getPending or queryOlderThan, which build a selection string and append LIMIT to the
 * sort order; readPingback then rebuilds each object and lays the row's columns over it. Rows
 * whose blob deserializes to null are gathered during a read and deleted by uuid once the cursor
 * is closed. Store errors are caught and logged or passed to onError, so methods return 0, -1 or
 * an empty list rather than throw.
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.db.ObjectUtils;

public class PingbackSQLiteDataSource extends PingbackDataSource implements PingbackStore {
    private static final String LOG_TAG = "PingbackManager.PingbackSQLiteDataSource";

    public PingbackSQLiteDataSource(Context context) {
        super(context);
    }

    /**
     * Insert a Pingback into database.
     *
     * @param pingback Pingback to be inserted.
     * @return the ID of inserted Pingback, {@code -1} on failure,
     *         or {@code 0} if the Pingback is null or the storage is unavailable.
     */
    @Override
    public long insert(Pingback pingback) {
        // The null and availability checks return 0, which callers can tell apart from the -1
        // returned when the provider insert itself fails.
        if (pingback == null) {
            return 0;
        }
        if (!available) {
            return 0;
        }

        long id = -1;

        ContentValues values = toContentValues(pingback);
        Uri insertedUri = null;
        try {
            // The resolver returns the new row's URI, and the id is read from its last path
            // segment; a null URI leaves id at -1.
            insertedUri = context.getContentResolver().insert(uri, values);
        } catch (SQLException | IllegalArgumentException e) {
            // SQL and argument errors go to onError with the pingback's text, other runtime errors
            // are only logged, and in both cases insertedUri stays null so -1 is returned.
            onError(e, "PM_db_insert_failure", String.valueOf(pingback));
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        if (insertedUri != null) {
            id = getIdFromUri(insertedUri);

            PingbackLog.debug(LOG_TAG, "Pingback inserted with id: ", id);
        }
        return id;
    }

    @Override
    public int insertAll(List<Pingback> pingbacks) {
        if (!available) {
            return 0;
        }
        if (pingbacks == null || pingbacks.isEmpty()) {
            return 0;
        }
        // One insert operation is built per list item, in list order, and all are sent in a single
        // applyBatch call.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(pingbacks.size());
        for (Pingback item : pingbacks) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(uri)
                            .withValues(toContentValues(item))
                            .build();
            ops.add(operation);
        }
        ContentProviderResult[] results = null;
        try {
            // If applyBatch throws, results stays null and the method returns 0, whatever the
            // provider may have written.
            results = context.getContentResolver().applyBatch(PingbackContentProvider.authority, ops);
        } catch (SQLException | IllegalArgumentException | RemoteException | OperationApplicationException e) {
            onError(e, "PM_db_insert_multiple_failure", pingbacks);
        } catch (RuntimeException | ExceptionInInitializerError  e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        if (results == null) {
            return 0;
        }

        int inserted = 0;
        // Only results whose URI parses to a non-negative id are counted; for three results where
        // one has a null URI, 2 is returned.
        for (ContentProviderResult result : results) {
            long id = getIdFromUri(result.uri);
            if (id >= 0)
                inserted++;
        }
        return inserted;
    }

    @Override
    public void delete(Pingback p) {
        if (!available) {
            return;
        }
        // A null uuid returns early because the uuid is the only key this delete matches on.
        if (p == null || p.getUuid() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Builds a selection of the form uuid='value' with the uuid string placed inside single
        // quotes, and no selection arguments.
        sb.append("uuid").append("=")
                .append('\'').append(p.getUuidString()).append('\'');

        int affected = 0;
        try {
            affected = context.getContentResolver().delete(uri, sb.toString(), null);
        } catch (SQLException | IllegalArgumentException e) {
            onError(e, "PM_db_deleteOne_failure", p);
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.debug(LOG_TAG, "deleteOne, affected: ", affected, ", uuid: ", p.getUuidString());
        }
    }

    /**
     * Projection shared by every query here; readPingback looks up object, _id, state, uuid and
     * type by name, so dropping one makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private static final String[] columns = {
            "_id", "uuid", "state", "type", "target_timestamp", "object"
    };

    /**
     * Shared by deleteByUuids and deleteAll; returns the provider's affected-row count, or 0 when
     * the delete throws.
     */
    private int deleteWhere(String where) {
        int affected = 0;
        try {
            affected = context.getContentResolver().delete(uri, where, null);
        } catch (SQLException | IllegalArgumentException e) {
            onError(e, "PM_db_delete_failure", where);
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.debug(LOG_TAG, "deleteAll, affected: ", affected, " Where: ", where);
        }
        return affected;
    }

    public int deleteByUuids(List<String> uuids) {
        if (!available) {
            return 0;
        }
        if (uuids == null || uuids.isEmpty()) {
            return 0;
        }
        int size = uuids.size();
        String[] uuidsArray = new String[size];
        int index = 0;
        for (String uuid: uuids) {
            if (uuid == null) {
                continue;
            }
            // Each non-null uuid is wrapped in single quotes, and index advances only for entries
            // that are kept.
            uuidsArray[index ++] = "'" + uuid + "'";
        }
        // For the uuids a1 and b2 the selection becomes uuid IN ('a1','b2').
        String where = "uuid IN (" + TextUtils.join(",", uuidsArray) + ")";
        return deleteWhere(where);
    }

    @Override
    public int deleteAll(List<Pingback> pingbacks) {
        if (!available) {
            return 0;
        }
        if (pingbacks == null || pingbacks.isEmpty()) {
            return 0;
        }

        List<String> uuids = new ArrayList<>(pingbacks.size());
        // An explicit iterator is used so entries can be removed while walking the list.
        for (Iterator<Pingback> iterator = pingbacks.iterator(); iterator.hasNext(); ) {
            Pingback item = iterator.next();
            if (item == null) {
                continue;
            }
            // Entries whose id is -1 are removed from the caller's own list and are not deleted;
            // null entries are skipped but stay in the list.
            if (item.getId() == -1) {
                iterator.remove();
                continue;
            }
            uuids.add('\'' + item.getUuidString() + '\'');
        }
        // If every entry was skipped, no delete is sent to the provider.
        if (uuids.isEmpty()) {
            return 0;
        }
        String where = "uuid IN (" + TextUtils.join(",", uuids) + ")";
        return deleteWhere(where);
    }

    /**
     * Get pending Pingbacks of type 0 whose target time is not after the given time.
     *
     * @param targetTime The target time; when not positive, no target time filter is applied.
     * @return The matching Pingbacks.
     */
    @Override
    public List<Pingback> queryPending(long targetTime) {
        // Also requires state 0, and passing Integer.MAX_VALUE as the limit still appends LIMIT
        // 2147483647 to the sort order.
        return getPending(0, Integer.MAX_VALUE, targetTime, 0);
    }

    @Override
    public List<Pingback> queryFirst(int type, int limit) {
        // A target time of 0 drops the target_timestamp condition, so the state 0 rows of this
        // type come back newest _id first.
        return getPending(type, limit, 0, 0);
    }

    @Override
    public List<Pingback> queryBefore(int type, int limit, long targetTime) {
        // Same as queryFirst, but getPending adds target_timestamp<=targetTime and sorts by target
        // time first when targetTime is positive.
        return getPending(type, limit, targetTime, 0);
    }

    /**
     * Get pingbacks order by create date desc.
     * Returns all pingbacks whose type is not 0, and those of type 0
     * whose target time is not after the given target time.
     * @param targetTime The target time; the current time is used when it is not positive.
     * @param limit The max count at most.
     */
    @Override
    public List<Pingback> queryOlderThan(long targetTime, int limit) {
        List<Pingback> pingbackList = new ArrayList<>();
        if (!available) {
            return pingbackList;
        }
        // A non-positive target time is replaced by the current wall-clock time in milliseconds.
        if (targetTime <= 0) {
            targetTime = System.currentTimeMillis();
        }
        StringBuilder sb = new StringBuilder();
        // With targetTime 1000 the selection becomes type<>0 OR (type=0 AND
        // target_timestamp<=1000).
        sb.append("type").append("<>").append(0);
        String orderBy;
        if (targetTime > 0) {
            sb.append(" OR (");
            sb.append("type").append("=").append(0);
            sb.append(" AND ");
            sb.append("target_timestamp").append("<=").append(targetTime);
            sb.append(")");

            orderBy = "create_at DESC, target_timestamp DESC";
        } else {
            orderBy = "create_at DESC, _id DESC";
        }

        // The limit travels inside the sort order string; with limit 20 the order becomes
        // create_at DESC, target_timestamp DESC LIMIT 20, and a non-positive limit adds no LIMIT.
        if (limit > 0) {
            orderBy = orderBy + " LIMIT " + limit;
        }

        Cursor cursor = null;
        List<String> invalidPingbackUuids = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    columns,
                    sb.toString(),
                    null,
                    orderBy);
            // A null cursor leaves the result empty and invalidPingbackUuids null, so no cleanup
            // delete follows.
            if (cursor != null) {
                invalidPingbackUuids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Pingback pingback = readPingback(cursor, invalidPingbackUuids);
                    if (pingback != null) {
                        pingbackList.add(pingback);
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            onError(e, "PM_db_getAllForStart", String.format(Locale.SIMPLIFIED_CHINESE, "getAllForStart: limit: %d, targetTime: %d", limit, targetTime));
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        } finally {
            // The cursor is closed in finally, before the cleanup delete below issues a new call
            // to the provider.
            closeCursor(cursor);
        }

        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose(LOG_TAG, "getAllForStart: ", pingbackList.size(), " pingbacks");
        }

        if (invalidPingbackUuids != null && !invalidPingbackUuids.isEmpty()) {
            // Rows whose stored object could not be rebuilt are deleted by uuid, so later reads do
            // not meet them again.
            int deleted = deleteByUuids(invalidPingbackUuids);
            PingbackLog.verbose(LOG_TAG, "Failed to convert persistent Pingback: "
                    , String.valueOf(invalidPingbackUuids.size()), "; Deleted ", String.valueOf(deleted));
        }
        return pingbackList;
    }

    /**
     * A negative state or type leaves that condition out; getPending(2, 10, 5000, 0) selects
     * state=0 AND type=2 AND target_timestamp<=5000, ordered target_timestamp DESC, _id DESC LIMIT
     * 10.
     */
    public List<Pingback> getPending(int type, int limit, long targetTime, int state) {
        List<Pingback> pingbackList = new ArrayList<>();
        if (!available) {
            return pingbackList;
        }
        StringBuilder sb = new StringBuilder();
        if (state >= 0) {
            sb.append("state").append("=").append(state);
        }

        if (type >= 0) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append("type").append("=").append(type);
        }

        String orderBy;
        if (targetTime > 0) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append("target_timestamp").append("<=").append(targetTime);

            // When target time is used, rows whose target time is nearest the cutoff come first,
            // and _id breaks ties.
            orderBy = "target_timestamp DESC, _id DESC";
        } else {
            orderBy = "_id DESC";
        }

        if (limit > 0) {
            orderBy = orderBy + " LIMIT " + limit;
        }

        Cursor cursor = null;
        List<String> invalidPingbackUuids = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    columns,
                    sb.toString(),
                    null,
                    orderBy);
            if (cursor != null) {
                invalidPingbackUuids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Pingback pingback = readPingback(cursor, invalidPingbackUuids);
                    if (pingback != null) {
                        pingbackList.add(pingback);
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            // On a query error the rows read before the failure are still returned, and invalid
            // uuids gathered so far are still deleted.
            onError(e, "PM_db_getPingbacks", String.format(Locale.SIMPLIFIED_CHINESE, "type: %d, limit: %d, targetTime: %d", type, limit, targetTime));
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        } finally {
            closeCursor(cursor);
        }

        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose(LOG_TAG, "getPending: ", pingbackList.size(), " pingbacks");
        }

        if (invalidPingbackUuids != null && !invalidPingbackUuids.isEmpty()) {
            int deleted = deleteByUuids(invalidPingbackUuids);
            PingbackLog.verbose(LOG_TAG, "Failed to convert persistent Pingback: "
                    , String.valueOf(invalidPingbackUuids.size()), "; Deleted ", String.valueOf(deleted));
        }
        return pingbackList;
    }

    /**
     * Returns null without recording anything when the blob is missing or deserialization throws;
     * only an object that deserializes to null has its uuid recorded for deletion.
     */
    private Pingback readPingback(Cursor cursor, List<String> invalidPingbackUuids) {
        int index = cursor.getColumnIndexOrThrow("object");
        byte[] data = getBlobOrNull(cursor, index);
        if (data == null) {
            return null;
        }
        Pingback pingback = null;
        try {
            pingback = ObjectUtils.byteArray2Object(data);
        } catch(IllegalArgumentException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            return null;
        }
        try {
            // Missing or unreadable _id and state values default to -1, and these row values
            // replace the id and retry attempt held in the object.
            long id = getLongOrDefault(cursor, cursor.getColumnIndexOrThrow("_id"), -1L);
            int state = getIntOrDefault(cursor, cursor.getColumnIndexOrThrow("state"), -1);
            if (pingback != null) {
                pingback.setId(id);
                pingback.setRetryAttempt(state);
                // The uuid column is used only when the object has no uuid of its own; an empty
                // default string is set if the column is unreadable.
                if (pingback.getUuid() == null) {
                    pingback.setUuid(getStringOrDefault(cursor, cursor.getColumnIndexOrThrow("uuid"), ""));
                }

                int columnType = getIntOrDefault(cursor, cursor.getColumnIndexOrThrow("type"), -1);
                // The type column wins over the object's timing policy whenever the column could
                // be read and the two differ.
                if (columnType != -1 && columnType != pingback.getTimingPolicy()) {
                    setType(pingback, columnType);
                }
            } else if (invalidPingbackUuids != null) {
                String uuid = getStringOrDefault(
                        cursor, cursor.getColumnIndexOrThrow("uuid"), "");
                if (!TextUtils.isEmpty(uuid)) {
                    invalidPingbackUuids.add(uuid);
                }
            }
            return pingback;
        } catch(IllegalArgumentException | ExceptionInInitializerError e) {
            // A failed column lookup is only logged, and the partly updated object is still
            // returned.
            PingbackLog.logError(LOG_TAG, e);
        }
        return pingback;
    }

    @Override
    public int count() {
        // With both arguments -1 no condition is built, so the count covers every row in
        // pingback_storage.
        return count(-1, -1);
    }

    @Override
    public int countAll() {
        // Counts rows with state 0 of any type.
        return count(-1, 0);
    }

    @Override
    public int countByType(int type) {
        return count(type, 0);
    }

    /**
     * count(1, 0) builds the selection state=0 AND type=1; the count comes from
     * PingbackContentProvider.queryCount on pingback_storage.
     */
    public int count(int type, int state) {
        if (!available) {
            return 0;
        }
        StringBuffer sb = new StringBuffer();
        if (state >= 0) {
            sb.append("state").append("=").append(state);
        }

        if (type >= 0) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append("type").append("=").append(type);
        }
        long affected = 0;
        try {
            affected = PingbackContentProvider.queryCount(context,
                    "pingback_storage",
                    sb.toString(),
                    null);
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            onError(e, "PM_db_getPingbacks", "Failed");
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        // The long count is narrowed to int, and it stays 0 when the count query throws.
        return (int) (affected);
    }

    @Override
    public void deleteOlderThan(long time) {
        if (!available) {
            return;
        }
        // A non-positive cutoff returns at once, so neither the SQL delete nor the NULL create_at
        // sweep runs.
        if (time <= 0) {
            return;
        }
        int affected = 0;

        try {
            // The cutoff is passed as a selection argument to the create_at<? condition; rows with
            // a NULL create_at do not match this comparison.
            affected = context.getContentResolver()
                    .delete(uri, "create_at<?", new String[]{String.valueOf(time)});
        } catch (SQLException | IllegalArgumentException e) {
            onError(e, "PM_db_cleanStaled_failure", null);
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        // Rows without a create time are checked in batches, at most maxClearTimes times
        long times = countWithoutCreateTime();
        final int maxClearTimes = 10;
        int clearedTimes = 0;
        // Rows with a NULL create_at cannot be filtered in SQL, so each round reads a batch and
        // compares the deserialized create time in memory. A round that deletes nothing ends the
        // loop, because rows newer than the cutoff stay NULL and the same batch would be read
        // again. With at most 10 rounds, if getQueryLimit() returned 5, one call would clear at
        // most 50 such rows.
        while (times > 0 && clearedTimes < maxClearTimes) {
            int cleared = clearOldData(time);
            if (cleared == 0) {
                break;
            }
            // times is only an upper bound on the work left; the loop also stops once the rows
            // found without create_at are used up.
            times -= cleared;
            affected += cleared;
            clearedTimes++;
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.debug(LOG_TAG, "cleanStaled, affected: ", affected);
        }
    }

    /**
     * Returns 0 when unavailable or when the count fails, which makes deleteOlderThan skip the
     * batch loop.
     */
    private long countWithoutCreateTime() {
        if (!available) {
            return 0;
        }
        long affected = 0;
        try {
            affected = PingbackContentProvider.queryCount(context,
                    "pingback_storage",
                    "create_at is NULL",
                    null);
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            onError(e, "PM_db_getPingbacks", "Failed");
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        }
        // The count is narrowed through int before being widened back to long.
        return (int) affected;
    }


    /**
     * Reads one batch of NULL create_at rows in ascending _id order and deletes those whose
     * deserialized create time is before the cutoff; returns how many were deleted.
     */
    private int clearOldData(long time) {
        Cursor cursor = null;
        List<Pingback> invalidPingbacks = null;
        try {
            // The batch size comes from getQueryLimit(), and the limit rides in the sort order
            // string because the query call has no separate limit argument.
            String limit = "_id ASC LIMIT " + PingbackSettings.getQueryLimit();
            cursor = context.getContentResolver().query(uri,
                    columns,
                    "create_at is NULL", null, limit);
            // An empty cursor leaves invalidPingbacks null, so 0 is returned and the caller's loop
            // ends.
            if (cursor != null && cursor.getCount() > 0) {
                invalidPingbacks = new ArrayList<>();
                Pingback pingback;
                while (cursor.moveToNext()) {
                    // Passing a null list means rows that cannot be deserialized are skipped here
                    // rather than queued for deletion.
                    pingback = readPingback(cursor, null);
                    if (pingback != null && pingback.getCreateTime() < time) {
                        invalidPingbacks.add(pingback);
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            onError(e, "PM_db_tempMethodToClearOldData", null);
        } catch (RuntimeException | ExceptionInInitializerError e) {
            PingbackLog.logError(LOG_TAG, e);
            PingbackLog.error(LOG_TAG, e);
        } finally {
            closeCursor(cursor);
        }
        int affected = 0;
        if (invalidPingbacks != null) {
            // deleteAll drops entries whose id is -1, so rows whose _id could not be read are not
            // deleted here.
            affected += deleteAll(invalidPingbacks);
        }
        return affected;
    }

    /**
     * Maps a pingback to the row layout that readPingback reads back; create_at is always written,
     * so rows stored here carry a create time.
     */
    private static ContentValues toContentValues(Pingback p) {
        ContentValues values = new ContentValues();
        // _id is written only when the pingback already has one, leaving the provider to assign
        // ids to new records.
        if (p.hasId()) {
            values.put("_id", p.getId());
        }
        values.put("create_at", p.getCreateTime());
        values.put("uuid", p.getUuidString());

        values.put("state", p.getRetryAttempt());
        values.put("type", p.getTimingPolicy());

        values.put("target_timestamp", p.getDelayTargetTime());

        // The whole object is stored as a blob, and ObjectUtils.byteArray2Object restores it on
        // read.
        values.put("object", ObjectUtils.object2ByteArray(p));
        return values;
    }

    /**
     * ContentUris.parseId reads the last path segment as a long, so a URI ending in /42 gives 42;
     * a null URI, an opaque URI or a non-numeric segment gives -1.
     */
    private static long getIdFromUri(Uri uri) {
        if (uri == null) {
            return -1;
        }
        try {
            return ContentUris.parseId(uri);
        } catch (UnsupportedOperationException | NumberFormatException e) {
            return -1;
        }
    }


    @Override
    protected String getTableName() {
        return "pingback_storage";
    }

    /**
     * Writes the declared field named b on Pingback by reflection; if the field is missing or
     * access is refused, the exception is swallowed and the object is left unchanged.
     */
    private static void setType(Pingback p, int i) {
        try {
            Field field = Pingback.class.getDeclaredField("b");
            field.setAccessible(true);
            field.set(p, i);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

}
