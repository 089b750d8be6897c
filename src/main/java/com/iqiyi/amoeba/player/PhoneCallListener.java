/*
 * Receives telephony call-state changes, logs the idle, off-hook and ringing states, and passes
 * only the ringing state on to a single RingingListener callback. The callback is supplied through
 * setRingingListener and stored in a field. The ringing case reads that field directly, so it must
 * be set before the phone rings.
 */
package com.iqiyi.amoeba.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class PhoneCallListener extends PhoneStateListener {

    /**
     * The single receiver of ringing notifications; it stays null until setRingingListener is
     * called, because the constructor leaves it unset.
     */
    protected RingingListener ringingListener;

    public interface RingingListener {
        void onCallRinging();
    }

    public PhoneCallListener() {

    }

    @Override
    public void onCallStateChanged(int state, String ingcomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {// 电话挂断
                AlogLogger.debug("WanPhoneCallListener", "电话挂断...");
            }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK: {// 通话
                AlogLogger.debug("WanPhoneCallListener", "正在通话...");
            }
                break;
            case TelephonyManager.CALL_STATE_RINGING: {// 手机铃声响了
                AlogLogger.debug("WanPhoneCallListener", "电话响铃");
                ringingListener.onCallRinging();
            }
                break;
            default:
                break;
        }
        super.onCallStateChanged(state, ingcomingNumber);
    }

    public void setRingingListener(RingingListener listener) {
        ringingListener = listener;
    }

}
