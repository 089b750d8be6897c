package org.velreren.video.module.api.download;

/**
 * Interface of the "download" module.
 */
public interface IDownloadApi {
}
