package org.velreren.video.module.message.exbean;

/**
 * Base type of the events sent through ModuleManager.postEvent and postGlobalEvent.
 */
public class BaseEventBusMessageEvent {
}
