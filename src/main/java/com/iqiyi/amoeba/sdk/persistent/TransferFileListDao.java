/*
 * Maps TransferFileList entities to the TRANSFER_FILE_LIST table for greenDAO, with an
 * AUTOINCREMENT _id key and a findByPeerId lookup on the PEER_ID text column. Booleans are stored
 * as INTEGER 1 or 0 and dates as epoch milliseconds; bindValues converts them and readEntity
 * reverses the conversion. The seven columns keep one order: Property ordinal n is cursor offset n
 * and bind index n+1. Entities handled by this DAO receive the DaoSession held since construction,
 * and the PEER_ID query is built once and reused per thread.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TRANSFER_FILE_LIST". 
 */
public class TransferFileListDao extends org.greenrobot.greendao.AbstractDao<TransferFileList, Long> {

    public static final String TABLENAME = "TRANSFER_FILE_LIST";

    /**
     * Properties of entity TransferFileList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(1, String.class, "type", false, "TYPE");
        /**
         * Boolean property stored in the INTEGER column IS_RECV.
         */
        public final static org.greenrobot.greendao.Property isRecv = new org.greenrobot.greendao.Property(2, Boolean.class, "isRecv", false, "IS_RECV");
        public final static org.greenrobot.greendao.Property transferDate = new org.greenrobot.greendao.Property(3, Date.class, "transferDate", false, "TRANSFER_DATE");
        public final static org.greenrobot.greendao.Property totalSize = new org.greenrobot.greendao.Property(4, Long.class, "totalSize", false, "TOTAL_SIZE");
        public final static org.greenrobot.greendao.Property message = new org.greenrobot.greendao.Property(5, String.class, "message", false, "MESSAGE");
        public final static org.greenrobot.greendao.Property peerId = new org.greenrobot.greendao.Property(6, String.class, "peerId", false, "PEER_ID");
    }

    /**
     * Passed to each entity by attachSession; it is set once, in the constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on the first findByPeerId call under a lock on this DAO, then reused.
     */
    private org.greenrobot.greendao.query.Query<TransferFileList> fileQuery;

    // Library callbacks not generated as typed methods below.
    @Override
    protected void attachEntity(TransferFileList entity) {
        // Routes greenDAO's attach callback through attachSession so the entity also receives the
        // session.
        attachSession(entity);
    }

    @Override
    public void readEntity(Cursor cursor, TransferFileList entity, int offset) {
        // Columns map by position: TYPE fills transferSource, IS_RECV fills isReceive,
        // TRANSFER_DATE fills createdTime, TOTAL_SIZE fills totalBytes, MESSAGE fills title and
        // PEER_ID fills deviceKey.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransferSource(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Any nonzero value reads as true, so a stored 1 and a stored 2 both give true; 0 gives
        // false and NULL gives null.
        entity.setIsReceive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        // The long is epoch milliseconds, as written by bindValues.
        entity.setCreatedTime(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setTotalBytes(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeviceKey(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    public boolean hasKey(TransferFileList entity) {
        // A null row id means the entity has not been inserted yet.
        return entity.getRowId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares that the in-place readEntity overload may be used on existing instances.
        return true;
    }

    public TransferFileListDao(org.greenrobot.greendao.internal.DaoConfig DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, IF NOT EXISTS is added, so creating the table again does not
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER_FILE_LIST\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"IS_RECV\" INTEGER," + // 2: isRecv
                "\"TRANSFER_DATE\" INTEGER," + // 3: transferDate
                "\"TOTAL_SIZE\" INTEGER," + // 4: totalSize
                "\"MESSAGE\" TEXT," + // 5: message
                "\"PEER_ID\" TEXT);"); // 6: peerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, SQLite reports an error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSFER_FILE_LIST\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TransferFileList entity) {
        // Clearing first makes each skipped null field bind as NULL rather than as the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getTransferSource();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        Boolean isRecv = entity.getIsReceive();
        if (isRecv != null) {
            // true is written as 1 and false as 0, while null skips the bind and leaves NULL, so
            // the column holds three distinct states.
            stmt.bindLong(3, isRecv ? 1L: 0L);
        }
 
        Date transferDate = entity.getCreatedTime();
        if (transferDate != null) {
            // Stores epoch milliseconds; for example, a Date 1000 ms after the epoch binds as
            // 1000.
            stmt.bindLong(4, transferDate.getTime());
        }
 
        Long totalSize = entity.getTotalBytes();
        if (totalSize != null) {
            stmt.bindLong(5, totalSize);
        }
 
        String message = entity.getTitle();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        String peerId = entity.getDeviceKey();
        if (peerId != null) {
            stmt.bindString(7, peerId);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TransferFileList entity) {
        // Uses the same field-to-index mapping as the DatabaseStatement overload above; keep the
        // two in step.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getTransferSource();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        Boolean isRecv = entity.getIsReceive();
        if (isRecv != null) {
            stmt.bindLong(3, isRecv ? 1L: 0L);
        }
 
        Date transferDate = entity.getCreatedTime();
        if (transferDate != null) {
            stmt.bindLong(4, transferDate.getTime());
        }
 
        Long totalSize = entity.getTotalBytes();
        if (totalSize != null) {
            stmt.bindLong(5, totalSize);
        }
 
        String message = entity.getTitle();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        String peerId = entity.getDeviceKey();
        if (peerId != null) {
            stmt.bindString(7, peerId);
        }
    }

    protected final void attachSession(TransferFileList entity) {
        // Registers the entity with the base DAO before handing it the session.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** Reads the key column at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id from the first column of this entity's block; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    @Override
    public TransferFileList readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order and use the same conversions as the in-place
        // reader.
        TransferFileList entity = new TransferFileList(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isRecv
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // transferDate
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // totalSize
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // message
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // peerId
        );
        return entity;
    }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    protected final Long updateKeyAfterInsert(TransferFileList entity, long rowId) {
        // Copies the generated row id into the entity, so getKey returns it afterwards.
        entity.setRowId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TransferFileList entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }
    
    /** Returns the lists whose PEER_ID equals the given id. */
    public List<TransferFileList> findByPeerId(String peerId) {
        // Only the one-time build is synchronized; later calls go straight to the per-thread copy.
        synchronized (this) {
            if (fileQuery == null) {
                QueryBuilder<TransferFileList> queryBuilder = queryBuilder();
                // eq(null) leaves slot 0 as a placeholder, which setParameter fills on each call.
                queryBuilder.where(Properties.peerId.eq(null));
                fileQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own Query, so concurrent callers with different
        // peer ids do not overwrite each other's parameter.
        org.greenrobot.greendao.query.Query<TransferFileList> query = fileQuery.forCurrentThread();
        // A call with "abc" lists the rows whose PEER_ID is "abc".
        query.setParameter(0, peerId);
        return query.list();
    }

}
