/*
 * greenDAO DAO that persists each VideoInfo note as one VIDEO_NOTE_INFO row of eleven columns.
 * bindValues writes fields into slots 1 to 11, and readEntity passes columns offset+0 to offset+10
 * to the VideoInfo constructor in the same order, so a column written from one field is read back
 * into that field. Besides the mappings already named, TIME is written from sortTime. The
 * Properties ordinals, the CREATE TABLE column order, the bind slots and the cursor offsets all
 * line up, so a column change has to be made in each. After an insert, updateKeyAfterInsert copies
 * the row id into the entity.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.VideoInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps VideoInfo (one note: the video path in title, the position in duration, the key in extra) to the VIDEO_NOTE_INFO table.
 */
public class VideoNoteInfoDao extends AbstractDao<VideoInfo, Long> {
    public static final String TABLENAME = "VIDEO_NOTE_INFO";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Path = new Property(1, String.class, "path", false, "PATH");
        /**
         * POSITION, TIME and FREE come from primitives and are NOT NULL; the text columns may hold
         * NULL.
         */
        public static final Property Position = new Property(2, Long.TYPE, "position", false, "POSITION");
        public static final Property Cover = new Property(3, String.class, "cover", false, "COVER");
        public static final Property AlbumUrl = new Property(4, String.class, "albumUrl", false, "ALBUM_URL");
        public static final Property PlayUrl = new Property(5, String.class, "playUrl", false, "PLAY_URL");
        public static final Property Thumbnail = new Property(6, String.class, "thumbnail", false, "THUMBNAIL");
        public static final Property Summary = new Property(7, String.class, "summary", false, "SUMMARY");
        public static final Property Time = new Property(8, Long.TYPE, "time", false, "TIME");
        /**
         * FREE is stored as an INTEGER, 1 for true and 0 for false.
         */
        public static final Property Free = new Property(9, Boolean.TYPE, "free", false, "FREE");
        public static final Property Key = new Property(10, String.class, "key", false, "KEY");
    }

    public VideoNoteInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS keeps an existing table as it is, so adding a column here does not add it
        // to a database that already has this table.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"VIDEO_NOTE_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"PATH\" TEXT," + "\"POSITION\" INTEGER NOT NULL," + "\"COVER\" TEXT," + "\"ALBUM_URL\" TEXT," + "\"PLAY_URL\" TEXT," + "\"THUMBNAIL\" TEXT," + "\"SUMMARY\" TEXT," + "\"TIME\" INTEGER NOT NULL," + "\"FREE\" INTEGER NOT NULL," + "\"KEY\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_NOTE_INFO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoInfo entity) {
        // Clearing first stops values from an earlier row leaking into the slots skipped below for
        // null fields; those slots go in as NULL, and a null id lets AUTOINCREMENT choose the _id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String path = entity.getTitle();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getDuration());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(4, cover);
        }
        String albumUrl = entity.getAlbumUrl();
        if (albumUrl != null) {
            stmt.bindString(5, albumUrl);
        }
        String playUrl = entity.getPlayUrl();
        if (playUrl != null) {
            stmt.bindString(6, playUrl);
        }
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(7, thumbnail);
        }
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(8, summary);
        }
        stmt.bindLong(9, entity.getSortTime());
        // Booleans become 1L or 0L to fit the NOT NULL INTEGER column.
        stmt.bindLong(10, entity.isFree() ? 1L : 0L);
        String key = entity.getExtra();
        if (key != null) {
            stmt.bindString(11, key);
        }
    }

    /**
     * Same slots and null handling as the DatabaseStatement overload, for a raw SQLiteStatement;
     * keep the two in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String path = entity.getTitle();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getDuration());
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(4, cover);
        }
        String albumUrl = entity.getAlbumUrl();
        if (albumUrl != null) {
            stmt.bindString(5, albumUrl);
        }
        String playUrl = entity.getPlayUrl();
        if (playUrl != null) {
            stmt.bindString(6, playUrl);
        }
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(7, thumbnail);
        }
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(8, summary);
        }
        stmt.bindLong(9, entity.getSortTime());
        stmt.bindLong(10, entity.isFree() ? 1L : 0L);
        String key = entity.getExtra();
        if (key != null) {
            stmt.bindString(11, key);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, giving null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoInfo readEntity(Cursor cursor, int offset) {
        // Each nullable text column is checked with isNull so NULL becomes null. POSITION and TIME
        // are read as longs, and FREE is true for any non-zero value, so a stored 1 gives true.
        return new VideoInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.getLong(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.getLong(offset + 8),
                cursor.getShort(offset + 9) != 0,
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    public void readEntity(Cursor cursor, VideoInfo entity, int offset) {
        // Builds a fresh VideoInfo from the row and copies all eleven fields into the given
        // entity, so existing references are updated in place.
        VideoInfo read = readEntity(cursor, offset);
        entity.id = read.id;
        entity.title = read.title;
        entity.duration = read.duration;
        entity.cover = read.cover;
        entity.albumUrl = read.albumUrl;
        entity.playUrl = read.playUrl;
        entity.thumbnail = read.thumbnail;
        entity.summary = read.summary;
        entity.sortTime = read.sortTime;
        entity.free = read.free;
        entity.extra = read.extra;
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoInfo entity, long rowId) {
        // Because _id is the INTEGER PRIMARY KEY, the rowid returned by the insert equals the new
        // _id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoInfo entity) {
        // Returns null both for a null entity and for an entity without an id.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(VideoInfo entity) {
        // Unlike getKey, this dereferences the entity, so callers must pass a non-null note.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
