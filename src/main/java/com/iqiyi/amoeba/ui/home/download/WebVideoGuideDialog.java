/*
 * Shows a one-button guide dialog on a transparent window background, and the ensure button closes
 * it. getPageName and getPageTag return the tracking keys that BaseDialogFragment asks its
 * subclasses for.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.wlanplay.R;

public class WebVideoGuideDialog extends BaseDialogFragment {

  @SuppressLint("ValidFragment")
  public WebVideoGuideDialog() {
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A fully transparent window background, so only the layout's own drawable is visible.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    final View view = inflater.inflate(R.layout.dialog_select_web_video_guide, container, false);

    view.findViewById(R.id.ensure).setOnClickListener(v -> onEnsureClick(v));

    return view;
  }

  private void onEnsureClick(View view) {
    getDialog().dismiss();
  }


  /**
   * Adds the fragment with a plain commit and no back stack entry.
   */
  @Override
  public void show(FragmentManager manager, String tag) {
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    ft.commit();
  }

  @Override
  public String getPageName() {
    return TrackingKeys.rpageSySubxz;
  }

  @Override
  public String getPageTag() {
    return TrackingKeys.bdwjNolist;
  }


}
