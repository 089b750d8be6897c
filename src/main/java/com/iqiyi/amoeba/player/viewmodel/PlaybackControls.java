package com.iqiyi.amoeba.player.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.List;

/**
 * Playlist state of the player, shared by every player instance: the list, the current item, the
 * repeat and autoplay modes, observed by the player screen.
 */
public class PlaybackControls extends ViewModel {

    public static final MutableLiveData<List<DownloadTask>> playlistState = new MutableLiveData<>();
    public static final MutableLiveData<DownloadTask> currentItemState = new MutableLiveData<>();
    public static final MutableLiveData<Integer> repeatModeState = new MutableLiveData<>();
    public static final MutableLiveData<Boolean> autoPlayState = new MutableLiveData<>();

    /** Set once the playlist of the current source has been loaded. */
    public static boolean readyFlag;
    /** Set when the player itself moved to another item, so the change is not replayed. */
    public static boolean pendingUpdate;
    /** Skips the next automatic start. */
    public static boolean skipNextPlay;
    /** Random order in repeat mode 2. */
    public static boolean shuffleEnabled;
}
