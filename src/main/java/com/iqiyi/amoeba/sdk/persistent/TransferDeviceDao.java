/*
 * Maps TransferDevice entities to the TRANSFER_DEVICE table for greenDAO, keyed by the DEVICE_ID
 * text column rather than a generated row id. Writers bind at index ordinal+1 and readers read at
 * offset+ordinal, so the five columns must stay in the same order in Properties, createTable,
 * bindValues and readEntity. Through attachEntity and attachSession, entities handled by this DAO
 * are given the DaoSession passed to the constructor. Dates are stored as epoch milliseconds in an
 * INTEGER column.
 */
package com.iqiyi.amoeba.sdk.persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DAO for table "TRANSFER_DEVICE". 
 */
public class TransferDeviceDao extends org.greenrobot.greendao.AbstractDao<TransferDevice, String> {

    public static final String TABLENAME = "TRANSFER_DEVICE";

    /**
     * Properties of entity TransferDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * String-typed primary key. The column is declared NOT NULL, so an entity must carry a
         * device id before it is inserted.
         */
        public final static org.greenrobot.greendao.Property deviceId = new org.greenrobot.greendao.Property(0, String.class, "deviceId", true, "DEVICE_ID");
        public final static org.greenrobot.greendao.Property avatarId = new org.greenrobot.greendao.Property(1, Integer.class, "avatarId", false, "AVATAR_ID");
        public final static org.greenrobot.greendao.Property name = new org.greenrobot.greendao.Property(2, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property platform = new org.greenrobot.greendao.Property(3, String.class, "platform", false, "PLATFORM");
        public final static org.greenrobot.greendao.Property lastTransferDate = new org.greenrobot.greendao.Property(4, Date.class, "lastTransferDate", false, "LAST_TRANSFER_DATE");
    }

    /**
     * Kept so attachSession can hand it to each entity; it is set once, in the constructor.
     */
    private DaoSession daoSession;

    // Library callbacks not generated as typed methods below.
    @Override
    protected void attachEntity(TransferDevice entity) {
        // Routes greenDAO's attach callback through attachSession so the session is also passed to
        // the entity.
        attachSession(entity);
    }

    @Override
    public void readEntity(Cursor cursor, TransferDevice entity, int offset) {
        // Columns map by position: AVATAR_ID fills deviceType, NAME fills deviceName, PLATFORM
        // fills deviceAddress and LAST_TRANSFER_DATE fills lastActive.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDeviceName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // The stored long is milliseconds since the epoch, so 0 reads back as a Date at the epoch,
        // while NULL reads back as null.
        entity.setLastActive(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
    }

    @Override
    public boolean hasKey(TransferDevice entity) {
        // True whenever the device id is set, even before the row exists, because the key is not
        // assigned by the database.
        return entity.getDeviceId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public TransferDeviceDao(org.greenrobot.greendao.internal.DaoConfig DaoConfig, DaoSession daoSession) {
        super(DaoConfig, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DEVICE_ID is TEXT PRIMARY KEY NOT NULL, so SQLite rejects both a second row with the
        // same id and a row with no id.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER_DEVICE\" (" +
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: deviceId
                "\"AVATAR_ID\" INTEGER," + // 1: avatarId
                "\"NAME\" TEXT," + // 2: name
                "\"PLATFORM\" TEXT," + // 3: platform
                "\"LAST_TRANSFER_DATE\" INTEGER);"); // 4: lastTransferDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSFER_DEVICE\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TransferDevice entity) {
        // Clearing first makes every null field bind as NULL rather than as the previous entity's
        // value; for DEVICE_ID, that NULL then breaks the NOT NULL rule.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        Integer avatarId = entity.getDeviceType();
        if (avatarId != null) {
            // The Integer is widened to long because the statement binds only 64-bit integers.
            stmt.bindLong(2, avatarId.intValue());
        }
 
        String name = entity.getDeviceName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String platform = entity.getDeviceAddress();
        if (platform != null) {
            stmt.bindString(4, platform);
        }
 
        Date lastTransferDate = entity.getLastActive();
        if (lastTransferDate != null) {
            // getTime gives epoch milliseconds, the same value readEntity turns back into a Date.
            stmt.bindLong(5, lastTransferDate.getTime());
        }
    }

    /** Binds the entity's non-null columns to the statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TransferDevice entity) {
        // Must keep the same field-to-index mapping as the DatabaseStatement overload above.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        Integer avatarId = entity.getDeviceType();
        if (avatarId != null) {
            stmt.bindLong(2, avatarId.intValue());
        }
 
        String name = entity.getDeviceName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String platform = entity.getDeviceAddress();
        if (platform != null) {
            stmt.bindString(4, platform);
        }
 
        Date lastTransferDate = entity.getLastActive();
        if (lastTransferDate != null) {
            stmt.bindLong(5, lastTransferDate.getTime());
        }
    }

    protected final void attachSession(TransferDevice entity) {
        // Registers the entity with the base DAO first, then gives it the session.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** Reads the key column at the given offset. */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads DEVICE_ID as a string; a NULL column returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** Builds an entity from the columns starting at the given offset. */
    @Override
    public TransferDevice readEntity(Cursor cursor, int offset) {
        TransferDevice entity = new TransferDevice(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // avatarId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // platform
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)) // lastTransferDate
        );
        return entity;
    }
    
    /** The key is not generated by the database, so the entity's own id is returned. */
    @Override
    protected final String updateKeyAfterInsert(TransferDevice entity, long rowId) {
        // The SQLite row id is ignored, because the key is the device id the entity already holds.
        return entity.getDeviceId();
    }
    
    @Override
    public String getKey(TransferDevice entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getDeviceId();
        } else {
            return null;
        }
    }
    
}
