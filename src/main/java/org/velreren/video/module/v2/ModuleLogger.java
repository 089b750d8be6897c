package org.velreren.video.module.v2;

import org.velreren.video.module.utils.LogUtils;

/**
 * Logger of the module framework; it logs like LogUtils.ILog.
 */
public interface ModuleLogger extends LogUtils.ILog {
}
