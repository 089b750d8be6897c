package com.iqiyi.amoeba.common.database.greendao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.iqiyi.amoeba.common.data.DownloadTask;

import org.a.b.g;

/**
 * Maps DownloadTask to the 26-column FILE_INFO table. A value bound at index n in bindValues and
 * writeValues is read at offset + n - 1 in readEntity, following createTable's column order.
 */
public class FileInfoDao extends org.a.b.a_2 {
    public static final String TABLENAME = "FILE_INFO";

    public static class Properties {
        /**
         * Fields are declared alphabetically, not in column order. The leading number, not the
         * declaration order, gives the column's position. For example, ADDED_TIME has number 19,
         * is bound at index 20 and is read at offset + 19.
         */
        public static final g addedTime = new g(19, String.class, "addedTime", false, "ADDED_TIME");
        public static final g albumHeaderId = new g(17, Long.TYPE, "albumHeaderId", false, "ALBUM_HEADER_ID");
        public static final g artist = new g(5, String.class, "artist", false, "ARTIST");
        public static final g dateTaken = new g(13, Long.TYPE, "dateTaken", false, "DATE_TAKEN");
        /**
         * DURATION is TEXT here, unlike the integer DURATION column of DOWNLOAD_FILEINFO.
         */
        public static final g duration = new g(4, String.class, "duration", false, "DURATION");
        public static final g extra = new g(8, String.class, "extra", false, "EXTRA");
        public static final g filePath = new g(1, String.class, "filePath", false, "FILE_PATH");
        public static final g fileType = new g(2, Integer.TYPE, "fileType", false, "FILE_TYPE");
        public static final g folderId = new g(11, Integer.TYPE, "folderId", false, "FOLDER_ID");
        public static final g folderName = new g(12, String.class, "folderName", false, "FOLDER_NAME");
        public static final g id = new g(0, Long.class, "id", true, "_id");
        /**
         * The boolean fields are stored as INTEGER 1 or 0.
         */
        public static final g isBlockbuster = new g(24, Boolean.TYPE, "isBlockbuster", false, "IS_BLOCKBUSTER");
        public static final g isDirectory = new g(20, Boolean.TYPE, "isDirectory", false, "IS_DIRECTORY");
        public static final g isFavorite = new g(22, Boolean.TYPE, "isFavorite", false, "IS_FAVORITE");
        public static final g isMyVideo = new g(23, Boolean.TYPE, "isMyVideo", false, "IS_MY_VIDEO");
        public static final g isShortVideo = new g(25, Boolean.TYPE, "isShortVideo", false, "IS_SHORT_VIDEO");
        public static final g lastModifyTime = new g(21, Long.TYPE, "lastModifyTime", false, "LAST_MODIFY_TIME");
        public static final g name = new g(6, String.class, "name", false, "NAME");
        public static final g photoHeaderId = new g(16, Long.TYPE, "photoHeaderId", false, "PHOTO_HEADER_ID");
        public static final g procceed = new g(9, Long.TYPE, "procceed", false, "PROCCEED");
        public static final g result = new g(10, Integer.TYPE, "result", false, "RESULT");
        public static final g size = new g(3, Long.TYPE, "size", false, "SIZE");
        public static final g sizeDesc = new g(7, String.class, "sizeDesc", false, "SIZE_DESC");
        public static final g time = new g(14, String.class, "time", false, "TIME");
        public static final g timeValue = new g(15, Long.TYPE, "timeValue", false, "TIME_VALUE");
        public static final g version = new g(18, String.class, "version", false, "VERSION");
    }

    // Untyped entry points of the base DAO, forwarding to the typed methods below.
    @Override
    public Object a(Object o) {
        return getKey((DownloadTask) o);
    }

