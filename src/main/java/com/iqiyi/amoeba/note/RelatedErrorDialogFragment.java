/*
 * Shows a fixed dialog, opened by NoteUtil.showRelatedErrorDialog, with a single button that
 * closes it. It holds no state and takes no arguments. The window setup and the way it is shown
 * match NoteDialogFragment.
 */
package com.iqiyi.amoeba.note;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.player.R;

public class RelatedErrorDialogFragment extends DialogFragment {

    @SuppressLint("ValidFragment")
    public RelatedErrorDialogFragment() {

    }

    public static RelatedErrorDialogFragment newInstance() {
        return new RelatedErrorDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the content view is set, and the transparent
        // background leaves only the layout's own background visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.layout_play_note_related_error_dialog, container, false);
        view.findViewById(R.id.i_konw).setOnClickListener(this::onOkClick);
        return view;
    }

    private void onOkClick(View view) {
        getDialog().dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
