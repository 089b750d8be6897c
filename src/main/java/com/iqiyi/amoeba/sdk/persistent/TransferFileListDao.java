package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

import org.a.b.d.h;

/**
 * DAO for table "TRANSFER_FILE_LIST". 
 */
public class TransferFileListDao extends org.a.b.a_2 {

    /**
     * Each row is keyed by a generated _id and tagged with PEER_ID, which findByPeerId filters on.
     */
    public static final String TABLENAME = "TRANSFER_FILE_LIST";

    /**
     * Properties of entity TransferFileList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.a.b.g id = new org.a.b.g(0, Long.class, "id", true, "_id");
        public final static org.a.b.g type = new org.a.b.g(1, String.class, "type", false, "TYPE");
        /**
         * isRecv is stored as INTEGER: true as 1, false as 0, and null left NULL.
         */
        public final static org.a.b.g isRecv = new org.a.b.g(2, Boolean.class, "isRecv", false, "IS_RECV");
        /**
         * transferDate is stored as epoch milliseconds in an INTEGER column.
         */
        public final static org.a.b.g transferDate = new org.a.b.g(3, Date.class, "transferDate", false, "TRANSFER_DATE");
        public final static org.a.b.g totalSize = new org.a.b.g(4, Long.class, "totalSize", false, "TOTAL_SIZE");
        public final static org.a.b.g message = new org.a.b.g(5, String.class, "message", false, "MESSAGE");
        public final static org.a.b.g peerId = new org.a.b.g(6, String.class, "peerId", false, "PEER_ID");
    }

    /**
     * Kept only to hand to each entity in attachSession.
     */
    private DaoSession daoSession;

    /**
     * Caches the PEER_ID query built by findByPeerId; it is built once, then reused.
     */
    private org.a.b.d.g<TransferFileList> fileQuery;

    // Library callbacks, forwarded to the typed methods below.
    @Override
    public Object a(Object entity) {
        return getKey((TransferFileList) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((TransferFileList) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (TransferFileList) entity);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object entity) {
        bindValues(stmt, (TransferFileList) entity);
    }

    @Override
    protected void b(Object entity) {
        attachSession((TransferFileList) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public TransferFileListDao(org.a.b.c.a_2 DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No foreign key is declared on PEER_ID, so the schema places no constraint on its values.
        db.a("CREATE TABLE " + constraint + "\"TRANSFER_FILE_LIST\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"IS_RECV\" INTEGER," + // 2: isRecv
                "\"TRANSFER_DATE\" INTEGER," + // 3: transferDate
                "\"TOTAL_SIZE\" INTEGER," + // 4: totalSize
                "\"MESSAGE\" TEXT," + // 5: message
                "\"PEER_ID\" TEXT);"); // 6: peerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSFER_FILE_LIST\"";
        db.a(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(org.a.b.a.c_2 stmt, TransferFileList entity) {
        stmt.c();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.a(2, type);
        }
 
        Boolean isRecv = entity.getIsRecv();
        if (isRecv != null) {
            stmt.a(3, isRecv ? 1L: 0L);
        }
 
        Date transferDate = entity.getTransferDate();
        if (transferDate != null) {
            stmt.a(4, transferDate.getTime());
        }
 
        Long totalSize = entity.getTotalSize();
        if (totalSize != null) {
            stmt.a(5, totalSize);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.a(6, message);
        }
 
        String peerId = entity.getPeerId();
        if (peerId != null) {
            stmt.a(7, peerId);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(SQLiteStatement stmt, TransferFileList entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        // Boolean.TRUE binds 1 and Boolean.FALSE binds 0; readEntity turns them back into
        // booleans.
        Boolean isRecv = entity.getIsRecv();
        if (isRecv != null) {
            stmt.bindLong(3, isRecv ? 1L: 0L);
        }
 
        Date transferDate = entity.getTransferDate();
        if (transferDate != null) {
            stmt.bindLong(4, transferDate.getTime());
        }
 
        Long totalSize = entity.getTotalSize();
        if (totalSize != null) {
            stmt.bindLong(5, totalSize);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        String peerId = entity.getPeerId();
        if (peerId != null) {
            stmt.bindString(7, peerId);
        }
    }

    /**
     * Runs the base class callback, then gives the entity the session this DAO was built with.
     */
    protected final void attachSession(TransferFileList entity) {
        super.b(entity);
        entity.attach(daoSession);
    }

    /** Reads the key column at the given offset. */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    public TransferFileList readEntity(Cursor cursor, int offset) {
        // isRecv reads any nonzero value as true, so a stored 2 or -1 also comes back true. Dates
        // read back as new Date(millis).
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
    protected final Long updateKeyAfterInsert(TransferFileList entity, long rowId) {
        // Writes the generated row id into the entity, so the caller's object holds its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields a null key rather than an exception.
     */
    public Long getKey(TransferFileList entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the lists whose PEER_ID equals the given id. */
    public List<TransferFileList> findByPeerId(String peerId) {
        // The lock covers only the one-time build, so concurrent first callers cannot both build
        // and assign fileQuery.
        synchronized (this) {
            if (fileQuery == null) {
                h<TransferFileList> queryBuilder = f();
                queryBuilder.a(Properties.peerId.a((Object) null));
                fileQuery = queryBuilder.a();
            }
        }
        // Each call works on a query obtained from the cached one; only the peerId passed in
        // differs between calls.
        org.a.b.d.g<TransferFileList> query = fileQuery.b();
        query.c(0, peerId);
        return query.c();
    }

}
