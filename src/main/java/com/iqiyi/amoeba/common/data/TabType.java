/*
 * Maps each tab kind to a fixed integer code. fromValue turns a code back into its constant and
 * gives OTHER for any code that no constant holds.
 */
package com.iqiyi.amoeba.common.data;

public enum TabType {

    OTHER(0),
    RECENT(1),
    RECORD(2),
    BLOCKBUSTER(3),
    SHORT_VIDEO(4),
    FAVORITE(5),
    TO_BE_MERGED(6),
    DOWNLOADS(7);

    public int value;

    TabType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in order, so fromValue(6) gives TO_BE_MERGED and fromValue(9) gives
     * OTHER.
     */
    public static TabType fromValue(int value) {
        for (TabType TabType : TabType.values()) {
            if (TabType.value == value) {
                return TabType;
            }
        }

        return OTHER;
    }

    public int getValue() {
        return value;
    }
}
