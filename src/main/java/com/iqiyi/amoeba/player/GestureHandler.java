package com.iqiyi.amoeba.player;

import android.graphics.drawable.Drawable;

import com.iqiyi.amoeba.common.data.DownloadTask;

/**
 * Receives the actions of the player's "more" menu (PlayerMenuPopup); PlayerActivity implements it.
 */
public interface GestureHandler {

    void onTransferShare(DownloadTask task, int position, Drawable icon);

    void onMySharingChanged();

    /** Returns false when the current source cannot be shared. */
    boolean onInternetShare();

    void onAbRepeat();

    /** Returns the new Dolby state. */
    boolean toggleDolby();

    /** Returns the new subwoofer state. */
    boolean toggleSubwoofer();

    void togglePlayInBackground();

    void showTrack();

    void showSubtitle();

    void showTimer();

    void onFavoriteChanged(DownloadTask task, int position);

    /** Flips the stored note switch. */
    void toggleNote();
}
