/*
 * Routes each cast control request to one of two action handlers, chosen by the device type that
 * DlnaInfoProvider reports at the moment of the call. Routing holds no state of its own: every
 * method reads the type again, so switching devices changes the target on the next call. Type 1
 * goes to the QimoAction instance and type 2 to the DlnaAction instance. Type 0 and any
 * unrecognised type are answered at once, on the caller's thread, with NO_DEVICE_RESULT. One
 * shared dispatcher is built lazily through a holder class.
 */
package com.iqiyi.amoeba.cast.dlna2;

import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.listener.SessionQimoResultListener;
import com.iqiyi.amoeba.common.stats.QosReporter;

import org.cybergarage.util.Debug;

/**
 * 投屏操作统一在此分发，然后根据当前设备的投屏协议执行对应操作
 */
public class CastDispatcher {
    /**
     * One shared instance, handed to every listener that gets a no-device answer from this class;
     * the code value is passed through unchanged.
     */
    public static final QimoActionBaseResult NO_DEVICE_RESULT = new QimoActionBaseResult(10001);

    /**
     * QimoAction instance that receives every request while the device type is 1.
     */
    private final QimoAction dlnaHandler;
    /**
     * DlnaAction instance that receives every request while the device type is 2.
     */
    private final DlnaAction altHandler;
    private final DlnaInfoProvider castManager;

    /**
     * Private, so only SingletonHolder creates it; both handlers are built once here and reused by
     * every later call.
     */
    private CastDispatcher() {
        dlnaHandler = new QimoAction();
        altHandler = new DlnaAction();
        castManager = DlnaInfoProvider.getInstance();
    }

    /**
     * The JVM initialises this holder only on first access, so the dispatcher is created on the
     * first getInstance call, and class initialisation runs that creation once even with
     * concurrent callers.
     */
    private static class SingletonHolder {
        private static final CastDispatcher INSTANCE = new CastDispatcher();
    }

    public static CastDispatcher getInstance() {
        return CastDispatcher.SingletonHolder.INSTANCE;
    }

    /**
     * Example: getDeviceType returns 2, so DlnaAction.castPlay gets the listener; if it returns 5,
     * the type is logged and the listener gets NO_DEVICE_RESULT. The listener must be non-null,
     * because the no-device paths call it directly.
     */
    public void play(IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castPlay(listener);
            }
            break;
            case 2: {
                altHandler.castPlay(listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castPlay # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    public void pause(IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castPause(listener);
            }
            break;
            case 2: {
                altHandler.castPause(listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castPlay # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    /**
     * The QoS report is posted before the device type is checked, so it goes out even when no
     * device answers. This overload keeps url for the report only and does not pass it to either
     * handler.
     */
    public void pushVideo(CastVideo video, IQimoResultListener listener, String url) {
        QosReporter.postCastQos(url, false);
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castPushVideo # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castPushVideo(video, listener);
            }
            break;
            case 2: {
                altHandler.castPushVideo(video, listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castPushVideo # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    /**
     * Variant for session listeners: url is forwarded to the handler as well, and a no-device
     * answer carries null as its second argument.
     */
    public void pushVideo(CastVideo video, SessionQimoResultListener listener, String url) {
        QosReporter.postCastQos(url, false);
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castPushVideo # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT, null);
            }
            break;
            case 1: {
                dlnaHandler.castPushVideo(video, listener, url);
            }
            break;
            case 2: {
                altHandler.castPushVideo(video, listener, url);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castPushVideo # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT, null);
        }
    }

    /**
     * progress is forwarded unchanged; its units are set by the handler that receives it.
     */
    public void seek(int progress, IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castSeek # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castSeek(progress, listener);
            }
            break;
            case 2: {
                altHandler.castSeek(progress, listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castSeek # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    public void getPosition(IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castGetPosition # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castGetPosition(listener);
            }
            break;
            case 2: {
                altHandler.castGetPosition(listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castGetPosition # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    /**
     * Type 1 receives the speed value together with the listener.
     */
    public void setSpeed(float speed, IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castGetPosition # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castSetSpeed(speed, listener);
            }
            break;
            case 2: {
                altHandler.castSetSpeed(listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castGetPosition # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    /**
     * Same routing as the other methods; only the handler call differs.
     */
    public void stop(IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castGetPosition # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castStop(listener);
            }
            break;
            case 2: {
                altHandler.castStop(listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castGetPosition # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

    /**
     * volume is forwarded unchanged to whichever handler matches the device type.
     */
    public void setVolume(int volume, IQimoResultListener listener) {
        int type = castManager.getDeviceType();
        switch (type) {
            case 0: {
                Debug.d("AMB_DLNA_Action", "castGetPosition # current device is null!");
                listener.onQimoResult(NO_DEVICE_RESULT);
            }
            break;
            case 1: {
                dlnaHandler.castSetVolume(volume, listener);
            }
            break;
            case 2: {
                altHandler.castSetVolume(volume, listener);
            }
            break;
            default:
                Debug.d("AMB_DLNA_Action", "castGetPosition # got unknow castProtocol:" + type);
                listener.onQimoResult(NO_DEVICE_RESULT);
        }
    }

}
