/*
 * Owns the one MediaControlPoint that finds media-renderer devices, keeps DlnaInfoProvider's
 * device list in step with discovery, and sends commands to the selected device. start and stop
 * are queued on a single-thread executor, so they run in the order requested. Each command method
 * starts a new thread, which checks the volatile started flag, takes a local copy of the control
 * point, sends the command, parses the reply and calls the listener on that worker thread.
 * connectDevice binds a device, builds its StdDmrController, shares it with DlnaController2 and
 * subscribes to AVTransport events, which become UI handler messages.
 */
package com.iqiyi.amoeba.cast.dlna2;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.iqiyi.dlna.lelink.common.controlpoint.DeviceType;
import com.iqiyi.dlna.lelink.common.controlpoint.MediaControlPoint;
import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.handler.CastReplyMessage;
import com.iqiyi.amoeba.cast.handler.ResultMessage;
import com.iqiyi.amoeba.cast.jsonbean.GenApiResult;
import com.iqiyi.amoeba.cast.jsonbean.GetPositionJsonBean;
import com.iqiyi.amoeba.cast.jsonbean.SyncPhoneJsonBean;
import com.iqiyi.amoeba.cast.listener.ConnectionListener;
import com.iqiyi.amoeba.cast.listener.DeviceSelectedListener;
import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.listener.SessionQimoResultListener;
import com.iqiyi.amoeba.cast.util.TimeUtils;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.dlna.control.DmrControllerFactory;
import com.iqiyi.dlna.control.StdDmrController;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is responsible to start and stop mediacontrolpoint
 * It also sends actions to media control point,
 * like get sync, push video, seek, set volume, etc
 */

public class DlnaController {

    /**
     * Connection 状态callback
     */
    private ConnectionListener connectListener;
    /**
     * MediaControlPoint which sends upnp actions to the device
     */
    private volatile MediaControlPoint mediaControlPoint;
    /**
     * DMR controller of the connected device
     */
    private StdDmrController stdDmrController;
    /**
     * Mark the control point has started or not
     */
    private volatile boolean started = false;

    /**
     * Runs start and stop of the control point one at a time, in the order they were requested.
     */
    private final ExecutorService controlPointExecutor = Executors.newSingleThreadExecutor();

    /**
     * Static, so one listener is tracked for the process; subscribeToEvents removes the stored one
     * from the current control point before it builds the replacement.
     */
    private static EventListener eventListener;

    /**
     * 设备正在播放本机推送的地址
     */
    private boolean localUriPlaying = false;

    /**
     * 设备正在播放的不是本机推送的地址
     */
    private boolean notLocalUri = false;
    /**
     * Picks the reply-handling branch in sendActionCommandSync; PLAY_PREV, PLAY_NEXT and
     * SET_PLAY_MODE have no branch there, so for them nothing is sent and no listener is called.
     */
    public enum ActionType {
        PUSH_NET_VIDEO, SEEK, SET_VOLUME, SET_SPEED, STOP, PHONE_SYNC, GET_POSITION, PLAY_PREV, PLAY_NEXT, SET_PLAY_MODE, GET_VOLUME;
    }

    /**
     * Becomes true in handlePlayingEvent when the device plays a URI other than the one stored on
     * CastSession's device; only connectDeviceSync sets it back to false.
     */
    public boolean isNotLocalUri() {
        return notLocalUri;
    }

    /**
     * Singleton.
     */
    public static DlnaController getInstance() {
        return DlnaController.SingletonHolder.INSTANCE;
    }

    /**
     * Initialised on first access, so the controller is created lazily by the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static DlnaController INSTANCE = new DlnaController();
    }

    /**
     * Constructor.
     */
    private DlnaController() {
    }

    /**
     * Returns null until a device has been set; otherwise returns the DMR controller's raw result,
     * whereas the private getTransportState reduces it to a string.
     */
    public ActionResult getTransportInfo() {
        if (stdDmrController != null) {
            return stdDmrController.getTransportState();
        }
        return null;
    }


    /**
     * Terminate the command socket.
     */
    public void disconnect() {
        // Does nothing when no control point exists; only the connection is dropped, so the
        // control point stays started.
        if (mediaControlPoint != null) {
            mediaControlPoint.disconnect();
        }
    }

