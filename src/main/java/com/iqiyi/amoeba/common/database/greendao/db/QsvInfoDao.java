/*
 * Maps RecentItem objects to the five-column QSV_INFO SQLite table for greenDAO. The columns hold
 * a row id, a unique file path, a size, a title and an optional flag. bindValues fills statement
 * parameters 1 to 5 from RecentItem getters. readEntity builds a RecentItem with its no-argument
 * constructor and fills the same five positions through setters. USE_FILE_NAME is nullable, so its
 * flag round-trips as null, true or false rather than just true or false.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.RecentItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class QsvInfoDao extends AbstractDao<RecentItem, Long> {
    public static final String TABLENAME = "QSV_INFO";

    /**
     * Ordinals, not the listing order, give column positions: Path is 1 and Size is 2 even though
     * Id is listed second. USE_FILE_NAME is typed Boolean.class because it can be NULL.
     */
    public static class Properties {
        public static final Property Path = new Property(1, String.class, "filePath", false, "FILE_PATH");
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property QsvTitle = new Property(3, String.class, "qsvTitle", false, "QSV_TITLE");
        public static final Property Size = new Property(2, Long.TYPE, "size", false, "SIZE");
        public static final Property UseFileName = new Property(4, Boolean.class, "useFileName", false, "USE_FILE_NAME");
    }

    public QsvInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // FILE_PATH is UNIQUE, so a repeated non-null path cannot be inserted twice. USE_FILE_NAME
        // lacks NOT NULL, which lets an unset flag be stored as NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"QSV_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"FILE_PATH\" TEXT UNIQUE ," + "\"SIZE\" INTEGER NOT NULL ," + "\"QSV_TITLE\" TEXT," + "\"USE_FILE_NAME\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"QSV_INFO\"").toString());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecentItem entity) {
        // Clears bindings left on the reused statement, so any field skipped below is written as
        // NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String filePath = entity.getPath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
        stmt.bindLong(3, entity.getFileSize());
        String qsvTitle = entity.getTitle();
        if (qsvTitle != null) {
            stmt.bindString(4, qsvTitle);
        }
        // Three states: null leaves parameter 5 unbound, so NULL is stored; TRUE binds 1 and FALSE
        // binds 0.
        Boolean useFileName = entity.getTitleHidden();
        if (useFileName != null) {
            stmt.bindLong(5, useFileName.booleanValue() ? 1 : 0);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecentItem entity) {
        // Same layout as the SQLiteStatement overload; the two overloads must stay in step.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String filePath = entity.getPath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
        stmt.bindLong(3, entity.getFileSize());
        String qsvTitle = entity.getTitle();
        if (qsvTitle != null) {
            stmt.bindString(4, qsvTitle);
        }
        Boolean useFileName = entity.getTitleHidden();
        if (useFileName != null) {
            stmt.bindLong(5, useFileName.booleanValue() ? 1 : 0);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the starting column offset, giving null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public RecentItem readEntity(Cursor cursor, int offset) {
        RecentItem item = new RecentItem();
        // Fields are read in column order starting at offset; with offset 3, for example, the
        // title comes from cursor column 6.
        item.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        item.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        item.setFileSize(cursor.getLong(offset + 2));
        item.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // A NULL flag stays null, and a stored 1 becomes Boolean TRUE.
        item.setTitleHidden(cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0));
        return item;
    }

    @Override
    protected final Long updateKeyAfterInsert(RecentItem entity, long rowId) {
        // Stores the row id that SQLite assigned during the insert and also returns it to
        // greenDAO.
        entity.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(RecentItem entity) {
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    @Override
    public void readEntity(Cursor cursor, RecentItem entity, int offset) {
        // Refreshes an existing item by reading a temporary RecentItem and copying its five
        // values.
        RecentItem read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.setPath(read.getPath());
        entity.setFileSize(read.getFileSize());
        entity.setTitle(read.getTitle());
        entity.setTitleHidden(read.isTitleHidden());
    }

    @Override
    public boolean hasKey(RecentItem entity) {
        // A null id means the item has not been inserted; greenDAO's save inserts such items and
        // updates the rest.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
