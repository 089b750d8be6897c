/*
 * No-op module that ModuleManager.getModule hands out when a requested module is missing and no
 * error is wanted: both calls only log, getDataFromModule returns null, and the reported name is
 * "empty".
 */
package org.velreren.video.module.icommunication;

import org.velreren.video.module.utils.LogUtils;

public class EmptyCommunication<T extends ModuleBean> extends BaseCommunication<T> {

    @Override
    public <V> V getDataFromModule(T moduleBean) {
        LogUtils.i("EmptyCommunication", "EmptyCommunication->getMessage!");
        return null;
    }

    @Override
    public <V> void sendDataToModule(T moduleBean, Callback<V> callBack) {
        LogUtils.i("EmptyCommunication", "EmptyCommunication-->sendMessage!");
    }

    @Override
    public String getModuleName() {
        return "empty";
    }
}
