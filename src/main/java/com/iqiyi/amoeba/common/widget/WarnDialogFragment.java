/*
 * Shows a confirm-or-cancel dialog fragment and reports the choice through an optional
 * WarnCallback set by setCallback. Confirm calls onConfirm and closes through the base dismiss.
 * Cancel, and any outside call to the overridden dismiss, report onCancel.
 */
package com.iqiyi.amoeba.common.widget;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;

/**
 * 操作二次确认弹窗
 */
public class WarnDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the callback is
     * not kept then, since only setCallback sets it.
     */
    @SuppressLint("ValidFragment")
    public WarnDialogFragment() {
    }

    public static WarnDialogFragment newInstance() {
        return new WarnDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        View rootView = inflater.inflate(R.layout.layout_qsv_warn, container, false);

        rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        rootView.findViewById(R.id.ensure).setOnClickListener(this::onEnsureClick);
        getDialog().setCanceledOnTouchOutside(false);
        rootView.bringToFront();
        return rootView;
    }

    /**
     * Dismisses the Dialog itself rather than calling this fragment's overridden dismiss, so
     * onCancel is reported once instead of twice.
     */
    private void onCancelClick(View view) {
        if (callback != null) {
            callback.onCancel();
        }
        getDialog().dismiss();
    }

    /**
     * Calls super.dismiss to bypass the override below, which would otherwise follow onConfirm
     * with onCancel.
     */
    private void onEnsureClick(View view) {
        if (callback != null) {
            callback.onConfirm();
        }
        super.dismiss();
    }

    // 关闭弹窗时同时通知取消
    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits while allowing state loss, so showing after the host has saved its state does
        // not throw; the dialog may then be missing after a restore.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    private WarnCallback callback;

    public void setCallback(WarnCallback callback) {
        this.callback = callback;
    }

    public interface WarnCallback {
        void onConfirm();

        void onCancel();
    }
}