    /**
     * 停止MediaControlPoint服务
     */
    public void stop() {
        // Runs on the executor, so this returns before the control point has stopped.
        controlPointExecutor.execute(() -> stopControlPoint());
    }

    /**
     * Runs only on the executor. Because started is checked first, a second stop finds it false
     * and does nothing. Clearing the field makes later commands see null and return.
     */
    private void stopControlPoint() {
        if (started) {
            if (mediaControlPoint != null) {
                mediaControlPoint.stop();
                mediaControlPoint = null;
            }
            started = false;
        }
    }

    /**
     * Start MediaControlPoint
     */
    public void start() {
        // Queued, so this returns before the control point exists; commands sent in the meantime
        // see started as false.
        controlPointExecutor.execute(() -> startControlPoint());
    }

    /**
     * Stops any previous control point first, so that only one runs at a time. It searches only
     * for media renderers, with a timeout of 5000 and keep-alive enabled.
     */
    private void startControlPoint() {
        if (mediaControlPoint != null) {
            mediaControlPoint.stop();
            mediaControlPoint = null;
        }
        mediaControlPoint = new MediaControlPoint();
        //Only media render should be responsible
        mediaControlPoint.setFindDeviceType(DeviceType.MEDIA_RENDERER);
        mediaControlPoint.setTimeout(5000L);
        mediaControlPoint.setKeepAlive(true);

        // started takes the result of start(); if start fails, the unstarted object stays in the
        // field, commands still see started false, and no device listener is registered.
        started = mediaControlPoint.start();

        if (started) {
            // An updated device goes to addDevice just as a new one does; every callback logs the
            // device's friendly name.
            mediaControlPoint.addDeviceChangeListener(new DeviceChangeListener() {
                @Override
				public void deviceAdded(Device dev) {
                    DlnaInfoProvider.getInstance().addDevice(dev);
                    AlogLogger.debug("AMB_DLNA_Controller", "cast deviceAdded:" + dev.getFriendlyName());
                }

                @Override
				public void deviceRemoved(Device dev) {
                    DlnaInfoProvider.getInstance().removeDevice(dev);
                    AlogLogger.debug("AMB_DLNA_Controller", "cast deviceRemoved:" + dev.getFriendlyName());
                }
                @Override
				public void deviceUpdated(Device dev) {
                    DlnaInfoProvider.getInstance().addDevice(dev);
                    AlogLogger.debug("AMB_DLNA_Controller", "cast deviceUpdated:" + dev.getFriendlyName());
                }

            });

        }
    }

    /**
     * Send action to media control point
     *
     * @param dlnaString command to send
     * @param listener   These listeners respond to the reply of the command
     * @param qualityID  passed back to the listener with the result
     */
    void sendCommandWithData(String dlnaString, SessionQimoResultListener listener, String qualityID) {
        // Starts one new thread per call, and the listener is called on that thread, not on the
        // caller's.
        new Thread(() -> sendCommandWithDataSync(dlnaString, listener, qualityID)).start();
    }

    /**
     * When the control point is not started or is gone, this returns without calling the listener.
     * qualityID is handed back unchanged with the result.
     */
    private void sendCommandWithDataSync(String dlnaString, SessionQimoResultListener listener, String qualityID) {
        if (!started) {
            return;
        }
        // The local copy keeps a concurrent stopControlPoint, which nulls the field, from causing
        // a null dereference between the check and the send.
        MediaControlPoint mediaControlPoint = this.mediaControlPoint;
        if (mediaControlPoint == null) {
            return;
        }
        String replyJson = mediaControlPoint.sendCommand(dlnaString, true);
        AlogLogger.info("AMB_DLNA_Controller", "sendCommand: received: " + replyJson);
        CastReplyMessage reply = CastReplyMessage.parse(replyJson);
        if (listener != null) {
            // Only result code 0 counts as success; every other code reports FAIL.
            if (reply.getResultCode() == 0) {
                listener.onQimoResult(QimoActionBaseResult.SUCCESS, qualityID);
            } else {
                listener.onQimoResult(QimoActionBaseResult.FAIL, qualityID);
            }
        }
    }

    /**
     * Send action to media control point
     *
     * @param dlnaString command to send
     * @param listener   These listeners respond to the reply of the command
     */
    void sendActionCommand(String dlnaString, IQimoResultListener listener, ActionType actionType) {
        new Thread(() -> sendActionCommandSync(actionType, dlnaString, listener)).start();
    }

