/*
 * Fills the playlist dialog binding from an inflated view tree. A static table maps layout ids to
 * slots of the Object array that mapBindings builds, and the constructor casts each slot to the
 * view type the parent expects. A single long of dirty flags, guarded by the object's lock,
 * records whether a refresh is pending: markDirty sets it, c reports it, and b takes it and clears
 * it.
 */
package com.iqiyi.amoeba.player.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.player.R;

public class PlaylistDialogBindingImpl extends PlaylistDialogBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout rootLayout;

    static {
        sIncludes = null;
        // Slot 0 is the root and the ids fill slots 1 to 6, so the array size passed to
        // mapBindings is 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline6, 1);
        sViewsWithIds.put(R.id.btn_repeat_mode, 2);
        sViewsWithIds.put(R.id.divider, 3);
        sViewsWithIds.put(R.id.recyclerView, 4);
        sViewsWithIds.put(R.id.txt_repeat_mode, 5);
        sViewsWithIds.put(R.id.addtoFavfolderButton, 6);
    }

    public PlaylistDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private PlaylistDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order of the casts must match the parent constructor's parameters: for example, slot
        // 6 becomes addToFavButton and slot 2 becomes repeatModeButton.
        super(bindingComponent, root, 0
            , (ImageButton) bindings[6]
            , (ImageButton) bindings[2]
            , (View) bindings[3]
            , (Guideline) bindings[1]
            , (RecyclerView) bindings[4]
            , (Button) bindings[5]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        a(root);
        markDirty();
    }

    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        e();
    }

    @Override
    public boolean c() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void b() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing under one lock means a flag set by another thread is either seen
            // now or left for the next pass, never lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
