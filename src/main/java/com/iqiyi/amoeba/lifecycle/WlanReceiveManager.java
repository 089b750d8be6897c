/*
 * Runs the receiving side of Wi-Fi file sharing. It starts the AmoebaClient SDK, listens to its
 * system and transfer events, and drives the shared TransferState, the accept dialog, the progress
 * panel and the home screen from them. An incoming list arrives in onDeviceUpdate and is offered
 * by showTransmitDialog. It starts through startDownload and startDownloadFileList, is updated by
 * onProgress and onPeerResult, and ends in onComplete, which tears down and recreates the Wi-Fi
 * group and writes tracking values. The progress UI is a ProgressFragment (UNFOLDED) or a floating
 * bar (FOLDED), chosen by progressType and redrawn from the shared fileList, statusMap and
 * counters; UI work is posted to the current activity's UI thread.
 */
package com.iqiyi.amoeba.lifecycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.crashreport.CrashReporter;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.stats.TransInfoManager;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.progress.FloatingProgressManager;
import com.iqiyi.amoeba.progress.ProgressFragment;
import com.iqiyi.amoeba.progress.ProgressListener;
import com.iqiyi.amoeba.progress.TransferStatus;
import com.iqiyi.amoeba.promotion.ExperienceDialog;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.sharezone.DeviceShareListActivity;
import com.iqiyi.amoeba.transmit.TransmitResultReminderHelper;
import com.iqiyi.amoeba.transmitalert.TransmitAlertDialog;
import com.iqiyi.amoeba.transmitalert.TransmitItem;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.amoeba.ui.home.transfer.TransferButtonState;
import com.iqiyi.amoeba.webshare.WebShareActivity;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One object serves as the crash callback, the progress panel's listener, and the SDK's system and
 * event listener; startReceiving registers the two SDK listeners.
 */
public class WlanReceiveManager implements CrashReporter.CrashCallback, ProgressListener, SystemListener, EventListener2 {
  private static final String TAG = "AMB_TRANS_AmoebaWlanRecvMgr";

  /**
   * The holder class is loaded on first use of getInstance, so the single instance is created
   * then, once, by JVM class initialization.
   */
  private static class SingletonHolder {
    private static WlanReceiveManager instance = new WlanReceiveManager();
  }

  /**
   * Callbacks told about successful receptions; notifyListeners is called from onComplete with the
   * finished request's clientName.
   */
  private List<PathCallback> listeners = new ArrayList<>();
  /**
   * Duplicates are not filtered, so a callback added twice is notified twice per event.
   */
  public void addListener(PathCallback callback) {
    listeners.add(callback);
  }
  private void notifyListeners(String path) {
    for (PathCallback callback : listeners) {
      callback.onPathReady(path);
    }
  }
  /**
   * Removes one occurrence only, so a callback added twice needs two calls.
   */
  public void removeListener(PathCallback callback) {
    if (listeners.contains(callback)) {
      listeners.remove(callback);
    }
  }

  private Application application;
  /**
   * Set by onBackground and cleared by onActivityForeground; while set, UI updates are skipped and
   * a newly offered list is parked in pendingFileList.
   */
  private boolean inBackground = false;
  /**
   * True when updateProgressBar last ran with a panel state other than NONE; onActivityForeground
   * uses it to redraw the panel after returning from the background.
   */
  private boolean pendingProgressBar = false;
  /**
   * Set when the user accepts while a send or self-share screen is in front; startPendingDownload
   * consumes it.
   */
  private boolean pendingDownload = false;

  /**
   * Session id of the list being received: onProgress ignores other sessions,
   * startDownloadFileList opens the panel only for it, and cancelTransmit uses it to choose
   * between cancelling the list and a forced teardown.
   */
  private String currentTaskId = null;
  /**
   * connectingList holds the offered list until it starts or its Wi-Fi connect fails,
   * pendingFileList holds a list offered while in the background, and connectedList holds a
   * connected list until a peer reports a connected state.
   */
  private ShareRequest connectingList;
  private ShareRequest pendingFileList;
  private ShareRequest connectedList;
  /**
   * fileList and statusMap (keyed by resourceId) are the panel's data, handed to ProgressFragment
   * through applyState and updateState.
   */
  private List<ResourceData> fileList = new ArrayList<>();
  private HashMap<String, TransferStatus> statusMap = new HashMap<>();
  /**
   * False from startDownloadFileList of the current session until stopProgressBar; it gates the
   * statistics in onComplete and the home button state.
   */
  private boolean idle = true;
  private PanelState progressType = PanelState.NONE;
  /**
   * Last values stored by updateProgressValues, replayed when a panel is created or an activity
   * comes forward.
   */
  private int finishedCount, totalCount, percent, speed;
  private long transferredBytes, totalBytes, startTime = 0;

  private TransInfoManager wlanHelper;
  private boolean webUploading = false;//web端上传
  private long lastActiveTime = 0; //最后操作时间，每次发送、接收、web时都会刷新
  /**
   * Bound to the main looper, so checkTimeout always runs on the main thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Non-null while a timeout check is scheduled; startReceiving tests it so a second call does not
   * schedule a second poll.
   */
  private Runnable timeoutChecker;

  //获取当前状态
  public PanelState getProgressType() {
    return progressType;
  }

  /**
   * Each call runs init again, which replaces the stored application and builds a new
   * TransInfoManager before returning the same instance.
   */
  public static WlanReceiveManager getInstance(Application application) {
    SingletonHolder.instance.init(application);
    return SingletonHolder.instance;
  }

  private WlanReceiveManager() {
  }

  private void init(Application application) {
    AlogLogger.debug(TAG, "create");
    this.application = application;
    wlanHelper = new TransInfoManager();
  }

  /**
   * Preferences are installed first because the device name and avatar passed to setParam are read
   * from AppPreferences. The idle-timeout poll starts only when ConfigUtil.isConfigReady is false
   * and no poll is already scheduled; it then runs every 10 seconds.
   */
  public void startReceiving(final Context context) {
    AppPreferences.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(context));

    AmoebaClient.getInstance().start(context, false);
    AmoebaClient.getInstance().setMediaProvider(WebShareManager.getInstance());
    AmoebaClient.getInstance().addSystemListener(this);
    AmoebaClient.getInstance().addEventListener(this);
    AmoebaClient.getInstance().setParam(AppPreferences.getInstance().getDeviceName(context), AppPreferences.getInstance().getAvatarId());

    AmoebaClient.getInstance().refreshDevices();

