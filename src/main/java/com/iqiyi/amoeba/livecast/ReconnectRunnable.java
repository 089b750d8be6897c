/*
 * Watchdog that the service's reconnectHandler runs every 3 s while reconnecting is true. If the
 * stream is down, it restarts capture and counts successes. Each 4th tick that finds the stream up
 * forces a stop, so the next tick restarts it. Rescheduling ends once the runnable is cleared,
 * reconnecting turns false or 50 successful restarts are reached.
 */
package com.iqiyi.amoeba.livecast;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.velreren.qyrecorder.StreamFactory;

class ReconnectRunnable implements Runnable {
    LiveCastService service;
    @Override
    public void run() {
        try {
            if (service.reconnecting) {
                if (!service.recording && !StreamFactory.getInstance().isStarted()) {
                    int ret = service.restartCapture();
                    service.reconnectTimes += ret;
                    if(ret > 0) {
                        AlogLogger.info("AMB_CAST_LiveCastSvc", "test reconnect times:" + service.reconnectTimes);
                    }
                } else {
                    LiveCastService.stallCount++;
                    // With ticks every 3 s, a running stream is stopped about every 12 s until
                    // reconnectTimes reaches 50.
                    if(LiveCastService.stallCount >= 4 && service.reconnectTimes < 50) {
                        service.stopCapture();
                        LiveCastService.stallCount = 0;
                    }
                }
            }
        } catch (Exception e) {
            AlogLogger.error("AMB_CAST_LiveCastSvc", e.getMessage());
        } finally {
            if(service.reconnectRunnable != null && service.reconnecting && service.reconnectTimes < 50)
                service.reconnectHandler.postDelayed(this, 3000);
        }
    }
}
