/*
 * Declares the result codes for a resource operation as a nested enum; the interface carries no
 * methods or constants beyond that enum.
 */
package com.iqiyi.amoeba.player;

public interface PlayerResources {

    public enum ResourceResult2 {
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
        RESOURCE_RESULT_FAIL_INNER
    };

}
