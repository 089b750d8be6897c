/*
 * Robolectric shadow standing in for the channel of the phone's Wi-Fi Direct radio (a device), beside
 * ShadowWifiP2pRadio. The host's channel is bound to no system service, so closing it has nothing to
 * release; the app opens a new one on its next start.
 */
package standin.wifip2p;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WifiP2pManager.Channel.class)
public class ShadowWifiP2pChannel {
    @Implementation
    protected void close() {
    }
}
