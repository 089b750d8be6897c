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

/**
 * Logs each lifecycle callback with the layout name and id. Page show and time reports are sent
 * only while shouldReportPage is true.
 */
public abstract class BaseFragment extends Fragment implements BackHandler {
  private static final String TAG = "AMB_UTIL_BaseFragment";

  @Override
  public void onAttach(Context context) {
    AlogLogger.debug(TAG, "onAttach: " + "layoutName: " + getLayoutName());
    super.onAttach(context);
  }

  @Override
  public void b(Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onCreate: " + "layoutName: " + getLayoutName());
    super.b(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onCreateView: " + "layoutName: " + getLayoutName());
    // Inflated without attaching; container only supplies layout parameters.
    return inflater.inflate(getLayoutId(), container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    AlogLogger.debug(TAG, "onViewCreated: " + "layoutName: " + getLayoutName());
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void m() {
    AlogLogger.debug(TAG, "onStart: " + "layoutName: " + getLayoutName());
    super.m();
    if (shouldReportPage()) {
      // When the alias is empty, the page name is reported in its place.
      QosReporter.getInstance().postPlayerStart(getPageName(y()), TextUtils.isEmpty(getPageAlias()) ? getPageName(y()) : getPageAlias(), getPageTag(y()), PrefsHolder.getInstance().getS4());
    }
  }

  @Override
  public void P() {
    AlogLogger.debug(TAG, "onResume: " + "layoutName: " + getLayoutName());
    super.P();
  }

  @Override
  public void Q() {
    AlogLogger.debug(TAG, "onPause: " + "layoutName: " + getLayoutName());
    // The time report is posted before the superclass call.
    if (shouldReportPage()) {
      QosReporter.getInstance().postTimeQos(getPageName(y()), getPageTag(y()));
    }
    super.Q();
  }

  @Override
  public void o() {
    AlogLogger.debug(TAG, "onDestroyView: " + "layoutName: " + getLayoutName());
    super.o();
  }

  @Override
  public void R() {
    AlogLogger.debug(TAG, "onDestroy: " + "layoutName: " + getLayoutName());
    super.R();
  }

  @Override
  public void j() {
    AlogLogger.debug(TAG, "onDetach: " + "layoutName: " + getLayoutName());
    super.j();
  }

  @Override
  public boolean onBackPressed() {
    AlogLogger.debug(TAG, "onBackPressed: " + "layoutName: " + getLayoutName());
    // The back tracking key is recorded before the event is passed on. Returning true means back
    // was consumed.
    PrefsHolder.getInstance().setS4(TrackingKeys.xthtan);
    return BackPressHelper.handleFragmentBack(this);
  }

  @Override
  public void b(boolean hidden) {
    AlogLogger.debug(TAG, "onHiddenChanged: " + "layoutName: " + getLayoutName() + ", hidden: " + hidden);
    super.b(hidden);
  }

  protected abstract int getLayoutId();

  /**
   * With resources this gives "entryName, (id)". Without them it gives only ", (id)", for example
   * ", (2131427356)". getResourceEntryName throws if the id is not a resource.
   */
  protected String getLayoutName() {
    if (G()) {
      Resources resources = B();
      if (resources != null) {
        return resources.getResourceEntryName(getLayoutId()) + ", (" + getLayoutId() + ")";
      }
    }
    return ", (" + getLayoutId() + ")";
  }

  /**
   * By default the page name, tag and alias are empty and reporting is on.
   */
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
