/*
 * Receives network lists, P2P and Wi-Fi state changes and Wi-Fi info. It is registered through
 * AmoebaClient.addSystemListener, which forwards it to WifiDirectManager on the service thread.
 * onWifiStateChanged and setPanelState are optional defaults.
 */
package com.iqiyi.amoeba.sdk.listener;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ShareSettings;

import java.util.ArrayList;

public interface SystemListener {
    void onNetworkList(ArrayList<AmoebaDevice> result);

    void onP2pStateChanged(P2pState state, AmoebaDevice device);

    default void onWifiStateChanged(WifiState originState, WifiState currentState){

    }

    void onWifiInfo(ShareSettings settings);

    default void setPanelState(LocationPermission locationPermission){

    }

    enum P2pState {
        WIFI_P2P_STATE_DISABLED,
        WIFI_P2P_STATE_ENABLED
    }

    enum WifiState {
        TURING_OFF,
        OFF,
        TURING_ON,
        ON;

        /**
         * TURING_ON counts as on, so a radio that is still switching on already reports true,
         * while TURING_OFF counts as off.
         */
        public boolean isOn() {
            return this == TURING_ON || this == ON;
        }
    }

    enum LocationPermission{
        HMS_LOCATION_PERMISSION
    }
}
