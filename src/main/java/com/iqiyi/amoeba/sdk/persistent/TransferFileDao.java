/*
 * Maps TransferFile entities to the TRANSFER_FILE table for greenDAO, with an AUTOINCREMENT _id
 * key that updateKeyAfterInsert writes back, and adds findByListId to fetch rows by their LIST_ID
 * value. The six columns share one order: Property ordinal n is cursor offset n and bind index
 * n+1, so createTable, bindValues and both readEntity overloads must change together. The LIST_ID
 * query is built once on first use, stored in listQuery, and then reused through per-thread
 * copies.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TRANSFER_FILE". 
 */
public class TransferFileDao extends org.greenrobot.greendao.AbstractDao<TransferFile, Long> {

    public static final String TABLENAME = "TRANSFER_FILE";

    /**
     * Properties of entity TransferFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(1, String.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property displayName = new org.greenrobot.greendao.Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property size = new org.greenrobot.greendao.Property(3, Long.class, "size", false, "SIZE");
        public final static org.greenrobot.greendao.Property filePath = new org.greenrobot.greendao.Property(4, String.class, "filePath", false, "FILE_PATH");
        public final static org.greenrobot.greendao.Property listId = new org.greenrobot.greendao.Property(5, Long.class, "listId", false, "LIST_ID");
    }

    /**
     * Built lazily by findByListId under a lock on this DAO; it is null until the first call.
     */
    private org.greenrobot.greendao.query.Query<TransferFile> listQuery;

    // Library callbacks not generated as typed methods below.
    @Override
    public void readEntity(Cursor cursor, TransferFile entity, int offset) {
        // Unlike ShareFileDao, TYPE here fills fileTitle and DISPLAY_NAME fills fileName. SIZE
        // fills byteCount and LIST_ID fills fileListId, the same pairing bindValues writes.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setByteCount(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFilePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileListId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
    }

    @Override
    public boolean hasKey(TransferFile entity) {
        // A null row id means the entity has not been inserted yet.
        return entity.getRowId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares that the in-place readEntity overload may be used on existing instances.
        return true;
    }

    public TransferFileDao(org.greenrobot.greendao.internal.DaoConfig DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER_FILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"SIZE\" INTEGER," + // 3: size
                "\"FILE_PATH\" TEXT," + // 4: filePath
                "\"LIST_ID\" INTEGER);"); // 5: listId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true a missing table is a no-op; with false, SQLite reports an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSFER_FILE\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TransferFile entity) {
        // Clearing first makes each skipped null field bind as NULL instead of reusing the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            // A null id leaves _id NULL, so SQLite assigns the next AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
 
        String type = entity.getFileTitle();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String displayName = entity.getFileName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        Long size = entity.getByteCount();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
 
        Long listId = entity.getFileListId();
        if (listId != null) {
            // LIST_ID is the column findByListId filters on.
            stmt.bindLong(6, listId);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TransferFile entity) {
        // Uses the same field-to-index mapping as the DatabaseStatement overload above; the two
        // must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getFileTitle();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String displayName = entity.getFileName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        Long size = entity.getByteCount();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
 
        Long listId = entity.getFileListId();
        if (listId != null) {
            stmt.bindLong(6, listId);
        }
    }

    /** Reads the key column at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the start of this entity's column block; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    @Override
    public TransferFile readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order, so with offset 0, LIST_ID comes from cursor
        // column 5.
        TransferFile entity = new TransferFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // filePath
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // listId
        );
        return entity;
    }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    protected final Long updateKeyAfterInsert(TransferFile entity, long rowId) {
        // Writes the generated row id into the entity; an insert given row id 42 leaves
        // entity.getRowId() equal to 42.
        entity.setRowId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TransferFile entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }
    
    /** Returns the files whose LIST_ID equals the given id. */
    public List<TransferFile> findByListId(Long listId) {
        // Only the one-time build is synchronized; later calls go straight to the per-thread copy.
        synchronized (this) {
            if (listQuery == null) {
                QueryBuilder<TransferFile> queryBuilder = queryBuilder();
                // eq(null) reserves parameter slot 0 as a placeholder, which setParameter fills on
                // each call.
                queryBuilder.where(Properties.listId.eq(null));
                listQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a Query instance for the calling thread, so setting its
        // parameter does not disturb another thread running the same query.
        org.greenrobot.greendao.query.Query<TransferFile> query = listQuery.forCurrentThread();
        // Slot 0 is the LIST_ID condition; a call with 7 lists the rows whose LIST_ID is 7.
        query.setParameter(0, listId);
        return query.list();
    }

}
