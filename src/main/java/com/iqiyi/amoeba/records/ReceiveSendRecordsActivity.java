/*
 * Hosts a three-tab pager of connected devices, full records and received files, opening on the
 * full-records tab. Three events trigger a refresh: FilesBrowser scan results, WlanReceiveManager
 * path notifications posted to the UI thread, and result 32 from ConnectedDetailActivity. Each one
 * reloads the full-records list from TransferRecordManager and the device list. Both observers are
 * registered in onCreate and removed in onDestroy. TabPagerAdapter serves the fragments made in
 * initFragments and adopts the instances the FragmentManager restores, so the fields keep pointing
 * at the fragments on screen.
 */
package com.iqiyi.amoeba.records;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.lifecycle.PathCallback;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class ReceiveSendRecordsActivity extends BaseActivity implements PathCallback, ScanCallback {
  private TabLayout tabLayout;
  private ViewPager viewPager;

  private ConnectedDeviceFragment devicesFragment;
  private ReceivedFilesFragment receivedFilesFragment;
  private FullRecordsFragment fullRecordsFragment;

  private boolean resultChanged = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_receive_send_records);
    initViews();
    initFragments();

    FilesBrowser.getInstance().addObserver(this);
    WlanReceiveManager.getInstance(getApplication()).addListener(this);
  }

  private void initFragments() {
    devicesFragment = new ConnectedDeviceFragment();
    receivedFilesFragment = new ReceivedFilesFragment();
    fullRecordsFragment = FullRecordsFragment.newInstance(false);
    // The fragment is not attached yet, so this only stores the list; rows are built once its view
    // is created.
    fullRecordsFragment.setRecords(TransferRecordManager.getInstance().listFileLists());
  }

  private void initViews() {
    ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.receive_send_records));
    findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    viewPager = (ViewPager) findViewById(R.id.view_pager);

    // setupWithViewPager takes the tab labels from the adapter's getPageTitle; item 1 is the
    // full-records tab.
    viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
    tabLayout.setTabMode(TabLayout.MODE_FIXED);
    tabLayout.setupWithViewPager(viewPager);
    viewPager.setCurrentItem(1);
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }

  /**
   * Refreshes all three tabs after every scan, whatever the scan type.
   */
  @Override public void onScanned(List<DownloadTask> models, int type) {
    // 刷新完整记录
    if (fullRecordsFragment != null) {
      fullRecordsFragment.setRecords(TransferRecordManager.getInstance().listFileLists());
    }

    if (devicesFragment != null) {
      devicesFragment.reloadDevices();
    }

    if (receivedFilesFragment != null) {
      receivedFilesFragment.updateCategories(false);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    FilesBrowser.getInstance().removeObserver(this);
    WlanReceiveManager.getInstance(getApplication()).removeListener(this);
  }

  /**
   * Every call, for any path, refreshes all three tabs on the UI thread.
   */
  @Override public void onPathReady(String path) {
    resultChanged = true;
    if (resultChanged) {
      resultChanged = false;
      // 刷新完整记录
      runOnUiThread(this::refreshRecords);
    }
  }

  private void refreshRecords() {
    if (fullRecordsFragment != null) {
      fullRecordsFragment.setRecords(TransferRecordManager.getInstance().listFileLists());
    }

    if (devicesFragment != null) {
      devicesFragment.reloadDevices();
    }

    if (receivedFilesFragment != null) {
      receivedFilesFragment.updateCategories(false);
    }
  }

  /**
   * Code 100 comes from FullRecordsFragment's link click, and 32 means records were deleted there,
   * so the full list and the device list are reloaded. For request 530 this activity sets result
   * 300 for its own caller.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 100:
        if (resultCode == 32) {
          // 刷新完整记录
          if (fullRecordsFragment != null) {
            fullRecordsFragment.setRecords(TransferRecordManager.getInstance().listFileLists());
          }

          if (devicesFragment != null) {
            devicesFragment.reloadDevices();
          }
        }
        break;
      case 530:
        setResult(300);
        break;
    }
  }

  @Override public void onStart() {
    super.onStart();
    QosReporter.getInstance()
        .postPlayerStart(getPageTitle(), PrefsHolder.getInstance().getS3(),
            PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS4());
  }

  @Override public void onPause() {
    super.onPause();
    QosReporter.getInstance().postTimeQos(getPageTitle(), getPageId());
  }

  @Override public String getPageTitle() {
    return TrackingKeys.jlu;
  }

  /**
   * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for that
   * position, so the item-click reports below are posted when a tab is first created, not on every
   * tab switch.
   */
  class TabPagerAdapter extends FragmentPagerAdapter {
    String[] tabTitles;

    TabPagerAdapter(FragmentManager fm) {
      super(fm);
      tabTitles = getResources().getStringArray(R.array.array_receive_send_records_tab);
    }

    @Override public Fragment getItem(int position) {
      switch (position) {
        case 0:
          QosReporter.getInstance()
              .postItemClick(ReceiveSendRecordsActivity.this.getPageTitle(), getPageId(),
                  PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlLxdpy);
          return devicesFragment;
        case 2:
          QosReporter.getInstance()
              .postItemClick(ReceiveSendRecordsActivity.this.getPageTitle(), getPageId(),
                  PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjx);
          return receivedFilesFragment;
        case 1:
        default:
          QosReporter.getInstance()
              .postItemClick(ReceiveSendRecordsActivity.this.getPageTitle(), getPageId(),
                  PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlAll);
          return fullRecordsFragment;
      }
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      // After recreation, the FragmentManager returns restored fragments without calling getItem,
      // so the fields are repointed to them. A restored FullRecordsFragment also gets a fresh
      // record list, because the list given in initFragments went to a different instance.
      if (fragment instanceof FullRecordsFragment && fragment != fullRecordsFragment) {
        fullRecordsFragment = (FullRecordsFragment) fragment;
        fullRecordsFragment.setRecords(TransferRecordManager.getInstance().listFileLists());
      } else if (fragment instanceof ConnectedDeviceFragment) {
        devicesFragment = (ConnectedDeviceFragment) fragment;
      } else if (fragment instanceof ReceivedFilesFragment) {
        receivedFilesFragment = (ReceivedFilesFragment) fragment;
      }
      return fragment;
    }

    @Override public int getCount() {
      // The tab count follows the string array; positions other than 0 and 2 fall to the
      // full-records default in getItem.
      return tabTitles.length;
    }

    @Override public CharSequence getPageTitle(int position) {
      return tabTitles[position];
    }
  }
}
