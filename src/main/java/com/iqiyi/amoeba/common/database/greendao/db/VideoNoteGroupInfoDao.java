/*
 * greenDAO DAO that keeps one VIDEO_NOTE_GROUP_INFO row per PlayRecord, holding its title, time,
 * path, cover and duration. bindValues writes the entity into statement slots 1 to 6, and
 * readEntity rebuilds it from cursor columns offset+0 to offset+5. Both follow the ordinals in
 * Properties, which also match the column order of createTable. Inserting assigns the _id, which
 * updateKeyAfterInsert writes back into the record.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.PlayRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps PlayRecord (the video a group of notes belongs to) to the VIDEO_NOTE_GROUP_INFO table.
 */
public class VideoNoteGroupInfoDao extends AbstractDao<PlayRecord, Long> {
    public static final String TABLENAME = "VIDEO_NOTE_GROUP_INFO";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Title = new Property(1, String.class, "title", false, "TITLE");
        /**
         * TIME and DURATION map to long primitives, so their columns are NOT NULL and are bound
         * and read without null checks.
         */
        public static final Property Time = new Property(2, Long.TYPE, "time", false, "TIME");
        public static final Property Path = new Property(3, String.class, "path", false, "PATH");
        public static final Property Cover = new Property(4, String.class, "cover", false, "COVER");
        public static final Property Duration = new Property(5, Long.TYPE, "duration", false, "DURATION");
    }

    public VideoNoteGroupInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Changing the column list here also means changing both bindValues overloads and both
        // readEntity methods, since they all address columns by position.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"VIDEO_NOTE_GROUP_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"TITLE\" TEXT," + "\"TIME\" INTEGER NOT NULL," + "\"PATH\" TEXT," + "\"COVER\" TEXT," + "\"DURATION\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_NOTE_GROUP_INFO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PlayRecord entity) {
        // Clears old bindings first so that a null title, path or cover, which is left unbound, is
        // written as NULL; a null id likewise lets SQLite assign the next _id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        stmt.bindLong(3, entity.getTime());
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(5, cover);
        }
        stmt.bindLong(6, entity.getDuration());
    }

    /**
     * Mirror of the DatabaseStatement overload for a plain SQLiteStatement, using the same slots.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        stmt.bindLong(3, entity.getTime());
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(5, cover);
        }
        stmt.bindLong(6, entity.getDuration());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PlayRecord readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so with offset 0 the
        // title is column 1 and the duration column 5.
        return new PlayRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.getLong(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.getLong(offset + 5));
    }

    @Override
    public void readEntity(Cursor cursor, PlayRecord entity, int offset) {
        // Refills a caller's PlayRecord in place by reading a temporary copy and assigning each
        // field directly.
        PlayRecord read = readEntity(cursor, offset);
        entity.id = read.id;
        entity.title = read.title;
        entity.time = read.time;
        entity.path = read.path;
        entity.cover = read.cover;
        entity.duration = read.duration;
    }

    @Override
    protected final Long updateKeyAfterInsert(PlayRecord entity, long rowId) {
        // The rowid SQLite returns is the _id, since an INTEGER PRIMARY KEY column aliases the
        // rowid.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PlayRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(PlayRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
