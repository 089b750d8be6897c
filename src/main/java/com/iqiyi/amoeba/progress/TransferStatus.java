/*
 * The transfer state of each file, each with a fixed integer code from 0 to 5.
 */
package com.iqiyi.amoeba.progress;

public enum TransferStatus {
    STATUS_WAITING(0), STATUS_TRANSMITTING(1), STATUS_SUCCESS(2),
    STATUS_PAUSED(3), STATUS_CANCELED(4), STATUS_FAILED(5);

    public int code;

    TransferStatus(int code) {
        this.code = code;
    }
}
