/*
 * Returns a new list whose only element is the QosMonitor singleton; priorityTypes affects only
 * the list's initial capacity.
 */
package org.velreren.android.pingback.internal.queue;

import java.util.ArrayList;

import org.velreren.android.pingback.internal.qos.QosMonitor;

public class PingbackQueueFactory {
    public static ArrayList<PingbackQueue> createQueues(int priorityTypes) {
        ArrayList<PingbackQueue> queues = new ArrayList<>(priorityTypes + 2);
        queues.add(QosMonitor.getInstance());
        return queues;
    }
}
