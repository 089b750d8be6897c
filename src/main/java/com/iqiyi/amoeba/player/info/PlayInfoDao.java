/*
 * Maps PlayInfo objects to rows of the PLAY_INFO SQLite table through greenDAO's AbstractDao,
 * keyed by the Long id. Properties, createTable, both bindValues methods and both readEntity
 * methods share one column order, ordinals 0 to 19, where each bind index is the ordinal plus one
 * and each cursor read is offset plus the ordinal; changing a column means changing all of them
 * together. Writes go through bindValues, reads through readKey and readEntity, and after an
 * insert updateKeyAfterInsert stores the new row id in the entity.
 */
package com.iqiyi.amoeba.player.info;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class PlayInfoDao extends org.greenrobot.greendao.AbstractDao<PlayInfo, Long> {

    public static final String TABLENAME = "PLAY_INFO";

    /**
     * Properties of entity PlayInfo, mapping its fields to column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, property name, primary-key flag and column name;
         * only id is marked as the key, mapped to the _id column.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property path = new org.greenrobot.greendao.Property(1, String.class, "path", false, "PATH");
        public final static org.greenrobot.greendao.Property pos = new org.greenrobot.greendao.Property(2, int.class, "pos", false, "POS");
        public final static org.greenrobot.greendao.Property duration = new org.greenrobot.greendao.Property(3, long.class, "duration", false, "DURATION");
        public final static org.greenrobot.greendao.Property playState = new org.greenrobot.greendao.Property(4, int.class, "playState", false, "PLAY_STATE");
        public final static org.greenrobot.greendao.Property playcacheState = new org.greenrobot.greendao.Property(5, int.class, "playcacheState", false,
                "PLAYCACHE_STATE");
        public final static org.greenrobot.greendao.Property decodeType = new org.greenrobot.greendao.Property(6, int.class, "decodeType", false, "DECODE_TYPE");
        public final static org.greenrobot.greendao.Property width = new org.greenrobot.greendao.Property(7, int.class, "width", false, "WIDTH");
        public final static org.greenrobot.greendao.Property height = new org.greenrobot.greendao.Property(8, int.class, "height", false, "HEIGHT");
        /**
         * Declared as boolean here but stored as INTEGER 0 or 1 in the table, which is how
         * bindValues and readEntity convert it.
         */
        public final static org.greenrobot.greendao.Property isVideo = new org.greenrobot.greendao.Property(9, boolean.class, "isVideo", false, "IS_VIDEO");
        public final static org.greenrobot.greendao.Property playSpeed = new org.greenrobot.greendao.Property(10, float.class, "playSpeed", false, "PLAY_SPEED");
        public final static org.greenrobot.greendao.Property isRunning = new org.greenrobot.greendao.Property(11, boolean.class, "isrunning", false, "ISRUNNING");
        public final static org.greenrobot.greendao.Property abStartTime = new org.greenrobot.greendao.Property(12, int.class, "ABstartTime", false, "ABSTART_TIME");
        public final static org.greenrobot.greendao.Property abEndTime = new org.greenrobot.greendao.Property(13, int.class, "ABendTime", false, "ABEND_TIME");
        public final static org.greenrobot.greendao.Property subtitlePath = new org.greenrobot.greendao.Property(14, String.class, "subtitlePath", false,
                "SUBTITLE_PATH");
        public final static org.greenrobot.greendao.Property subtitleName = new org.greenrobot.greendao.Property(15, String.class, "subtitleName", false,
                "SUBTITLE_NAME");
        public final static org.greenrobot.greendao.Property trackPath = new org.greenrobot.greendao.Property(16, String.class, "trackPath", false, "TRACK_PATH");
        public final static org.greenrobot.greendao.Property trackName = new org.greenrobot.greendao.Property(17, String.class, "trackName", false, "TRACK_NAME");
        public final static org.greenrobot.greendao.Property bSingleRepeat = new org.greenrobot.greendao.Property(18, boolean.class, "bSingleRepeat", false,
                "B_SINGLE_REPEAT");
        public final static org.greenrobot.greendao.Property bOpenBackground = new org.greenrobot.greendao.Property(19, boolean.class, "bOpenbackground", false,
                "B_OPENBACKGROUND");
    }

    /**
     * Built by PlayInfoDaoSession with a DaoConfig that already has its identity scope set.
     */
    public PlayInfoDao(org.greenrobot.greendao.internal.DaoConfig config, PlayInfoDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false the CREATE fails if the table is already there; the master's
        // onCreate passes false because it runs only on a new database.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is an autoincrement primary key, PATH is unique and nullable, the four subtitle and
        // track texts are nullable, and every numeric and boolean column is NOT NULL, which is why
        // bindValues binds those without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"PLAY_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PATH\" TEXT UNIQUE ," + // 1: path
                "\"POS\" INTEGER NOT NULL ," + // 2: pos
                "\"DURATION\" INTEGER NOT NULL ," + // 3: duration
                "\"PLAY_STATE\" INTEGER NOT NULL ," + // 4: playState
                "\"PLAYCACHE_STATE\" INTEGER NOT NULL ," + // 5: playcacheState
                "\"DECODE_TYPE\" INTEGER NOT NULL ," + // 6: decodeType
                "\"WIDTH\" INTEGER NOT NULL ," + // 7: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 8: height
                "\"IS_VIDEO\" INTEGER NOT NULL ," + // 9: isVideo
                "\"PLAY_SPEED\" REAL NOT NULL ," + // 10: playSpeed
                "\"ISRUNNING\" INTEGER NOT NULL ," + // 11: isrunning
                "\"ABSTART_TIME\" INTEGER NOT NULL ," + // 12: ABstartTime
                "\"ABEND_TIME\" INTEGER NOT NULL ," + // 13: ABendTime
                "\"SUBTITLE_PATH\" TEXT," + // 14: subtitlePath
                "\"SUBTITLE_NAME\" TEXT," + // 15: subtitleName
                "\"TRACK_PATH\" TEXT," + // 16: trackPath
                "\"TRACK_NAME\" TEXT," + // 17: trackName
                "\"B_SINGLE_REPEAT\" INTEGER NOT NULL ," + // 18: bSingleRepeat
                "\"B_OPENBACKGROUND\" INTEGER NOT NULL );"); // 19: bOpenbackground
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table is not an error; the upgrade path in
        // PlayInfoDaoMaster passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAY_INFO\"";
        db.execSQL(sql);
    }

    /**
     * Binds the entity to greenDAO's DatabaseStatement for insert or update, index n holding the
     * column with ordinal n - 1.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, PlayInfo entity) {
        // Needed because null values below are skipped rather than bound; without clearing, a
        // reused statement would keep the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound and therefore NULL, which lets SQLite assign the row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getPos());
        stmt.bindLong(4, entity.getDuration());
        stmt.bindLong(5, entity.getPlayState());
        stmt.bindLong(6, entity.getPlaycacheState());
        stmt.bindLong(7, entity.getDecodeType());
        stmt.bindLong(8, entity.getWidth());
        stmt.bindLong(9, entity.getHeight());
        // true becomes 1 and false 0; readEntity later treats any nonzero value as true.
        stmt.bindLong(10, entity.isVideo() ? 1L : 0L);
        // The float speed is widened to double for the REAL column.
        stmt.bindDouble(11, entity.getPlaySpeed());
        stmt.bindLong(12, entity.isRunning() ? 1L : 0L);
        stmt.bindLong(13, entity.getAbStartTime());
        stmt.bindLong(14, entity.getAbEndTime());

        String subtitlePath = entity.getSubtitlePath();
        if (subtitlePath != null) {
            stmt.bindString(15, subtitlePath);
        }

        String subtitleName = entity.getSubtitleName();
        if (subtitleName != null) {
            stmt.bindString(16, subtitleName);
        }

        String trackPath = entity.getTrackPath();
        if (trackPath != null) {
            stmt.bindString(17, trackPath);
        }

        String trackName = entity.getTrackName();
        if (trackName != null) {
            stmt.bindString(18, trackName);
        }

        stmt.bindLong(19, entity.isBSingleRepeat() ? 1L : 0L);
        stmt.bindLong(20, entity.isBOpenBackground() ? 1L : 0L);
    }

    /**
     * Same bindings for the platform SQLiteStatement; greenDAO may use either overload, so both
     * lists must keep the same columns at the same indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getPos());
        stmt.bindLong(4, entity.getDuration());
        stmt.bindLong(5, entity.getPlayState());
        stmt.bindLong(6, entity.getPlaycacheState());
        stmt.bindLong(7, entity.getDecodeType());
        stmt.bindLong(8, entity.getWidth());
        stmt.bindLong(9, entity.getHeight());
        stmt.bindLong(10, entity.isVideo() ? 1L : 0L);
        stmt.bindDouble(11, entity.getPlaySpeed());
        stmt.bindLong(12, entity.isRunning() ? 1L : 0L);
        stmt.bindLong(13, entity.getAbStartTime());
        stmt.bindLong(14, entity.getAbEndTime());

        String subtitlePath = entity.getSubtitlePath();
        if (subtitlePath != null) {
            stmt.bindString(15, subtitlePath);
        }

        String subtitleName = entity.getSubtitleName();
        if (subtitleName != null) {
            stmt.bindString(16, subtitleName);
        }

        String trackPath = entity.getTrackPath();
        if (trackPath != null) {
            stmt.bindString(17, trackPath);
        }

        String trackName = entity.getTrackName();
        if (trackName != null) {
            stmt.bindString(18, trackName);
        }
        stmt.bindLong(19, entity.isBSingleRepeat() ? 1L : 0L);
        stmt.bindLong(20, entity.isBOpenBackground() ? 1L : 0L);
    }

    /**
     * Reads only the key column at the given offset; a NULL _id gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new PlayInfo from the current cursor row, where offset is the index of this
     * entity's first column in that row.
     */
    @Override
    public PlayInfo readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull before reading, NOT NULL columns are read
        // directly, and boolean columns count as true for any nonzero short, so a stored 1 gives
        // true and 0 gives false.
        PlayInfo entity =
                new PlayInfo(
                        cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                        cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                        cursor.getInt(offset + 2), // pos
                        cursor.getLong(offset + 3), // duration
                        cursor.getInt(offset + 4), // playState
                        cursor.getInt(offset + 5), // playcacheState
                        cursor.getInt(offset + 6), // decodeType
                        cursor.getInt(offset + 7), // width
                        cursor.getInt(offset + 8), // height
                        cursor.getShort(offset + 9) != 0, // isVideo
                        cursor.getFloat(offset + 10), // playSpeed
                        cursor.getShort(offset + 11) != 0, // running
                        cursor.getInt(offset + 12), // ABstartTime
                        cursor.getInt(offset + 13), // ABendTime
                        cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // subtitlePath
                        cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // subtitleName
                        cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // trackPath
                        cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // trackName
                        cursor.getShort(offset + 18) != 0, // bSingleRepeat
                        cursor.getShort(offset + 19) != 0 // bOpenbackground
                );
        return entity;
    }

    @Override
    protected final Long updateKeyAfterInsert(PlayInfo entity, long rowId) {
        // Copying the generated id into the entity lets a later update or delete of the same
        // object find its row; if SQLite assigns row id 7, the entity's id becomes 7 and 7 is
        // returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PlayInfo entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        }
        else {
            return null;
        }
    }

    /**
     * Refreshes an existing instance in place from the row rather than creating a new one, using
     * the same offsets as the constructor-based readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, PlayInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPos(cursor.getInt(offset + 2));
        entity.setDuration(cursor.getLong(offset + 3));
        // Assigned as fields because PlayInfo offers no setters for playState, playcacheState,
        // width and height.
        entity.playState = cursor.getInt(offset + 4);
        entity.playcacheState = cursor.getInt(offset + 5);
        entity.setDecodeType(cursor.getInt(offset + 6));
        entity.width = cursor.getInt(offset + 7);
        entity.height = cursor.getInt(offset + 8);
        entity.setVideo(cursor.getShort(offset + 9) != 0);
        entity.setPlaySpeed(cursor.getFloat(offset + 10));
        entity.setRunning(cursor.getShort(offset + 11) != 0);
        entity.setAbStartTime(cursor.getInt(offset + 12));
        entity.setAbEndTime(cursor.getInt(offset + 13));
        entity.setSubtitlePath(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSubtitleName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTrackPath(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTrackName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setBSingleRepeat(cursor.getShort(offset + 18) != 0);
        entity.setBOpenBackground(cursor.getShort(offset + 19) != 0);
    }

    @Override
    public boolean hasKey(PlayInfo entity) {
        // True once an id is present, whether set by the caller or by updateKeyAfterInsert; a
        // fresh PlayInfo from the no-argument constructor gives false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update existing rows of this entity, not only insert
        // and delete them.
        return true;
    }
}
