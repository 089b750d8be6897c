package com.iqiyi.amoeba.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.wlanplay.R;

import java.util.Objects;

/**
 * The privacy policy dialog shown on first launch and from the limited mode of the home screen.
 * It can only be closed by one of its two buttons: agree reports onConfirm, disagree onReject.
 */
public class PrivacyDialogFragment extends DialogFragment {

    private PrivacyDialogListener listener;

    public static PrivacyDialogFragment newInstance(PrivacyDialogListener listener) {
        PrivacyDialogFragment fragment = new PrivacyDialogFragment();
        fragment.listener = listener;
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null) {
            if (getParentFragment() instanceof PrivacyDialogListener) {
                listener = (PrivacyDialogListener) getParentFragment();
            } else if (context instanceof PrivacyDialogListener) {
                listener = (PrivacyDialogListener) context;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.privacy_dialog_title)
                .setMessage(R.string.privacy_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_dialog_agree, this::onAgreeClick)
                .setNegativeButton(R.string.privacy_dialog_disagree, this::onDisagreeClick)
                .create();
    }

    private void onAgreeClick(DialogInterface dialog, int id) {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onDisagreeClick(DialogInterface dialog, int id) {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onReject();
        }
    }

    /**
     * onConfirm follows the agree button and onReject the disagree one.
     */
    public interface PrivacyDialogListener {
        void onConfirm();

        void onReject();
    }
}
