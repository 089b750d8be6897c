/*
 * Callback interface for resource, peer and transfer events. It is registered through
 * AmoebaClient.addEventListener, which forwards it to WifiDirectManager's resource listeners on
 * the service thread. Every method has an empty default body, so an implementation overrides only
 * the events it needs and ignores the rest. ResourceResult2 is the outcome type for onResult,
 * onPeerResult and onComplete, and is also the type AmoebaClient.cancelFileList takes. LiveError
 * is the value that setPanelState receives.
 */
package com.iqiyi.amoeba.sdk.listener;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;

public interface EventListener2 {

    enum ResourceResult2 {
        RESOURCE_RESULT_SUCCESS,
        RESOURCE_RESULT_USER_REJECT,
        RESOURCE_RESULT_TRASMIT_REJECT,
        RESOURCE_RESULT_USER_CANCEL,
        RESOURCE_RESULT_FAIL_FREE_SPACE,
        RESOURCE_RESULT_FAIL_FILE,
        RESOURCE_RESULT_FAIL_NETWORK,
        RESOURCE_RESULT_MESSAGE_SENT,
        RESOURCE_RESULT_WEB_CANCEL,
        RESOURCE_RESULT_FAIL_WEBUPLOAD,
        RESOURCE_RESULT_FAIL_INNER,
    }

    enum LiveError {
        LIVE_ERROR_TIMEOUT,
        LIVE_ERROR_USING,
    }

    default void setPanelState(LiveError error){

    }

    default void onResult(String networkName, String connectAddress, ResourceResult2 success){

    }

    default void onDeviceInfo(AmoebaDevice device){

    }

    default void onDeviceUpdate(ShareRequest request){

    }

    default void onDeviceLost(ShareRequest request){

    }

    default void onPeerUpdate(ResourceData data){

    }

    default void onPeerLost(ResourceData nearby){

    }

    default void onPeerMessage(ResourceData data, String message){

    }

    default void onPeerResult(ResourceData data, ResourceResult2 result){

    }


    default void onTransferProgress(Object server,String name, long currentBytes, long totalBytes){

    }
    default void onTransferDone(CommonDevice device){

    }

    default void onTransferUpdate(CommonDevice transmite){

    }

    default void onProgress(Object source, ShareRequest request, long already, long total, int speed){

    }

    default void onComplete(Object source, ShareRequest request, ResourceResult2 result){

    }
}
