package org.velreren.video.module.icommunication;

/**
 * A module as registered with ModuleManager: it answers queries and takes messages.
 */
public interface ICommunication<T extends ModuleBean> {
    <V> V getDataFromModule(T moduleBean);

    void sendDataToModule(T moduleBean);

    <V> void sendDataToModule(T moduleBean, Callback<V> callBack);

    String getModuleName();
}
