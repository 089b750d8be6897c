/*
 * Maps FileEntry objects to rows of the 13-column DOWNLOAD_FILEINFO SQLite table for greenDAO. The
 * column names differ from the FileEntry accessors that fill them: getTitle goes to PAGE, getPath
 * to URL, getOffset to CURRENT_SIZE, and so on. On write, greenDAO fills its insert and update
 * statements from bindValues, and after an insert updateKeyAfterInsert stores the new row id back
 * on the entity. On read, readEntity builds a FileEntry from the cursor columns at the same
 * positions. The column order in createTable, the Property ordinals, the bind indexes and the
 * cursor indexes must therefore change together.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.FileEntry;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DownloadFileinfoDao extends AbstractDao<FileEntry, Long> {
    public static final String TABLENAME = "DOWNLOAD_FILEINFO";

    /**
     * Column descriptors used by greenDAO's query builder. Each Property gives an ordinal, a Java
     * type, a name string, a primary-key flag and an SQL column, and the ordinal equals the
     * column's position in createTable. The constant names follow the FileEntry accessors while
     * the strings follow the table, so Properties.Size filters on TIME at position 5.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Title = new Property(1, String.class, "page", false, "PAGE");
        public static final Property Path = new Property(2, String.class, "url", false, "URL");
        public static final Property Type = new Property(3, String.class, "savePath", false, "SAVE_PATH");
        public static final Property CreateTime = new Property(4, Long.TYPE, "speed", false, "SPEED");
        public static final Property Size = new Property(5, Long.TYPE, "time", false, "TIME");
        public static final Property ModifyTime = new Property(6, Long.TYPE, "duration", false, "DURATION");
        public static final Property FileName = new Property(7, String.class, "newName", false, "NEW_NAME");
        public static final Property Folder = new Property(8, String.class, "fileName", false, "FILE_NAME");
        public static final Property Status = new Property(9, Integer.TYPE, "downloadStatus", false, "DOWNLOAD_STATUS");
        public static final Property AccessTime = new Property(10, Long.TYPE, "total", false, "TOTAL");
        public static final Property Offset = new Property(11, Long.TYPE, "currentSize", false, "CURRENT_SIZE");
        public static final Property DoneTime = new Property(12, Long.TYPE, "progress", false, "PROGRESS");
    }

    public DownloadFileinfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Passing true for ifNotExists makes a repeated call a no-op instead of an SQLite error. URL
     * is UNIQUE, so inserting a second entry with the same path fails with a constraint error.
     * Rows whose path is null are not blocked, because SQLite treats NULLs as distinct. The
     * numeric fields map to NOT NULL columns because they are bound on every write.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DOWNLOAD_FILEINFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"PAGE\" TEXT," + "\"URL\" TEXT UNIQUE ," + "\"SAVE_PATH\" TEXT," + "\"SPEED\" INTEGER NOT NULL ," + "\"TIME\" INTEGER NOT NULL ," + "\"DURATION\" INTEGER NOT NULL ," + "\"NEW_NAME\" TEXT," + "\"FILE_NAME\" TEXT," + "\"DOWNLOAD_STATUS\" INTEGER NOT NULL ," + "\"TOTAL\" INTEGER NOT NULL ," + "\"CURRENT_SIZE\" INTEGER NOT NULL ," + "\"PROGRESS\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"DOWNLOAD_FILEINFO\"").toString());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileEntry entity) {
        // greenDAO reuses its compiled statements, so bindings are cleared first. Without this, a
        // null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
        // Parameter 1 is _id. When the entity has no id it stays unbound, so the row gets NULL and
        // AUTOINCREMENT assigns the next row id.
        Long id = entity.getDbId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        // Nullable text is bound only when present; a skipped index stays NULL after
        // clearBindings.
        String download_PAGE = entity.getTitle();
        if (download_PAGE != null) {
            stmt.bindString(2, download_PAGE);
        }
        String download_CURRENT = entity.getPath();
        if (download_CURRENT != null) {
            stmt.bindString(3, download_CURRENT);
        }
        String download_SAVE_PATH = entity.getType();
        if (download_SAVE_PATH != null) {
            stmt.bindString(4, download_SAVE_PATH);
        }
        stmt.bindLong(5, entity.getCreateTime());
        stmt.bindLong(6, entity.getSize());
        stmt.bindLong(7, entity.getModifyTime());
        String download_NEW_NAME = entity.getFileName();
        if (download_NEW_NAME != null) {
            stmt.bindString(8, download_NEW_NAME);
        }
        String download_FILE_NAME = entity.getFolder();
        if (download_FILE_NAME != null) {
            stmt.bindString(9, download_FILE_NAME);
        }
        // The int status is widened because SQLite integers are bound as 64-bit longs.
        stmt.bindLong(10, (long) entity.getStatus());
        stmt.bindLong(11, entity.getAccessTime());
        stmt.bindLong(12, entity.getOffset());
        stmt.bindLong(13, entity.getDoneTime());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileEntry entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's own statement wrapper; both must
        // keep the same index-to-getter order.
        stmt.clearBindings();
        Long id = entity.getDbId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String download_PAGE = entity.getTitle();
        if (download_PAGE != null) {
            stmt.bindString(2, download_PAGE);
        }
        String download_CURRENT = entity.getPath();
        if (download_CURRENT != null) {
            stmt.bindString(3, download_CURRENT);
        }
        String download_SAVE_PATH = entity.getType();
        if (download_SAVE_PATH != null) {
            stmt.bindString(4, download_SAVE_PATH);
        }
        stmt.bindLong(5, entity.getCreateTime());
        stmt.bindLong(6, entity.getSize());
        stmt.bindLong(7, entity.getModifyTime());
        String download_NEW_NAME = entity.getFileName();
        if (download_NEW_NAME != null) {
            stmt.bindString(8, download_NEW_NAME);
        }
        String download_FILE_NAME = entity.getFolder();
        if (download_FILE_NAME != null) {
            stmt.bindString(9, download_FILE_NAME);
        }
        stmt.bindLong(10, (long) entity.getStatus());
        stmt.bindLong(11, entity.getAccessTime());
        stmt.bindLong(12, entity.getOffset());
        stmt.bindLong(13, entity.getDoneTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column: 0 for a plain query, or larger
        // when other columns come first. A NULL _id gives null, not 0.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public FileEntry readEntity(Cursor cursor, int offset) {
        // Passes the 13 columns, in table order, straight into the FileEntry constructor. Text and
        // _id turn NULL into null, while the NOT NULL integers are read directly. With offset 2,
        // for example, the title comes from cursor column 3 and the PROGRESS value from column 14.
        return new FileEntry(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.getLong(offset + 4), cursor.getLong(offset + 5), cursor.getLong(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), cursor.getInt(offset + 9), cursor.getLong(offset + 10), cursor.getLong(offset + 11), cursor.getLong(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(FileEntry entity, long rowId) {
        // greenDAO passes the row id that SQLite assigned on insert; storing it on the entity lets
        // later update and delete calls find the row.
        entity.setDbId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(FileEntry entity) {
        if (entity != null) {
            return entity.getDbId();
        }
        return null;
    }

    @Override
    public void readEntity(Cursor cursor, FileEntry entity, int offset) {
        // Refreshes an existing instance by reading a temporary FileEntry and copying its values
        // over. path and size are assigned directly as fields rather than through setters.
        FileEntry read = readEntity(cursor, offset);
        entity.setDbId(read.getDbId());
        entity.setTitle(read.getTitle());
        entity.path = read.getPath();
        entity.setType(read.getType());
        entity.setFileName(read.getFileName());
        entity.setOffset(read.getOffset());
        entity.setCreateTime(read.getCreateTime());
        entity.size = read.getSize();
        entity.setModifyTime(read.getModifyTime());
        entity.setFolder(read.getFolder());
        entity.setStatus(read.getStatus());
        entity.setAccessTime(read.getAccessTime());
        entity.setDoneTime(read.getDoneTime());
    }

    @Override
    public boolean hasKey(FileEntry entity) {
        // A null id marks an entity that was never inserted; greenDAO's save uses this to choose
        // between insert and update.
        return entity.getDbId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
