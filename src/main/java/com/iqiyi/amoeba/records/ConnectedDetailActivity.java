/*
 * Shows the transfer history with one device as a chat-style list and lets the user delete all of
 * it. createFragment reads the "deviceId" extra, looks the device up in TransferRecordManager,
 * sorts its file lists newest first and hands them to a FullRecordsFragment in chat mode.
 * onPathReady repeats the lookup and sort when WlanReceiveManager reports a path equal to that id.
 * The delete button asks for confirmation before deleting, and after a delete onBackPressed
 * returns result code 32 to the opener.
 */
package com.iqiyi.amoeba.records;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.lifecycle.PathCallback;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sdk.persistent.TransferDevice;
import com.iqiyi.amoeba.sdk.persistent.TransferFileList;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.wlanplay.R;

import java.util.Collections;
import java.util.List;

public class ConnectedDetailActivity extends SingleFragmentActivity implements PathCallback {
  private TransferDevice device;
  private String deviceName;
  private ImageView deleteButton;
  private boolean deleted = false;
  private String deviceId;
  /**
   * Created in createFragment and reused by deleteAllRecords and onPathReady; onPathReady does
   * nothing while it is still null.
   */
  private FullRecordsFragment recordsFragment;

  @Override protected Fragment createFragment() {
    recordsFragment = FullRecordsFragment.newInstance(true);
    deviceId = getIntent().getStringExtra("deviceId");
    if (deviceId != null && !deviceId.isEmpty()) {
      device = TransferRecordManager.getInstance().findDevice(deviceId);
    }
    if (device != null) {
      List<TransferFileList> fileLists = device.getFileLists();
      if (fileLists != null && fileLists.size() > 0) {
        // sort in time decreasing
        try {
          // Negating compareTo reverses the order so the newest createdTime comes first; lists
          // created at 10:00 and 12:00 end up as 12:00, 10:00.
          Collections.sort(fileLists, (o1, o2) -> -o1.getCreatedTime().compareTo(o2.getCreatedTime()));
        } catch (Exception e) {
          e.printStackTrace();
          throw e;
        }
        recordsFragment.setRecords(fileLists);
      }
    }

    // The delete button belongs to the activity layout, not the fragment; its clicks go to
    // onBackClicked, which opens the confirmation dialog.
    deleteButton = findViewById(R.id.button_delete);
    deleteButton.setVisibility(View.VISIBLE);
    deleteButton.setOnClickListener(this::onBackClicked);
    return recordsFragment;
  }

  /**
   * deviceName stays null when no device was found. Only the positive button triggers
   * deleteAllRecords; the negative one has no action.
   */
  private void onBackClicked(View view) {
    if (device != null) {
      deviceName = device.getDeviceName();
    }

    QosReporter.getInstance()
        .postItemClick(getPageTitle(), getPageId(), getPageName(), TrackingKeys.fxjlLxdpyShanchu);
    new AmobaDialog().setMessage(getString(R.string.delete_ask_records, deviceName))
        .setPositiveButton(getString(R.string.rating_dialog_button_confirm), this::deleteAllRecords)
        .setNegativeButton(getString(R.string.netdoctor_stop_diagnosing_dialog_negative), null)
        .show(getSupportFragmentManager(), "DeleteRecordsDialog");
  }

  /**
   * Passing null to setRecords empties the fragment, because buildItems treats a null list as
   * empty. Hiding the button prevents a second delete, and deleted is read by onBackPressed.
   */
  private void deleteAllRecords() {
    if (device != null) {
      device.deleteCascade();
      recordsFragment.setRecords(null);
      Toast.makeText(getApplicationContext(), getString(R.string.delete_all_records),
          Toast.LENGTH_SHORT).show();

      deleteButton.setVisibility(View.GONE);
      deleted = true;
    }
  }

  /**
   * Picks one of three titles: web share when the device name equals WEB_SHARE_DEVICE_ID, a
   * per-device title otherwise, and a generic one when no device was found.
   */
  @Override protected String getPageTitle2() {
    if (device != null) {
      if (device.getDeviceName().equals(TransferDevice.WEB_SHARE_DEVICE_ID)) {
        return getString(R.string.receive_send_records_via_webshare);
      } else {
        return getString(R.string.records_with, device.getDeviceName());
      }
    } else {
      return getString(R.string.receive_send_records);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WlanReceiveManager.getInstance(getApplication()).addListener(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Pairs with addListener in onCreate, so the manager stops calling back into a destroyed
    // activity.
    WlanReceiveManager.getInstance(getApplication()).removeListener(this);
  }

  /**
   * The device is reloaded only when the path equals deviceId; for other paths the already loaded
   * device's lists are sorted and shown again. The fragment update goes through runOnUiThread, so
   * it runs on the main thread whichever thread delivers the callback.
   */
  @Override public void onPathReady(String path) {
    if (recordsFragment != null) {
      if (!StringUtil.isBlank(deviceId) && StringUtil.isEqual(path, deviceId)) {
        device = TransferRecordManager.getInstance().findDevice(deviceId);
      }
      if (device != null) {
        List<TransferFileList> fileLists = device.getFileLists();
        if (CollectionUtils.isNotEmpty(fileLists)) {
          // sort in time decreasing
          try {
            Collections.sort(fileLists, (o1, o2) -> -o1.getCreatedTime().compareTo(o2.getCreatedTime()));
          } catch (Exception e) {
            e.printStackTrace();
            throw e;
          }
          runOnUiThread(() -> showRecords(fileLists));
        }
      }
    }
  }

  private void showRecords(List<TransferFileList> fileLists) {
    recordsFragment.setRecords(fileLists);
  }

  /**
   * ReceiveSendRecordsActivity treats 32 under request code 100 as "records deleted" and reloads
   * its lists.
   */
  @Override public void onBackPressed() {
    if (deleted) {
      setResult(32);
    }
    super.onBackPressed();
  }

  @Override public String getPageTitle() {
    return TrackingKeys.gxqShebFxjl;
  }
}
