/*
 * Binds one playlist row to a DownloadTask. setItem stores the task and raises bit 0x1 of
 * mDirtyFlags, and markDirty raises bit 0x2. Later, b copies the flags and clears them. If either
 * bit was set, it writes the task's file name into titleText and its url, prefixed with a dash,
 * into artistText. Flag reads and writes happen under the object's lock, so updates from other
 * threads are not lost.
 */
package com.iqiyi.amoeba.player.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.PlayerConstants;

public class PlaylistItemBindingImpl extends PlaylistItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout rootLayout;

    static {
        sIncludes = null;
        // Only slots 3 to 5 are keyed by id here. Slot 0 (the root) and slots 1 and 2, which are
        // cast below to the title and artist texts, also come from the array mapBindings returns.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ic_isnowplaying, 3);
        sViewsWithIds.put(R.id.delete_song_in_playlist, 4);
        sViewsWithIds.put(R.id.cutline, 5);
    }

    public PlaylistItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private PlaylistItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (View) bindings[5]
            , (ImageButton) bindings[4]
            , (ImageView) bindings[3]
            , (TextView) bindings[1]
        );
        this.artistText.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText.setTag(null);
        a(root);
        markDirty();
    }

    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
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
    public void setItem(DownloadTask Item) {
        // The task is stored before the flag is raised, so a pass that sees bit 0x1 also reads
        // this task.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        a(PlayerConstants.DEFAULT_ID);
        super.e();
    }

    @Override
    protected void b() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DownloadTask Item = mItem;
        java.lang.String itemUrlStringValueOfAndYou = null;
        java.lang.String stringItemFileName = null;

        // Mask 0x3 covers both bits, so either a new item or markDirty refreshes the texts; for
        // url "a.mp3", artistText shows " - a.mp3".
        if ((dirtyFlags & 0x3L) != 0) {
            if (Item != null) {
                itemUrlStringValueOfAndYou = Item.getUrl();
                stringItemFileName = Item.getFileName();
            }

            itemUrlStringValueOfAndYou = " - " + itemUrlStringValueOfAndYou;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextView artistText = this.artistText;
            androidx.databinding.a.a_2.a(artistText, itemUrlStringValueOfAndYou);
            androidx.databinding.a.a_2.a(this.titleText, stringItemFileName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): null
    flag mapping end*/
}