    /**
     * When not started, the listener gets NULL. Only PUSH_NET_VIDEO, PHONE_SYNC, GET_POSITION and
     * GET_VOLUME can call the listener; SEEK, SET_VOLUME, SET_SPEED and STOP send the command and
     * leave the listener uncalled.
     */
    private void sendActionCommandSync(ActionType type, String dlnaString, IQimoResultListener listener) {
        if (!started) {
            AlogLogger.error("AMB_DLNA_Controller", "sendCommand: MediaControlPoint not started");
            if (listener != null) {
                listener.onQimoResult(QimoActionBaseResult.NULL);
            }
        } else {
            MediaControlPoint mediaControlPoint = this.mediaControlPoint;
            if (mediaControlPoint == null) {
                return;
            }
            String replyJson = "";
            CastReplyMessage reply = null;
            if (type == ActionType.PUSH_NET_VIDEO) {
                replyJson = mediaControlPoint.sendCommand(dlnaString, true);
                AlogLogger.info("AMB_DLNA_Controller", "sendCommand: received: " + replyJson);
                reply = CastReplyMessage.parse(replyJson);
                if (listener != null) {
                    if (reply.getResultCode() == 0) {
                        listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                    } else {
                        listener.onQimoResult(QimoActionBaseResult.FAIL);
                    }
                }
            } else if (type == ActionType.SEEK) {
                String result = mediaControlPoint.sendCommand(dlnaString, true);
                AlogLogger.debug("AMB_DLNA_Controller", "receive seek action" + result);
            } else if (type == ActionType.SET_VOLUME) {
                mediaControlPoint.sendCommand(dlnaString, true);
            } else if (type == ActionType.SET_SPEED) {
                mediaControlPoint.sendCommand(dlnaString, true);

            } else if (type == ActionType.STOP) {
                mediaControlPoint.sendCommand(dlnaString, true);
            } else if (type == ActionType.PHONE_SYNC) {
                // PHONE_SYNC reports SUCCESS only when the parsed play state is 3; for any other
                // state, or a null reply, the listener is not called.
                replyJson = mediaControlPoint.sendCommand(dlnaString, true);
                if (replyJson != null) {
                    ResultMessage message = ResultMessage.parse(replyJson);
                    if (listener != null) {
                        if (message.mPlayState == 3) {
                            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                        }

                    }
                }

            } else if (type == ActionType.GET_POSITION) {
                // A null reply reports FAIL. A parse failure or a result other than "true" is only
                // logged, and the listener is not called. When time_stamp is present it becomes
                // the session position as an integer; for example "12000" sets 12000.
                replyJson = mediaControlPoint.sendCommand(dlnaString, true);
                if (listener != null) {
                    if (replyJson != null) {
                        GenApiResult<GetPositionJsonBean> jsonBean = parseGetPositionJson(replyJson);
                        if (jsonBean != null && jsonBean.getValue().getResult().equals("true")) {
                            if (jsonBean.getValue().getTime_stamp() != null) {
                                // A non-numeric time_stamp makes Integer.valueOf throw
                                // NumberFormatException on this worker thread, so no result is
                                // reported.
                                CastSession.getInstance().setPosition(Integer.valueOf(jsonBean.getValue().getTime_stamp()));
                            }
                            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                        } else {
                            AlogLogger.debug("AMB_DLNA_Controller", "parse GetPosition json failed");
                        }
                    } else {
                        listener.onQimoResult(QimoActionBaseResult.FAIL);
                    }
                }

            } else if (type == ActionType.GET_VOLUME) {
                replyJson = mediaControlPoint.sendCommand(dlnaString, true);
                if (listener != null) {
                    if (replyJson != null) {
                        GenApiResult<SyncPhoneJsonBean> jsonBean = null;
                        // parseSyncPhoneJson does not catch syntax errors itself, so they are
                        // caught here, and malformed JSON falls through to FAIL.
                        try {
                            jsonBean = parseSyncPhoneJson(replyJson);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (jsonBean != null && jsonBean.getValue() != null) {
                            // Volume and feature bitmap are stored in CastSession before SUCCESS
                            // is reported, so the listener can read them straight away.
                            CastSession.getInstance().setVolume(jsonBean.getValue().getVolume());
                            CastSession.getInstance().setFeatureBitmap(jsonBean.getValue().getFeature_bitmap());
                            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                        } else {
                            listener.onQimoResult(QimoActionBaseResult.FAIL);
                        }
                    } else {
                        listener.onQimoResult(QimoActionBaseResult.FAIL);
                    }
                }

            }
        }
    }

    /**
     * Send DLNA action to media control point
     *
     * @param dlnaString command to send
     * @param listener   These listeners respond to the reply of the command
     */
    void sendDlnaCommand(String dlnaString, IQimoResultListener listener) {
        AlogLogger.info("AMB_DLNA_Controller", "sendCommand DLNA " + dlnaString);
        new Thread(() -> sendDlnaCommandSync(dlnaString, listener)).start();
    }

    /**
     * Same reply rule as the other senders: code 0 is SUCCESS, anything else FAIL. A null control
     * point returns without a callback.
     */
    private void sendDlnaCommandSync(String dlnaString, IQimoResultListener listener) {
        if (!started) {
            AlogLogger.error("AMB_DLNA_Controller", "sendCommand: MediaControlPoint not started");
            if (listener != null) {
                listener.onQimoResult(QimoActionBaseResult.NULL);
            }
            return;
        }

        MediaControlPoint mediaControlPoint = this.mediaControlPoint;
        if (mediaControlPoint != null) {
            String replyJson = mediaControlPoint.sendCommand(dlnaString, true);
            AlogLogger.debug("AMB_DLNA_Controller", "DLNA replyJson: " + replyJson);
            CastReplyMessage reply = CastReplyMessage.parse(replyJson);
            if (listener != null) {
                if (reply.getResultCode() == 0) {
                    listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                } else {
                    listener.onQimoResult(QimoActionBaseResult.FAIL);
                }
            }
        }
    }

    /**
     * Request current position on tv, it's for sync purpose
     *
     * @param dlnaString command to send
     * @param listener   These listeners respond to the reply of the command
     */
    void requestPosition(String dlnaString, IQimoResultListener listener) {
        new Thread(() -> requestPositionSync(dlnaString, listener)).start();
    }

    /**
     * The reply's result string is turned into seconds by TimeUtils and multiplied by 1000. For
     * example, if parseTimeToSeconds returns 75, the session position becomes 75000.
     */
    private void requestPositionSync(String dlnaString, IQimoResultListener listener) {
        long startTime = System.currentTimeMillis();

        if (!started) {
            AlogLogger.error("AMB_DLNA_Controller", "sendCommand: MediaControlPoint not started");
            if (listener != null) {
                listener.onQimoResult(QimoActionBaseResult.NULL);
            }
        } else {
            MediaControlPoint mediaControlPoint = this.mediaControlPoint;
            if (mediaControlPoint == null) {
                return;
            }
            String replyJson = mediaControlPoint.sendCommand(dlnaString, true);
            CastReplyMessage reply = CastReplyMessage.parse(replyJson);
            if (listener != null) {
                if (reply.getResultCode() == 0) {
                    String timeString = reply.getResultStr();
                    CastSession.getInstance().setPosition(TimeUtils.parseTimeToSeconds(timeString) * 1000);
                    listener.onQimoResult(QimoActionBaseResult.SUCCESS);
                } else {
                    listener.onQimoResult(QimoActionBaseResult.FAIL);
                }
            }
        }

        long endTime = System.currentTimeMillis();

    }

    /**
     * Send byte command to media control point
     *
     * @param action   send byte to media control point
     * @param listener These listeners respond to the result of the command
     */
    void sendByteCommand(byte action, IQimoResultListener listener) {
        AlogLogger.info("AMB_DLNA_Controller", "sendCommand: sent: " + action);
        new Thread(() -> sendByteCommandSync(action, listener)).start();
    }

    /**
     * Reads the field directly and calls the listener unconditionally, so callers must pass a
     * non-null listener and call only while a control point exists.
     */
    private void sendByteCommandSync(byte action, IQimoResultListener listener) {
        boolean replyJson = mediaControlPoint.sendByte(action);
        if (replyJson) {
            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
        } else {
            listener.onQimoResult(QimoActionBaseResult.FAIL);
        }
    }

    /**
     * Set connection listener
     */
    public void setConnectListener(ConnectionListener connectListener) {
        // Only one listener is held; setting a new one replaces the previous one, and passing null
        // turns off connection callbacks.
        AlogLogger.debug("AMB_DLNA_Controller", "registerDeviceConnectListener: " + connectListener);
        this.connectListener = connectListener;
    }

    /**
     * Connect to a device, set DMR Controller, send event to UI component
     */
    public synchronized void connectDevice(Device dev, DeviceSelectedListener listener, boolean success) {
        // synchronized covers only the creation of the thread; the connection work runs on the new
        // thread.
        new Thread(() -> connectDeviceSync(listener, dev, success)).start();
    }

    /**
     * DeviceSelected fires before the device is bound and connected. The success flag is passed
     * straight to connectListener and does not depend on the outcome of connect. The DMR
     * controller is built even when no control point exists; subscribeToEvents then returns early.
     */
    private void connectDeviceSync(DeviceSelectedListener listener, Device dev, boolean success) {
        MediaControlPoint mediaControlPoint = this.mediaControlPoint;
        if (mediaControlPoint != null) {
            if (listener != null)
                listener.DeviceSelected();
            mediaControlPoint.setDevice(dev, true);
            mediaControlPoint.connect();

            if (connectListener != null) {
                if (success) {
                    connectListener.onConnected(true);
                } else {
                    connectListener.onConnected(false);
                }
            }
        }

        stdDmrController = DmrControllerFactory.create(dev);
        DlnaController2.getInstance().setDmrController(stdDmrController);

        // Both flags are reset before CastActivity is notified and before events are subscribed,
        // so events from an earlier device cannot keep notLocalUri set.
        notLocalUri = false;
        localUriPlaying = false;
        CastActivity.onDeviceConnected();

        subscribeToEvents();
    }

    /**
     * Every failure path returns an empty string, which the event listener's isEmpty check treats
     * as "no state to handle".
     */
    private String getTransportState() {
        if (stdDmrController != null) {
            ActionResult transportState = stdDmrController.getTransportState();
            if (transportState != null) {
                AlogLogger.info("AMB_DLNA_Controller", "getTransportState() : " + transportState.isSuccess() + " , " +
                        transportState.getErrorCode());
                if (transportState.isSuccess() && transportState.getErrorCode() == 0) {
                    String transportStateValue = transportState.getValue();
                    AlogLogger.info("AMB_DLNA_Controller", (transportStateValue));
                    return transportStateValue;
                }
            } else {
                AlogLogger.info("AMB_DLNA_Controller", "getTransportState() return null");
            }
        } else {
            AlogLogger.info("AMB_DLNA_Controller", "mStdDmrController is null in getTransportState()");
        }
        return "";
    }

    /**
     * Compares the device's current URI with the url stored on CastSession's device. Neither flag
     * is cleared here, so after one mismatch every later event sends the stop message until the
     * next connectDeviceSync.
     */
    private void handlePlayingEvent() {
        if (stdDmrController == null) {
            AlogLogger.info("AMB_DLNA_Controller", "handlePlayingEvent() mStdDmrController is null");
            return;
        }

        ActionResult currentMediaUri = stdDmrController.getMediaUri();
        if (currentMediaUri != null) {
            AlogLogger.info("AMB_DLNA_Controller", (currentMediaUri.isSuccess() + " , " + currentMediaUri.getErrorCode() + " , " + currentMediaUri.getValue()));
            if (currentMediaUri.isSuccess() && currentMediaUri.getErrorCode() == 0) {
                if (CastSession.getInstance().getDevice() != null) {
                    // 比较设备正在播放的地址与本机推送的地址
                    if (currentMediaUri.getValue().equals(CastSession.getInstance().getDevice().url)) {
                        localUriPlaying = true;
                        AlogLogger.info("AMB_DLNA_Controller", ("local uri playing, " + localUriPlaying));
                    } else {
                        notLocalUri = true;
                        AlogLogger.info("AMB_DLNA_Controller", ("not local uri playing , stop " + notLocalUri));
                    }
                }
            }
        } else {
            AlogLogger.info("AMB_DLNA_Controller", "getMediaUri() return null");
        }
    }

    public void subscribeToEvents() {
        // Returns without subscribing when no control point exists.
        MediaControlPoint mediaControlPoint = this.mediaControlPoint;
        // A device must be bound and a DMR controller built first, because both are used when the
        // listener handles events.
        if (mediaControlPoint == null || mediaControlPoint.getCurrentDevice() == null || stdDmrController == null) {
            return;
        }
        if (eventListener != null) {
            mediaControlPoint.removeEventListener(eventListener);
        }
        // If the device has no AVTransport:1 service, transport is null: nothing is subscribed,
        // but the listener is still added.
        Service transport = mediaControlPoint.getCurrentDevice().getService("urn:schemas-upnp-org:service:AVTransport:1");
        eventListener = new EventListener() {
            @Override
			public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
                // The transport state is queried synchronously for each event, before the handler
                // is checked.
                String state = getTransportState();
                Handler mHandler = CastActivity.getUiHandler();
                AlogLogger.info("AMB_DLNA_Controller", (uuid + ", " + seq + ", " + varName + ", " + value));
                if (mHandler != null) {
                    handlePlayingEvent();
                    // notLocalUri takes priority and sends 111 whatever the state is; otherwise
                    // PLAYING sends 109, PAUSED_PLAYBACK sends 110, and any other state sends
                    // nothing. With no UI handler, the event is dropped, including the URI check.
                    if (notLocalUri) {
                        AlogLogger.info("AMB_DLNA_Controller", "not local url, send stop.");
                        mHandler.sendMessage(mHandler.obtainMessage(111));
                    } else if (!TextUtils.isEmpty(state)) {
                        switch (state) {
                            case "PLAYING":
                                mHandler.sendMessage(mHandler.obtainMessage(109));
                                break;
                            case "PAUSED_PLAYBACK":
                                mHandler.sendMessage(mHandler.obtainMessage(110));
                                break;
                        }
                    }
                }
            }
        };

        // The isSubscribed check avoids subscribing to the same service twice when this method
        // runs again.
        if (transport != null && !mediaControlPoint.isSubscribed(transport)) {
            mediaControlPoint.subscribe(transport);
        }

        mediaControlPoint.addEventListener(eventListener);
    }

