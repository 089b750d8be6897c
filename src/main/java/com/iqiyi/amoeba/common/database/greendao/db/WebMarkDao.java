/*
 * greenDAO DAO that saves each ItemInfo web mark as a WEB_MARK row with name, url, icon, type,
 * count and cover columns. bindValues fills statement slots 1 to 7 in Properties order. readEntity
 * hands columns offset+0 to offset+6 to the ItemInfo constructor in that same order, so the url
 * written from title and the icon written from path return to title and path. updateKeyAfterInsert
 * stores the new row id back on the entity after an insert.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.ItemInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps ItemInfo (a web mark: name, url in title, icon in path, type) to the WEB_MARK table.
 */
public class WebMarkDao extends AbstractDao<ItemInfo, Long> {
    public static final String TABLENAME = "WEB_MARK";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property Url = new Property(2, String.class, "url", false, "URL");
        public static final Property Icon = new Property(3, String.class, "icon", false, "ICON");
        public static final Property Type = new Property(4, Integer.TYPE, "type", false, "TYPE");
        /**
         * TYPE and COUNT come from int fields, so their columns are NOT NULL and are written for
         * every row.
         */
        public static final Property Count = new Property(5, Integer.TYPE, "count", false, "COUNT");
        public static final Property Cover = new Property(6, String.class, "cover", false, "COVER");
    }

    public WebMarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With AUTOINCREMENT SQLite never hands out the _id of a deleted mark again; with
        // ifNotExists an existing table is kept unchanged.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"WEB_MARK\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"NAME\" TEXT," + "\"URL\" TEXT," + "\"ICON\" TEXT," + "\"TYPE\" INTEGER NOT NULL," + "\"COUNT\" INTEGER NOT NULL," + "\"COVER\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_MARK\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ItemInfo entity) {
        // Clearing first keeps values bound for an earlier row out of this one: a null name, url,
        // icon or cover is skipped and stored as NULL, and a null id leaves _id to SQLite.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String url = entity.getTitle();
        if (url != null) {
            stmt.bindString(3, url);
        }
        String icon = entity.getPath();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getCount());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(7, cover);
        }
    }

    /**
     * Identical to the DatabaseStatement overload but for a raw SQLiteStatement; both must bind
     * the same seven slots.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ItemInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String url = entity.getTitle();
        if (url != null) {
            stmt.bindString(3, url);
        }
        String icon = entity.getPath();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getCount());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(7, cover);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ItemInfo readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal; with offset 3, for example, NAME comes from
        // cursor column 4 and COVER from column 9.
        return new ItemInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    public void readEntity(Cursor cursor, ItemInfo entity, int offset) {
        // Refreshes the caller's ItemInfo by reading a temporary copy and copying each field, id
        // and name through setters and the rest directly.
        ItemInfo read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.setName(read.getName());
        entity.title = read.title;
        entity.path = read.path;
        entity.type = read.type;
        entity.count = read.count;
        entity.cover = read.cover;
    }

    @Override
    protected final Long updateKeyAfterInsert(ItemInfo entity, long rowId) {
        // _id aliases SQLite's rowid, so the returned row id is the mark's new key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ItemInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ItemInfo entity) {
        // Expects a non-null entity, unlike getKey, which returns null for one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
