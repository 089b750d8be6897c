/*
 * A progress dialog for a merge that ignores outside touches. newInstance stores a file name in
 * the arguments, and onCreateView builds a borderless, title-less layout with a cancel button.
 * setProgress pushes values into its progress bar while the dialog exists. Callback2.onDismissed
 * is the only outward signal; it fires from the cancel button and from any call to this fragment's
 * dismiss().
 */
package com.iqiyi.amoeba.common.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;

public class MergeDialogFragment extends DialogFragment {

    private Callback2 callback;

    private String fileName;

    /**
     * The empty constructor lets the framework recreate the fragment; data reaches it only through
     * the arguments set by newInstance.
     */
    @SuppressLint("ValidFragment")

    public MergeDialogFragment() {

    }

    /**
     * The name goes into the arguments bundle so it survives recreation; onCreateView reads it
     * back under the same key.
     */
    public static MergeDialogFragment newInstance(String fileName) {
        MergeDialogFragment m3u8Fragment = new MergeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", fileName);
        m3u8Fragment.setArguments(bundle);
        return m3u8Fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //设置弹窗背景透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //去除弹窗头部
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = inflater.inflate(R.layout.layout_file_merge, container, false);

        // Needs the arguments from newInstance; without the "name" entry this line throws.
        fileName = getArguments().getCharSequence("name").toString();
        View cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> onCancel(v));
        // Outside touches do not close the dialog, so the cancel button or dismiss() is needed.
        getDialog().setCanceledOnTouchOutside(false);
        layout.bringToFront();
        return layout;
    }

    /**
     * Notifies the callback first, then closes the dialog window directly rather than through this
     * fragment's dismiss(), so onDismissed fires once on this path.
     */
    private void onCancel(View v) {
        if (callback != null) {
            callback.onDismissed();
        }
        getDialog().dismiss();
    }


    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            callback.onDismissed();
        }
    }


    /**
     * When no dialog exists or the bar is not in it, the value is dropped.
     */
    public void setProgress(int progress) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            ProgressBar progressBar = dialog.findViewById(R.id.id_merge_progress);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Uses commitAllowingStateLoss, so showing after the host has saved its state does not throw,
     * though the dialog can then be lost on restore.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void setCallback(Callback2 m3u8Callback) {
        callback = m3u8Callback;
    }

    public interface Callback2 {

        void onDismissed();
    }
}
