/*
 * Base activity that sets system bar colors and wraps back handling. A back press first goes
 * through BackPressHelper to the fragments, and the default behaviour runs only when none of them
 * consumes it. In both cases the press is then recorded as TrackingKeys.xthtan through
 * PrefsHolder.
 */
package com.iqiyi.amoeba.common.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.TrackingKeys;

public class BaseActivity extends AppCompatActivity {
  public void setStatusBarColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Below Lollipop this does nothing; otherwise the change runs on the UI thread, so callers
      // on other threads can use it.
      runOnUiThread(() -> applyStatusBarColor(color));
    }
  }

  private void applyStatusBarColor(int color) {
    // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor to take effect.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().setStatusBarColor(color);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        getWindow().setNavigationBarColor(Color.WHITE);
      }
    }
  }

  @Override
  public void onBackPressed() {
    //把back传递给fragment
    if (!BackPressHelper.handleActivityBack(this)) {
      //如果fragment不需要处理, 则调用onBackPressed
      try {
        // Exceptions from the default back handling are printed and swallowed, so the tracking
        // call below still runs.
        super.onBackPressed();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    PrefsHolder.getInstance().setS4(TrackingKeys.xthtan);
  }

  public String getPageName() {
    return "";
  }

  public String getPageId() {
    return "";
  }

  public String getPageTitle() {
    return "";
  }
}