    if (!ConfigUtil.isConfigReady && timeoutChecker == null) {
      timeoutChecker = () -> checkTimeout();
      lastActiveTime = System.currentTimeMillis();
      handler.postDelayed(timeoutChecker, 10 * 1000);
    }
  }

  public void setWebUploading(boolean webUploading) {
    this.webUploading = webUploading;
  }

  public void refreshActiveTime() {
    lastActiveTime = System.currentTimeMillis();
  }

  /**
   * Any transfer step other than IDLE counts as activity. Example with a refreshIntervalMs of
   * 60000 and last activity at 0 s: the checks at 10 s through 60 s re-post themselves (60000 is
   * not greater than 60000), and the check at 70 s stops the client.
   */
  private void checkTimeout() {
    // While a web upload is flagged this returns without re-posting, which ends the poll;
    // timeoutChecker stays non-null, so startReceiving will not schedule a new one.
    if (webUploading) {
      return;
    }
    long nowTime = System.currentTimeMillis();
    if (TransferState.getInstance().getState() != TransferState.TransferStep.IDLE) {
      lastActiveTime = nowTime;
    }

    if (nowTime - lastActiveTime > ConfigUtil.refreshIntervalMs) {
      AlogLogger.debug(TAG, "timeout stop amoeba");
      AmoebaClient.getInstance().disconnect();
      AmoebaClient.getInstance().removeWifiGroup();
      AmoebaClient.getInstance().stop(application);
      // Clearing the runnable lets a later startReceiving schedule a fresh poll.
      timeoutChecker = null;
      TransferState.getInstance().setStatus(TransferState.InitStatus.INIT);
    } else {
      handler.postDelayed(timeoutChecker, 10 * 1000);
    }
  }

  /**
   * When ConfigUtil.isAppSignatureValid returns false, the lookup is skipped and true is returned.
   * Otherwise each of the three library names must resolve through findLatestLibFile to a
   * non-empty path, and the first missing one makes the result false.
   */
  public boolean checkOctopusLibs() {
    if (!ConfigUtil.isAppSignatureValid()) {
      AlogLogger.debug(TAG, "checkOctopusLibs: no need to do lazy load");
      return true;
    }
    AlogLogger.debug(TAG, "checkOctopusLibs: check lazy load lib files");
    String[] libs = new String[]{"libc++_shared", "libmctocurl", "libqtpclient"};
    for (String lib : libs) {
      String libFile = ConfigUtil.findLatestLibFile(lib);
      if (libFile == null || libFile.isEmpty()) {
        AlogLogger.error(TAG, "checkOctopusLibs: some lib file not found: libName: " + lib);
        return false;
      }
    }
    return true;
  }

  /**
   * loadOctopus is called only when every required library file was found.
   */
  public void startSdk() {
    if (checkOctopusLibs()) {
      AmoebaClient.getInstance().loadOctopus();
    }
  }

  /**
   * silent only suppresses the failure dialog; state changes and the home refresh happen either
   * way.
   */
  public void createNetworkAp(final Boolean silent) {
    // When the app signature equals this fixed constant, the method returns before touching any
    // state.
    if (StringUtil.isEqual(AppInfo.getSignature(), "11111111111111111111111111111111")) {
      return;
    }
    // Status returns to INIT unless it is OFF, so an OFF status caused by radios being off
    // survives until onWifiStateChanged sees them on again.
    if (TransferState.getInstance().getStatus() != TransferState.InitStatus.OFF) {
      TransferState.getInstance().setStatus(TransferState.InitStatus.INIT);
    }
    // With no task id, a later cancelTransmit takes the forced teardown path until onDeviceUpdate
    // records a new session.
    currentTaskId = null;
    AlogLogger.error(TAG, "createNetworkAp!");
    AmoebaClient.getInstance().createWifiGroup(1, 10, new StatusListener() {
      @Override
      public void onConnected() {
        TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
      }

      @Override
      public void onStateChanged(int reason) {
        AlogLogger.error(TAG, "createWifiGroup onFailure! reason: " + reason);
        // Without a usable activity the failure returns early, so status stays as set above and no
        // dialog or home refresh happens.
        final Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
          return;
        }
        // Reasons 6 and 7 set OFF without a dialog. Any other reason marks FAIL and shows the help
        // dialog only when not silent.
        if (reason == 6 || reason == 7) {
          if (TransferState.getInstance().getStatus() != TransferState.InitStatus.OFF) {
            TransferState.getInstance().setStatus(TransferState.InitStatus.OFF);
          }
        } else if (!silent) {
          TransferState.getInstance().setStatus(TransferState.InitStatus.FAIL);
          AlertDialog dialog = new AlertDialog.Builder(activity)
              .setMessage(R.string.alert_create_group_fail)
              .setPositiveButton(R.string.transmit_stop_alert_ok,
                  (dialog1, which) -> openHelpPage(activity, dialog1, which))
              .setNegativeButton(R.string.transmit_stop_alert_cancel, null)
              .setCancelable(false)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .show();
          // The button colour is set after show(), because an AlertDialog only returns its buttons
          // once it has been created.
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(application.getResources().getColor(R.color.color_blue));
        }
        // The home button is refreshed for every failure reason, including the OFF cases.
        if (activity instanceof HomeActivity) {
          updateHomeState((HomeActivity) activity);
        }
      }

      private void openHelpPage(Activity activity, DialogInterface dialog1, int which) {
        activity.startActivity(new Intent(application, HelpActivity.class));
      }

    });
  }

  /**
   * With a current task, the SDK is asked to cancel that list and the task id is cleared. With
   * none, the group is torn down and rebuilt and the panel is closed with USER_CANCEL directly
   * from here.
   */
  public void cancelTransmit() {
    if (currentTaskId != null) {
      TransferState.getInstance().setCancellationReason(true, false);
      AmoebaClient.getInstance().cancelFileList(currentTaskId, EventListener2.ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
      currentTaskId = null;
    } else {
      AlogLogger.info(TAG, "force cancel");
      AmoebaClient.getInstance().disconnect();
      AmoebaClient.getInstance().removeWifiGroup();
      createNetworkAp(false);
      stopProgressBar(EventListener2.ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
    }
  }

  /*以下为进度弹窗相关*/
  private void updateProgressFragment(final Activity activity, final int finishedCount, final int totalCount, final long transferredBytes,
                                      final long totalBytes, final int speed, final int percent) {
    // progressType picks the target: NONE clears leftovers, UNFOLDED feeds the panel's statistics,
    // FOLDED feeds the floating bar's percent; each UI call is posted to the activity's UI thread.
    switch (progressType) {
      case NONE:
        // A leftover panel is dismissed and removed by its tag with state loss allowed, so this
        // also works after the activity has saved its state.
        if (activity instanceof FragmentActivity) {
          FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
          ProgressFragment prev = (ProgressFragment) fm.findFragmentByTag("progress_fragment_tag");
          if (null != prev) {
            AlogLogger.info(TAG, "null != prev, will remove prev fragment!");
            prev.dismissAllowingStateLoss();
            fm.beginTransaction().remove(prev).commitAllowingStateLoss();
          }
        }
        activity.runOnUiThread(() -> clearProgressBar());
        break;
      case UNFOLDED:
        if (activity instanceof FragmentActivity) {
          FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
          Fragment prev = fm.findFragmentByTag("progress_fragment_tag");
          // The instanceof test also covers a missing fragment, in which case nothing is redrawn.
          if (prev instanceof ProgressFragment) {
            activity.runOnUiThread(() -> updateProgressFragmentView(prev, finishedCount, totalCount, transferredBytes, totalBytes, speed, percent));
          }
        }
        break;
      case FOLDED:
        activity.runOnUiThread(() -> setProgressBarPercent(percent));
        break;
    }
  }

  private static void clearProgressBar() {
    FloatingProgressManager.getInstance().dismiss();
  }

  private static void updateProgressFragmentView(final Fragment prev, final int finishedCount, final int totalCount, final long transferredBytes,
                                                 final long totalBytes, final int speed, final int percent) {
    ProgressFragment progressFragment = (ProgressFragment) prev;
    progressFragment.showStats(finishedCount, totalCount, transferredBytes, totalBytes, speed, percent);
  }

  private static void setProgressBarPercent(final int percent) {
    FloatingProgressManager.getInstance().updateProgress(percent);
  }
  /*以上为进度弹窗相关*/

  public void onActivityForeground(final Activity activity) {
    AlogLogger.debug(TAG, "notifyForeground, pendingProgressBar is " + pendingProgressBar);
    updateProgressView(activity, finishedCount, totalCount, transferredBytes, totalBytes, speed);
    if (activity instanceof HomeActivity) {
      updateHomeState((HomeActivity) activity);
    }
    if (inBackground) {
      AlogLogger.info(TAG, "Hi I'm in foreground! pending file list: " + pendingFileList);
      inBackground = false;
      if (pendingProgressBar) {
        updateProgressBar();
      }
      AmoebaClient.getInstance().stopNotification();
      if (pendingFileList != null) {
        // The parked list is registered with "Empty" (onDeviceUpdate used "Remote"), offered, and
        // then cleared so it is offered once.
        AmoebaClient.getInstance().registerResourceList(pendingFileList.sessionId, "Empty");
        showTransmitDialog(pendingFileList);
        pendingFileList = null;
      }
    }
  }

  /**
   * The flag makes repeated calls start the notification once; progressType is kept, so returning
   * to the foreground can redraw the same panel.
   */
  public void onBackground() {
    if (!inBackground) {
      AlogLogger.info(TAG, "Oh I'm back to the background! ");
      inBackground = true;
      AmoebaClient.getInstance().startNotification(AmoebaApplication.getInstance().createLauncherIntent());
      FloatingProgressManager.getInstance().dismiss();
    }
  }

  @Override
  public void onP2pStateChanged(P2pState state, AmoebaDevice p2pInfo) {
    String ssid = p2pInfo.getSsid();
    AlogLogger.info(TAG, "onStateChange: SSID: " + ssid + ", state: " + state.toString() +", " + p2pInfo.getState());
    TransferState transferState = TransferState.getInstance();
    if (ssid != null && ssid.length() > 0 && transferState.getStatus() != TransferState.InitStatus.SUCCESS) {
      AlogLogger.info(TAG, "Wifi Direct success!");
      transferState.setStatus(TransferState.InitStatus.SUCCESS);
      refreshHomeUi();
    } else if ((ssid == null || ssid.length() == 0) &&
        transferState.getStatus() == TransferState.InitStatus.SUCCESS &&
        transferState.getState().isIdleOrScanning() &&
        transferState.getStatus() != TransferState.InitStatus.OFF) {
      AlogLogger.info(TAG, "Wifi Direct disconnect!");
      transferState.setStatus(TransferState.InitStatus.FAIL);
      refreshHomeUi();
    }
  }

  @Override
  public void onNetworkList(ArrayList<AmoebaDevice> peerList) {
    AlogLogger.debug(TAG, "onPeerChange " + peerList);
    // A list parked by a successful connectSsid starts when any peer reports a connected state.
    // needConnect is reset to false so startDownloadFileList calls downloadFileList this time, and the
    // list is cleared so it starts only once.
    if (CollectionUtils.isNotEmpty(peerList)) {
      // Every peer is logged; connectedList is cleared at the first connected peer, so later
      // connected peers in the same or later lists do not start it again.
      for (AmoebaDevice p2pInfo: peerList) {
        if (p2pInfo.getState() == CommonDevice.DeviceState.CONNECTED ||
            p2pInfo.getState() == CommonDevice.DeviceState.BT_CONNECTED ||
            p2pInfo.getState() == CommonDevice.DeviceState.LAN_CONNECTED) {
          if (connectedList != null) {
            connectedList.needConnect = false;
            startDownloadFileList(connectedList);
            connectedList = null;
          }
        }
        AlogLogger.info(TAG, "onPeerChange " + p2pInfo.getName() + ", " + p2pInfo.getState() + ", " + p2pInfo.getConnectionType());
      }
    }
  }

  @Override
  public void onWifiInfo(ShareSettings groupInfo) {
    // Only logs the reported group settings.
    AlogLogger.debug(TAG, "onGroupInfoChange " + groupInfo + ", info.isSupport5GBand() " + groupInfo.isBusy() + ", isOwner: " + groupInfo.isDiscoverable());
  }

  @Override
  public void onWifiStateChanged(WifiState bluetooth, WifiState wifi) {
    // Acts only while the step is idle or scanning, so radio changes during a transfer are ignored
    // here.
    TransferState transferState = TransferState.getInstance();
    if (!transferState.getState().isIdleOrScanning()) {
      return;
    }
    AlogLogger.debug(TAG, "onFeatureState bt: " + bluetooth + ", wifi: " + wifi);

    switch (transferState.getStatus()) {
      case OFF:
      case TURING_ON:
        // Ready means Wi-Fi ON and, when discoveryEnabled, Bluetooth ON too. Example with
        // discoveryEnabled true, Bluetooth TURING_ON and Wi-Fi ON: not ready, and the second
        // branch sets connection mode TURING_ON.
        if (!((AppConfig.discoveryEnabled && bluetooth != WifiState.ON) || wifi != WifiState.ON)) {
          TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
          TransferState.getInstance().setConnectionMode(WifiState.ON);

          ActivityHolder.getInstance().getActivity();
          // The access point is not created while DeviceShareListActivity is in front.
          if (!(ActivityHolder.getInstance().getActivity() instanceof DeviceShareListActivity)) {
            createNetworkAp(false);
          }

          refreshHomeUi();
        } else if ((AppConfig.discoveryEnabled && bluetooth == WifiState.TURING_ON) || wifi == WifiState.TURING_ON) {
          TransferState.getInstance().setConnectionMode(WifiState.TURING_ON);
        } else {
          TransferState.getInstance().setConnectionMode(WifiState.OFF);
        }
        break;

      default:
        // Outside OFF and TURING_ON, losing either required radio sets OFF.
        if ((AppConfig.discoveryEnabled && bluetooth != WifiState.ON) || wifi != WifiState.ON) {
          transferState.setStatus(TransferState.InitStatus.OFF);
          refreshHomeUi();
        }
        break;
    }
  }

  @Override
  public void setPanelState(LocationPermission flag) {
    // Only the HMS_LOCATION_PERMISSION flag is handled; other values are ignored.
    if (flag == LocationPermission.HMS_LOCATION_PERMISSION) {
      final Activity activity = ActivityHolder.getInstance().getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.runOnUiThread(() -> showHmsPermissionDialog(activity));
      }
    }
  }

  private AlertDialog hmsPermissionDialog;

  private void showHmsPermissionDialog(Activity activity) {
    // A new dialog is built only when none exists or the previous one is no longer showing, so
    // repeated reports do not stack dialogs.
    if (hmsPermissionDialog == null || !hmsPermissionDialog.isShowing()) {
      hmsPermissionDialog = new AlertDialog.Builder(activity)
          .setMessage(R.string.alert_hms_location_permission)
          .setPositiveButton(R.string.transmit_stop_alert_ok,
              (dialog, which) -> openAppSettings(activity, dialog, which))
          .setNegativeButton(R.string.transmit_stop_receiving_alert_negative, null)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .show();
      hmsPermissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.color_blue));
    }
  }

  /**
   * Opens the system application-details screen for the package given in the Uri, not for this
   * app.
   */
  private static void openAppSettings(Activity activity, DialogInterface dialog, int which) {
    Intent appSettingsIntent = new Intent();
    appSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
    appSettingsIntent.setData(Uri.fromParts("package", "com.huawei.hwid", null));
    activity.startActivity(appSettingsIntent);
  }

  @Override
  public void onDeviceUpdate(ShareRequest request) {
    AlogLogger.debug(TAG, "onFileListReceive: " + request);
    lastActiveTime = System.currentTimeMillis();
    // startTime is the base for the elapsed times stored under txConEt and txEt.
    startTime = System.currentTimeMillis();

    AmoebaClient.getInstance().registerResourceList(request.sessionId, "Remote");
    for (ResourceData r: request.resources) {
      AmoebaClient.getInstance().registerResource(r.resourceId, "Remote");
    }

    if (TransferState.getInstance().getState() != TransferState.TransferStep.SENDING &&
        TransferState.getInstance().getState() != TransferState.TransferStep.RECEIVING) {
      TransferState.getInstance().setState(TransferState.TransferStep.RECEIVING);
      currentTaskId = request.sessionId;
      // In the background the offer waits in pendingFileList; a second list arriving meanwhile is
      // rejected because the step is already RECEIVING.
      if (!inBackground) {
        AmoebaClient.getInstance().startTransferNotification(AmoebaApplication.getInstance().createLauncherIntent());
        showTransmitDialog(request);
      } else {
        pendingFileList = request;
      }
    } else {
      AlogLogger.error(TAG, "current transmit, ignore");
      AmoebaClient.getInstance().cancelFileList(request.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_TRASMIT_REJECT);
    }
  }

  @Override
  public void onDeviceLost(ShareRequest request) {
    lastActiveTime = System.currentTimeMillis();
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (!(activity instanceof FragmentActivity)) {
      return;
    }
    ProgressFragment progressFragment = (ProgressFragment) ((FragmentActivity) activity).getSupportFragmentManager().
        findFragmentByTag("progress_fragment_tag");
    if (progressFragment != null) {
      activity.runOnUiThread(() -> updateFileList(progressFragment, request));
    }
  }

  private static void updateFileList(ProgressFragment progressFragment, ShareRequest request) {
    progressFragment.setItems(request.resources);
  }

  /**
   * Offers a list to the user. It needs a FragmentActivity in front; otherwise it only logs and
   * leaves connectingList unchanged.
   */
  private void showTransmitDialog(final ShareRequest request) {
    final Activity currentActivity = ActivityHolder.getInstance().getActivity();
    if (currentActivity instanceof FragmentActivity) {
      // resultReason is reset to "0" for each offer, so a failure reason stored for an earlier
      // session is not carried over.
      currentActivity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE)
          .edit().putString(TrackingKeys.resultReason, "0").apply();
      connectingList = request;
      // Example: five resources of 1, 2, 3, 4 and 5 MB give count 5, showCount 3, three preview
      // items and a totalSize of 15 MB.
      int count = CollectionUtils.size(request.resources);
      int showCount = Math.min(3, count);
      long totalSize = 0;
      ArrayList<TransmitItem> items = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        ResourceData r = request.resources.get(i);
        totalSize += r.length;
        if (i < showCount) {
          items.add(new TransmitItem(r.type, r.displayName, r.thumbUri));
        }
      }

      // No dialog is shown while DeviceShareListActivity is in front, though connectingList is
      // still set above.
      if (ActivityHolder.getInstance().getActivity() == null || !(ActivityHolder.getInstance().getActivity() instanceof DeviceShareListActivity)) {
        TransmitAlertDialog dialog = TransmitAlertDialog.newInstance(request.senderName, count, totalSize, items, request.chatMessage, new TransmitAlertDialog.TransmitAlertCallback() {
          @Override
          public void onPositive() {
            //确认接收
            if (currentActivity instanceof SendActivity || currentActivity instanceof SelfShareActivity) {
              pendingDownload = true;
              AlogLogger.debug(TAG, "will backToHome activity, from: " + currentActivity);
              currentActivity.runOnUiThread(currentActivity::onBackPressed);
            } else {
              startDownload();
            }
          }

          @Override
          public void onNegative() {
            //拒绝接收
            TransferState.getInstance().setCancellationReason(true, true);
            // setCancellationReason is called with the flags as given before the list is cancelled
            // with USER_REJECT.
            AmoebaClient.getInstance().cancelFileList(request.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_USER_REJECT);
          }
        });
        dialog.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), "transmit_dialog_fragment_tag");
      }

      // An empty list carries only the chat message, so the session is ended at once with
      // MESSAGE_SENT; onComplete does not dismiss the dialog for that result, so the message stays
      // visible.
      if (count == 0) {
        //没有文件时直接返回消息已发送
        AmoebaClient.getInstance().cancelFileList(request.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_MESSAGE_SENT);
      }
      AlogLogger.debug(TAG, "showAlert to: " + currentActivity);
    } else {
      AlogLogger.error(TAG, "currentActivity is " + currentActivity);
    }
  }

  /**
   * Needs connectingList to be non-null, as set by showTransmitDialog; it is dereferenced without
   * a check.
   */
  private void startDownload() {
    startTime = System.currentTimeMillis();
    // All-zero values reset the counters; with size 0 the division 0.0 / 0 is NaN, and the int
    // cast turns that into 0 percent.
    updateProgressValues(0, 0, 0, 0, 0);
    AmoebaClient.getInstance().startTransferNotification(AmoebaApplication.getInstance().createLauncherIntent());
    // For a list that needs a connect, this only fills the panel data; downloadFileList is called
    // later from onNetworkList.
    startDownloadFileList(connectingList);
    // A true needConnect flag means the device must first join the sender's Wi-Fi named by
    // clientName. On success the list moves to connectedList, and onNetworkList restarts it once a
    // peer reports connected. Otherwise receiving has already begun above and connectingList is
    // simply cleared.
    if (connectingList.needConnect) {
      //连接Wi-Fi
      AmoebaClient.getInstance().connectSsid(connectingList.clientName, new StatusListener() {
        @Override
        public void onConnected() {
          Activity activity = ActivityHolder.getInstance().getActivity();
          long elapsed = System.currentTimeMillis() - startTime;
          // The Wi-Fi connect time, measured from the startTime set above, is stored under
          // txConEt; the activity is dereferenced without a null check.
          activity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE)
              .edit().putLong(TrackingKeys.txConEt, elapsed).apply();
          ToastUtil.showLongToast(activity, activity.getString(R.string.transmit_wifi_disabled_toast));
          //开始接收
          connectedList = connectingList;
          connectingList = null;
        }

        @Override
        public void onStateChanged(int reason) {
          final Activity activity = ActivityHolder.getInstance().getActivity();
          AlogLogger.error(TAG, "onFailure: connect device failed! Reason: " + reason);
          // The dialog and the failure reason are written only with a usable activity; the state
          // reset below runs either way.
          if (activity != null && !activity.isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(application.getString(R.string.send_connect_fail, reason))
                .setPositiveButton(application.getString(R.string.transmit_stop_alert_ok), (dialog1, which) ->
                    openHelpPage(activity, dialog1, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.color_blue));
            activity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE)
                .edit().putString(TrackingKeys.resultReason, TrackingKeys.failConnect).apply();
          }
          // On failure the step returns to IDLE, the list is cancelled with FAIL_NETWORK, the
          // group is recreated and connectingList is cleared.
          TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
          AmoebaClient.getInstance().cancelFileList(connectingList.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
          createNetworkAp(false);
          connectingList = null;
        }

        private void openHelpPage(Activity activity, DialogInterface dialog1, int which) {
          activity.startActivity(new Intent(application, HelpActivity.class));
        }

      }, WlanReceiveManager::saveLastSsid);
    } else {
      //先开始接收
      connectingList = null;
    }
  }

  /**
   * Stores the SSID reported by connectSsid under nwType; onComplete later overwrites that key
   * with the request's transport code. Needs a current activity.
   */
  private static void saveLastSsid(String ssid) {
    Activity activity = ActivityHolder.getInstance().getActivity();
    activity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).edit().putString(TrackingKeys.nwType, ssid).apply();
  }

  /**
   * Runs a deferred accept once; the flag is cleared before startDownload, so a second call does
   * nothing.
   */
  public void startPendingDownload() {
    if (pendingDownload) {
      AlogLogger.debug(TAG, "will startDownloadAndShowProgressBar");
      pendingDownload = false;
      startDownload();
    }
  }

  /**
   * Looks for the dialog by tag only in the activity now in front.
   */
  private void dismissTransmitDialog() {
    Activity currentActivity = ActivityHolder.getInstance().getActivity();
    if (currentActivity instanceof FragmentActivity) {
      TransmitAlertDialog dialog = (TransmitAlertDialog) ((FragmentActivity) currentActivity).getSupportFragmentManager().findFragmentByTag("transmit_dialog_fragment_tag");
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  @Override
  public void onPeerResult(final ResourceData file, final EventListener2.ResourceResult2 result) {
    lastActiveTime = System.currentTimeMillis();

    AlogLogger.info(TAG, "onFileResult path: " + file.pathName + " " + result);
    if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
      if (MediaFileUtils.getFileType(file.displayName) == 2) {
        DownloadTask task = new DownloadTask();
        task.setType(3);
        task.setPath(file.pathName);
        task.setName(file.displayName);
        task.setSize(new File(file.pathName).length());
        FileDbManager.getInstance().saveFile(task);
      }
      MediaFileUtils.notifyMediaScanner(application, file.pathName);
    }

    statusMap.put(file.resourceId, toProgressStatus(result));

    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (!(activity instanceof FragmentActivity)) {
      return;
    }
    ProgressFragment progressFragment = (ProgressFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_fragment_tag");
    if (progressFragment != null) {
      activity.runOnUiThread(() -> updateFileResult(progressFragment, file, result));
    }
  }

  private void updateFileResult(ProgressFragment progressFragment, ResourceData file, EventListener2.ResourceResult2 result) {
    progressFragment.updateFileStatus(file.resourceId, toProgressStatus(result));
  }

  @Override
  public void onTransferProgress(Object source, String resourceId, long done, long total) {
    lastActiveTime = System.currentTimeMillis();
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (!(activity instanceof FragmentActivity)) {
      return;
    }
    ProgressFragment progressFragment = (ProgressFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_fragment_tag");
    if (progressFragment != null) {
      activity.runOnUiThread(() -> updateFileProgress(progressFragment, resourceId));
    }
  }

  // The panel's rows are the engine's own resources (updateFileList), counted by the engine before
  // it reports: the row is only redrawn, as a count written here later would set it back.
  private static void updateFileProgress(ProgressFragment progressFragment, String resourceId) {
    progressFragment.updateFileStatus(resourceId, TransferStatus.STATUS_TRANSMITTING);
  }

  @Override
  public void onProgress(Object source, ShareRequest request, long done, long total, int speed) {
    lastActiveTime = System.currentTimeMillis();
    // A file counts as finished when downloadedBytes equals length. Progress is applied only for
    // the current session, and speed is kept for the panel.
    int finishCount = 0, count = 0;
    if (CollectionUtils.isNotEmpty(request.resources)) {
      count = CollectionUtils.size(request.resources);
      for (ResourceData file: request.resources) {
        if (file.downloadedBytes == file.length) {
          finishCount++;
        }
      }
    }

    if (StringUtil.isEqual(currentTaskId, request.sessionId)) {
      updateProgressValues(finishCount, count, done, total, speed);
    }
  }

  @Override
  public void onComplete(Object source, ShareRequest request, EventListener2.ResourceResult2 result) {
    lastActiveTime = System.currentTimeMillis();
    int filesNum = CollectionUtils.size(request.resources);
    long done = 0;
    long total = 0;
    long notDone = 0;
    int type = -1;
    int success = 0;

    if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_TRASMIT_REJECT) {
      AlogLogger.info(TAG, "Reject ignore");
      if (source != null && filesNum>0 && PromotionRules.isPromotionActive(application)) {
        //发起传输收到拒绝
        QosReporter.getInstance().postPromotionTransfer(PromotionUtils.getInstance().getSelfKey(), request.ticket, request.requestType, filesNum + "", 0 + "");
      }
    } else {
      if (result != EventListener2.ResourceResult2.RESOURCE_RESULT_MESSAGE_SENT) {
        dismissTransmitDialog();
      }
      // Statistics are gathered only while idle is false, meaning the panel was started for this
      // session; otherwise success, done and total stay 0 and type stays -1.
      if (!idle && CollectionUtils.isNotEmpty(request.resources)) {
        // The badge page comes from the first resource: a folder gives 5, and file types 1, 2, 3
        // and 4 give 3, 0, 2 and 1, with any other type giving 4.
        int fileType = MediaFileUtils.getFileType(request.resources.get(0).displayName.toLowerCase());
        type = 3;
        if (request.resources.get(0).type.equals("folder")) {
          type = 5;
        } else {
          switch (fileType) {
            case 1:
              break;
            case 2:
              type = 0;
              break;
            case 3:
              type = 2;
              break;
            case 4:
              type = 1;
              break;
            default:
              type = 4;
              break;
          }
        }
        for (ResourceData file : request.resources) {
          done += file.downloadedBytes;
          total += file.length;
          // notDone sums length minus cacheEnd per file and is what tracking stores as totalSize.
          notDone += file.length - file.cacheEnd;
          if (file.downloadedBytes == file.length) {
            success++;
          }
          if (MediaFileUtils.getFileType(file.displayName) == 2) {
            DownloadTask task = new DownloadTask();
            task.setType(3);
            task.setPath(file.pathName);
            task.setName(file.displayName);
            task.setSize(new File(file.pathName).length());
            FileDbManager.getInstance().saveFile(task);
          }
        }
      }
      // Pushes the final counters while keeping the last reported speed.
      updateProgress(success, filesNum, done, total);

      // Teardown and result UI run only while the step is RECEIVING.
      if (TransferState.getInstance().getState() == TransferState.TransferStep.RECEIVING) {
        TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
        AmoebaClient.getInstance().disconnect();
        AmoebaClient.getInstance().removeWifiGroup();
        createNetworkAp(false);
        pendingFileList = null;

        // The received badge is shown when at least one file completed, unless the user rejected
        // the list.
        if (success > 0 && result != EventListener2.ResourceResult2.RESOURCE_RESULT_USER_REJECT) {
          showReceivedBadge(type);
        }

        stopProgressBar(result);

        String token = request.senderName;
        long size = 0;

        // On full success the count becomes every resource and size the sum of their lengths;
        // other results keep the count from the loop above and a size of 0.
        if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
          success = CollectionUtils.size(request.resources);
          for (ResourceData item: request.resources) {
            size += item.length;
          }
          notifyListeners(request.clientName);
        }

        MediaFileUtils.notifyMediaScanner(application, StoragePaths.getReceivePath());
        // The file picker is refreshed on a background task.
        TaskExecutor.execute(this::refreshFilePicker);

        final Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
          long elapsed = System.currentTimeMillis() - startTime;
          activity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).edit()
              .putString(TrackingKeys.isTx, "0")
              .putString(TrackingKeys.result, String.valueOf(result))
              .putLong(TrackingKeys.totalSize, notDone)
              .putLong(TrackingKeys.filesNum, request.resources.size())
              .putString(TrackingKeys.txListId, request.sessionId)
              .putLong(TrackingKeys.txEt, elapsed)
              .putString(TrackingKeys.nwType, request.getTransportCode())
              .apply();

          // The experience dialog replaces the result reminder only for a valid request with an
          // active promotion not yet exchanged, a SUCCESS result with at least one file, and a
          // FragmentActivity in front.
          if (request.valid && PromotionRules.isPromotionActive(application) &&
              !PromotionUtils.getInstance().isExchanged() &&
              result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS && success > 0 &&
              activity instanceof FragmentActivity) {
            ExperienceDialog.newInstance(success).show(((FragmentActivity) activity).getSupportFragmentManager(), "ExperienceGotDialog");
          } else {
            if (filesNum > 0) {
              TransmitResultReminderHelper.showResultWithFile(activity, true, result, token, success, size);
            }
          }
        } else {
          AlogLogger.warn(TAG, "No current activity to show result");
        }
      }

      // The promotion report carries the final success count, so a full success reports every
      // file.
      if (source != null && filesNum > 0 && PromotionRules.isPromotionActive(application)) {
        QosReporter.getInstance().postPromotionTransfer(PromotionUtils.getInstance().getSelfKey(), request.ticket, request.requestType, filesNum + "", success + "");
      }
    }
  }

  private void refreshFilePicker() {
    FilesBrowser.getInstance().updateReceiveImages(application.getApplicationContext());
  }

  @Override
  public void onResult(String path, String name, ResourceResult2 result) {
    webUploading = true;
    AlogLogger.info(TAG, "onWebUpload path: " + path + " " + result);
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (result == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
      ToastUtil.showLongToast(activity, activity.getString(R.string.web_share_success, name));
      MediaFileUtils.notifyMediaScanner(application, path);
      TaskExecutor.execute(() -> saveUploadedFile(name, path));
      int type = 1;
      // The same page mapping as in onComplete: file types 1, 2, 3 give 3, 0, 2, type 4 keeps 1,
      // and others give 4.
      switch (MediaFileUtils.getFileType(path.toLowerCase())) {
        case 1:
          type = 3;
          break;
        case 2:
          type = 0;
          break;
        case 3:
          type = 2;
          break;
        case 4:
          break;
        default:
          type = 4;
          break;
      }
      showReceivedBadge(type);
    } else {
      ToastUtil.showLongToast(activity, activity.getString(R.string.web_share_fail, name));
    }
  }

  /**
   * Runs on a background task; files of type 2 are recorded as DownloadTask type 3, and the
   * received images are refreshed for every file.
   */
  private void saveUploadedFile(String fileName, String path) {
    if (MediaFileUtils.getFileType(fileName) == 2) {
      DownloadTask task = new DownloadTask();
      task.setType(3);
      task.setPath(path);
      task.setName(fileName);
      task.setSize(new File(path).length());
      FileDbManager.getInstance().saveFile(task);
    }
    FilesBrowser.getInstance().updateReceiveImages(application.getApplicationContext());
  }

  /**
   * Rebuilds the panel data: fileList is replaced and every resource is set to WAITING. A list
   * that needs a connect passes through here twice, from startDownload and then from
   * onNetworkList, and each pass resets all statuses.
   */
  private void startDownloadFileList(ShareRequest request) {
    fileList.clear();
    fileList.addAll(request.resources);
    statusMap.clear();
    for (ResourceData file: fileList) {
      statusMap.put(file.resourceId, TransferStatus.STATUS_WAITING);
    }

    // The device is notified only for lists that need no connect.
    if (!request.needConnect) {
      AmoebaClient.getInstance().downloadFileList(request);
    }
    // Only the current session opens the panel unfolded and marks the manager busy.
    boolean currentList = StringUtil.isEqual(currentTaskId, request.sessionId);
    AlogLogger.info(TAG, "startDownloadFileList, currentList: " + currentList);
    if (currentList) {
      progressType = PanelState.UNFOLDED;
      idle = false;
      updateProgressBar();
      Activity activity = ActivityHolder.getInstance().getActivity();
      if (activity instanceof HomeActivity) {
        updateHomeState((HomeActivity) activity);
      }
    }
  }

  /**
   * Recreates the panel only when the state is UNFOLDED and no panel is attached, seeding it from
   * the stored data; an existing panel is left as it is.
   */
  public void reshowProgressFragment() {
    AlogLogger.debug(TAG, "reshowProgressFragment, mProgressType is " + progressType);
    if (progressType == PanelState.UNFOLDED) {
      Activity activity = ActivityHolder.getInstance().getActivity();
      if (activity instanceof FragmentActivity) {
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ProgressFragment prev = (ProgressFragment) fm.findFragmentByTag("progress_fragment_tag");
        AlogLogger.debug(TAG, "reshowProgressFragment, prev is " + prev);
        if (prev == null) {
          ProgressFragment progressFragment = new ProgressFragment();
          progressFragment.setListener(this);
          progressFragment.applyState(fileList, statusMap, idle,
              finishedCount, totalCount, transferredBytes, totalBytes, speed, percent);
          ft.addToBackStack(null);
          progressFragment.show(ft, "progress_fragment_tag");
        }
      }
    }
  }

  /**
   * Dismisses the panel but keeps progressType, so reshowProgressFragment can bring it back.
   */
  private void hideProgressFragment() {
    AlogLogger.debug(TAG, "hideProgressFragment, mProgressType is " + progressType);
    if (progressType == PanelState.UNFOLDED) {
      Activity activity = ActivityHolder.getInstance().getActivity();
      if (activity instanceof FragmentActivity) {
        Fragment prev = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_fragment_tag");
        if (null != prev) {
          ((ProgressFragment) prev).dismissAllowingStateLoss();
        }
      }
    }
  }

  /**
   * Applies progressType to the UI. pendingProgressBar is recorded before the background check so
   * the foreground can redraw later. NONE dismisses both views; UNFOLDED creates or refreshes the
   * panel and hides the floating bar; FOLDED dismisses the panel and shows or updates the floating
   * bar.
   */
  private void updateProgressBar() {
    pendingProgressBar = PanelState.NONE != progressType;
    AlogLogger.debug(TAG, "updateProgressBar, mProgressType is " + progressType);
    if (inBackground) {
      return;
    }
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (activity instanceof FragmentActivity) {
      FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
      // The transaction is used only when a new panel is shown.
      FragmentTransaction ft = fm.beginTransaction();
      ProgressFragment prev = (ProgressFragment) fm.findFragmentByTag("progress_fragment_tag");
      switch (progressType) {
        case NONE:
          if (null != prev) {
            prev.dismissAllowingStateLoss();
          }
          activity.runOnUiThread(WlanReceiveManager::hideProgressNotification);
          break;

        case UNFOLDED:
          AlogLogger.debug(TAG, "updateProgressBar, prev is " + prev + ", activity is " + activity);
          if (prev == null) {
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setListener(this);
            progressFragment.applyState(fileList, statusMap, idle,
                finishedCount, totalCount, transferredBytes, totalBytes, speed, percent);
            ft.addToBackStack(null);
            progressFragment.show(ft, "progress_fragment_tag");
          } else {
            activity.runOnUiThread(() -> refreshProgressFragment(prev));
          }
          activity.runOnUiThread(WlanReceiveManager::hideProgressBar);
          break;

        case FOLDED:
          if (null != prev) {
            prev.dismissAllowingStateLoss();
          }
          if (FloatingProgressManager.getInstance().isShowing()) {
            activity.runOnUiThread(WlanReceiveManager.this::updateProgressNotification);
          } else {
            FloatingProgressManager.getInstance().show(application, idle, percent);
            // The manager registers itself as fold listener so the floating bar can report panel
            // state changes back through setPanelState.
            FloatingProgressManager.getInstance().setFoldListener(WlanReceiveManager.this);
          }
          break;
      }
    }
  }

  private static void hideProgressNotification() {
    FloatingProgressManager.getInstance().dismiss();
  }

  private void refreshProgressFragment(Fragment prev) {
    ProgressFragment progressFragment = (ProgressFragment) prev;
    progressFragment.updateState(fileList, statusMap, idle,
        finishedCount, totalCount, transferredBytes, totalBytes, speed, percent);
  }

  private static void hideProgressBar() {
    FloatingProgressManager.getInstance().hide();
  }

  private void updateProgressNotification() {
    FloatingProgressManager.getInstance().update(idle, percent);
  }

  /**
   * idle is set before the background check, so a transfer ending in the background still frees
   * the home button, but neither view hears the result.
   */
  private void stopProgressBar(EventListener2.ResourceResult2 result) {
    idle = true;
    AlogLogger.debug(TAG, "stopProgressBar, mProgressType is " + progressType);
    if (inBackground) {
      return;
    }
    // The result is forwarded only when a panel state is set.
    if (PanelState.NONE != progressType) {
      onTransferDone(result);
      notifyProgressStopped(result);
    }
  }

  private void onTransferDone(ResourceResult2 result) {
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (activity instanceof FragmentActivity) {
      Fragment prev = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_fragment_tag");
      if (prev instanceof ProgressFragment) {
        ((ProgressFragment) prev).onTransmitResult(result);
      }
    }
  }

  private void notifyProgressStopped(ResourceResult2 result) {
    final Activity activity = ActivityHolder.getInstance().getActivity();
    FloatingProgressManager.getInstance().onTransferResult(activity, result);
  }

  /**
   * The flag and page are saved first, so the badge appears later even when set in the background;
   * a live refresh happens only for the home or web-share screens.
   */
  private void showReceivedBadge(int pagePos) {
    AppPreferences.getInstance().setShowReceiveRedDot(true);
    AppPreferences.getInstance().setReceivePagePosition(pagePos);
    if (!inBackground) {
      final Activity activity = ActivityHolder.getInstance().getActivity();
      if (activity instanceof HomeActivity) {
        ((HomeActivity) activity).refreshTransferStatus();
      } else if (activity instanceof WebShareActivity) {
        ((WebShareActivity) activity).notifyReceives();
      }
    }
  }

  /**
   * Keeps the current speed.
   */
  private void updateProgress(int finishCount, int total, long done, long size) {
    updateProgressValues(finishCount, total, done, size, speed);
  }

  /**
   * speed is the transfer speed the SDK reports. Example: done 512 and size 2048 give percent 25.
   */
  private void updateProgressValues(int finishCount, int total, long done, long size, int speed) {
    finishedCount = finishCount;
    totalCount = total;
    transferredBytes = done;
    totalBytes = size;
    this.speed = speed;

    // When done is positive and size is 0, the quotient is Infinity and the cast yields
    // Integer.MAX_VALUE.
    percent = (int) (((double) done / size) * 100);
    AlogLogger.verbose(TAG, "percent is " + percent);

    // Values are stored even in the background, so onActivityForeground can replay them.
    if (inBackground) {
      return;
    }
    final Activity activity = ActivityHolder.getInstance().getActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> updateProgressView(activity, finishCount, total, done, size, speed));
    }
  }

  private void updateProgressView(Activity activity, int finishCount, int total, long done, long size, int speed) {
    // The percent comes from the field computed in updateProgressValues, not from the arguments.
    updateProgressFragment(activity, finishCount, total, done, size, speed, percent);
  }

  /**
   * Also the only caller of notifyStateListeners, so state listeners hear only about status
   * changes that pass through here.
   */
  private void refreshHomeUi() {
    Activity a = ActivityHolder.getInstance().getActivity();
    if (a instanceof HomeActivity) {
      updateHomeState((HomeActivity) a);
    }
    notifyStateListeners();
  }

  private void updateHomeState(HomeActivity homeActivity) {
    // Example: idle true with storage permission but other permissions missing gives
    // PERMISSION_DENIED.
    TransferButtonState state;
    if (!idle) {
      state = TransferButtonState.RECEIVING;
    } else if (HomeHelper.hasStoragePermission(homeActivity) && homeActivity.isPermissionsGranted()) {
      state = TransferButtonState.ENABLED;
    } else {
      state = TransferButtonState.PERMISSION_DENIED;
    }
    homeActivity.updateTransferButton(state);
  }

  @Override
  public void onCrash() {
    // The client is stopped when the crash reporter fires.
    AmoebaClient.getInstance().stop(application);
  }

  @Override
  public void setPanelState(PanelState status) {
    AlogLogger.info(TAG, "onProgressTypeChanged, status is " + status);
    progressType = status;
    updateProgressBar();
  }

  /**
   * With closePanel set and a transfer running, the user confirms first, and the positive button
   * resets and then cancels. When idle it only resets. Without closePanel, the transfer is cancelled
   * directly.
   */
  @Override
  public void requestStop(boolean closePanel) {
    if (closePanel) {
      //cancel transmit
      if (!idle) {
        AmobaDialog dialog = new AmobaDialog()
            .setMessage(application.getString(R.string.transmit_stop_receiving_alert_message))
            .setPositiveButton(application.getString(R.string.transmit_stop_receiving_alert_positive), this::stopReceivingAndCancel)
            .setNegativeButton(application.getString(R.string.transmit_stop_receiving_alert_negative), null);
        dialog.setCancelable(false);
        dialog.show(((BaseActivity) ActivityHolder.getInstance().getActivity()).getSupportFragmentManager(), "TransmitStopReceivingDialog");
      } else {
        reset();
      }
    } else {
      cancelTransmit();
    }
  }

  /**
   * reset runs first and sets NONE, so the stopProgressBar reached through cancelTransmit's forced
   * path no longer updates a panel.
   */
  private void stopReceivingAndCancel() {
    reset();
    cancelTransmit();
  }

  @Override
  public void onPlayerOpened() {
    hideProgressFragment();
  }

  /**
   * Clears the panel data and dismisses both views; the transfer itself is not stopped.
   */
  public void reset() {
    fileList.clear();
    statusMap.clear();
    progressType = PanelState.NONE;
    updateProgressBar();
  }

  private TransferStatus toProgressStatus(EventListener2.ResourceResult2 result) {
    // Both kinds of rejection show as PAUSED, and any result not listed shows as FAILED.
    switch (result) {
      case RESOURCE_RESULT_SUCCESS:
        return TransferStatus.STATUS_SUCCESS;
      case RESOURCE_RESULT_TRASMIT_REJECT:
      case RESOURCE_RESULT_USER_REJECT:
        return TransferStatus.STATUS_PAUSED;
      case RESOURCE_RESULT_USER_CANCEL:
        return TransferStatus.STATUS_CANCELED;
      default:
        return TransferStatus.STATUS_FAILED;
    }
  }

  /**
   * Package-private and null-checked by the methods below; addStateListener recreates the list if
   * it was set to null.
   */
  List<StateListener> stateListeners = new ArrayList<>();

  public interface StateListener {
    void onChange();
  }

  public void addStateListener(StateListener listener) {
    if (stateListeners == null) {
      stateListeners = new ArrayList<>();
    }
    stateListeners.add(listener);
  }

  public void removeStateListener(StateListener listener) {
    if (stateListeners != null) {
      stateListeners.remove(listener);
    }
  }

  private void notifyStateListeners() {
    if (stateListeners != null) {
      for (StateListener listener : stateListeners) {
        listener.onChange();
      }
    }
  }
}
