/*
 * Declares the typed view references for the playlist dialog: two image buttons, a divider, a
 * guideline, a list and a text button. Subclasses pass in the views they have already found, and
 * callers reach them through these public final fields instead of looking views up by id.
 */
package com.iqiyi.amoeba.player.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PlaylistDialogBinding extends ViewDataBinding {
    public final ImageButton addToFavButton;
    public final ImageButton repeatModeButton;
    public final View divider;
    public final Guideline guideline;
    public final RecyclerView recyclerView;
    public final Button repeatModeText;
    /**
     * Stores each view once, and the fields are final, so a binding never switches to other views
     * after construction.
     */
    protected PlaylistDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , ImageButton addToFavButton
        , ImageButton repeatModeButton
        , View divider
        , Guideline guideline
        , RecyclerView recyclerView
        , Button repeatModeText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addToFavButton = addToFavButton;
        this.repeatModeButton = repeatModeButton;
        this.divider = divider;
        this.guideline = guideline;
        this.recyclerView = recyclerView;
        this.repeatModeText = repeatModeText;
    }

}
