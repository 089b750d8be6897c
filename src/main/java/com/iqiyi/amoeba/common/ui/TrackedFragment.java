/*
 * Base fragment whose page reporting depends on being the current page of a PausableActivity.
 * shouldReportPage is true only when the activity's current tag equals this fragment's page name,
 * and then start events are posted from both onResume here and the inherited onStart.
 * reportPageShow and reportPageHide post the same events on request, without that check, and do
 * nothing when detached.
 */
package com.iqiyi.amoeba.common.ui;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;

public abstract class TrackedFragment extends BaseFragment implements BackHandler {
  @Override
  public void onResume() {
    if (shouldReportPage()) {
      QosReporter.getInstance().postPlayerStart(getPageName(getActivity()), TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(), getPageTag(getActivity()), PrefsHolder.getInstance().getS4());
    }
    super.onResume();
  }

  //子类可以通过重写这个来关闭埋点
  @Override
  public boolean shouldReportPage() {
    FragmentActivity activity = getActivity();
    if (activity != null && activity instanceof PausableActivity) {
      // With the defaults, getCurrentTag and getPageName both return "", so they match and
      // reporting is on.
      if (((PausableActivity) activity).getCurrentTag().equals(getPageName(activity))) {
        return true;
      }
    }
    return false;
  }

  public void reportPageShow() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    QosReporter.getInstance().postPlayerStart(getPageName(activity), TextUtils.isEmpty(getPageAlias()) ? getPageName(activity) : getPageAlias(), getPageTag(activity), PrefsHolder.getInstance().getS4());
  }

  public void reportPageHide() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    QosReporter.getInstance().postTimeQos(getPageName(activity), getPageTag(activity));
  }

}
