/*
 * Holds process-wide player session state in one lazily created singleton: the application
 * context, the bound PlayerService, the DownloadTask now playing and an active flag. Each field is
 * a plain reference that other classes set and read with no synchronization.
 */
package com.iqiyi.amoeba.player.session;

import android.annotation.SuppressLint;
import android.content.Context;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.player.PlayerService;

/**
 * 管理当前的播放任务和PlayerService等
 */
public class PlayerManager {

    /**
     * The nested holder class is loaded on the first getInstance call, so class initialization
     * creates the single instance lazily and thread-safely.
     */
    @SuppressLint("StaticFieldLeak")
    private static class Holder {
        private static final PlayerManager INSTANCE =  new PlayerManager();
    }

    private PlayerManager() {
    }

    public static PlayerManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context context;
    private PlayerService playerService;
    private DownloadTask currentItem;
    private boolean active;

    public void setContext(Context c) {
        context = c;
    }

    public Context getContext() {
        return context;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public void setPlayerService(PlayerService s) {
        this.playerService = s;
    }

    public DownloadTask getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(DownloadTask task) {
        this.currentItem = task;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }



}
