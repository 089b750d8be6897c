/*
 * Base activity that tracks whether it is paused and offers empty hooks and defaults for
 * subclasses to override.
 */
package com.iqiyi.amoeba.common.ui;

public abstract class PausableActivity extends BaseActivity {
  public boolean paused = false;

  public abstract int getPageMode();

  public boolean isTransparent() {
    return false;
  }

  public String getCurrentTag() {
    return "";
  }

  @Override
  protected void onResume() {
    super.onResume();
    // paused changes only after the super call returns, so it lags the lifecycle step that changes
    // it.
    paused = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  public void onSelectModeChanged(boolean selectMode) {

  }

  public void onVisibilityChangedAnimated(boolean isVisible, boolean isAnimating) {

  }

  public void requestExtSdAccess() {

  }

  public void turnOnTransfer() {

  }

  public void updateActionButton() {

  }

  public void initAppSdk() {

  }

  public void updateDeleteExportButtons() {

  }

  public Class<?> getRedirectClass() {
    return null;
  }
}
