/*
 * Maps ShareFile entities to the SHARE_FILE SQLite table for greenDAO. Properties describes the
 * eight columns, createTable and dropTable manage the schema, bindValues writes an entity into an
 * insert or update statement, and the readEntity overloads rebuild one from a cursor row. Column
 * order is shared by all of them: Property ordinal n is cursor offset n in the readers, bind index
 * n+1 in the writers and the n-th column in CREATE TABLE, so adding or moving a column means
 * changing every place together. The key is the AUTOINCREMENT _id, which updateKeyAfterInsert
 * copies back into the entity after an insert.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SHARE_FILE". 
 */
public class ShareFileDao extends org.greenrobot.greendao.AbstractDao<ShareFile, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "SHARE_FILE";

    /**
     * Properties of entity ShareFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal and the boolean marks the primary key; only id
         * sets it, and it maps to the "_id" column.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(1, String.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property displayName = new org.greenrobot.greendao.Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property size = new org.greenrobot.greendao.Property(3, Long.class, "size", false, "SIZE");
        public final static org.greenrobot.greendao.Property filePath = new org.greenrobot.greendao.Property(4, String.class, "filePath", false, "FILE_PATH");
        public final static org.greenrobot.greendao.Property artist = new org.greenrobot.greendao.Property(5, String.class, "artist", false, "ARTIST");
        public final static org.greenrobot.greendao.Property duration = new org.greenrobot.greendao.Property(6, String.class, "duration", false, "DURATION");
        public final static org.greenrobot.greendao.Property thumbnail = new org.greenrobot.greendao.Property(7, byte[].class, "thumbnail", false, "THUMBNAIL");
    }

    // Library callbacks not generated as typed methods below.
    @Override
    public void readEntity(Cursor cursor, ShareFile entity, int offset) {
        // Refills an existing entity in place. The offset is the cursor column where this entity's
        // columns begin, so with offset 3 _id is read from column 3 and THUMBNAIL from column 10.
        // Each NULL column sets the field to null rather than to 0 or an empty value.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Column 1 (TYPE) goes to fileName and column 2 (DISPLAY_NAME) goes to fileTitle, the same
        // pairing bindValues uses, so a stored entity reads back unchanged.
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFileSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFilePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // ARTIST feeds fileTag and DURATION feeds fileNote, matching bind indices 6 and 7.
        entity.setFileTag(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileNote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setThumbnail(cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7));
    }

    @Override
    public boolean hasKey(ShareFile entity) {
        // A null row id means the entity has no stored row yet.
        return entity.getRowId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares that the in-place readEntity overload may be used on existing instances.
        return true;
    }

    public ShareFileDao(org.greenrobot.greendao.internal.DaoConfig DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "SHARE_FILE", so
        // calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SHARE_FILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"SIZE\" INTEGER," + // 3: size
                "\"FILE_PATH\" TEXT," + // 4: filePath
                "\"ARTIST\" TEXT," + // 5: artist
                "\"DURATION\" TEXT," + // 6: duration
                "\"THUMBNAIL\" BLOB);"); // 7: thumbnail
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes SQLite raise an error;
        // with true the call is a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARE_FILE\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ShareFile entity) {
        // The statement is reused across entities and null fields are skipped rather than bound,
        // so clearing first leaves each skipped slot NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            // Bind indices are one above the Property ordinal. A null id leaves _id NULL, so
            // SQLite assigns the next AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
 
        String type = entity.getFileName();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String displayName = entity.getFileTitle();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        Long size = entity.getFileSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
 
        String artist = entity.getFileTag();
        if (artist != null) {
            stmt.bindString(6, artist);
        }
 
        String duration = entity.getFileNote();
        if (duration != null) {
            stmt.bindString(7, duration);
        }
 
        byte[] thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindBlob(8, thumbnail);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ShareFile entity) {
        // Uses the same field-to-index mapping as the DatabaseStatement overload above; the two
        // must be changed together.
        stmt.clearBindings();
 
        Long id = entity.getRowId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getFileName();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String displayName = entity.getFileTitle();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        Long size = entity.getFileSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
 
        String artist = entity.getFileTag();
        if (artist != null) {
            stmt.bindString(6, artist);
        }
 
        String duration = entity.getFileNote();
        if (duration != null) {
            stmt.bindString(7, duration);
        }
 
        byte[] thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindBlob(8, thumbnail);
        }
    }

    /** Reads the key column at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of this entity's block, so with offset 3 it is read from cursor
        // column 3; a NULL _id returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    @Override
    public ShareFile readEntity(Cursor cursor, int offset) {
        // Arguments follow the ShareFile constructor order, which is also the column order; the
        // trailing notes name the column each value comes from.
        ShareFile entity = new ShareFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // filePath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // artist
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // duration
            cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7) // thumbnail
        );
        return entity;
    }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    protected final Long updateKeyAfterInsert(ShareFile entity, long rowId) {
        // Returns rowId as the key greenDAO then uses for this entity.
        entity.setRowId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ShareFile entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }
    
}
