/*
 * Declares the typed views of one playlist row (two texts, a divider, a delete button and a
 * playing icon) plus the download task the row shows. setItem is left to subclasses, which store
 * the task and refresh the texts from it.
 */
package com.iqiyi.amoeba.player.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.iqiyi.amoeba.common.data.DownloadTask;

public abstract class PlaylistItemBinding extends ViewDataBinding {
    public final TextView artistText;
    public final View cutLine;
    public final ImageButton deleteButton;
    public final ImageView playingIcon;
    public final TextView titleText;
    /**
     * Holds the last task given to setItem, which may be null.
     */
    protected DownloadTask mItem;
    protected PlaylistItemBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , TextView artistText
        , View cutLine
        , ImageButton deleteButton
        , ImageView playingIcon
        , TextView titleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.artistText = artistText;
        this.cutLine = cutLine;
        this.deleteButton = deleteButton;
        this.playingIcon = playingIcon;
        this.titleText = titleText;
    }

    public abstract void setItem(DownloadTask item);
}
