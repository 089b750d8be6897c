/*
 * Callbacks the progress panel uses to fold or unfold, stop, or report an opened player.
 */
package com.iqiyi.amoeba.progress;

public interface ProgressListener {
    enum PanelState {NONE, UNFOLDED, FOLDED}

    void setPanelState(PanelState state);
    void requestStop(boolean closePanel);
    void onPlayerOpened();
}
