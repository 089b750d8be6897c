package org.velreren.video.module.api.qynavigation;

/**
 * Interface of the "navigation" module.
 */
public interface INavigationApi {
}
