package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SHARE_FILE". 
 */
public class ShareFileDao extends org.a.b.a_2 {

    /**
     * Maps ShareFile entities to SHARE_FILE. Column positions must agree across Properties,
     * createTable, bindValues and readEntity.
     */
    public static final String TABLENAME = "SHARE_FILE";

    /**
     * Properties of entity ShareFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first number is the column position used in createTable and the readEntity offset.
         * Bind indexes are one higher, so id binds at 1 and thumbnail at 8.
         */
        public final static org.a.b.g id = new org.a.b.g(0, Long.class, "id", true, "_id");
        public final static org.a.b.g type = new org.a.b.g(1, String.class, "type", false, "TYPE");
        public final static org.a.b.g displayName = new org.a.b.g(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.a.b.g size = new org.a.b.g(3, Long.class, "size", false, "SIZE");
        public final static org.a.b.g filePath = new org.a.b.g(4, String.class, "filePath", false, "FILE_PATH");
        public final static org.a.b.g artist = new org.a.b.g(5, String.class, "artist", false, "ARTIST");
        public final static org.a.b.g duration = new org.a.b.g(6, String.class, "duration", false, "DURATION");
        public final static org.a.b.g thumbnail = new org.a.b.g(7, byte[].class, "thumbnail", false, "THUMBNAIL");
    }

    // Library callbacks, forwarded to the typed methods below.
    @Override
    public Object a(Object entity) {
        return getKey((ShareFile) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((ShareFile) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (ShareFile) entity);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object entity) {
        bindValues(stmt, (ShareFile) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public ShareFileDao(org.a.b.c.a_2 DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS, so an existing
        // table is left untouched instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"SHARE_FILE\" (" +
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
    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        // Without IF EXISTS, SQLite reports an error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARE_FILE\"";
        db.a(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(org.a.b.a.c_2 stmt, ShareFile entity) {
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
 
        String artist = entity.getArtist();
        if (artist != null) {
            stmt.a(6, artist);
        }
 
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.a(7, duration);
        }
 
        byte[] thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.a(8, thumbnail);
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    protected final void bindValues(SQLiteStatement stmt, ShareFile entity) {
        // Null fields are skipped rather than bound, so clearing first keeps a reused statement
        // from carrying the previous entity's values.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, letting the AUTOINCREMENT primary key assign a new
        // row id.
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
 
        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(6, artist);
        }
 
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(7, duration);
        }
 
        byte[] thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindBlob(8, thumbnail);
        }
    }

    /** Reads the key column at the given offset. */
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; with offset 0, column 0 is
        // _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    public ShareFile readEntity(Cursor cursor, int offset) {
        // Each column is null-checked first, so a stored NULL stays null instead of depending on
        // what the Cursor getter returns for NULL.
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
    protected final Long updateKeyAfterInsert(ShareFile entity, long rowId) {
        // Mutates the passed entity, so the caller's object holds the new id once the insert
        // returns.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(ShareFile entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
