/*
 * Stand-in for org.cybergarage.util.ListenerList of the CyberLink UPnP library (no registry package):
 * a vector of listeners that ignores a listener added twice.
 */
package org.cybergarage.util;

import java.util.Vector;

public class ListenerList extends Vector<Object> {
    @Override
    public synchronized boolean add(Object obj) {
        if (contains(obj)) {
            return false;
        }
        return super.add(obj);
    }
}
