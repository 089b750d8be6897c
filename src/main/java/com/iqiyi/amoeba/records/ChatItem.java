package com.iqiyi.amoeba.records;

/**
 * Wrapper for record in chat screen list
 */
public class ChatItem {
    // Type of item
    private ChatItemType type;
    // Content
    private Object content;
    // Extra parameter for positioning
    private int position;

    /**
     * No checks are made; content may be any object or null, and position is stored as given.
     */
    public ChatItem(ChatItemType type, Object content, int position) {
        this.type = type;
        this.content = content;
        this.position = position;
    }

    public ChatItemType getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public int getPosition() {
        return position;
    }
}
