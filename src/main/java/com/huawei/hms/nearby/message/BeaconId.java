package com.huawei.hms.nearby.message;

import android.text.TextUtils;

import com.huawei.hms.nearby.HexUtils;
import com.huawei.hms.nearby.NearbyUtils;
import com.huawei.hms.nearby.Preconditions2;

import java.util.Arrays;
import java.util.UUID;

/**
 * Identifies either an Eddystone-UID beacon (mType 2, hex namespace and instance, mLength 16
 * bytes) or an iBeacon (mType 1, UUID plus major and minor, mLength 20 bytes). Fields of the other
 * kind stay null or 0, so equals can compare every field at once.
 */
public class BeaconId {

    /**
     * Eddystone-UID type Beacon.
     */
    public static final int BEACON_TYPE_EDDYSTONE_UID = 2;
    /**
     * IBeacon type Beacon.
     */
    public static final int BEACON_TYPE_IBEACON = 1;

    public static final int EDDYSTONE_INSTANCE_LENGTH = 6;
    public static final int EDDYSTONE_NAMESPACE_LENGTH = 10;
    public static final int EDDYSTONE_UID_LENGTH = 16;
    public static final int IBEACON_ID_LENGTH = 20;
    public static final int IBEACON_MAJOR_LENGTH = 2;
    public static final int IBEACON_UUID_LENGTH = 16;
    public short mMajor;
    public short mMinor;
    public UUID mIBeaconUuid;
    public int mType;
    public int mLength;
    public String mHexId;
    public String mHexInstance;
    public String mHexNamespace;

    /**
     * The id must be exactly 32 hex characters, i.e. 16 bytes. The first 20 characters are the
     * 10-byte namespace and the last 12 are the 6-byte instance.
     */
    public BeaconId(String hexId) {
        this.mMajor = 0;
        this.mMinor = 0;
        this.mIBeaconUuid = null;
        this.mType = BEACON_TYPE_EDDYSTONE_UID;
        this.mLength = EDDYSTONE_UID_LENGTH;
        Preconditions2.checkArgument(hexId != null && hexId.length() == 32, "%s is null or " +
                "length is not 32.", "hexId");
        this.mHexId = hexId;
        this.mHexNamespace = hexId.substring(0, EDDYSTONE_NAMESPACE_LENGTH * 2);
        // IBEACON_ID_LENGTH serves here only as the offset 20, which equals the namespace length
        // in hex digits (10 × 2). The instance then ends at 20 + 12 = 32.
        this.mHexInstance = hexId.substring(IBEACON_ID_LENGTH, IBEACON_ID_LENGTH + EDDYSTONE_INSTANCE_LENGTH * 2);
    }

    /**
     * Neither part is length-checked here, and the full id is just their concatenation.
     */
    public BeaconId(String hexNamespace, String hexInstance) {
        this.mMajor = 0;
        this.mMinor = 0;
        this.mIBeaconUuid = null;
        this.mType = BEACON_TYPE_EDDYSTONE_UID;
        this.mLength = EDDYSTONE_UID_LENGTH;
        Preconditions2.checkNotNull(hexNamespace);
        Preconditions2.checkNotNull(hexInstance);
        this.mHexId = hexNamespace + hexInstance;
        this.mHexNamespace = hexNamespace;
        this.mHexInstance = hexInstance;
    }

    /**
     * The hex fields stay null for an iBeacon, so getHex, getNamespace and getInstance return null
     * for this kind.
     */
    public BeaconId(UUID iBeaconUuid, short major, short minor) {
        this.mHexId = null;
        this.mHexInstance = null;
        this.mHexNamespace = null;
        this.mType = BEACON_TYPE_IBEACON;
        this.mLength = IBEACON_ID_LENGTH;
        Preconditions2.checkNotNull(iBeaconUuid);
        this.mMajor = major;
        this.mMinor = minor;
        this.mIBeaconUuid = iBeaconUuid;
    }

    // Reads a big-endian 16-bit value at the given position, or 0 if the position is out of range.
    public static short readShort(byte[] bytes, int position) {
        if (position < 0 || position >= bytes.length) {
            return 0;
        }
        // Example: bytes 0x01, 0x02 give 258, and 0xFF, 0xFF give -1, since values above 32767
        // wrap when cast to short.
        return (short) ((bytes[position] & 0xFF) * 256 + (bytes[position + 1] & 0xFF));
    }

