/*
 * Base fragment that inflates its layout from getLayoutId, logs each lifecycle step with the
 * layout name, and reports page timing. When shouldReportPage allows, onStart posts a start event
 * and onPause posts a time event. As a BackHandler it records TrackingKeys.xthtan and hands the
 * press to its child fragments through BackPressHelper, so nested fragments are asked in turn.
 * Page name, tag and alias default to empty strings, and reporting defaults to on.
 */
package com.iqiyi.amoeba.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;

public abstract class BaseFragment extends Fragment implements BackHandler {
  private static final String TAG = "AMB_UTIL_BaseFragment";

  @Override
  public void onAttach(Context context) {
    AlogLogger.debug(TAG, "onAttach: " + "layoutName: " + getLayoutName());
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onCreate: " + "layoutName: " + getLayoutName());
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onCreateView: " + "layoutName: " + getLayoutName());
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(getLayoutId(), container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onViewCreated: " + "layoutName: " + getLayoutName());
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onStart() {
    AlogLogger.debug(TAG, "onStart: " + "layoutName: " + getLayoutName());
    super.onStart();
    if (shouldReportPage()) {
      // When getPageAlias is empty the page name is sent in its place; for example, name "home"
      // with alias "" sends "home" twice.
      QosReporter.getInstance().postPlayerStart(getPageName(getActivity()), TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(), getPageTag(getActivity()), PrefsHolder.getInstance().getS4());
    }
  }

  @Override
  public void onResume() {
    AlogLogger.debug(TAG, "onResume: " + "layoutName: " + getLayoutName());
    super.onResume();
  }

  @Override
  public void onPause() {
    AlogLogger.debug(TAG, "onPause: " + "layoutName: " + getLayoutName());
    if (shouldReportPage()) {
      // Posted before super.onPause with the same name and tag as the start event sent in onStart.
      QosReporter.getInstance().postTimeQos(getPageName(getActivity()), getPageTag(getActivity()));
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    AlogLogger.debug(TAG, "onDestroyView: " + "layoutName: " + getLayoutName());
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    AlogLogger.debug(TAG, "onDestroy: " + "layoutName: " + getLayoutName());
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    AlogLogger.debug(TAG, "onDetach: " + "layoutName: " + getLayoutName());
    super.onDetach();
  }

  @Override
  public boolean onBackPressed() {
    AlogLogger.debug(TAG, "onBackPressed: " + "layoutName: " + getLayoutName());
    // The xthtan mark is recorded on every call, even when no child handles the press and false is
    // returned.
    PrefsHolder.getInstance().setS4(TrackingKeys.xthtan);
    // Returns true only if a visible child BackHandler consumed the press or the child back stack
    // was popped.
    return BackPressHelper.handleFragmentBack(this);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    AlogLogger.debug(TAG, "onHiddenChanged: " + "layoutName: " + getLayoutName() + ", hidden: " + hidden);
    super.onHiddenChanged(hidden);
  }

  protected abstract int getLayoutId();

  protected String getLayoutName() {
    // The resource name lookup needs an attached fragment, which gives "name, (id)"; otherwise
    // only the id is shown, so id 42 gives ", (42)".
    if (isAdded()) {
      Resources resources = getResources();
      if (resources != null) {
        return resources.getResourceEntryName(getLayoutId()) + ", (" + getLayoutId() + ")";
      }
    }
    return ", (" + getLayoutId() + ")";
  }

  public String getPageName(Activity activity) {
    return "";
  }

  public String getPageTag(Activity activity) {
    return "";
  }

  public boolean shouldReportPage() {
    return true;
  }

  public String getPageAlias() {
    return "";
  }
}
