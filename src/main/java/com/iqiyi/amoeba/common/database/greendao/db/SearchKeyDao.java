/*
 * greenDAO DAO that stores each HistoryItem as one SEARCH_KEY row: the id in _id, the name in KEY
 * and the time in TIME. greenDAO writes through the bindValues overloads and reads through readKey
 * and readEntity. After an insert it copies the new row id back into the entity with
 * updateKeyAfterInsert. Column positions are shared throughout: a property's ordinal is its column
 * index in the table, its bind slot minus one, and its offset from the start of this entity's
 * columns in a cursor row.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.HistoryItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps HistoryItem (a search or address typed by the user, and when) to the SEARCH_KEY table.
 */
public class SearchKeyDao extends AbstractDao<HistoryItem, Long> {
    public static final String TABLENAME = "SEARCH_KEY";

    public static class Properties {
        /**
         * Id is the nullable primary key, so a HistoryItem without an id gets one from SQLite on
         * insert.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Key = new Property(1, String.class, "key", false, "KEY");
        public static final Property Time = new Property(2, Long.TYPE, "time", false, "TIME");
    }

    public SearchKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left untouched, so a column added to this
        // statement never reaches tables that already exist.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"SEARCH_KEY\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"KEY\" TEXT," + "\"TIME\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_KEY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HistoryItem entity) {
        // A statement may be reused between rows, so clearing first makes every value not bound
        // below go in as NULL rather than the previous entity's value; a null id thus lets
        // AUTOINCREMENT pick a fresh _id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getName();
        if (key != null) {
            stmt.bindString(2, key);
        }
        // TIME is NOT NULL and bound from a primitive, so it is written for every row.
        stmt.bindLong(3, entity.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HistoryItem entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getName();
        if (key != null) {
            stmt.bindString(2, key);
        }
        stmt.bindLong(3, entity.getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HistoryItem readEntity(Cursor cursor, int offset) {
        return new HistoryItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.getLong(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, HistoryItem entity, int offset) {
        HistoryItem read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.name = read.name;
        entity.time = read.time;
    }

    @Override
    protected final Long updateKeyAfterInsert(HistoryItem entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryItem entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(HistoryItem entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
