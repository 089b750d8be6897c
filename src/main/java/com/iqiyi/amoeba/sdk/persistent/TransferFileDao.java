package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.a.b.d.h;

/**
 * DAO for table "TRANSFER_FILE". 
 */
public class TransferFileDao extends org.a.b.a_2 {

    /**
     * Rows are grouped by LIST_ID, which findByListId filters on.
     */
    public static final String TABLENAME = "TRANSFER_FILE";

    /**
     * Properties of entity TransferFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.a.b.g id = new org.a.b.g(0, Long.class, "id", true, "_id");
        public final static org.a.b.g type = new org.a.b.g(1, String.class, "type", false, "TYPE");
        public final static org.a.b.g displayName = new org.a.b.g(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.a.b.g size = new org.a.b.g(3, Long.class, "size", false, "SIZE");
        public final static org.a.b.g filePath = new org.a.b.g(4, String.class, "filePath", false, "FILE_PATH");
        /**
         * createTable declares no foreign key on LIST_ID, so the schema places no constraint on
         * which values it holds.
         */
        public final static org.a.b.g listId = new org.a.b.g(5, Long.class, "listId", false, "LIST_ID");
    }

    /**
     * Built lazily on the first findByListId call and then reused for every later call.
     */
    private org.a.b.d.g<TransferFile> listQuery;

    // Library callbacks, forwarded to the typed methods below.
    @Override
    public Object a(Object entity) {
        return getKey((TransferFile) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((TransferFile) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (TransferFile) entity);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object entity) {
        bindValues(stmt, (TransferFile) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public TransferFileDao(org.a.b.c.a_2 DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals and the readEntity offsets 0 to 5.
        db.a("CREATE TABLE " + constraint + "\"TRANSFER_FILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"SIZE\" INTEGER," + // 3: size
                "\"FILE_PATH\" TEXT," + // 4: filePath
                "\"LIST_ID\" INTEGER);"); // 5: listId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSFER_FILE\"";
        db.a(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(org.a.b.a.c_2 stmt, TransferFile entity) {
        stmt.c();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.a(2, type);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.a(3, displayName);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.a(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.a(5, filePath);
        }
 
        Long listId = entity.getListId();
        if (listId != null) {
            stmt.a(6, listId);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(SQLiteStatement stmt, TransferFile entity) {
        // Clearing is needed because null fields are skipped; without it, a reused statement keeps
        // the prior entity's values.
        stmt.clearBindings();
 
        // A null id binds nothing, so AUTOINCREMENT assigns the key and updateKeyAfterInsert
        // writes it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
 
        Long listId = entity.getListId();
        if (listId != null) {
            stmt.bindLong(6, listId);
        }
    }

    /** Reads the key column at the given offset. */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    public TransferFile readEntity(Cursor cursor, int offset) {
        // With an offset of 2, id is read from column 2 and listId from column 7.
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
    protected final Long updateKeyAfterInsert(TransferFile entity, long rowId) {
        // Writes the generated row id into the entity; an insert given row id 42 leaves
        // entity.getId() equal to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(TransferFile entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the files whose LIST_ID equals the given id. */
    public List<TransferFile> findByListId(Long listId) {
        // The lock covers only the one-time build, so two first callers cannot both build and
        // assign listQuery.
        synchronized (this) {
            if (listQuery == null) {
                h<TransferFile> queryBuilder = f();
                queryBuilder.a(Properties.listId.a((Object) null));
                listQuery = queryBuilder.a();
            }
        }
        // Each call works on a query obtained from the cached one, so the cache is never rebuilt
        // and only the listId passed in changes between calls.
        org.a.b.d.g<TransferFile> query = listQuery.b();
        query.c(0, listId);
        return query.c();
    }

}
