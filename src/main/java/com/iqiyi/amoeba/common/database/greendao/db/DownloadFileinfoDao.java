package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.FileEntry;

import org.a.b.g;

/**
 * Maps FileEntry to the DOWNLOAD_FILEINFO table. The column order in createTable, the bind indices
 * in bindValues and writeValues, and the cursor offsets in readEntity must all agree. A value
 * bound at index n is read back at offset + n - 1.
 */
public class DownloadFileinfoDao extends org.a.b.a_2 {
    public static final String TABLENAME = "DOWNLOAD_FILEINFO";

    public static class Properties {
        /**
         * The leading number is the column's position in createTable and its offset in readEntity.
         * Changing it without moving the column misaligns every read.
         */
        public static final g id = new g(0, Long.class, "id", true, "_id");
        public static final g page = new g(1, String.class, "page", false, "PAGE");
        public static final g url = new g(2, String.class, "url", false, "URL");
        public static final g savePath = new g(3, String.class, "savePath", false, "SAVE_PATH");
        public static final g speed = new g(4, Long.TYPE, "speed", false, "SPEED");
        public static final g time = new g(5, Long.TYPE, "time", false, "TIME");
        public static final g duration = new g(6, Long.TYPE, "duration", false, "DURATION");
        public static final g newName = new g(7, String.class, "newName", false, "NEW_NAME");
        public static final g fileName = new g(8, String.class, "fileName", false, "FILE_NAME");
        public static final g downloadStatus = new g(9, Integer.TYPE, "downloadStatus", false, "DOWNLOAD_STATUS");
        public static final g total = new g(10, Long.TYPE, "total", false, "TOTAL");
        public static final g currentSize = new g(11, Long.TYPE, "currentSize", false, "CURRENT_SIZE");
        public static final g progress = new g(12, Long.TYPE, "progress", false, "PROGRESS");
    }

    // Untyped entry points of the base DAO, forwarding to the typed methods below.
    @Override
    public Object a(Object o) {
        return getKey((FileEntry) o);
    }

    @Override
    protected Object a(Object o, long rowId) {
        return updateKey((FileEntry) o, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object o) {
        bindValues(stmt, (FileEntry) o);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object o) {
        writeValues(stmt, (FileEntry) o);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public DownloadFileinfoDao(org.a.b.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        // URL is UNIQUE, so a second row with the same non-null URL violates the constraint, while
        // SQLite allows several rows to hold NULL there. The long and int fields map to NOT NULL
        // columns and are always bound.
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DOWNLOAD_FILEINFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"PAGE\" TEXT," + "\"URL\" TEXT UNIQUE ," + "\"SAVE_PATH\" TEXT," + "\"SPEED\" INTEGER NOT NULL ," + "\"TIME\" INTEGER NOT NULL ," + "\"DURATION\" INTEGER NOT NULL ," + "\"NEW_NAME\" TEXT," + "\"FILE_NAME\" TEXT," + "\"DOWNLOAD_STATUS\" INTEGER NOT NULL ," + "\"TOTAL\" INTEGER NOT NULL ," + "\"CURRENT_SIZE\" INTEGER NOT NULL ," + "\"PROGRESS\" INTEGER NOT NULL );");
    }

    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        db.a(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"DOWNLOAD_FILEINFO\"").toString());
    }

    protected final void bindValues(SQLiteStatement stmt, FileEntry entity) {
        // Clearing first makes every string skipped below as null store NULL, instead of keeping a
        // value bound for an earlier row on this statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns a new AUTOINCREMENT row id on insert,
        // and updateKey writes it back to the entity.
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String download_PAGE = entity.getPage();
        if (download_PAGE != null) {
            stmt.bindString(2, download_PAGE);
        }
        String download_CURRENT = entity.getUrl();
        if (download_CURRENT != null) {
            stmt.bindString(3, download_CURRENT);
        }
        String download_SAVE_PATH = entity.getSavePath();
        if (download_SAVE_PATH != null) {
            stmt.bindString(4, download_SAVE_PATH);
        }
        // Primitive fields are bound unconditionally, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getSpeed());
        stmt.bindLong(6, entity.getTime());
        stmt.bindLong(7, entity.getDuration());
        String download_NEW_NAME = entity.getNewName();
        if (download_NEW_NAME != null) {
            stmt.bindString(8, download_NEW_NAME);
        }
        String download_FILE_NAME = entity.getFileName();
        if (download_FILE_NAME != null) {
            stmt.bindString(9, download_FILE_NAME);
        }
        stmt.bindLong(10, (long) entity.getDownloadStatus());
        stmt.bindLong(11, entity.getTotal());
        stmt.bindLong(12, entity.getCurrentSize());
        stmt.bindLong(13, entity.getProgress());
    }

    protected final void writeValues(org.a.b.a.c_2 stmt, FileEntry entity) {
        // This must stay in step with bindValues, index for index.
        stmt.c();
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        String download_PAGE = entity.getPage();
        if (download_PAGE != null) {
            stmt.a(2, download_PAGE);
        }
        String download_CURRENT = entity.getUrl();
        if (download_CURRENT != null) {
            stmt.a(3, download_CURRENT);
        }
        String download_SAVE_PATH = entity.getSavePath();
        if (download_SAVE_PATH != null) {
            stmt.a(4, download_SAVE_PATH);
        }
        stmt.a(5, entity.getSpeed());
        stmt.a(6, entity.getTime());
        stmt.a(7, entity.getDuration());
        String download_NEW_NAME = entity.getNewName();
        if (download_NEW_NAME != null) {
            stmt.a(8, download_NEW_NAME);
        }
        String download_FILE_NAME = entity.getFileName();
        if (download_FILE_NAME != null) {
            stmt.a(9, download_FILE_NAME);
        }
        stmt.a(10, (long) entity.getDownloadStatus());
        stmt.a(11, entity.getTotal());
        stmt.a(12, entity.getCurrentSize());
        stmt.a(13, entity.getProgress());
    }

    public Long readKey(Cursor cursor, int offset) {
        // Returns null rather than 0 when the key column is NULL.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    public FileEntry readEntity(Cursor cursor, int offset) {
        // The positional arguments follow column order, and only TEXT columns are checked for NULL
        // because the NOT NULL integer columns always hold a value. For example, SAVE_PATH is
        // bound at index 4 and read from offset + 3.
        return new FileEntry(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.getLong(offset + 4), cursor.getLong(offset + 5), cursor.getLong(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), cursor.getInt(offset + 9), cursor.getLong(offset + 10), cursor.getLong(offset + 11), cursor.getLong(offset + 12));
    }

    protected final Long updateKey(FileEntry entity, long rowId) {
        // This runs after an insert, so the entity carries the row id SQLite assigned.
        entity.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    public Long getKey(FileEntry entity) {
        // Returns null both for a null entity and for an entity not yet inserted.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }
}
