/*
 * Wraps a click listener and passes on at most one click per second.
 */
package com.iqiyi.amoeba.common.ui;

import android.view.View;

public class ClickThrottleListener implements View.OnClickListener {
  private static final long CLICK_INTERVAL = 1000L;
  private long lastClickTime = 0L;

  private View.OnClickListener delegate;

  public ClickThrottleListener(View.OnClickListener delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onClick(View v) {
    // Only accepted clicks update lastClickTime. With clicks at t, t+400 and t+1000 ms, the second
    // is dropped and the third passes.
    if ((System.currentTimeMillis() - lastClickTime) >= CLICK_INTERVAL) {
      lastClickTime = System.currentTimeMillis();
      delegate.onClick(v);
    }
  }
}
