package org.velreren.video.module.icommunication;

/**
 * Result of a call sent to a module.
 */
public interface Callback<V> {
    void onSuccess(V result);

    void onFail(Object error);
}
