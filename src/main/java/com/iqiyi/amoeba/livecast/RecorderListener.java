/*
 * Translates status and error callbacks from the StreamFactory streaming engine into Android
 * Handler messages for a UI. The constructor registers two listeners with the StreamFactory
 * singleton; setHandler() later supplies the target Handler, which is held weakly. Known info and
 * error ids are sent, when a handler is alive, as a Message whose what is msgId and whose obj is
 * either text or the extra code. Callbacks return true when they recognized the message and false
 * to leave it to outer handling.
 */
package com.iqiyi.amoeba.livecast;

import android.os.Handler;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamFactory;

import java.lang.ref.WeakReference;

public class RecorderListener {
    /**
     * Starts as an empty reference, so get() returns null rather than throwing before
     * setHandler(); being weak, it does not keep the Handler reachable.
     */
    private WeakReference<Handler> handlerRef = new WeakReference<>(null);

    //关于播放器错误/信息监听的代码
    private IStreamListener.OnInfoListener infoListener = new IStreamListener.OnInfoListener() {
        // Handles only LIVE_MSG_INFO messages; other types and unknown ids return false, and known
        // ids return true even when no handler is alive.
        @Override
        public boolean onInfo(int msgType, int msgId, String msgExtra) {

            if (msgType != IStreamListener.LIVE_MSG_INFO)
                return  false;

            // Fetched once per callback; null means setHandler() was never called or the Handler
            // has been collected.
            Handler handler = handlerRef.get();
            switch(msgId){
                // The extra text gets a trailing space appended, e.g. a null msgExtra arrives as
                // the text null followed by a space.
                case IStreamListener.LIVE_MSG_INFO_CONNECTED:
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra + " "));
                    break;
                case IStreamListener.LIVE_MSG_INFO_DISCONNECTED: //流停止
                    AlogLogger.debug("AMB_CAST_RecorderListener", "直播任务已停止");
                    // Only this case has a fallback: with no handler, the status listener from
                    // CastPrefs is told instead.
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, "stream disconnected"));
                    else {
                        AlogLogger.debug("AMB_CAST_RecorderListener","直播任务已停止  handle ui  null!");
                        if(CastPrefs.getStatusListener() != null){
                            // The status is stored before the call so handleLiveCastStatus() can
                            // read the id from CastPrefs.status.
                            CastPrefs.status = msgId;
                            CastPrefs.getStatusListener().handleLiveCastStatus();
                        }
                    }
                    break;
                // Logged and forwarded with a fixed text rather than the engine's extra text.
                case IStreamListener.LIVE_MSG_INFO_STREAM_UNPUBLISH:
                    AlogLogger.debug("AMB_CAST_RecorderListener", "直播流已断开");
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, "stream stoped"));
                    break;
                // Sent without logging, with the engine's extra text as obj.
                case IStreamListener.LIVE_MSG_INFO_SEND_1FRAME:
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra));
                    break;
                // The network-quality cases here and below each log a warning with the extra text
                // appended and forward that text unchanged.
                case IStreamListener.LIVE_MSG_INFO_NET_POOR2G:
                    AlogLogger.warn("AMB_CAST_RecorderListener", "主播网络速度太差了，画面卡顿不怎么动，网络可能随时断开哦"+msgExtra);
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra));
                    break;
                case IStreamListener.LIVE_MSG_INFO_NET_POOR3G:
                    AlogLogger.warn("AMB_CAST_RecorderListener", "主播网络速度不给力，造成直播视频卡顿"+msgExtra);
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra));
                    break;
                case IStreamListener.LIVE_MSG_INFO_QOS_POOR:
                    AlogLogger.warn("AMB_CAST_RecorderListener", "主播网络速度不给力，造成直播视频卡顿"+msgExtra);
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra));
                    break;
                case IStreamListener.LIVE_MSG_INFO_NET_RECOVER:
                    AlogLogger.warn("AMB_CAST_RecorderListener", "主播卡顿已恢复正常"+msgExtra);
                    if(null != handler)
                        handler.sendMessage(handler.obtainMessage(msgId, msgExtra));
                    break;
                // Unknown ids are logged and left to outer handling; nothing is sent.
                default:
                    AlogLogger.warn("AMB_CAST_RecorderListener", "unknown LIVE_MSG_INFO ID:" + msgId);
                    return  false;
            }

            return  true;
        }
    };


    /**
     * Routes by message type: errors and transfer notices go to their own handlers, and any other
     * type returns false at once.
     */
    private IStreamListener.OnErrorListener errorListener = new IStreamListener.OnErrorListener() {
        @Override
        public boolean onError(int msgType, int msgId, int extraCode, String msgMessage) {

            switch (msgType) {
                case IStreamListener.LIVE_MSG_ERROR:
                    if(false == handleLivepushMsg(msgType, msgId, extraCode, msgMessage))
                        return  false;
                    break;
                case IStreamListener.LIVE_MSG_TRANSFER:
                    if(false == handleLivepushMsgTransferPreprocess(msgType, msgId, extraCode, msgMessage))
                        return  false;
                    break;
                default://不是目标消息，交由外层处理
                    return  false;
            }

            return  true;
        }
    };

    /**
     * Each known error id is logged and forwarded when a handler is alive; unknown ids return
     * false.
     */
    private boolean handleLivepushMsg(int msgType, int msgId, int extraCode, String msgMessage) {
        Handler handler = handlerRef.get();

        switch(msgId) {
            case IStreamListener.LIVE_MSG_ERROR_SCREEN_CAPTURE://录屏直播错误

                AlogLogger.error("AMB_CAST_RecorderListener", "录屏直播错误,  " + msgId + " extra_error_code: " + extraCode + " errorLog:"+msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            case IStreamListener.LIVE_MSG_ERROR_STREAM_CONNECT:
            {
                // One specific extra code gets its own log line; both branches forward the same
                // message.
                if (extraCode == -2147483647) {
                    AlogLogger.warn("AMB_CAST_RecorderListener", "推流名称重复,导致启动直播connect失败：" + msgId + ",extra_error_code:" + extraCode);
                } else {
                    AlogLogger.warn("AMB_CAST_RecorderListener", "启动直播connect失败：" + msgId + ",extra_error_code:" + extraCode);
                }

                // Sent with the boxed int extraCode as obj, not the message text, so the receiver
                // must check the obj type.
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, extraCode));
                break;
            }
            case IStreamListener.LIVE_MSG_ERROR_STREAM_RUN:
                AlogLogger.warn("AMB_CAST_RecorderListener", "直播中推流失败" + msgId + ",extra_error_code:" + extraCode);

                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            // The audio and storage cases forward the engine's message text after an error-level
            // log.
            case IStreamListener.LIVE_MSG_ERROR_AUDIO:
                AlogLogger.error("AMB_CAST_RecorderListener", "直播需要开启录音权限" + msgId + "extra_error_code:" + extraCode);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            case IStreamListener.LIVE_MSG_ERROR_WRITE_STORAGE:
                AlogLogger.error("AMB_CAST_RecorderListener", "直播需要SD卡读写权限" + msgId + "extra_error_code:" + extraCode);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            // Like a connect failure, this forwards extraCode as obj instead of the message text.
            case IStreamListener.LIVE_MSG_ERROR_LIVE_PUBLISH:
                AlogLogger.error("AMB_CAST_RecorderListener", "livepublish库回调的错误消息:" + msgId + "extra_error_code:" + extraCode + msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, extraCode));
                break;
            // Both the retry-interval and repeated-start errors forward the engine text, leaving
            // any retry to the receiver.
            case IStreamListener.LIVE_MSG_ERROR_RECORD_INTERVAL:
                AlogLogger.error("AMB_CAST_RecorderListener", "正在停止上次的直播，请稍候两秒重试" + msgId + "extra_error_code:" + extraCode + msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            case IStreamListener.LIVE_MSG_ERROR_RECORD_START:
                AlogLogger.error("AMB_CAST_RecorderListener", "重复启动直播" + msgId + "extra_error_code:" + extraCode + msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            // Render and encoding errors log the extra code and text together before forwarding
            // the text.
            case IStreamListener.LIVE_MSG_ERROR_RENDER:
                AlogLogger.error("AMB_CAST_RecorderListener", "视频渲染错误，可能黑屏 " + msgId + " extra_error_code:" + extraCode + " errorLog:" + msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
            case IStreamListener.LIVE_MSG_ERROR_ENCODING:
                AlogLogger.error("AMB_CAST_RecorderListener", "主播端编码器错误， " + msgId + " extra_error_code:" + extraCode + " errorLog:" + msgMessage);
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                break;
             // Logged at warning level like the connect and run failures, unlike the error-level
             // cases above.
             case IStreamListener.LIVE_MSG_ERROR_STREAM_START:
                 AlogLogger.warn("AMB_CAST_RecorderListener", "启动直播start失败：" + msgId + ",extra_error_code:" + extraCode);
                 if(null != handler)
                     handler.sendMessage(handler.obtainMessage(msgId, msgMessage));
                 break;

            default://不是目标消息， 交由外层
                AlogLogger.warn("AMB_CAST_RecorderListener", "unknown LIVE_MSG_ERROR ID:" + msgId);
                return  false;
        }

        return  true;
    }


    /**
     * Transfer notices are only logged and never reach the handler; they return true only for the
     * two known ids.
     */
    private boolean handleLivepushMsgTransferPreprocess(int msgType, int msgId, int extraCode, String msgMessage) {
          switch(msgId) {

            case IStreamListener.LIVE_MSG_onStreamConnected:
                AlogLogger.debug("AMB_CAST_RecorderListener", "直播流connect消息,已连接URL："+msgMessage);
                break;

             case IStreamListener.LIVE_MSG_onStreamPublished:
                 AlogLogger.debug("AMB_CAST_RecorderListener", "直播流start消息："+msgMessage);
                 break;

             default://不是目标消息， 交由外层
                 AlogLogger.warn("AMB_CAST_RecorderListener", "unknown LIVE_MSG_TRANSFER ID:"+msgId);
                 return  false;
        }

        return  true;
    }


    /**
     * Listeners are registered before setHandler() can run. A callback arriving before then finds
     * no handler.
     */
    public RecorderListener(){
        StreamFactory.getInstance().setOnErrorListener(errorListener);
        StreamFactory.getInstance().setOnInfoListener(infoListener);
    }

    /**
     * Replacing the reference redirects all later callbacks; passing null makes them behave as if
     * no handler were set.
     */
    public void setHandler(Handler ui){
        handlerRef = new WeakReference<>(ui);
    }

}
