package org.velreren.video.module.v2;

import org.velreren.video.module.utils.LogUtils;

/**
 * Logs to the Android log while LogUtils debug is on, as LogUtils.DefaultLog does.
 */
public class DefaultModuleLogger extends LogUtils.DefaultLog implements ModuleLogger {
}
