/*
 * Wraps a MessageHandler so that two holders are equal only when they wrap the same handler
 * object. equals tests reference identity and hashCode uses the handler's own hashCode, so equal
 * holders share a hash.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.message.MessageHandler;

public class MessageHandlerHolder {
    public MessageHandler handler;

    public MessageHandlerHolder(MessageHandler handler) {
        this.handler = handler;
    }

    public MessageHandler getHandler() {
        return handler;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MessageHandlerHolder)) {
            return false;
        }

        MessageHandlerHolder o = (MessageHandlerHolder)obj;

        if (this.handler != o.handler) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return handler.hashCode();
    }
}
