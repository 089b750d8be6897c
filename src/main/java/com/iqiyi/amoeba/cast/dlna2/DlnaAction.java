/*
 * Turns cast controls into DMR command strings and hands them, with the caller's listener, to the
 * DlnaController singleton for sending. Each string is built by DmrFunction.buildCommand from a
 * table of DmrKey values. Play and pause take another route, through DlnaController2, which calls
 * the renderer on its own thread and reports SUCCESS or FAIL. Position requests go through
 * DlnaController.requestPosition, and speed changes fail at once.
 */
package com.iqiyi.amoeba.cast.dlna2;

import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.listener.SessionQimoResultListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrKey;
import com.iqiyi.sdk.cast.dlna.media.MediaType;

import java.util.Hashtable;

/**
 * Builds DMR commands for the DLNA protocol and hands them to the controllers.
 */
public class DlnaAction {

    /**
     * Package-private, so instances are created only from within this package.
     */
    DlnaAction() {
    }

    public void castPushVideo(CastVideo video, IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "DLNA ActionProcessor castPushVideo");
        Hashtable<DmrKey, String> table = new Hashtable<>();
        // When the video or its URL is null the method only logs, so nothing is sent and the
        // listener is never called.
        if(video != null && video.url != null) {
            table.put(DmrKey.Path, video.url);
            table.put(DmrKey.Title, video.title);
            table.put(DmrKey.MediaType, MediaType.VIDEO.name());
            String dmrcmd = DmrFunction.buildCommand(DmrFunction.PUSHURL, table);
            DlnaController.getInstance().sendDlnaCommand(dmrcmd, listener);
        }else
            AlogLogger.debug("AMB_DLNA_DlnaAction", "castPushVideo : video or video.url is null");
    }

    /**
     * Expects a non-null video, since its fields are read without a check; the command goes out
     * through sendCommandWithData together with the caller's id and session listener.
     */
    public void castPushVideo(CastVideo video, SessionQimoResultListener listener, String id) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "DLNA ActionProcessor castPushVideo");
        Hashtable<DmrKey, String> table = new Hashtable<>();
        table.put(DmrKey.Path, video.url);
        table.put(DmrKey.Title, video.title);
        table.put(DmrKey.MediaType, MediaType.VIDEO.name());
        String dmrcmd = DmrFunction.buildCommand(DmrFunction.PUSHURL, table);
        DlnaController.getInstance().sendCommandWithData(dmrcmd, listener, id);
    }

    public void castPlay(IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "DLNA ActionProcessor castPlay");
        DmrFunction.buildCommand(DmrFunction.PLAY, null);
        // The result reaches the listener later, from a background thread started by
        // DlnaController2.
        DlnaController2.getInstance().checkPlayingAsync(listener);
    }

    public void castPause(IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "DLNA ActionProcessor castPlay");
        DmrFunction.buildCommand(DmrFunction.PAUSE, null);
        DlnaController2.getInstance().checkPausedAsync(listener);
    }

    public void castSeek(int seekTo, IQimoResultListener listener) {
        // The caller passes milliseconds and the renderer takes whole seconds, so integer division
        // truncates: 90500 becomes 90.
        int toSecond = seekTo / 1000;
        AlogLogger.debug("AMB_DLNA_DlnaAction", "castSeek");
        Hashtable<DmrKey, String> table = new Hashtable<>();
        table.put(DmrKey.PositionInSecond, String.valueOf(toSecond));
        String dmrcmd = DmrFunction.buildCommand(DmrFunction.SEEK, table);
        DlnaController.getInstance().sendDlnaCommand(dmrcmd, listener);
    }

    public void castGetPosition(IQimoResultListener listener) {
        String dmrcmd = DmrFunction.buildCommand(DmrFunction.GETPOSITION, null);
        DlnaController.getInstance().requestPosition(dmrcmd, listener);
    }

    public void castGetInfo(IQimoResultListener listener) {

    }

    public void castStop(IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "castStop");
        String dmrcmd = DmrFunction.buildCommand(DmrFunction.STOP, null);
        DlnaController.getInstance().sendDlnaCommand(dmrcmd, listener);
    }

    /**
     * Standard renderers take no speed command, so the listener is told the action failed.
     */
    public void castSetSpeed(IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "castSetSpeed not supported by DLNA renderer");
        listener.onQimoResult(QimoActionBaseResult.FAIL);
    }

    public void castSetVolume(int volume, IQimoResultListener listener) {
        AlogLogger.debug("AMB_DLNA_DlnaAction", "castSetVolume");
        Hashtable<DmrKey, String> table = new Hashtable<>();
        // The volume is passed unchanged as the percentage string, for example 35 becomes "35"; no
        // range is enforced here.
        table.put(DmrKey.Percentage, String.valueOf(volume));
        String dmrcmd = DmrFunction.buildCommand(DmrFunction.SETVOLUME, table);
        DlnaController.getInstance().sendDlnaCommand(dmrcmd, listener);
    }
}
