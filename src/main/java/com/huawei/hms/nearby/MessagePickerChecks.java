/*
 * Static yes/no tests that decide what kind of filtering a MessagePicker asks for. A null picker
 * passes the two type tests, which treat it as accepting everything. It fails the Eddystone UID
 * and beacon info tests, which treat it as lacking both.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.message.MessagePicker;

/**
 * MessagePickerChecks to check message picker type
 */
public class MessagePickerChecks {

    /**
     * True when the picker includes all messages or names a non-empty message type; a picker with
     * neither returns false.
     */
    public static boolean isIncludeAllOrTyped(MessagePicker messagePicker) {
        if (messagePicker == null) {
            return true;
        }
        if (messagePicker.getIncludeAll() || (messagePicker.getMsgType() != null
            && !messagePicker.getMsgType().isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same includeAll-or-non-empty-type test as isIncludeAllOrTyped, and also returns
     * true for null.
     */
    public static boolean isPickerAcceptable(MessagePicker messagePicker) {
        if (messagePicker == null) {
            return true;
        }
        if (messagePicker.getIncludeAll() || (null != messagePicker.getMsgType()
            && !messagePicker.getMsgType().isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the Eddystone UID collection is non-null and non-empty.
     */
    public static boolean hasEddystoneUid(MessagePicker messagePicker) {
        if (messagePicker == null) {
            return false;
        }
        if (messagePicker.getEddystoneUid() != null && !messagePicker.getEddystoneUid().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * True only when the beacon info collection is non-null and non-empty.
     */
    public static boolean hasBeaconInfo(MessagePicker messagePicker) {
        if (messagePicker == null) {
            return false;
        }
        if (messagePicker.getBeaconInfo() != null && !messagePicker.getBeaconInfo().isEmpty()) {
            return true;
        }
        return false;
    }
}