    /**
     * Parse a BeaconId from the given message.
     *
     * @param message The message from which to parse a BeaconId.
     * @return A BeaconId.
     */
    public static BeaconId parse(Message message) {
        Preconditions2.checkNotNull(message);
        byte[] messageContent = message.getContent();
        Preconditions2.checkArgument(messageContent.length > 0, "%s length is 0.", "content");
        // Only the two beacon message types can be parsed.
        Preconditions2.checkArgument(message.getType().equals(Message.MESSAGE_TYPE_EDDYSTONE_UID)
                || message.getType().equals(Message.MESSAGE_TYPE_IBEACON_ID), "%s is not beacon type.", "type");
        String hexMsgContent = HexUtils.toHexString(messageContent);
        // 16 bytes give 32 hex digits and 20 bytes give 40. Any other content length is rejected.
        Preconditions2.checkArgument(hexMsgContent.length() == EDDYSTONE_UID_LENGTH*2 ||
                hexMsgContent.length() == IBEACON_ID_LENGTH*2, "Length of message content is wrong.");
        if (message.getType().equals(Message.MESSAGE_TYPE_EDDYSTONE_UID)) {
            // The namespace is hex digits 0 to 20 and the instance is digits 20 to 32, as in the
            // single-string constructor.
            String namespace = hexMsgContent.substring(0, EDDYSTONE_NAMESPACE_LENGTH * 2);
            String instance = hexMsgContent.substring(IBEACON_ID_LENGTH, IBEACON_ID_LENGTH + EDDYSTONE_INSTANCE_LENGTH * 2);
            return new BeaconId(namespace, instance);
        } else {
            // Format the 32 hex digits of the UUID as 8-4-4-4-12.
            StringBuilder strBuilder = new StringBuilder(hexMsgContent.substring(0, IBEACON_UUID_LENGTH*2));
            // Insert from the highest offset down so each earlier offset still refers to the
            // unshifted text. Inserting at 8 first would move every later position by one.
            strBuilder.insert(20, "-");
            strBuilder.insert(16, "-");
            strBuilder.insert(12, "-");
            strBuilder.insert(8, "-");
            UUID uuid = UUID.fromString(strBuilder.toString());
            // Major sits at byte 20 − 2 − 2 = 16 and minor at byte 18, right after the 16-byte
            // UUID. These are read from the raw bytes, not the hex string.
            short major = readShort(message.getContent(), IBEACON_ID_LENGTH - IBEACON_MAJOR_LENGTH - IBEACON_MAJOR_LENGTH);
            short minor = readShort(message.getContent(), IBEACON_ID_LENGTH - IBEACON_MAJOR_LENGTH);
            return new BeaconId(uuid, major, minor);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BeaconId)) {
            return false;
        }
        BeaconId beaconId = (BeaconId) object;
        // Every field takes part. Ids built as different kinds differ in mType and so are never
        // equal.
        return !(this.mType != beaconId.mType || this.mLength != beaconId.mLength
                || this.mMajor != beaconId.mMajor || this.mMinor != beaconId.mMinor
                || NearbyUtils.compareNullable(this.mIBeaconUuid, beaconId.mIBeaconUuid) != 0
                || !TextUtils.equals(this.mHexId, beaconId.mHexId)
                || !TextUtils.equals(this.mHexInstance, beaconId.mHexInstance)
                || !TextUtils.equals(this.mHexNamespace, beaconId.mHexNamespace));
    }

    /**
     * Return the hex ID part of an Beacon which type is EddyStone UID.
     *
     * @return the hex ID part of an Beacon which type is EddyStone UID.
     */
    public String getHex() {
        return this.mHexId;
    }

    /**
     * Return the UUID of an IBeaconId.
     *
     * @return the UUID of an IBeaconId.
     */
    public UUID getIBeaconUuid() {
        return this.mIBeaconUuid;
    }

    /**
     * Return the Instance part of an Beacon which type is EddyStone UID.
     *
     * @return Return the Instance part of an Beacon which type is EddyStone UID.
     */
    public String getInstance() {
        return this.mHexInstance;
    }

    /**
     * Get the ID length and unit is byte.
     *
     * @return The length of ID.
     */
    public int getLength() {
        return this.mLength;
    }

    /**
     * Return the major value of an IBeaconId.
     *
     * @return the major value of an IBeaconId.
     */
    public short getMajor() {
        return this.mMajor;
    }

    /**
     * Return the minor value of an IBeaconId.
     *
     * @return the minor value of an IBeaconId.
     */
    public short getMinor() {
        return this.mMinor;
    }

    /**
     * Return the namespace part of an Beacon which type is EddyStone UID.
     *
     * @return the namespace part of an Beacon which type is EddyStone UID.
     */
    public String getNamespace() {
        return this.mHexNamespace;
    }

    /**
     * Return the type of BeaconId.
     *
     * @return the type of BeaconId.
     */
    public int getType() {
        return this.mType;
    }

    @Override
    public int hashCode() {
        // Hashes only the fields that identify each kind. Equal objects share those fields, so
        // this stays consistent with equals.
        if (this.mType == BEACON_TYPE_EDDYSTONE_UID) {
            return Arrays.hashCode(new Object[]{this.mHexNamespace, this.mHexInstance});
        }
        return Arrays.hashCode(new Object[]{this.mIBeaconUuid, Short.valueOf(this.mMajor), Short.valueOf(this.mMinor)});
    }

    @Override
    public String toString() {
        switch (this.mType) {
            case BEACON_TYPE_EDDYSTONE_UID:
                return "EddystoneUid{" + "id=" + this.mHexId + "}";
            case BEACON_TYPE_IBEACON:
                // Major and minor print as signed ints, so values above 32767 appear negative.
                return "IBeaconId{" + "iBeaconUuid=" + this.mIBeaconUuid.toString() + ", major=" + ((int) this.mMajor)
                        + ", minor=" + ((int) this.mMinor) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * This class is used to build BeaconId objects.
     */
    public static class Builder {
        /**
         * Stays 0 until a setter picks a kind. The last call among setHexId, setHexInstance,
         * setHexNamespace and setIBeaconUuid decides the type, while setMajor and setMinor leave
         * it unchanged.
         */
        public int beaconType;
        public String hexId = null;
        public String hexInstance = null;
        public String hexNamespace = null;
        public UUID iBeaconUuid = null;
        public short major;
        public short minor;

        /**
         * Build a BeaconId objects.
         *
         * @return A BeaconId.
         */
        public BeaconId build() {
            boolean hasNamespace = false;
            boolean isValidType = this.beaconType == BeaconId.BEACON_TYPE_EDDYSTONE_UID
                    || this.beaconType == BeaconId.BEACON_TYPE_IBEACON;
            // A builder with no type-setting call still has beaconType 0 and is rejected here.
            Preconditions2.checkArgument(isValidType, "%s is not beacon type.", "type");
            if (this.beaconType == BeaconId.BEACON_TYPE_EDDYSTONE_UID) {
                boolean hasInstance = this.hexInstance != null;
                if (this.hexNamespace != null) {
                    hasNamespace = true;
                }
                // Both parts are used only when both are set. Otherwise hexId must hold the full
                // 32-character id, and a null or wrong-length hexId fails that constructor's
                // check.
                if (!hasInstance || !hasNamespace) {
                    return new BeaconId(this.hexId);
                }
                return new BeaconId(this.hexNamespace, this.hexInstance);
            }
            // iBeaconUuid must have been set. Major and minor default to 0.
            return new BeaconId(this.iBeaconUuid, this.major, this.minor);
        }

        /**
         * Set the whole namespace and instance of UUID, as a hex string.
         *
         * @param hexId Hex string ID.
         * @return this Builder object.
         */
        public Builder setHexId(String hexId) {
            Preconditions2.checkNotNull(hexId);
            this.hexId = hexId;
            this.beaconType = BeaconId.BEACON_TYPE_EDDYSTONE_UID;
            return this;
        }

        /**
         * Set the instance part of the UUID, as a hex string.
         *
         * @param instance Instance part of the UUID.
         * @return this Builder object.
         */
        public Builder setHexInstance(String instance) {
            Preconditions2.checkNotNull(instance);
            this.hexInstance = instance;
            this.beaconType = BeaconId.BEACON_TYPE_EDDYSTONE_UID;
            return this;
        }

        /**
         * Set the namespace part of the UUID, as a hex string.
         *
         * @param namespace Namespace part of the UUID.
         * @return this Builder object.
         */
        public Builder setHexNamespace(String namespace) {
            Preconditions2.checkNotNull(namespace);
            this.hexNamespace = namespace;
            this.beaconType = BeaconId.BEACON_TYPE_EDDYSTONE_UID;
            return this;
        }

        /**
         * Set the IBeaconuuid of an IBeaconId.
         *
         * @param iBeaconUuid An IBeacon Uuid.
         * @return this Builder object.
         */
        public Builder setIBeaconUuid(UUID iBeaconUuid) {
            Preconditions2.checkNotNull(iBeaconUuid);
            this.iBeaconUuid = iBeaconUuid;
            this.beaconType = BeaconId.BEACON_TYPE_IBEACON;
            return this;
        }

        /**
         * Set the major of an IBeaconId.
         *
         * @param major An IBeaconId major.
         * @return this Builder object.
         */
        public Builder setMajor(short major) {
            this.major = major;
            return this;
        }

        /**
         * Set the minor of an IBeaconId.
         *
         * @param minor An IBeaconId minor.
         * @return this Builder object.
         */
        public Builder setMinor(short minor) {
            this.minor = minor;
            return this;
        }
    }
}
