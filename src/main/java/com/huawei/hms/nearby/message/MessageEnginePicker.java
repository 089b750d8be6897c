package com.huawei.hms.nearby.message;

import android.text.TextUtils;

import com.huawei.hms.nearby.common.message.IBeaconInfo;
import com.huawei.hms.nearby.common.message.UidInstance;
import com.huawei.hms.nearby.Preconditions2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Describes the Eddystone UIDs and iBeacon ids to match in BLE scan results, tagged with a request
 * id. The Builder requires at least one id.
 */
public class MessageEnginePicker {

    public final List<IBeaconInfo> iBeaconInfo;

    public String requestId;

    public final List<UidInstance> eddystoneUid;

    /**
     * Creates a MessageEnginePicker.
     *
     * @param iBeaconInfo  Indicates the list of IBeaconInfo.
     * @param eddystoneUid Indicates the list of Eddystone UID instances.
     * @param requestId    Indicates the service id.
     */
    public MessageEnginePicker(String requestId, List<IBeaconInfo> iBeaconInfo, List<UidInstance> eddystoneUid) {
        // Stores the lists as given. Builder.build passes fresh copies, so a picker it builds
        // shares no list with the builder.
        this.requestId = requestId;
        this.iBeaconInfo = iBeaconInfo;
        this.eddystoneUid = eddystoneUid;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MessageEnginePicker)) {
            return false;
        }
        MessageEnginePicker messageEnginePicker = (MessageEnginePicker) object;
        // Lists are compared element by element in order, so the same ids in a different order are
        // not equal.
        return !(!TextUtils.equals(this.requestId, messageEnginePicker.getRequestId())
                || !listsEqual(this.iBeaconInfo, messageEnginePicker.getIBeaconInfo())
                || !listsEqual(this.eddystoneUid, messageEnginePicker.getEddystoneUid()));
    }

    /**
     * Obtains the list of UidInstance objects of this picker.
     *
     * @return List of UidInstance objects.
     */
    public List<UidInstance> getEddystoneUid() {
        return this.eddystoneUid;
    }

    /**
     * Obtains the list of IBeaconInfo objects of this picker.
     *
     * @return List of IBeaconInfo objects.
     */
    public List<IBeaconInfo> getIBeaconInfo() {
        return this.iBeaconInfo;
    }

    /**
     * Obtains the service ID of this picker.
     *
     * @return Service ID.
     */
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public int hashCode() {
        // Order-sensitive like equals: element hashes are combined in list order.
        List<Integer> hashList = new ArrayList<>();
        for (IBeaconInfo ibeacon : this.iBeaconInfo) {
            hashList.add(ibeacon.hashCode());
        }
        for (UidInstance edd : this.eddystoneUid) {
            hashList.add(edd.hashCode());
        }
        return Objects.hash(this.requestId, Arrays.hashCode(hashList.toArray()));
    }

    @Override
    public String toString() {
        StringBuilder iBeaconInfoStr = new StringBuilder();
        for (IBeaconInfo iBeacon : this.iBeaconInfo) {
            iBeaconInfoStr.append(iBeacon.toString()).append(", ");
        }

        StringBuilder uidInstanceStr = new StringBuilder();
        for (UidInstance uid : this.eddystoneUid) {
            uidInstanceStr.append(uid.toString()).append(", ");
        }
        return "ibeacon: " + iBeaconInfoStr.toString() + ", eddyStone: " + uidInstanceStr.toString();
    }

    /**
     * True when both are the same list, false when only one is null, otherwise equals applied
     * element-wise in order.
     */
    public final boolean listsEqual(List<?> l1, List<?> l2) {
        if (l1 == l2) {
            return true;
        }
        if (l1 == null || l2 == null) {
            return false;
        }
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            if (!l1.get(i).equals(l2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builder used to create MessageEnginePicker objects.
     */
    public static final class Builder {
        /**
         * The sets drop repeated includes. Their iteration order, not the call order, becomes the
         * list order in the built picker.
         */
        public final Set<IBeaconInfo> iBeaconInfos = new HashSet<>();
        public final Set<UidInstance> eddystoneUids = new HashSet<>();
        public String requestId;

        /**
         * Create MessageEnginePicker Builder.
         */
        public Builder() {
        }

        /**
         * Set request ID.
         *
         * @param requestId Request ID.
         */
        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Makes a MessageEnginePicker based on this Builder.
         *
         * @return MessageEnginePicker.
         */
        public MessageEnginePicker build() {
            // At least one include call is needed. requestId may be left null.
            Preconditions2.checkState(!this.eddystoneUids.isEmpty() || !this.iBeaconInfos.isEmpty(),
                    "you must call one include method at least.");
            return new MessageEnginePicker(this.requestId, new ArrayList<>(this.iBeaconInfos), new ArrayList<>(this.eddystoneUids));
        }

        /**
         * Includes the eddystone uid of messages when matching BLE scanning results of BLE scanning.
         *
         * @param namespace Namespace field of the UID beacon as a case-insensitive hex string.
         * @param instance  Instance field of the UID beacon as a case-insensitive hex string.
         * @return Object of the MessageEnginePicker Builder.
         */
        public Builder includeEddystoneUids(String namespace, String instance) {
            // Only the namespace is checked: it must be non-empty and contain no '*'. The instance
            // is passed on unchecked.
            Preconditions2.checkArgument(namespace != null && namespace.length() > 0 && !namespace.contains("*"),
                    "hexNamespace %s is invalid.", namespace);
            this.eddystoneUids.add(new UidInstance(namespace, instance));
            return this;
        }

        /**
         * Includes the iBeacon uid of messages when matching BLE scanning results of BLE scanning.
         *
         * @param uuid  uuid of the iBeacon.
         * @param major Major in the format defined in beacon manufacturer's recommendations.
         * @param minor Minor in the format defined in beacon manufacturer's recommendations.
         * @return Object of the MessageEnginePicker Builder.
         */
        public Builder includeIBeaconIds(UUID uuid, Short major, Short minor) {
            Preconditions2.checkArgument(uuid != null, "%s can not be null.", "uuid");

            // Dashes are stripped, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000: 32 lowercase hex digits.
            String uuidStr = uuid.toString().replaceAll("\\-", "");
            // Major and minor are boxed, may be null, and are passed on as given.
            this.iBeaconInfos.add(new IBeaconInfo(uuidStr, major, minor));

            return this;
        }
    }
}
