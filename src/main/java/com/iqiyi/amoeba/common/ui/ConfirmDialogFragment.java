/*
 * Confirmation dialog built as an AlertDialog from the arguments set in newInstance. It has a
 * title, a message, a negative button that is always added, and a positive button added only when
 * its text is not blank. A button click dismisses the dialog and then reports to an optional
 * ConfirmListener, and onStart colors both buttons.
 */
package com.iqiyi.amoeba.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.util.StringUtil;

import java.util.Objects;

public class ConfirmDialogFragment extends DialogFragment {
  private static final String EXTRA_TITLE = "extra_title";
  private static final String EXTRA_MESSAGE = "extra_message";
  private static final String EXTRA_POSITIVE_BUTTON = "extra_positive_button";
  private static final String EXTRA_NEGATIVE_BUTTON = "extra_negative_button";

  private String title;
  private String message;
  private String negativeButton;
  private String positiveButton;

  private ConfirmListener listener;

  public static ConfirmDialogFragment newInstanceNoPositive(String title, String message, String negativeBtn) {
    // A null positive text means onCreateDialog adds no positive button.
    return newInstance(title, message, null, negativeBtn);
  }

  public static ConfirmDialogFragment newInstance(String title, String message, String positiveBtn, String negativeBtn) {
    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_TITLE, title);
    args.putString(EXTRA_MESSAGE, message);
    args.putString(EXTRA_POSITIVE_BUTTON, positiveBtn);
    args.putString(EXTRA_NEGATIVE_BUTTON, negativeBtn);

    // The texts go in the arguments and survive recreation, but the listener is only a field, so a
    // recreated fragment has none until setListener is called.
    fragment.setArguments(args);

    return fragment;
  }

  public void setListener(ConfirmListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();

    if (args != null) {
      title = args.getString(EXTRA_TITLE);
      message = args.getString(EXTRA_MESSAGE);
      positiveButton = args.getString(EXTRA_POSITIVE_BUTTON);
      negativeButton = args.getString(EXTRA_NEGATIVE_BUTTON);
    }

    // The dialog is built with setCancelable(false) on the builder and on this fragment.
    // Only the buttons below close it.
    setCancelable(false);
    // requireNonNull throws NullPointerException if the fragment is not attached to an activity.
    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
      .setTitle(title)
      .setMessage(message)
      .setCancelable(false)
      .setNegativeButton(negativeButton, this::onNegativeClick);
    if (!StringUtil.isBlank(positiveButton)) {
      builder.setPositiveButton(positiveButton, this::onPositiveClick);
    }

    return builder.create();
  }

  private void onNegativeClick(DialogInterface dialog, int id) {
    // dismiss() runs whether or not a listener is set. It runs again before the listener is told.
    dismiss();
    if (listener != null) {
      dismiss();
      // Listener callbacks run after the dialog is dismissed; with no listener, a click only
      // dismisses.
      listener.onCancel();
    }
  }

  private void onPositiveClick(DialogInterface dialog, int id) {
    dismiss();
    if (listener != null) {
      dismiss();
      listener.onConfirm();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The cast holds because onCreateDialog returns the dialog built by AlertDialog.Builder.
    AlertDialog d = (AlertDialog) getDialog();
    Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setTextColor(getResources().getColor(R.color.color_blue));
    Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
    negativeButton.setTextColor(getResources().getColor(R.color.color_blue));
  }

  public interface ConfirmListener {
    void onConfirm();

    void onCancel();
  }
}
