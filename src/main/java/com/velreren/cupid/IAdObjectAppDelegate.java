/*
 * Receives slot-ready, ad-ready and slot-failure notifications for registered slots.
 */
package com.velreren.cupid;

public interface IAdObjectAppDelegate {
    void OnSlotReady(int adSlotId);
    void OnAdReady(int adId);
    void OnSlotFailed(int adSlotId, int error);
}
