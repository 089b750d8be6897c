/*
 * Enumerates the kinds of rows in the chat screen list, ties each kind to a fixed integer code,
 * and maps a code back to its kind.
 */
package com.iqiyi.amoeba.records;

/**
 * Type definitions for items in chat screen
 */
public enum ChatItemType {
    DATE(0),
    PEER_LEFT_SENDER(1),
    PEER_LEFT_RECEIVER(2),
    PEER_RIGHT(3),
    MESSAGE_CENTERED(4),
    MESSAGE_LEFT(5),
    MESSAGE_RIGHT(6),
    FILE_RECTANGLE_CENTERED(7),
    FILE_RECTANGLE_LEFT(8),
    FILE_RECTANGLE_RIGHT(9),
    FILE_SQUARE_CENTERED(10),
    FILE_SQUARE_LEFT(11),
    FILE_SQUARE_RIGHT(12);

    public int code;

    ChatItemType(int code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order; a code with no match, such as 13 or -1, yields
     * DATE instead of null.
     */
    public static ChatItemType fromCode(int code) {
        for (ChatItemType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DATE;
    }

    public int getCode() {
        return code;
    }
}
