package org.velreren.video.module.api.message;

import org.velreren.video.module.message.exbean.BaseEventBusMessageEvent;

/**
 * Interface of the "message_dispatch" module, which delivers events to the subscribers of its
 * process.
 */
public interface IMessageDispatchApi {
    void sendMessage(BaseEventBusMessageEvent event);
}
