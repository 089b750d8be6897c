package com.iqiyi.amoeba;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.listener.SystemListener;

/**
 * Global singleton representing the current file-transfer state.
 * Tracks the transfer step, the service status, cancellation flags and the connection mode.
 */
public class TransferState {
    /**
     * True when the current transfer was cancelled by this device.
     */
    private boolean wasCancelledByUs = false;

    /**
     * True when a transfer was cancelled before any file data was sent.
     */
    private boolean wasCancelledAtStartup = false;

    private TransferStep currentStep = TransferStep.IDLE;
    private InitStatus initStatus = InitStatus.INIT;
    /**
     * The connection mode stays ON until setConnectionMode is called.
     */
    private SystemListener.WifiState wifiState = SystemListener.WifiState.ON;
    private boolean hmsOff = false;


    /**
     * Gets the current WiFi connection mode preference.
     *
     * @return The current WiFi connection mode
     */
    public SystemListener.WifiState getConnectionMode() {
        return wifiState;
    }

    /**
     * Sets the WiFi connection mode preference.
     *
     * @param mode The WiFi connection mode to set
     */
    public void setConnectionMode(SystemListener.WifiState mode) {
        wifiState = mode;
    }

    /**
     * "TransferState" singleton object reference.
     */
    private static TransferState INSTANCE;

    public static TransferState getInstance() {
        // Created lazily on first use and kept for the life of the process.
        if (INSTANCE == null) {
            INSTANCE = new TransferState();
        }

        return INSTANCE;
    }

    /**
     * Reads {@code wasCancelledByUs} and resets it to false.
     *
     * @return the stored value prior to reset
     */
    public boolean wasCancelledByUs() {
        // Read-and-clear: only the first caller after setCancellationReason sees true; later calls
        // return false until it is set again.
        boolean result = wasCancelledByUs;
        wasCancelledByUs = false;
        AlogLogger.debug("AMB_TRANS_AmoebaAppTransState", "selfCancelled: " + result);
        return result;
    }

    /**
     * Reads {@code wasCancelledAtStartup} and resets it to false.
     *
     * @return the stored value prior to reset
     */
    public boolean wasCancelledAtStartup() {
        // Same read-and-clear rule as wasCancelledByUs.
        boolean result = wasCancelledAtStartup;
        wasCancelledAtStartup = false;
        AlogLogger.debug("AMB_TRANS_AmoebaAppTransState", "cancelledBeforeSending: " + result);
        return result;
    }

    /**
     * Sets cancellation reason flags.
     *
     * @param cancelledByUs     true when this device initiated the cancellation
     * @param cancelledAtStartup true when cancelled before any data was sent
     */
    public void setCancellationReason(boolean cancelledByUs, boolean cancelledAtStartup) {
        this.wasCancelledByUs = cancelledByUs;
        this.wasCancelledAtStartup = cancelledAtStartup;
        AlogLogger.debug("AMB_TRANS_AmoebaAppTransState", "selfCancelled: " + cancelledByUs + ", cancelledBeforeSending: " + cancelledAtStartup);
    }

    /**
     * Gets the current transfer step.
     *
     * @return The current transfer step
     */
    public TransferStep getState() {
        return currentStep;
    }

    /**
     * Sets the current transfer step; the screen is kept on while the step is not IDLE.
     *
     * @param step The new transfer step to set
     */
    public void setState(TransferStep step) {
        AlogLogger.debug("AMB_TRANS_AmoebaAppTransState", "set current state: " + step);
        currentStep = step;

        // Requires AmoebaApplication.initApp to have assigned the instance; before that
        // getInstance returns null.
        AmoebaApplication app = AmoebaApplication.getInstance();
        // Any non-IDLE step keeps the screen on; returning to IDLE releases it.
        app.setkeepScreenOn(step != TransferStep.IDLE);
    }

    /**
     * Gets the initialization status of the transfer service.
     *
     * @return The current initialization status
     */
    public InitStatus getStatus() {
        return initStatus;
    }

    /**
     * Sets the initialization status and updates the status bar colour to match.
     *
     * @param status The new initialization status to set
     */
    public void setStatus(InitStatus status) {
        // Only SUCCESS selects the accent status bar; every other status, including INIT and
        // TURING_ON, selects grey.
        if (status == InitStatus.SUCCESS) {
            AmoebaApplication.getInstance().setHasReceiveTarget(true);
        } else {
            AmoebaApplication.getInstance().setHasReceiveTarget(false);
        }

        this.initStatus = status;


    }

    /**
     * Sets whether the user turned HMS Nearby off in this run.
     *
     * @param value True when HMS Nearby was turned off, false otherwise
     */
    public void setHmsOff(boolean value) {
        hmsOff = value;
    }

    /**
     * Checks whether the user turned HMS Nearby off in this run.
     *
     * @return True if HMS Nearby was turned off, false otherwise
     */
    public boolean isHmsOff() {
        return hmsOff;
    }

    /**
     * Enumeration of initialization states for the transfer service.
     */
    public enum InitStatus {
        /** Wifi Transfer service is turned off. */
        OFF,

        /** Wifi Transfer service is in the process of turning on. */
        TURING_ON,

        /** Wifi Transfer service is initializing. */
        INIT,

        /** Wifi Transfer service has been initialized successfully. */
        SUCCESS,

        /** Wifi Transfer service initialization failed. */
        FAIL
    }

    /**
     * Enumeration of active transfer states.
     */
    public enum TransferStep {
        /** No transfer in progress. */
        IDLE,

        SCANNING,

        SENDING,
        RECEIVING;

        /**
         * Checks whether the state is either IDLE or SCANNING.
         *
         * @return True if the state is IDLE or SCANNING, False otherwise
         */
        public boolean isIdleOrScanning() {
            // SENDING and RECEIVING return false.
            return this == IDLE || this == SCANNING;
        }
    }
}
