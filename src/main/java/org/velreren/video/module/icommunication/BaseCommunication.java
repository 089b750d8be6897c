package org.velreren.video.module.icommunication;

/**
 * Base of the modules: a message sent without a callback goes to the callback form with none.
 */
public abstract class BaseCommunication<T extends ModuleBean> implements ICommunication<T> {

    @Override
    public void sendDataToModule(T moduleBean) {
        sendDataToModule(moduleBean, null);
    }
}
