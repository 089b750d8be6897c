/*
 * Base dialog fragment that reports a page show when it starts and records back presses. Its
 * dialog records TrackingKeys.xthtan after the default back handling, and subclasses supply the
 * page name and tag.
 */
package com.iqiyi.amoeba.common.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;

public abstract class BaseDialogFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new Dialog(getActivity(), getTheme()) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();
        PrefsHolder.getInstance().setS4(TrackingKeys.xthtan);
      }
    };
  }

  @Override
  public void onStart() {
    if (isPageReportEnabled()) {
      // Posted before super.onStart. The second argument comes from the final getDefaultPageTag,
      // so it is always "".
      QosReporter.getInstance().postItemShow(getPageName(), getDefaultPageTag(), getPageTag());
    }
    super.onStart();
  }

  public abstract String getPageName();

  public abstract String getPageTag();

  public boolean isPageReportEnabled() {
    return true;
  }

  public final String getDefaultPageTag() {
    return "";
  }
}
