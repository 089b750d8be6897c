package org.velreren.video.module.api.qypage;

/**
 * Interface of the "qypage" module.
 */
public interface IQYPageApi {
}
