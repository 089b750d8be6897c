/*
 * Combines a video WebM file and an audio WebM file into one output WebM through KakuWebmMuxer and
 * relays its events to a WebmMuxListener. The constructor calls PlaybackEngine.loadPuma the first
 * time a WebmMuxer is constructed in the process, then creates the muxer. startMux registers the
 * relay handler, opens the three files and starts muxing, returning false at the first failed
 * step.
 */
package com.iqiyi.amoeba.player.webm;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.PlaybackEngine;
import com.dorbenia.webmmuxer.IKakuWebmMuxerHandler;
import com.dorbenia.webmmuxer.KakuWebmMuxer;

public class WebmMuxer {
    KakuWebmMuxer muxer = null;
    /**
     * Static, so loadPuma runs for the first constructed instance only; the flag becomes true once
     * that call returns.
     */
    static boolean initialized = false;

    public WebmMuxer() {
        if (!initialized) {
            PlaybackEngine.loadPuma();
            initialized = true;
        }
        try {
            // If construction throws, muxer stays null and every startMux call returns false.
            muxer = new KakuWebmMuxer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean startMux(String videoWebmFileName, String audioWebmFileName,
                            String outputWebmFileName, WebmMuxListener listener) {
        AlogLogger.debug("AMB_UTIL_AmbWebmMuxer", "startMux: "
                + "videoWebmFileName: " + videoWebmFileName
                + ", audioWebmFileName: " + audioWebmFileName
                + ", outputWebmFileName: " + outputWebmFileName);
        if (null == muxer) {
            AlogLogger.error("AMB_UTIL_AmbWebmMuxer", "startMux: init failed!");
            return false;
        }
        // The handler is registered before Open and Start. Each callback checks the listener, so a
        // null listener just drops events.
        muxer.RegisterHandler(new IKakuWebmMuxerHandler() {
            @Override
            public void OnMuxProgress(int progress, int time) {
                if (null != listener) {
                    listener.onProgress(progress, time);
                }
            }

            @Override
            public void OnMuxComplete() {
                if (null != listener) {
                    listener.onComplete();
                }
            }

            @Override
            public void OnMuxError(int code) {
                if (null != listener) {
                    listener.onError(code);
                }
            }
        });
        AlogLogger.debug("AMB_UTIL_AmbWebmMuxer", "startMux: " + "Open");
        // Open takes the output file first, then video, then audio, unlike startMux's parameter
        // order.
        if (!muxer.Open(outputWebmFileName, videoWebmFileName, audioWebmFileName)) {
            AlogLogger.error("AMB_UTIL_AmbWebmMuxer", "startMux: open failed: "
                    + "videoWebmFileName: " + videoWebmFileName
                    + ", audioWebmFileName: " + audioWebmFileName
                    + ", outputWebmFileName: " + outputWebmFileName);
            return false;
        }
        AlogLogger.info("AMB_UTIL_AmbWebmMuxer", "startMux: " + "Start");
        // Start's result is returned as is. Progress, completion and error codes reach the caller
        // only through the listener.
        return muxer.Start();
    }
}
