/*
 * Robolectric shadow standing in for the phone's Wi-Fi Direct radio (a device). Robolectric's own
 * WifiP2pManager shadow answers groups and connection info but leaves peer and service discovery to
 * the framework code, which needs the system service and throws. Here every discovery request
 * succeeds at once and no peer is ever found: the tests meet their peers over loopback.
 */
package standin.wifip2p;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        if (listener != null) {
            listener.onPeersAvailable(new WifiP2pDeviceList());
        }
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info,
            WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
            WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
            WifiP2pManager.DnsSdServiceResponseListener serviceListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
    }
}
