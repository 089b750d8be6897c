// Stand-in for the listener type of the NetDoc network-diagnosis SDK (com.netdoc, native
// libnetdoctor_safeshield), which cannot be had here. NetDocConnector calls it while it runs a check.
package com.netdoc;

public abstract class NetDocDetectListener {
    /** Progress of the running check, from 0 to 1. */
    protected abstract void onProgressChanged(float progress);

    /** The check is over; result is its JSON report. */
    protected abstract void onFinished(String result);
}
