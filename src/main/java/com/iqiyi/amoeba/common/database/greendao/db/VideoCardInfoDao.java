/*
 * greenDAO DAO storing each CardData as a VIDEO_CARD_INFO row, one column per Properties entry in
 * the same order. Writing goes through bindValues, which fills bind slots 1 to 6. Reading goes
 * through readEntity, which takes columns offset+0 to offset+5 in that order and passes them to
 * the six-argument CardData constructor. After an insert, updateKeyAfterInsert stores the SQLite
 * row id in the entity so later updates and deletes can find the row.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.CardData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps CardData (a video card of the play tab: its folder, title, type and state) to the VIDEO_CARD_INFO table.
 */
public class VideoCardInfoDao extends AbstractDao<CardData, Long> {
    public static final String TABLENAME = "VIDEO_CARD_INFO";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The entity's full directory path is stored in DIRECTORY, read with getFullDirectory and
         * written back with setFullDirectory.
         */
        public static final Property Directory = new Property(1, String.class, "directory", false, "DIRECTORY");
        public static final Property Title = new Property(2, String.class, "title", false, "TITLE");
        public static final Property Type = new Property(3, Integer.TYPE, "type", false, "TYPE");
        public static final Property Expanded = new Property(4, Boolean.TYPE, "expanded", false, "EXPANDED");
        public static final Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
    }

    public VideoCardInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted card, and IF NOT EXISTS
        // leaves an existing table and its columns unchanged.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"VIDEO_CARD_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"DIRECTORY\" TEXT," + "\"TITLE\" TEXT," + "\"TYPE\" INTEGER NOT NULL," + "\"EXPANDED\" INTEGER NOT NULL," + "\"DESCRIPTION\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_CARD_INFO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CardData entity) {
        // Clearing every binding first means a null id, directory, title or description, which is
        // skipped below, is stored as NULL instead of whatever the statement held from an earlier
        // row.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String directory = entity.getFullDirectory();
        if (directory != null) {
            stmt.bindString(2, directory);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        stmt.bindLong(4, entity.getCardType());
        stmt.bindLong(5, entity.isExpanded() ? 1L : 0L);
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for a raw SQLiteStatement; the two must list
     * the same columns in the same slots.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CardData entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String directory = entity.getFullDirectory();
        if (directory != null) {
            stmt.bindString(2, directory);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        stmt.bindLong(4, entity.getCardType());
        stmt.bindLong(5, entity.isExpanded() ? 1L : 0L);
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CardData readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so SQL NULL becomes a Java null. TYPE and
        // EXPANDED are NOT NULL and read directly, and EXPANDED turns true for any non-zero value,
        // so 1 gives true and 0 gives false.
        return new CardData(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.getInt(offset + 3),
                cursor.getShort(offset + 4) != 0,
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    public void readEntity(Cursor cursor, CardData entity, int offset) {
        // Refreshes an existing instance by building a new CardData from the row and copying each
        // field across, so references held elsewhere see the stored values.
        CardData read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.setFullDirectory(read.getFullDirectory());
        entity.setTitle(read.getTitle());
        entity.setCardType(read.getCardType());
        entity.setExpanded(read.isExpanded());
        entity.setDescription(read.getDescription());
    }

    @Override
    protected final Long updateKeyAfterInsert(CardData entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, SQLite's alias for the rowid, so the row id returned by the
        // insert is the new _id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CardData entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(CardData entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
