/*
 * Creates the list of built-in monitors: a new PingbackFrequencyMonitor, followed by the shared
 * QosMonitor instance.
 */
package org.velreren.android.pingback.internal.monitor;

import java.util.ArrayList;

import org.velreren.android.pingback.internal.qos.QosMonitor;

public class Monitors {
    private Monitors() {
    }

    public static ArrayList<IPingbackMonitor> init(int userProvidedMonitorNum) {
        // The capacity leaves room for the user's monitors plus the two built-ins, e.g. 3 user
        // monitors gives capacity 5.
        ArrayList<IPingbackMonitor> monitors = new ArrayList<>(userProvidedMonitorNum + 2);
        monitors.add(new PingbackFrequencyMonitor());
        monitors.add(QosMonitor.getInstance());
        return monitors;
    }
}
