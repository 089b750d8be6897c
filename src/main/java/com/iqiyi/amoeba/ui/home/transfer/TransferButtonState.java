/*
 * Button states for setPanelState; RECEIVING and DISENABLED make canSend false.
 */
package com.iqiyi.amoeba.ui.home.transfer;

public enum TransferButtonState {
    ENABLED, PERMISSION_DENIED, RECEIVING, DISENABLED
}
