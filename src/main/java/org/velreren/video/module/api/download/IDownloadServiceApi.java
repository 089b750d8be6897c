package org.velreren.video.module.api.download;

/**
 * Interface of the "download_service" module.
 */
public interface IDownloadServiceApi {
}
