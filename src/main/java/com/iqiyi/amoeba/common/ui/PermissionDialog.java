/*
 * Permission prompt dialog with a content text and cancel and ensure buttons. newInstance stores
 * both texts in the arguments, and onCreateView inflates the layout on a title-less, transparent
 * window and fills it in. Each button calls the optional PermissionListener before dismissing.
 * show is overridden to add the fragment with commitAllowingStateLoss.
 */
package com.iqiyi.amoeba.common.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;

public class PermissionDialog extends DialogFragment {

  private TextView contentView;
  private TextView ensureView;
  private PermissionListener listener;

  @SuppressLint("ValidFragment")
  public PermissionDialog() {
  }

  public static PermissionDialog newInstance(String ensure, String content) {
    PermissionDialog fragment = new PermissionDialog();
    Bundle args = new Bundle();
    args.putString("content", content);
    args.putString("ensure", ensure);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Removing the title and clearing the window background leaves only the inflated layout
    // visible.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    View rootView = inflater.inflate(R.layout.layout_dialog_permission, container, false);

    contentView = rootView.findViewById(R.id.content);
    ensureView = rootView.findViewById(R.id.ensure);

    contentView.setText(getArguments().getCharSequence("content"));

    CharSequence ensure = getArguments().getCharSequence("ensure");
    // The ensure button keeps its layout text when the "ensure" argument is null or empty.
    if (!TextUtils.isEmpty(ensure)) {
      ensureView.setText(ensure);
    }

    rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
    rootView.findViewById(R.id.ensure).setOnClickListener(this::onEnsureClick);

    return rootView;
  }

  private void onCancelClick(View view) {
    if (listener != null) {
      // The listener is called before the dialog is dismissed; a null listener just dismisses.
      listener.onCancel();
    }
    getDialog().dismiss();
  }

  private void onEnsureClick(View view) {
    if (listener != null) {
      listener.onEnsure();
    }
    getDialog().dismiss();
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(this, tag);
    // commitAllowingStateLoss does not throw when the activity state has already been saved, but
    // the added fragment can then be lost on restore.
    transaction.commitAllowingStateLoss();
  }

  public void setListener(PermissionListener listener) {
    this.listener = listener;
  }

  public interface PermissionListener {
    void onEnsure();

    void onCancel();
  }
}
