package com.iqiyi.amoeba.common.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The app's message dialog: title, message, optional icon, a positive and a negative button and
 * a cancel callback, set builder-style and shown with show(fragmentManager, tag).
 */
public class AmobaDialog extends DialogFragment {

    public interface Callback {
        void onPositivePressed();
    }

    private CharSequence title;
    private CharSequence message;
    private int iconRes;
    private String positiveText;
    private String negativeText;
    private Callback positiveCallback;
    private Callback negativeCallback;
    private Callback cancelCallback;
    private boolean positiveEnabled = true;

    public AmobaDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AmobaDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AmobaDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public AmobaDialog setPositiveButton(String text, Callback callback) {
        this.positiveText = text;
        this.positiveCallback = callback;
        return this;
    }

    public AmobaDialog setNegativeButton(String text, Callback callback) {
        this.negativeText = text;
        this.negativeCallback = callback;
        return this;
    }

    /** Called when the dialog is cancelled by back or a touch outside. */
    public AmobaDialog setCancelListener(Callback callback) {
        this.cancelCallback = callback;
        return this;
    }

    public void setPositiveEnabled(boolean enabled) {
        positiveEnabled = enabled;
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> {
                if (positiveCallback != null) {
                    positiveCallback.onPositivePressed();
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> {
                if (negativeCallback != null) {
                    negativeCallback.onPositivePressed();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(positiveEnabled);
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelCallback != null) {
            cancelCallback.onPositivePressed();
        }
    }
}
