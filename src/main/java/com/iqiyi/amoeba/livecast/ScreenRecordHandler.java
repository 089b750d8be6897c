/*
 * Translates status messages from the streaming library into updates on the casting screen. Each
 * message's what code selects the handling: frame-rate and bitrate text goes to the activity, and
 * fatal connect, start and disconnect events record a CastPrefs.disconnectCode before calling
 * stopCasting. The first-frame event stamps CastPrefs.castState and lastFrameTime. Most other
 * codes are only logged. The activity is held weakly, so messages that arrive after it has been
 * collected are dropped.
 */
package com.iqiyi.amoeba.livecast;

import android.os.Handler;
import android.os.Message;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamFactory;

import java.lang.ref.WeakReference;

public class ScreenRecordHandler extends Handler {

    /**
     * Held weakly so that messages still queued on this Handler do not keep a finished activity
     * reachable; handleMessage checks for null before each use.
     */
    WeakReference<CastingActivity> activityRef;

    /**
     * Key passed to getLivePublishInfo after a connection, a connect error or a start error.
     */
    private String publishIpInfoKey = "N2C_GET_PUBLISH_IP_INFO";

    /**
     * Uses Handler's no-argument constructor, which binds to the Looper of the constructing
     * thread, so it must be created on a thread that has one.
     */
    ScreenRecordHandler(CastingActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        CastingActivity activity = activityRef.get();
        // Once the activity has been collected, every message is dropped, including fatal ones, so
        // nothing calls stopCasting or writes disconnectCode.
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            case 1111: {
                // obj must be a String here; any other type throws ClassCastException inside
                // handleMessage.
                String message = (String) msg.obj;
                activity.onCameraPreviewFps(message);
                break;
            }
            case 1112: {
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: MSG_STREAM_BITRATE");
                String message = (String) msg.obj;
                activity.logMessage(message);
                break;
            }
            // A run-time stream error only moves the status to "Stop". Unlike the connect and
            // start errors, it neither records a disconnectCode nor calls stopCasting.
            case IStreamListener.LIVE_MSG_ERROR_STREAM_RUN: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_STREAM_RUN");
                activity.onStatusChanged("Stop");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_AUDIO: {
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_AUDIO");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_WRITE_STORAGE: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_WRITE_STORAGE");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_LIVE_PUBLISH: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_LIVE_PUBLISH");
                int error = (int) msg.obj;
                break;
            }
            // The time comes from System.currentTimeMillis, so lastFrameTime is wall-clock
            // milliseconds. The prefs are written before updateCastingDeviceText runs.
            case IStreamListener.LIVE_MSG_INFO_SEND_1FRAME: {
                CastPrefs.castState = "1";
                CastPrefs.lastFrameTime = System.currentTimeMillis();
                activity.updateCastingDeviceText();
                AlogLogger.info("AMB_CAST_ScreenRecordHandler", "LIVE_MSG_INFO_SEND_1FRAME, time: " + CastPrefs.lastFrameTime);
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_RENDER: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_RENDER");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_ENCODING: {
                AlogLogger.info("AMB_CAST_ScreenRecordHandler", "LIVE_MSG_ERROR_ENCODING");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_RECORD_INTERVAL: {
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_RECORD_INTERVAL");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_RECORD_START: {
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_RECORD_START");
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_STREAM_CONNECT: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_STREAM_CONNECT");
                activity.onStatusChanged("Stop");
                StreamFactory.getInstance().getLivePublishInfo(publishIpInfoKey);
                // obj must hold an Integer; a null obj makes this unboxing cast throw
                // NullPointerException before disconnectCode is written or casting is stopped.
                int error = (int) msg.obj;
                // disconnectCode is stored before stopCasting, so it is already set while casting
                // stops; 121 and 132 keep the same order.
                CastPrefs.disconnectCode = IStreamListener.LIVE_MSG_ERROR_STREAM_CONNECT;
                activity.stopCasting();
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_STREAM_START: {
                AlogLogger.error("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_ERROR_STREAM_START");
                activity.onStatusChanged("Stop");
                StreamFactory.getInstance().getLivePublishInfo(publishIpInfoKey);
                CastPrefs.disconnectCode = IStreamListener.LIVE_MSG_ERROR_STREAM_START;
                activity.stopCasting();
                break;
            }
            // A successful connection sets the same "Stop" status as the errors and requests the
            // publish IP info, but it leaves casting running.
            case IStreamListener.LIVE_MSG_INFO_CONNECTED:
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_INFO_CONNECTED");
                activity.onStatusChanged("Stop");
                StreamFactory.getInstance().getLivePublishInfo(publishIpInfoKey);
                break;
            // Unpublishing returns the status to "Record" and leaves disconnectCode untouched.
            case IStreamListener.LIVE_MSG_INFO_STREAM_UNPUBLISH:
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_INFO_STREAM_UNPUBLISH");
                activity.onStatusChanged("Record");
                break;
            // Unlike the two error cases above, a disconnect records its code and stops casting
            // without requesting publish info.
            case IStreamListener.LIVE_MSG_INFO_DISCONNECTED:
                AlogLogger.debug("AMB_CAST_ScreenRecordHandler", "handleMessage: LIVE_MSG_INFO_DISCONNECTED");
                activity.onStatusChanged("Stop");
                CastPrefs.disconnectCode = IStreamListener.LIVE_MSG_INFO_DISCONNECTED;
                activity.stopCasting();
                break;

            // The four network-quality messages only log a warning with obj appended. A null obj
            // is appended as the text "null".
            case IStreamListener.LIVE_MSG_INFO_NET_POOR2G:
                AlogLogger.warn("AMB_CAST_ScreenRecordHandler", "\u4e3b\u64ad\u7f51\u7edc\u901f\u5ea6\u592a\u5dee\u4e86\uff0c\u753b\u9762\u5361\u987f\u4e0d\u600e\u4e48\u52a8\uff0c\u7f51\u7edc\u53ef\u80fd\u968f\u65f6\u65ad\u5f00\u54e6" + (String) msg.obj);
                break;
            case IStreamListener.LIVE_MSG_INFO_NET_POOR3G:
                AlogLogger.warn("AMB_CAST_ScreenRecordHandler", "\u4e3b\u64ad\u7684\u4e0a\u884c\u5e26\u5bbd\u4e0d\u8db3\uff0c\u5f88\u53ef\u80fd\u5f15\u8d77\u89c6\u9891\u5361\u987f\u54e6" + (String) msg.obj);
                break;
            case IStreamListener.LIVE_MSG_INFO_QOS_POOR:
                AlogLogger.warn("AMB_CAST_ScreenRecordHandler", "\u76f4\u64adQOS\u8fbe\u4e0d\u5230\u5947\u79c0\u8981\u6c42\u7684\u7801\u7387\uff1a" + (String) msg.obj);
                break;
            case IStreamListener.LIVE_MSG_INFO_NET_RECOVER:
                AlogLogger.warn("AMB_CAST_ScreenRecordHandler", "\u4e3b\u64ad\u5361\u987f\u5df2\u7ecf\u6062\u590d\u6b63\u5e38" + (String) msg.obj);
                break;
            case IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE: {
                AlogLogger.info("AMB_CAST_ScreenRecordHandler", "LIVE_MSG_ERROR_SCREEN_CAPTURE");
                // 继续走到 default，同样记录 unknown msg
            }
            // Any what code not listed above is logged as unknown and otherwise ignored.
            default:
                AlogLogger.warn("AMB_CAST_ScreenRecordHandler", "handleMessage: unknown msg");
                break;
        }
    }
}
