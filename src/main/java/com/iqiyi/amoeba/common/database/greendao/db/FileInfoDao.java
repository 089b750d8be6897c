/*
 * Maps DownloadTask objects to the 26-column FILE_INFO SQLite table for greenDAO. Most
 * DownloadTask accessors land in columns with other names, for example getUrl in ARTIST,
 * getSavePath in EXTRA, getPlayCount in DATE_TAKEN and isCamera in IS_MY_VIDEO. bindValues writes
 * fields to statement parameters 1 to 26, and readEntity reads cursor columns 0 to 25 back into
 * the DownloadTask constructor in the same order. Boolean fields are stored as INTEGER 0 or 1. The
 * create statement, the Property ordinals, the bind indexes and the constructor argument order
 * form one shared layout that must change as a unit.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.DownloadTask;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class FileInfoDao extends AbstractDao<DownloadTask, Long> {
    public static final String TABLENAME = "FILE_INFO";

    /**
     * Query descriptors listed alphabetically by column-side name rather than by position. Only
     * the first argument, the ordinal, fixes the column index. For example, Alias at ordinal 19 is
     * ADDED_TIME, the twentieth column and bind parameter 20. Checked at 20 is IS_DIRECTORY, and
     * LongVideo at 24 is IS_BLOCKBUSTER. When adding a column, take the next free ordinal, not the
     * next line's.
     */
    public static class Properties {
        public static final Property Alias = new Property(19, String.class, "addedTime", false, "ADDED_TIME");
        public static final Property Pos = new Property(17, Long.TYPE, "albumHeaderId", false, "ALBUM_HEADER_ID");
        public static final Property Url = new Property(5, String.class, "artist", false, "ARTIST");
        public static final Property PlayCount = new Property(13, Long.TYPE, "dateTaken", false, "DATE_TAKEN");
        public static final Property Duration = new Property(4, String.class, "duration", false, "DURATION");
        public static final Property SavePath = new Property(8, String.class, "extra", false, "EXTRA");
        public static final Property Path = new Property(1, String.class, "filePath", false, "FILE_PATH");
        public static final Property Type = new Property(2, Integer.TYPE, "fileType", false, "FILE_TYPE");
        public static final Property Quality = new Property(11, Integer.TYPE, "folderId", false, "FOLDER_ID");
        public static final Property Format = new Property(12, String.class, "folderName", false, "FOLDER_NAME");
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property LongVideo = new Property(24, Boolean.TYPE, "isBlockbuster", false, "IS_BLOCKBUSTER");
        public static final Property Checked = new Property(20, Boolean.TYPE, "isDirectory", false, "IS_DIRECTORY");
        public static final Property Completed = new Property(22, Boolean.TYPE, "isFavorite", false, "IS_FAVORITE");
        public static final Property Camera = new Property(23, Boolean.TYPE, "isMyVideo", false, "IS_MY_VIDEO");
        public static final Property ShortVideo = new Property(25, Boolean.TYPE, "isShortVideo", false, "IS_SHORT_VIDEO");
        public static final Property Order = new Property(21, Long.TYPE, "lastModifyTime", false, "LAST_MODIFY_TIME");
        public static final Property Name = new Property(6, String.class, "name", false, "NAME");
        public static final Property PlayTime = new Property(16, Long.TYPE, "photoHeaderId", false, "PHOTO_HEADER_ID");
        public static final Property ModifyTime = new Property(9, Long.TYPE, "procceed", false, "PROCCEED");
        public static final Property Status = new Property(10, Integer.TYPE, "result", false, "RESULT");
        public static final Property Size = new Property(3, Long.TYPE, "size", false, "SIZE");
        public static final Property SizeText = new Property(7, String.class, "sizeDesc", false, "SIZE_DESC");
        public static final Property Dir = new Property(14, String.class, "time", false, "TIME");
        public static final Property SortTime = new Property(15, Long.TYPE, "timeValue", false, "TIME_VALUE");
        public static final Property Extra = new Property(18, String.class, "version", false, "VERSION");
    }

    public FileInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * ifNotExists avoids an error when the table is already there. FILE_PATH is UNIQUE, so two
     * tasks with the same non-null path cannot both be inserted, while null paths may repeat. The
     * six flag columns and the numeric fields are NOT NULL because bindValues binds them on every
     * call.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FILE_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"FILE_PATH\" TEXT UNIQUE ," + "\"FILE_TYPE\" INTEGER NOT NULL ," + "\"SIZE\" INTEGER NOT NULL ," + "\"DURATION\" TEXT," + "\"ARTIST\" TEXT," + "\"NAME\" TEXT," + "\"SIZE_DESC\" TEXT," + "\"EXTRA\" TEXT," + "\"PROCCEED\" INTEGER NOT NULL ," + "\"RESULT\" INTEGER NOT NULL ," + "\"FOLDER_ID\" INTEGER NOT NULL ," + "\"FOLDER_NAME\" TEXT," + "\"DATE_TAKEN\" INTEGER NOT NULL ," + "\"TIME\" TEXT," + "\"TIME_VALUE\" INTEGER NOT NULL ," + "\"PHOTO_HEADER_ID\" INTEGER NOT NULL ," + "\"ALBUM_HEADER_ID\" INTEGER NOT NULL ," + "\"VERSION\" TEXT," + "\"ADDED_TIME\" TEXT," + "\"IS_DIRECTORY\" INTEGER NOT NULL ," + "\"LAST_MODIFY_TIME\" INTEGER NOT NULL ," + "\"IS_FAVORITE\" INTEGER NOT NULL ," + "\"IS_MY_VIDEO\" INTEGER NOT NULL ," + "\"IS_BLOCKBUSTER\" INTEGER NOT NULL ," + "\"IS_SHORT_VIDEO\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"FILE_INFO\"").toString());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadTask entity) {
        // Compiled statements are reused across entities. Clearing the bindings makes each null
        // text field below become NULL instead of inheriting the previous entity's value.
        stmt.clearBindings();
        // A null id leaves parameter 1 unbound, so AUTOINCREMENT assigns the row id on insert.
        Long downloadStatus = entity.getId();
        if (downloadStatus != null) {
            stmt.bindLong(1, downloadStatus.longValue());
        }
        // Each nullable text value is bound only when non-null; otherwise its parameter stays NULL
        // from clearBindings.
        String iqMatch = entity.getPath();
        if (iqMatch != null) {
            stmt.bindString(2, iqMatch);
        }
        // Int fields such as type, status and quality are widened to long because SQLite binds
        // integers as 64-bit values.
        stmt.bindLong(3, (long) entity.getType());
        stmt.bindLong(4, entity.getSize());
        String userUrl = entity.getDurationText();
        if (userUrl != null) {
            stmt.bindString(5, userUrl);
        }
        String iqNumFromTags = entity.getUrl();
        if (iqNumFromTags != null) {
            stmt.bindString(6, iqNumFromTags);
        }
        String approxPageSize = entity.getName();
        if (approxPageSize != null) {
            stmt.bindString(7, approxPageSize);
        }
        String uid = entity.getSizeText();
        if (uid != null) {
            stmt.bindString(8, uid);
        }
        String source = entity.getSavePath();
        if (source != null) {
            stmt.bindString(9, source);
        }
        stmt.bindLong(10, entity.getModifyTime());
        stmt.bindLong(11, (long) entity.getStatus());
        stmt.bindLong(12, (long) entity.getQuality());
        String categoryName = entity.getFormat();
        if (categoryName != null) {
            stmt.bindString(13, categoryName);
        }
        stmt.bindLong(14, entity.getPlayCount());
        String duration_display = entity.getDir();
        if (duration_display != null) {
            stmt.bindString(15, duration_display);
        }
        stmt.bindLong(16, entity.getSortTime());
        stmt.bindLong(17, entity.getPlayTime());
        stmt.bindLong(18, entity.getPos());
        String video_desc = entity.getExtra();
        if (video_desc != null) {
            stmt.bindString(19, video_desc);
        }
        String size_display = entity.getAlias();
        if (size_display != null) {
            stmt.bindString(20, size_display);
        }
        // Booleans become 1 or 0. For example, isChecked true stores 1 in IS_DIRECTORY, and
        // reading it back gives getShort(1) != 0, which is true.
        stmt.bindLong(21, entity.isChecked() ? 1 : 0);
        stmt.bindLong(22, entity.getOrder());
        stmt.bindLong(23, entity.isCompleted() ? 1 : 0);
        stmt.bindLong(24, entity.isCamera() ? 1 : 0);
        stmt.bindLong(25, entity.isLongVideo() ? 1 : 0);
        stmt.bindLong(26, entity.isShortVideo() ? 1 : 0);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadTask entity) {
        // Same parameter layout as the SQLiteStatement overload, used when greenDAO runs through
        // its DatabaseStatement wrapper. An edit to one overload has to be made in the other.
        stmt.clearBindings();
        Long downloadStatus = entity.getId();
        if (downloadStatus != null) {
            stmt.bindLong(1, downloadStatus.longValue());
        }
        String iqMatch = entity.getPath();
        if (iqMatch != null) {
            stmt.bindString(2, iqMatch);
        }
        stmt.bindLong(3, (long) entity.getType());
        stmt.bindLong(4, entity.getSize());
        String userUrl = entity.getDurationText();
        if (userUrl != null) {
            stmt.bindString(5, userUrl);
        }
        String iqNumFromTags = entity.getUrl();
        if (iqNumFromTags != null) {
            stmt.bindString(6, iqNumFromTags);
        }
        String approxPageSize = entity.getName();
        if (approxPageSize != null) {
            stmt.bindString(7, approxPageSize);
        }
        String uid = entity.getSizeText();
        if (uid != null) {
            stmt.bindString(8, uid);
        }
        String source = entity.getSavePath();
        if (source != null) {
            stmt.bindString(9, source);
        }
        stmt.bindLong(10, entity.getModifyTime());
        stmt.bindLong(11, (long) entity.getStatus());
        stmt.bindLong(12, (long) entity.getQuality());
        String categoryName = entity.getFormat();
        if (categoryName != null) {
            stmt.bindString(13, categoryName);
        }
        stmt.bindLong(14, entity.getPlayCount());
        String duration_display = entity.getDir();
        if (duration_display != null) {
            stmt.bindString(15, duration_display);
        }
        stmt.bindLong(16, entity.getSortTime());
        stmt.bindLong(17, entity.getPlayTime());
        stmt.bindLong(18, entity.getPos());
        String video_desc = entity.getExtra();
        if (video_desc != null) {
            stmt.bindString(19, video_desc);
        }
        String size_display = entity.getAlias();
        if (size_display != null) {
            stmt.bindString(20, size_display);
        }
        stmt.bindLong(21, entity.isChecked() ? 1 : 0);
        stmt.bindLong(22, entity.getOrder());
        stmt.bindLong(23, entity.isCompleted() ? 1 : 0);
        stmt.bindLong(24, entity.isCamera() ? 1 : 0);
        stmt.bindLong(25, entity.isLongVideo() ? 1 : 0);
        stmt.bindLong(26, entity.isShortVideo() ? 1 : 0);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the entity's starting column offset; SQL NULL gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public DownloadTask readEntity(Cursor cursor, int offset) {
        // Builds the DownloadTask from 26 cursor columns, in createTable order, as constructor
        // arguments. Nullable text and _id map NULL to null. NOT NULL longs and ints are read
        // directly. The flags at offset+20 and offset+22 to offset+25 are true for any non-zero
        // value, so a stored 2 reads as true. With offset 0, getLong(21) supplies the order value
        // from LAST_MODIFY_TIME.
        return new DownloadTask(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.getInt(offset + 2), cursor.getLong(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), cursor.getLong(offset + 9), cursor.getInt(offset + 10), cursor.getInt(offset + 11), cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), cursor.getLong(offset + 13), cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), cursor.getLong(offset + 15), cursor.getLong(offset + 16), cursor.getLong(offset + 17), cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), cursor.getShort(offset + 20) != (short) 0, cursor.getLong(offset + 21), cursor.getShort(offset + 22) != (short) 0, cursor.getShort(offset + 23) != (short) 0, cursor.getShort(offset + 24) != (short) 0, cursor.getShort(offset + 25) != (short) 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadTask entity, long rowId) {
        // Called after an insert with the new row id so the entity carries its key from then on;
        // the same value is returned to greenDAO.
        entity.setId(rowId);
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(DownloadTask entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadTask entity, int offset) {
        // Refreshes the passed instance by reading a temporary DownloadTask and copying the fields
        // listed below onto it. checked is assigned as a field rather than through a setter.
        DownloadTask read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.setPath(read.getPath());
        entity.setType(read.getType());
        entity.setSize(read.getSize());
        entity.setDurationText(read.getDurationText());
        entity.setUrl(read.getUrl());
        entity.setName(read.getName());
        entity.setSizeText(read.getSizeText());
        entity.setSavePath(read.getSavePath());
        entity.setModifyTime(read.getModifyTime());
        entity.setStatus(read.getStatus());
        entity.setQuality(read.getQuality());
        entity.setFormat(read.getFormat());
        entity.setPlayCount(read.getPlayCount());
        entity.setDir(read.getDir());
        entity.setSortTime(read.getSortTime());
        entity.setPlayTime(read.getPlayTime());
        entity.setPos(read.getPos());
        entity.setExtra(read.getExtra());
        entity.setAlias(read.getAlias());
        entity.checked = read.checked;
        entity.setOrder(read.getOrder());
        entity.setCompleted(read.isCompleted());
    }

    @Override
    public boolean hasKey(DownloadTask entity) {
        // No id means the task has no row yet; greenDAO's save inserts such entities and updates
        // the others.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