    @Override
    protected Object a(Object o, long rowId) {
        return updateKey((DownloadTask) o, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object o) {
        bindValues(stmt, (DownloadTask) o);
    }

    @Override
    protected void a(org.a.b.a.c_2 stmt, Object o) {
        writeValues(stmt, (DownloadTask) o);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public FileInfoDao(org.a.b.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(org.a.b.a.a_2 db, boolean ifNotExists) {
        // FILE_PATH is UNIQUE, so two rows with the same non-null path violate the constraint,
        // while rows with a NULL path do not conflict. Every primitive field, including the five
        // flags, maps to a NOT NULL column.
        db.a("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FILE_INFO\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"FILE_PATH\" TEXT UNIQUE ," + "\"FILE_TYPE\" INTEGER NOT NULL ," + "\"SIZE\" INTEGER NOT NULL ," + "\"DURATION\" TEXT," + "\"ARTIST\" TEXT," + "\"NAME\" TEXT," + "\"SIZE_DESC\" TEXT," + "\"EXTRA\" TEXT," + "\"PROCCEED\" INTEGER NOT NULL ," + "\"RESULT\" INTEGER NOT NULL ," + "\"FOLDER_ID\" INTEGER NOT NULL ," + "\"FOLDER_NAME\" TEXT," + "\"DATE_TAKEN\" INTEGER NOT NULL ," + "\"TIME\" TEXT," + "\"TIME_VALUE\" INTEGER NOT NULL ," + "\"PHOTO_HEADER_ID\" INTEGER NOT NULL ," + "\"ALBUM_HEADER_ID\" INTEGER NOT NULL ," + "\"VERSION\" TEXT," + "\"ADDED_TIME\" TEXT," + "\"IS_DIRECTORY\" INTEGER NOT NULL ," + "\"LAST_MODIFY_TIME\" INTEGER NOT NULL ," + "\"IS_FAVORITE\" INTEGER NOT NULL ," + "\"IS_MY_VIDEO\" INTEGER NOT NULL ," + "\"IS_BLOCKBUSTER\" INTEGER NOT NULL ," + "\"IS_SHORT_VIDEO\" INTEGER NOT NULL );");
    }

    public static void dropTable(org.a.b.a.a_2 db, boolean ifExists) {
        db.a(new StringBuilder().append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"FILE_INFO\"").toString());
    }

    protected final void bindValues(SQLiteStatement stmt, DownloadTask entity) {
        // Clearing first leaves each null string column NULL, instead of carrying over a value
        // from an earlier bind on this statement.
        stmt.clearBindings();
        // Each local in this method holds the result of the getter it is assigned from, whatever
        // its name. A null id leaves _id unbound, so SQLite assigns a new AUTOINCREMENT row id.
        Long downloadStatus = entity.getId();
        if (downloadStatus != null) {
            stmt.bindLong(1, downloadStatus.longValue());
        }
        String iqMatch = entity.getFilePath();
        if (iqMatch != null) {
            stmt.bindString(2, iqMatch);
        }
        // FILE_TYPE, RESULT and FOLDER_ID are widened to long for binding and read back with
        // getInt at the matching offset.
        stmt.bindLong(3, (long) entity.getFileType());
        stmt.bindLong(4, entity.getSize());
        String userUrl = entity.getDuration();
        if (userUrl != null) {
            stmt.bindString(5, userUrl);
        }
        String iqNumFromTags = entity.getArtist();
        if (iqNumFromTags != null) {
            stmt.bindString(6, iqNumFromTags);
        }
        String approxPageSize = entity.getName();
        if (approxPageSize != null) {
            stmt.bindString(7, approxPageSize);
        }
        String uid = entity.getSizeDesc();
        if (uid != null) {
            stmt.bindString(8, uid);
        }
        String source = entity.getExtra();
        if (source != null) {
            stmt.bindString(9, source);
        }
        stmt.bindLong(10, entity.getProcceed());
        stmt.bindLong(11, (long) entity.getResult());
        stmt.bindLong(12, (long) entity.getFolderId());
        String categoryName = entity.getFolderName();
        if (categoryName != null) {
            stmt.bindString(13, categoryName);
        }
        stmt.bindLong(14, entity.getDateTaken());
        String duration_display = entity.getTime();
        if (duration_display != null) {
            stmt.bindString(15, duration_display);
        }
        stmt.bindLong(16, entity.getTimeValue());
        stmt.bindLong(17, entity.getPhotoHeaderId());
        stmt.bindLong(18, entity.getAlbumHeaderId());
        String video_desc = entity.getVersion();
        if (video_desc != null) {
            stmt.bindString(19, video_desc);
        }
        String size_display = entity.getAddedTime();
        if (size_display != null) {
            stmt.bindString(20, size_display);
        }
        // Flags are written as 1 or 0, and readEntity treats any nonzero value as true.
        stmt.bindLong(21, entity.isDirectory() ? 1 : 0);
        stmt.bindLong(22, entity.getLastModifyTime());
        stmt.bindLong(23, entity.isFavorite() ? 1 : 0);
        stmt.bindLong(24, entity.isMyVideo() ? 1 : 0);
        stmt.bindLong(25, entity.isBlockbuster() ? 1 : 0);
        stmt.bindLong(26, entity.isShortVideo() ? 1 : 0);
    }

    protected final void writeValues(org.a.b.a.c_2 stmt, DownloadTask entity) {
        // This must stay in step with bindValues index for index, including the 1L/0L encoding of
        // the flags.
        stmt.c();
        Long downloadStatus = entity.getId();
        if (downloadStatus != null) {
            stmt.a(1, downloadStatus.longValue());
        }
        String iqMatch = entity.getFilePath();
        if (iqMatch != null) {
            stmt.a(2, iqMatch);
        }
        stmt.a(3, (long) entity.getFileType());
        stmt.a(4, entity.getSize());
        String userUrl = entity.getDuration();
        if (userUrl != null) {
            stmt.a(5, userUrl);
        }
        String iqNumFromTags = entity.getArtist();
        if (iqNumFromTags != null) {
            stmt.a(6, iqNumFromTags);
        }
        String approxPageSize = entity.getName();
        if (approxPageSize != null) {
            stmt.a(7, approxPageSize);
        }
        String uid = entity.getSizeDesc();
        if (uid != null) {
            stmt.a(8, uid);
        }
        String source = entity.getExtra();
        if (source != null) {
            stmt.a(9, source);
        }
        stmt.a(10, entity.getProcceed());
        stmt.a(11, (long) entity.getResult());
        stmt.a(12, (long) entity.getFolderId());
        String categoryName = entity.getFolderName();
        if (categoryName != null) {
            stmt.a(13, categoryName);
        }
        stmt.a(14, entity.getDateTaken());
        String duration_display = entity.getTime();
        if (duration_display != null) {
            stmt.a(15, duration_display);
        }
        stmt.a(16, entity.getTimeValue());
        stmt.a(17, entity.getPhotoHeaderId());
        stmt.a(18, entity.getAlbumHeaderId());
        String video_desc = entity.getVersion();
        if (video_desc != null) {
            stmt.a(19, video_desc);
        }
        String size_display = entity.getAddedTime();
        if (size_display != null) {
            stmt.a(20, size_display);
        }
        stmt.a(21, entity.isDirectory() ? 1L : 0L);
        stmt.a(22, entity.getLastModifyTime());
        stmt.a(23, entity.isFavorite() ? 1L : 0L);
        stmt.a(24, entity.isMyVideo() ? 1L : 0L);
        stmt.a(25, entity.isBlockbuster() ? 1L : 0L);
        stmt.a(26, entity.isShortVideo() ? 1L : 0L);
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    public DownloadTask readEntity(Cursor cursor, int offset) {
        // The positional argument list follows column order, so inserting a column means changing
        // both this call and every later offset. NULL checks appear only on TEXT columns. The
        // flags at offsets 20 and 22 to 25 are read as short and compared with 0.
        return new DownloadTask(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.getInt(offset + 2), cursor.getLong(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), cursor.getLong(offset + 9), cursor.getInt(offset + 10), cursor.getInt(offset + 11), cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), cursor.getLong(offset + 13), cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), cursor.getLong(offset + 15), cursor.getLong(offset + 16), cursor.getLong(offset + 17), cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), cursor.getShort(offset + 20) != (short) 0, cursor.getLong(offset + 21), cursor.getShort(offset + 22) != (short) 0, cursor.getShort(offset + 23) != (short) 0, cursor.getShort(offset + 24) != (short) 0, cursor.getShort(offset + 25) != (short) 0);
    }

    protected final Long updateKey(DownloadTask entity, long rowId) {
        // Gives the entity the row id assigned on insert.
        entity.setId(rowId);
        return Long.valueOf(rowId);
    }

    public Long getKey(DownloadTask entity) {
        // Returns null for a null entity or for one not yet inserted.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }
}
