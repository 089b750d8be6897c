/*
 * Gives IPingbackMonitor empty bodies for every lifecycle callback, so a monitor overrides only
 * the events it watches. getName is not implemented here, so each concrete subclass must supply
 * it.
 */
package org.velreren.android.pingback.internal.monitor;

import java.util.List;

import org.velreren.android.pingback.PbTrigger;
import org.velreren.android.pingback.Pingback;

abstract class AbstractPingbackMonitor implements IPingbackMonitor {
    @Override
    public void beforeSend(List<Pingback> pingbacks) {
    }
    
    @Override
    public void onAdd(Pingback pingback) {
    }

    @Override
    public void onHandlePingback(Pingback pingback, PbTrigger trigger) {
    }

    @Override
    public void onSuccess(List<Pingback> pingbacks) {
    }

    @Override
    public void onFailure(List<Pingback> pingbacks) {
    }

    @Override
    public void onDiscard(Pingback pingback, int reason) {
    }
    
    @Override
    public void onRetry(Pingback pingback, int retryCount) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }
}
