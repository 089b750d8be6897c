/*
 * Runs the renderer's play and pause actions through a shared StdDmrController, on a new thread
 * for each request, and turns the outcome into SUCCESS or FAIL for the listener. The controller
 * must be supplied through setDmrController before either action can reach the renderer.
 */
package com.iqiyi.amoeba.cast.dlna2;

import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.dlna.control.StdDmrController;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

public class DlnaController2 {

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so exactly one
     * instance is ever created.
     */
    private static class InstanceHolder {
        private static DlnaController2 instance = new DlnaController2();
    }

    private StdDmrController dmrController;

    private DlnaController2() {
    }

    public static DlnaController2 getInstance() {
        return InstanceHolder.instance;
    }

    public void setDmrController(StdDmrController dmrController) {
        this.dmrController = dmrController;
    }

    public void checkPlayingAsync(IQimoResultListener listener) {
        // Each call starts a new thread, so the listener is invoked on that thread rather than on
        // the caller's.
        new Thread(()->checkPlaying(listener)).start();
    }

    private void checkPlaying(IQimoResultListener listener) {
        // Without a controller the request is dropped after logging, and the listener gets no
        // result at all.
        if (dmrController == null) {
            AlogLogger.error("AMB_DLNA_ServiceProxy", "dlnaPlay: mStdDmrController is null");
            return;
        }
        ActionResult result = dmrController.play();
        // A null result counts as failure, the same as an unsuccessful one.
        if (result != null && result.isSuccess()) {
            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
        } else {
            listener.onQimoResult(QimoActionBaseResult.FAIL);
        }
    }

    public void checkPausedAsync(IQimoResultListener listener) {
        new Thread(()->checkPaused(listener)).start();
    }

    private void checkPaused(IQimoResultListener listener) {
        if (dmrController == null) {
            AlogLogger.error("AMB_DLNA_ServiceProxy", "dlnaPause: mStdDmrController is null");
            return;
        }
        ActionResult result = dmrController.pause();
        if (result != null && result.isSuccess()) {
            listener.onQimoResult(QimoActionBaseResult.SUCCESS);
        } else {
            listener.onQimoResult(QimoActionBaseResult.FAIL);
        }
    }
}
