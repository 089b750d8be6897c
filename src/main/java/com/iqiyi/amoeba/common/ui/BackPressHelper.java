/*
 * Routes a back press down through the fragments of an activity or fragment. The most recently
 * added visible BackHandler gets the first chance, and popping the back stack is the fallback.
 * Both entry points reduce to handleFragmentManagerBack, and BaseFragment calls handleFragmentBack
 * on itself, so the press recurses into nested child managers.
 */
package com.iqiyi.amoeba.common.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * 判断如何使用back事件的公共方法
 */
public class BackPressHelper {

  /**
   * 处理FragmentManager的back事件
   */
  public static boolean handleFragmentManagerBack(FragmentManager fragmentManager) {
    List<Fragment> fragments = fragmentManager.getFragments();
    if (fragments == null) {
      return false;
    }
    // (如果前一个忽略了,就需要看一下现在的是否起作用)
    for (int i = fragments.size() - 1; i >= 0; i--) {
      // Fragments are scanned from last to first, so the newest is asked first, and the first one
      // that handles the press ends the scan.
      Fragment fragment = fragments.get(i);
      if (canHandleBack(fragment)) {
        return true;
      }
    }
    // 如果fragments都没有处理, 则处理一下,单纯的bcakStack回退到上一个fragment
    if (fragmentManager.getBackStackEntryCount() > 0) { 
      fragmentManager.popBackStack();
      return true;
    }
    return false;
  }

  public static boolean handleFragmentBack(Fragment fragment) {
    FragmentManager fragmentManager = fragment.getChildFragmentManager();
    return handleFragmentManagerBack(fragmentManager);
  }

  public static boolean handleActivityBack(FragmentActivity activity) {
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    return handleFragmentManagerBack(fragmentManager);
  }

  public static boolean canHandleBack(Fragment fragment) {
    // The checks short-circuit, so onBackPressed is only called on a non-null, visible,
    // user-visible fragment that implements BackHandler.
    return fragment != null && fragment.isVisible() && fragment.getUserVisibleHint() && fragment instanceof BackHandler && ((BackHandler) fragment).onBackPressed();
  }
}