    /**
     * To set current device to MediaControlPoint
     */
    public void setDevice(Device device) {
        // Returns at once; the binding and the new DMR controller appear later, on the worker
        // thread.
        new Thread(() -> setDeviceSync(device)).start();
    }

    /**
     * Runs on the caller's thread. Unlike connectDeviceSync, it does not connect, reset the URI
     * flags, notify the UI or subscribe to events.
     */
    public void setDeviceSync(Device device) {
        MediaControlPoint mediaControlPoint = this.mediaControlPoint;
        if(null != mediaControlPoint)
        {
            mediaControlPoint.setDevice(device, true);
        }
        stdDmrController = DmrControllerFactory.create(device);
        DlnaController2.getInstance().setDmrController(stdDmrController);
    }

    /**
     * To get current device
     */
    public Device getCurrentDevice() {
        // Requires a control point: before start has run, or after stop, this throws
        // NullPointerException.
        return mediaControlPoint.getCurrentDevice();
    }

    public String resolveUri(String uri) {
        if(null == uri)
            return "" ;
        String mBaseUri = uri.substring(0, uri.lastIndexOf("/"));
        String mControlURI = uri.substring(uri.lastIndexOf("/"));
        if (mediaControlPoint != null) {
            mediaControlPoint.disconnect();
            mediaControlPoint.setBaseUri(mBaseUri);
            return mediaControlPoint.resolveControlUri(mControlURI);
        } else {
            // Starts a control point synchronously on this thread, unlike start.
            startControlPoint();
            // This runs even if start() failed, because startControlPoint leaves the created
            // object in the field either way.
            mediaControlPoint.disconnect();
            mediaControlPoint.setBaseUri(mBaseUri);
            return mediaControlPoint.resolveControlUri(mControlURI);
        }
    }

    /**
     * Malformed JSON throws JsonSyntaxException to the caller; sendActionCommandSync catches it.
     */
    public GenApiResult<SyncPhoneJsonBean> parseSyncPhoneJson(String json) {
        Type type = new TypeToken<GenApiResult<SyncPhoneJsonBean>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Catches syntax errors itself and returns null, so callers need only a null check.
     */
    public GenApiResult<GetPositionJsonBean> parseGetPositionJson(String json) {
        Type type = new TypeToken<GenApiResult<GetPositionJsonBean>>() {
        }.getType();
        GenApiResult<GetPositionJsonBean> getPositionJsonBean = null;
        try {
            getPositionJsonBean = new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return getPositionJsonBean;
    }


}
