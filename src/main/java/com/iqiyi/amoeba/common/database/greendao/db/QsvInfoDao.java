package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.RecentItem;

import org.a.b.g;

/**
 * Maps RecentItem to the QSV_INFO table. A value bound at index n is read back at offset + n - 1,
 * following createTable's column order.
 */
public class QsvInfoDao extends org.a.b.a_2 {
    public static final String TABLENAME = "QSV_INFO";

    public static class Properties {
        public static final g filePath = new g(1, String.class, "filePath", false, "FILE_PATH");
        public static final g id = new g(0, Long.class, "id", true, "_id");
        public static final g qsvTitle = new g(3, String.class, "qsvTitle", false, "QSV_TITLE");
        public static final g size = new g(2, Long.TYPE, "size", false, "SIZE");
        /**
         * This field uses a boxed Boolean, so unlike the flags in FILE_INFO, its column may hold
         * NULL.
         */
        public static final g useFileName = new g(4, Boolean.class, "useFileName", false, "USE_FILE_NAME");
    }

    // Untyped entry points of the base DAO, forwarding to the typed methods below.
    @Override
    public Object a(Object o) {
        return getKey((RecentItem) o);
    }

    @Override
    protected Object a(Object o, long rowId) {
        return updateKey((RecentItem) o, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object o) {
        bindValues(stmt, (RecentItem) o);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object o) {
        writeValues(stmt, (RecentItem) o);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public QsvInfoDao(org.a.b.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        // USE_FILE_NAME has no NOT NULL constraint, so it holds 1, 0 or NULL. FILE_PATH is UNIQUE
        // among non-null paths.
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"QSV_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"FILE_PATH\" TEXT UNIQUE ," + "\"SIZE\" INTEGER NOT NULL ," + "\"QSV_TITLE\" TEXT," + "\"USE_FILE_NAME\" INTEGER);");
    }

    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        db.a(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"QSV_INFO\"").toString());
    }

    protected final void bindValues(SQLiteStatement stmt, RecentItem entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
        stmt.bindLong(3, entity.getSize());
        String qsvTitle = entity.getQsvTitle();
        if (qsvTitle != null) {
            stmt.bindString(4, qsvTitle);
        }
        Boolean useFileName = entity.getUseFileName();
        // A null Boolean leaves index 5 unbound, so after clearBindings the column stores NULL and
        // reads back as null, not false.
        if (useFileName != null) {
            stmt.bindLong(5, useFileName.booleanValue() ? 1 : 0);
        }
    }

    protected final void writeValues(org.a.b.a.c_2 stmt, RecentItem entity) {
        stmt.c();
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.a(2, filePath);
        }
        stmt.a(3, entity.getSize());
        String qsvTitle = entity.getQsvTitle();
        if (qsvTitle != null) {
            stmt.a(4, qsvTitle);
        }
        Boolean useFileName = entity.getUseFileName();
        if (useFileName != null) {
            // Uses the same three-state handling as bindValues.
            stmt.a(5, useFileName.booleanValue() ? 1L : 0L);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    public RecentItem readEntity(Cursor cursor, int offset) {
        // The isNull check on offset + 4 keeps the three states apart. Without it, a NULL column
        // would not come back as null.
        return new RecentItem(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.getLong(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0));
    }

    protected final Long updateKey(RecentItem entity, long rowId) {
        // Gives the entity the row id assigned on insert.
        entity.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    public Long getKey(RecentItem entity) {
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }
}
