/*
 * Lists discovered peer devices for the platform the user picks (Android, iOS or web), keeps
 * discovery running on a repeating handler loop, and starts sending the chosen files when a device
 * is tapped. Discovery reports arrive through onNetworkList and go to handlePeerChange and
 * updatePeerList, which update the adapter in place. A tap goes through onItemSingleTap and a chat
 * dialog to onItemClick, which either sends at once or connects first and lets the next peer
 * report start the send. Progress and completion come back through onProgress and onComplete,
 * which update the view and write tracking values into the "TransInfo" preferences. The fields
 * peerStatus, isTransferring, isSending and sendingListId carry this flow between callbacks. Files
 * from a system share are copied in the background by SystemShareTask, and any send asked for
 * while that copy runs waits until onSystemShareReady.
 */
package com.iqiyi.amoeba.send;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.stats.TransInfo;
import com.iqiyi.amoeba.common.stats.TransInfoManager;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.BubbleToast;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.UriUtils;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.rating.SdkInitializer;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.EventListener2.ResourceResult2;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener.P2pState;
import com.iqiyi.amoeba.search.SearchSendableActivity;
import com.iqiyi.amoeba.transmit.ResultCodeHelper;
import com.iqiyi.amoeba.transmit.TransmitResultReminderHelper;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.amoeba.ui.home.transfer.TransferSendDialog;
import com.iqiyi.amoeba.webshare.WebShareActivity;
import com.iqiyi.amoeba.webshare.WebShareSender;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 接收方（设备列表）界面。
 */
public class ReceiveFragment extends BaseFragment implements SystemListener,
        EventListener2, DeviceListAdapter.ItemTapListener {

    private static final String TAG = "AMB_TRANS_AmoebaAppRecvFrag";

    /**
     * Gap between discovery rounds while the status is searching. onResume also uses it: a scan
     * older than this is restarted at once.
     */
    private static final int SCAN_WAIT_MS = 30000;
    /**
     * How often scanTask checks again when the status is not searching; those checks start no
     * discovery.
     */
    private static final int SCAN_INTERVAL_MS = 5000;
    /**
     * Static, so the value outlives any one fragment instance. startScan sets it and onResume
     * reads it to work out how long is left before the next round.
     */
    private static long scanStartTime;
    /**
     * Set on each device click; the transfer's elapsed times written to the tracking preferences
     * are measured from here.
     */
    private static long transStartTime;

    /**
     * Set by startSystemShare. Together with isServiceStarted it makes startScan create the
     * network access point at most once per process, because both fields are static.
     */
    private static boolean isSystemShare;
    private static boolean isServiceStarted;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static String keyIsClicked = "is_clicked";
    private static String keyClickedItemId = "clicked_item_id";
    private static String keyRecyclerState = "recycler_view_state";
    private static String keyPlatformType = "platform_type";

    /**
     * When true and shareText is not empty, collectShareFiles returns only the single file at the
     * path held in shareText.
     */
    protected static boolean isSingleShare;

    /**
     * 客户端（发送方）界面状态回调
     */
    public interface TransferCallback {
        /**
         * 发送状态变化通知（点击）
         * @param cancel 发送任务被取消
         */
        void onCancelChanged(boolean cancel);

        /**
         * 接收方重新扫描，正在等待
         *
         * @param sending 重新扫描
         */
        void onWaitingChanged(boolean sending);

        /**
         * 发送状态变化通知（自发）
         *
         * @param sending 发送任务开始或者暂停
         */
        void onSendingChanged(boolean sending);
    }

    /**
     * Receives sending, waiting and cancel changes for the host screen. It may be null, and every
     * use checks for that.
     */
    private TransferCallback callback;

    private SendType platformType = SendType.ANDROID;
    /**
     * Stays null until onViewCreated calls setPeerStatus(FINDING). scanTask and onBackPressed call
     * isSearching() on it, so they depend on that call having run first.
     */
    private ConnectState peerStatus;

    private ViewGroup cueContainer;
    private TextView speedText;
    private TextView cueText;
    private Animation circleAnimation;

    private LinearLayout rescanContainer;
    private Button rescanButton;

    private View androidTypeButton;
    private View iosTypeButton;
    private View webTypeButton;
    private ImageView helpButton;

    private RecyclerView peerList;
    private DeviceListAdapter peerAdapter;
    private LinearLayoutManager peerLayoutManager;

    // 保存视图状态
    private Parcelable savedListState;

    /**
     * Holds the tracking values for the current transfer. It is cleared when the view is created
     * and when the fragment is destroyed, and TransInfoManager.loadInfo reads it back before each
     * report.
     */
    private SharedPreferences transPrefs;
    private TransInfoManager qosTracker;
    /**
     * Main-looper handler created once in onViewCreated. The scan loop and the confirm timeout are
     * both posted here, so removeCallbacks on it cancels them.
     */
    private Handler handler;

    /**
     * Network details taken from onP2pStateChanged and handed to the help dialog. They stay null
     * until the first state report arrives.
     */
    private String wifiFrequency;
    private String wifiSsid;
    private String wifiIp;

    /**
     * Sole entry listed on the web platform. It is built in onViewCreated and never comes from
     * discovery, which is why onItemClick accepts a failed id lookup on that platform.
     */
    AmoebaDevice webDevice = new AmoebaDevice();

    /**
     * Latest full peer report covering every platform; updatePeerList replaces its contents.
     * findDeviceById and setPeerStatus read it.
     */
    private List<AmoebaDevice> deviceList = new ArrayList<>();
    /**
     * Copy of the adapter's device list taken at the start of each updatePeerList, so positions
     * can be checked while the adapter is being changed.
     */
    private List<AmoebaDevice> prevDeviceList = new ArrayList<>();
    /**
     * Device id to name-checksum key, for the previous report and the current one. When an id's
     * key differs between the two maps, its adapter row is dropped and added again.
     */
    private HashMap<String, String> oldDeviceIdMap = new HashMap<>();
    private HashMap<String, String> newDeviceIdMap = new HashMap<>();
    /**
     * Passed to startDiscovery. Failure callbacks set it to true, and it goes back to false right
     * after each startDiscovery call, so only one round sees a failure.
     */
    private boolean scanFailed = false;

    /**
     * Copied from ShareSettings.isBusy() in onWifiInfo. When it is false and the tapped device is
     * in state KNOW, onItemClick sends without connecting first.
     */
    private boolean support5G = false;
    /**
     * Holds the tapped device's name, not its id. handlePeerChange compares it with getName() and
     * the cue texts show it.
     */
    private String connectingDeviceId = "";
    /**
     * False while Wi-Fi, or Bluetooth when discovery is enabled, is off. While it is false, peer
     * reports are ignored and a rescan refreshes the whole activity.
     */
    private boolean transAvailable = true;
    /**
     * Lets the NOT_FOUND view show the rescan panel. startSendFileList clears it and a move to
     * unavailable sets it again.
     */
    private boolean showNotFound = true;

    /**
     * Session id returned by sendFileList. onComplete only handles a result whose sessionId
     * matches, and setSending(false) clears it.
     */
    private String sendingListId = null;

    /**
     * isSending covers an active send session, while isTransferring runs from a successful device
     * tap until the transfer is reset; isTransferring can be true while nothing is sending yet.
     */
    private boolean isSending = false;
    private boolean isTransferring = false;

    /**
     * Selected item restored from saved state. The adapter does not exist in onCreate, so the next
     * onResume applies it once.
     */
    private String pendingItemId = null;
    private boolean hasPendingRestore = false;

    private boolean hintEnabled = false;
    private boolean showClickHint = false;
    /**
     * Starts true so the first onResume schedules the scan loop.
     */
    private boolean isScanning = true;

    private boolean rescanOnResume = true;

    /**
     * True while SystemShareTask is copying. The pending fields below hold a system or web send
     * requested during that time so onSystemShareReady can run it.
     */
    private boolean systemShareLoading = false;
    private SystemShareTask shareTask = null;
    private boolean pendingSystemShare = false;
    private boolean pendingWebShare = false;
    private String pendingSharePath;
    private boolean pendingShareBackward;

    /**
     * Result of the last system share copy. collectShareFiles returns it when there is no single
     * share and no download task.
     */
    private List<MediaItem> systemShareFiles;

    protected List<Uri> shareUris = null;
    /**
     * Temporary copies made for system shares; deleteTempFiles removes them when the screen exits.
     */
    protected List<String> tempFilePaths = new ArrayList<>();
    protected String shareText = "";
    protected String shareTitle = null;

    private UriUtils tempFileHelper = new UriUtils();

    private int requestCode = 101;

    /**
     * Kept so refreshNetworkInfo can push later network details into a dialog that is already
     * open.
     */
    TransferSendDialog helpDialog;

    /**
     * Posted when a send starts, with 60 s in startSendFileList or 80 s on the direct path in
     * onItemClick. It acts only if the peer has not confirmed by then.
     */
    private Runnable confirmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // onProgress moves the status to CONNECTED, so a transfer that already shows progress
            // is never cut off here.
            if (peerStatus == ConnectState.WAIT_FOR_CONFIRM) {
                AlogLogger.error(TAG, "Waiting Timeout");

                // Only an ongoing transfer is torn down; the toast below is shown in either case.
                if (isTransferring) {
                    peerAdapter.clearKeyword();
                    if (isSending) {
                        // The session is cancelled with the user-cancel code, and the same code is
                        // recorded in the tracking result.
                        AmoebaClient.getInstance().cancelFileList(sendingListId,
                                ResourceResult2.RESOURCE_RESULT_USER_CANCEL);

                        setSending(false);
                        SharedPreferences.Editor editor = transPrefs.edit();
                        editor.putString(TrackingKeys.result,
                                String.valueOf(ResourceResult2.RESOURCE_RESULT_USER_CANCEL))
                                .putLong(TrackingKeys.txEt, System.currentTimeMillis() - transStartTime);

                        // startSendFileList writes "0" as the reason, so the timeout reason is
                        // recorded only when nothing else has set one in the meantime.
                        if ("0".equals(transPrefs.getString(TrackingKeys.resultReason, "0"))) {
                            editor.putString(TrackingKeys.resultReason, TrackingKeys.timeout);
                        }

                        editor.apply();
                    }

                    setPanelSpeedVisible(false);
                    resetToScan();
                    isTransferring = false;
                }

                // The toast shows the result code computed from the user-cancel result.
                ToastUtil.showLongToast(getActivity(), getString(
                        R.string.toast_waiting_timeout,
                        ResultCodeHelper.computeResultCode(ResourceResult2.RESOURCE_RESULT_USER_CANCEL, getContext())));
            }
        }
    };

    /**
     * Clearing isSending also drops sendingListId, so a late onComplete for the old session fails
     * the id match and is ignored. The host callback is updated on the UI thread.
     */
    private void setSending(boolean sending) {
        this.isSending = sending;

        if (!sending) {
            sendingListId = null;
        }

        // 改变主界面传输状态
        runOnUi(() -> notifyCallbackStatus());
    }

    /**
     * Reports the inverse of isSending, so the callback receives true when no send is running.
     */
    private void notifyCallbackStatus() {
        notifySendingChanged(!isSending);
    }

    /**
     * 通过回调方式通知主界面发送状态完成
     *
     * @param sending 正在发送
     */
    private void notifySendingChanged(boolean sending) {
        if (callback != null) {
            callback.onSendingChanged(sending);
        }
    }

    /**
     * Reposts itself on every run, so after the first post the loop continues until
     * removeCallbacks. Every start point removes it before posting, which keeps a single loop
     * alive.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // While searching, a new discovery round starts every 30 s. In any other status it
            // checks again every 5 s without scanning.
            if (peerStatus.isSearching()) {
                scanFailed = false;
                startScan();
                handler.postDelayed(scanTask, SCAN_WAIT_MS);
            } else {
                handler.postDelayed(scanTask, SCAN_INTERVAL_MS);
            }
        }
    };

    /**
     * Checks at once whether the one-time bubble can be shown with the devices already known.
     */
    public void setHintEnabled(boolean hintEnabled) {
        this.hintEnabled = hintEnabled;
        maybeShowBubble();
    }

    public void setShowClickHint(boolean showClickHint) {
        this.showClickHint = showClickHint;
    }

    public void setRescanOnResume(boolean rescanOnResume) {
        this.rescanOnResume = rescanOnResume;
    }

    public void setTransferCallback(TransferCallback callback) {
        this.callback = callback;
    }

    public static ReceiveFragment newInstance() {
        return new ReceiveFragment();
    }

    /**
     * Saves the list scroll position, the transferring flag, the selected device id held as the
     * adapter keyword, and the platform code. Both the layout manager and the adapter must already
     * exist, so this needs onViewCreated to have run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = peerLayoutManager.onSaveInstanceState();
        outState.putParcelable(keyRecyclerState, savedListState);
        outState.putBoolean(keyIsClicked, isTransferring);
        outState.putString(keyClickedItemId, peerAdapter.getKeyword());
        outState.putInt(keyPlatformType, platformType.getCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance keeps the defaults: Android platform, nothing selected.
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable(keyRecyclerState);
            isTransferring = savedInstanceState.getBoolean(keyIsClicked);
            pendingItemId = savedInstanceState.getString(keyClickedItemId);
            hasPendingRestore = true;
            // The platform is restored before onViewCreated, so the type buttons and the first
            // adapter list match it.
            platformType = SendType.fromCode(savedInstanceState.getInt(keyPlatformType));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_receivers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A newly created view starts discovery without carrying over an earlier failure.
        scanFailed = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cueContainer = (ViewGroup)getView().findViewById(R.id.cue_container);
        speedText = (TextView)getView().findViewById(R.id.tv_speed);
        cueText = (TextView)getView().findViewById(R.id.tv_cue);

        rescanContainer = (LinearLayout)getView().findViewById(R.id.rescan_container);
        rescanButton = (Button)getView().findViewById(R.id.btn_rescan);
        bindRescanButton();

        androidTypeButton = getView().findViewById(R.id.btn_type_android);
        // Each type button's selected state reflects platformType, which may have been restored in
        // onCreate.
        androidTypeButton.setSelected(platformType == SendType.ANDROID);
        androidTypeButton.setOnClickListener(v -> onAndroidTypeClick(v));

        iosTypeButton = getView().findViewById(R.id.btn_type_ios);
        iosTypeButton.setSelected(platformType == SendType.IOS);
        iosTypeButton.setOnClickListener(v -> onIosTypeClick(v));

        webTypeButton = getView().findViewById(R.id.btn_type_web);
        webTypeButton.setSelected(platformType == SendType.WEB);
        webTypeButton.setOnClickListener(v -> onWebTypeClick(v));

        helpButton = (ImageView)getView().findViewById(R.id.btn_trans_help);
        helpButton.setOnClickListener(v -> onHelpClick(v));

        // Horizontal, not reversed.
        peerLayoutManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.HORIZONTAL, false);

        peerList= (RecyclerView)getView().findViewById(R.id.layout_peer_list);
        peerList.setLayoutManager(peerLayoutManager);

        // The web entry gets a fixed id and the "platform_web" os type, which matches neither
        // filter in isDeviceForPlatform.
        webDevice.setName(getActivity().getString(R.string.device_platform_web));
        webDevice.setDeviceId("wlan_play_device_mock_web_share_id");
        webDevice.osType = "platform_web";

        // deviceList is empty on a new instance, so the Android and iOS lists stay empty until the
        // first peer report. On the web platform the list holds only webDevice.
        peerAdapter = new DeviceListAdapter(
                getContext(), filterDevicesByPlatform(platformType), platformType);
        peerList.setAdapter(peerAdapter);
        peerAdapter.setListener(this);

        // Sets peerStatus before any discovery callback or the scan loop reads it.
        setPeerStatus(ConnectState.FINDING);
        qosTracker = new TransInfoManager();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Clears values left from an earlier transfer so they are not sent with the next
            // report. If the activity is missing, transPrefs stays null.
            transPrefs = activity.getSharedPreferences("TransInfo", Context.MODE_PRIVATE);
            transPrefs.edit().clear().apply();
        }

        // The handler is created once and reused if the view is created again.
        if (handler == null) {
            handler = new Handler(getActivity().getMainLooper());
        }
    }

    /**
     * Each type button switches the platform and then reports its own click with a block and click
     * key.
     */
    private void onAndroidTypeClick(View v) {
        switchPlatform(SendType.ANDROID);
        QosReporter.getInstance().postItemClick(
                getPageName(getActivity()), "", TrackingKeys.androidTypeBlock, TrackingKeys.androidTypeClick);
    }

    private void onIosTypeClick(View v) {
        switchPlatform(SendType.IOS);
        QosReporter.getInstance().postItemClick(
        getPageName(getActivity()), "", TrackingKeys.iosTypeBlock, TrackingKeys.iosTypeClick);
    }

    private void onWebTypeClick(View v) {
        switchPlatform(SendType.WEB);
        QosReporter.getInstance().postItemClick(
        getPageName(getActivity()), "", TrackingKeys.webTypeBlock, TrackingKeys.webTypeClick);
    }

    private void onHelpClick(View v) {
        onHelpRequested();
    }

    /**
     * When the rescan panel is showing (nothing found), the full help activity opens; otherwise
     * the help dialog shows the current network details.
     */
    private void onHelpRequested() {
        if (rescanContainer.getVisibility() == View.VISIBLE) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
        } else {
            showHelpDialog();
        }
    }

    private void showHelpDialog() {
        // The dialog gets the help button's screen center, along with the platform and the network
        // values known so far.
        int[] viewCenter = ScreenUtil.getCenterOnScreen(helpButton);

        helpDialog = TransferSendDialog.newInstance(getActivity(), 2, platformType, wifiIp, wifiSsid, wifiFrequency, viewCenter[0], viewCenter[1]);
        helpDialog.setCancelable(false);
        helpDialog.updateWifiInfo(wifiIp, wifiSsid, wifiFrequency);
        helpDialog.show(getActivity().getSupportFragmentManager(), "showTransferReceiveHelpDialog");
    }

    /**
     * Does nothing when the state is unchanged. Becoming unavailable stops scanning, disconnects
     * and shows NOT_FOUND; becoming available starts a rescan.
     */
    private void updateTransferState(boolean available) {
        AlogLogger.debug(TAG, "updateTransferState, before: " + transAvailable + ", after: " + available);
        if (available == transAvailable) {
            return;
        }

        if (!available) {
            // The next NOT_FOUND after losing availability shows the rescan panel again, even if
            // an earlier send had hidden it.
            showNotFound = true;
        }

        transAvailable = available;
        AlogLogger.debug(TAG, "updateTransferState, mTransAvailable " + transAvailable);

        if (transAvailable) {
            doRescan();
        } else {
            stopScan();
            AmoebaClient.getInstance().disconnect();
            setPeerStatus(ConnectState.NOT_FOUND);
        }
    }

    /**
     * The platform is not switched during a transfer, but the click below is reported either way.
     */
    private void switchPlatform(SendType platform) {
        if (!isTransferring) {
            platformType = platform;

            androidTypeButton.setSelected(platformType == SendType.ANDROID);
            iosTypeButton.setSelected(platformType == SendType.IOS);
            webTypeButton.setSelected(platformType == SendType.WEB);

            // The adapter list is rebuilt from deviceList for the new platform, and the help
            // button is hidden on the web platform.
            peerAdapter.updateDevices(filterDevicesByPlatform(platformType), platformType);
            helpButton.setVisibility(platformType == SendType.WEB ? View.INVISIBLE : View.VISIBLE);

            // The first iOS selection opens the help dialog while the iOS guide preference is not
            // yet set.
            if (!AppPreferences.getInstance().isIosGuide() && platform == SendType.IOS) {
                showHelpDialog();
            }

            // Re-setting the same NOT_FOUND status would not change the view, so panel visibility
            // is set here directly: the web platform always shows its one-entry list, and the
            // others show the rescan panel.
            if (peerStatus == ConnectState.NOT_FOUND) {
                // 影响刷新界面，更改状态
                switch (platformType) {
                    case IOS:
                        cueContainer.setVisibility(View.GONE);
                        rescanContainer.setVisibility(View.VISIBLE);
                        peerList.setVisibility(View.GONE);
                        break;

                    case WEB:
                        cueContainer.setVisibility(View.VISIBLE);
                        rescanContainer.setVisibility(View.GONE);
                        peerList.setVisibility(View.VISIBLE);
                        break;

                    case ANDROID:
                    default:
                        cueContainer.setVisibility(View.GONE);
                        rescanContainer.setVisibility(View.VISIBLE);
                        peerList.setVisibility(View.GONE);
                        break;
                }
            }
        }

        // Reported on every call, including when a transfer blocks the switch.
        QosReporter.getInstance().postItemClick(
                TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.yjsan);
    }

    /**
     * Matches on the device's osType string. The web platform accepts no discovered device, and
     * any platform other than web or iOS is treated as Android.
     */
    private boolean isDeviceForPlatform(AmoebaDevice device, SendType platformType) {
        switch (platformType) {
            case WEB:
                return false;

            case IOS:
                return StringUtil.isEqual(device.osType, "ios");

            case ANDROID:
            default:
                return StringUtil.isEqual(device.osType, "android");
        }
    }

    /**
     * Always returns a new list. For example, with one "android" and one "ios" device in
     * deviceList, IOS gives a one-element list and WEB gives only webDevice.
     */
    private List<AmoebaDevice> filterDevicesByPlatform(SendType platformType) {
        List<AmoebaDevice> devices = new ArrayList<>();
        switch (platformType) {
            case WEB:
                devices.add(webDevice);
                break;

            case IOS:
            case ANDROID:
            default:
                for (AmoebaDevice device : deviceList) {
                    if (isDeviceForPlatform(device, platformType)) {
                        devices.add(device);
                    }
                }
                break;
        }

        return devices;
    }

    /**
     * Picks the scan loop back up with the time already spent counted. If the scan started 12 s
     * ago, the next run is posted after 18 s; if it started 45 s ago, discovery restarts now and
     * the next run comes after 30 s.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isScanning) {
            long interval = System.currentTimeMillis() - scanStartTime;
            if (interval > SCAN_WAIT_MS) {
                startScan();
                handler.postDelayed(scanTask, SCAN_WAIT_MS);
            } else {
                handler.postDelayed(scanTask, SCAN_WAIT_MS - interval);
            }

            // The Wi-Fi group is removed whenever the screen resumes while scanning.
            AmoebaClient.getInstance().removeWifiGroup();
        }

        // Restores the scroll position kept from saved state.
        if (savedListState != null) {
            peerLayoutManager.onRestoreInstanceState(savedListState);
        }

        // Applies the restored selection only once, on the first resume after recreation.
        if (hasPendingRestore) {
            peerAdapter.setKeyword(pendingItemId);
            hasPendingRestore = false;
        }

        QosReporter.getInstance().postPlayerStart(getPageName(getActivity()),
                TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(),
                getPageTag(getActivity()), PrefsHolder.getInstance().getS4());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the scan loop; the next onResume posts it again.
        if (isScanning) {
            AlogLogger.info(TAG, "pause scanning");
            handler.removeCallbacks(scanTask);
            AmoebaClient.getInstance().refreshDevices();
        }

        QosReporter.getInstance().postTimeQos(getPageName(getActivity()), getPageTag(getActivity()));
    }

    @Override
    public void onDestroy() {
        // Unregisters from the client before the fragment goes away and clears this transfer's
        // tracking values.
        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaClient.getInstance().removeEventListener(this);
        transPrefs.edit().clear().apply();
        super.onDestroy();
    }

    /**
     * Returns to discovery after a transfer ends or fails. It disconnects, starts a scan, re-arms
     * a single scan loop 30 s out, shows FINDING, then clears the selection and tells the host it
     * is waiting again.
     */
    private void resetToScan() {
        AlogLogger.info(TAG, "resetToScan...");
        AmoebaClient.getInstance().disconnect();
        startScan();
        handler.removeCallbacks(scanTask);
        handler.postDelayed(scanTask, SCAN_WAIT_MS);
        setPeerStatus(ConnectState.FINDING);
        isTransferring = false;
        runOnUi(() -> clearPeersOnReset());
    }

    private void clearPeersOnReset() {
        peerAdapter.clearKeyword();
        if (callback != null) {
            callback.onWaitingChanged(true);
        }
    }

    private void stopScan() {
        // Clearing isScanning makes onPause and onResume skip discovery handling until startScan
        // sets it again.
        isScanning = false;
        handler.removeCallbacks(scanTask);
        AmoebaClient.getInstance().refreshDevices();
        // Hides the adapter footer while discovery is stopped; startScan shows it again.
        runOnUi(() -> disablePeerSelection());
    }

    private void disablePeerSelection() {
        peerAdapter.setFooterVisible(false);
    }

    /**
     * Records the scan start for onResume, marks the global step as SCANNING and registers this
     * fragment for system and event callbacks before discovery starts.
     */
    private void startScan() {
        AlogLogger.info(TAG, "startScan...");

        scanStartTime = System.currentTimeMillis();
        TransferState.getInstance().setState(TransferState.TransferStep.SCANNING);
        isScanning = true;
        AmoebaClient.getInstance().addSystemListener(this);
        AmoebaClient.getInstance().addEventListener(this);

        // A system share creates the network access point once per process; isServiceStarted stays
        // true after that.
        if (isSystemShare && !isServiceStarted) {
            AmoebaApplication.getInstance().createNetworkAp();

            isServiceStarted = true;
        }

        runOnUi(() -> enablePeerSelection());

        // Both callbacks change the status only while it is still searching, so a connection or
        // send that has already begun is not overwritten.
        AmoebaClient.getInstance().startDiscovery(true, scanFailed, new StatusListener() {

            @Override
            public void onConnected() {
                AlogLogger.info(TAG, "startScan(): scan success");
                if (peerStatus.isSearching()) {
                    setPeerStatus(ConnectState.FINDING);
                }
            }

            @Override
            public void onStateChanged(int reason) {
                AlogLogger.info(TAG, "startScan(): scan fail: " + reason);
                if (peerStatus.isSearching()) {
                    setPeerStatus(ConnectState.NOT_FOUND);
                }

                scanFailed = true;
            }
        });

        // Reset right after the call; a failure reported later sets it again for the next round.
        scanFailed = false;
    }

    private void enablePeerSelection() {
        peerAdapter.setFooterVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        AmoebaClient.getInstance().removeWifiGroup();
    }

    @Override
    public void onNetworkList(ArrayList<AmoebaDevice> peers) {
        // 检查最新的手机状态
        AlogLogger.info(TAG, "onPeerChange, mTransAvailable is " + transAvailable);
        // Peer reports are dropped while transfer is unavailable, so the list keeps its last state
        // until a rescan.
        if (!transAvailable) {
            return;
        }

        runOnUi(() -> handlePeerChange(peers));
    }

    /**
     * Applies the report to the adapter, then re-sets the current status so that FINDING or
     * NOT_FOUND becomes FOUND_DEVICE once devices exist. While connecting, the first device whose
     * name equals connectingDeviceId and that is connected starts the send.
     */
    private void handlePeerChange(ArrayList<AmoebaDevice> peers) {
        AlogLogger.info(TAG, "onPeerChange: size is " + peers.size() + ", " + peers);
        updatePeerList(peers);

        if (CollectionUtils.size(peers) > 0) {
            setPeerStatus(peerStatus);

            if (peerStatus == ConnectState.WAIT_FOR_CONNECTING) {
                outerloop: for (CommonDevice device : deviceList) {
                    AlogLogger.warn(TAG, device.getName() + ", device state " + device.getState());
                    // Wi-Fi, LAN and Bluetooth connections all count as connected.
                    if (connectingDeviceId.equals(device.getName())
                            && (device.getState() == DeviceState.CONNECTED
                            || device.getState() == DeviceState.LAN_CONNECTED
                            || device.getState() == DeviceState.BT_CONNECTED)) {
                        AlogLogger.warn(TAG, "Connected " + device.getName());
                        // receiverUI is false here, so the send goes out with type "0" and
                        // direction "Forward".
                        startSendFileList(((AmoebaDevice)device).getDeviceId(), false);
                        break outerloop;
                    }
                }
            }

            maybeShowBubble();
        } else {
            // updatePeerList has already applied the empty report above; only the status refresh
            // and the bubble are skipped.
            AlogLogger.error(TAG, "onPeerChange: Empty AmoebaDevice list");
        }
    }

    /**
     * Updates the adapter to match the new report instead of replacing it. It is synchronized with
     * findDeviceById, so a lookup never sees deviceList halfway through an update.
     */
    private synchronized void updatePeerList(ArrayList<AmoebaDevice> peers) {
        List<AmoebaDevice> newData = new ArrayList<>();
        newData.addAll(peers);

        AlogLogger.debug(TAG, "mPrePeerList.size() is " + prevDeviceList.size());

        //备份旧list
        prevDeviceList.clear();
        prevDeviceList.addAll(peerAdapter.getDevices());
        oldDeviceIdMap.clear();
        oldDeviceIdMap.putAll(newDeviceIdMap);
        newDeviceIdMap.clear();
        for (AmoebaDevice device : newData) {
            newDeviceIdMap.put(device.getDeviceId(), getDeviceKey(device));
        }

        AlogLogger.debug(TAG, "mDeviceIdMapOld is " + oldDeviceIdMap + ", mDeviceIdMapNew is " + newDeviceIdMap);

        // Walks adapter positions from the end down to 0, so removing a row does not shift the
        // positions still to check. A row is removed when its id's key changed between reports,
        // including when the id is missing from the new report.
        for (int i = peerAdapter.getItemCount() - 2; i >= 0; i--) {
            if (!StringUtil.isEqual(newDeviceIdMap.get(prevDeviceList.get(i).getDeviceId()), oldDeviceIdMap.get(prevDeviceList.get(i).getDeviceId()))) {
                AlogLogger.debug(TAG, "will remove " + peerAdapter.getDevice(i).getName());
                peerAdapter.removeDevice(i);
            }
        }

        // Reported devices for the current platform whose key differs from the previous report are
        // added at the top. For example, old {A: "Phone-1"} and new {A: "Phone-2", B: "Tab-7"}: A
        // is removed and re-added, and B is added; an A still keyed "Phone-1" would be left where
        // it is.
        for (AmoebaDevice device : newData) {
            if (!isDeviceForPlatform(device, platformType)) {
                continue;
            }

            if (!StringUtil.isEqual(oldDeviceIdMap.get(device.getDeviceId()), getDeviceKey(device))) {
                AlogLogger.debug(TAG, "will add " + device.getName());
                peerList.scrollToPosition(0);
                peerAdapter.addDeviceAtTop(device);
            }
        }

        // deviceList keeps every platform's devices, so switching platforms can filter without
        // waiting for a new report.
        deviceList.clear();
        deviceList.addAll(newData);
    }

    /**
     * Name and checksum joined by "-", for example name "Phone" and checksum 1 give "Phone-1". A
     * change in either makes updatePeerList treat the device as new.
     */
    private String getDeviceKey(AmoebaDevice device) {
        return device.getName() + "-" + device.getChecksum();
    }

    /**
     * Shows the tap hint bubble at most once: the preference is marked before it appears, and it
     * needs hints enabled, a non-web platform and at least one matching device. It is shown 300 ms
     * later on the calling thread's looper.
     */
    private void maybeShowBubble() {
        if (hintEnabled && !AppPreferences.getInstance().isSendPageBubblePopuped()
                && platformType != SendType.WEB
                && CollectionUtils.size(filterDevicesByPlatform(platformType)) > 0) {
            AppPreferences.getInstance().markSendPageBubblePopuped();
            new Handler().postDelayed(() -> {
                showBubble();
            }, 300);
        }
    }

    private void showBubble() {
        int[] location = new int[2];
        peerList.getLocationInWindow(location);
        if (getActivity() == null) {
            return;
        }
        int width = getActivity().getResources().getDimensionPixelSize(R.dimen.receiver_list_avatar_name_width);
        // Horizontal position of the bubble: half an avatar width for one device, three halves for
        // more, plus an extra margin. With width 80 and margin 10, that gives 50 for one device
        // and 130 for several.
        int baseW = CollectionUtils.size(filterDevicesByPlatform(platformType)) == 1 ? width / 2 : width / 2 * 3;
        int marginW = getActivity().getResources().getDimensionPixelSize(R.dimen.receiver_list_avatar_extra_margin_x);
        int x = baseW + marginW;
        // The vertical position is the top of the list in window coordinates.
        int y = location[1];
        AlogLogger.info(TAG, "bubble: (" + x + ", " + y + ")");

        BubbleToast.showBubbleToast(getActivity(), getString(R.string.bubble_cue_click_to_send), x, y);
    }

    @Override
    public void onWifiInfo(ShareSettings groupInfo) {
        AlogLogger.info(TAG, "GroupInfo = " + groupInfo + ", isSupport5G: " + groupInfo.isBusy());
        // The isBusy() value is stored as the 5G flag that onItemClick checks.
        support5G = groupInfo.isBusy();
    }

    private void setPeerStatus(ConnectState status) {
        peerStatus = status;

        // Promotion needs at least one device in deviceList, counting all platforms, and transfer
        // being available. A FINDING or NOT_FOUND request then shows FOUND_DEVICE; other states
        // pass through unchanged.
        if (deviceList.size() > 0 && transAvailable
                && (peerStatus == ConnectState.FINDING || peerStatus == ConnectState.NOT_FOUND)) {
            peerStatus = ConnectState.FOUND_DEVICE;
        }

        AlogLogger.info(TAG, "updateView, mPeerStatus: " + peerStatus);

        // The view update runs on the UI thread and is dropped when the fragment has no activity.
        runOnUi(() -> refreshViewForStatus());
    }

    /**
     * Sets the cue, rescan and list visibility for peerStatus. Statuses without a case leave the
     * view as it is.
     */
    private void refreshViewForStatus() {
        switch (peerStatus) {
            case FINDING:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText("");

                FragmentActivity activity = getActivity();
                if (circleAnimation == null && activity != null) {
                    circleAnimation = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.anim_circle_rotate);
                    LinearInterpolator lin = new LinearInterpolator();
                    circleAnimation.setInterpolator(lin);
                }
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);

                break;

            case NOT_FOUND:
                // On the web platform, or after a send cleared showNotFound, NOT_FOUND leaves the
                // view unchanged.
                if (showNotFound && platformType != SendType.WEB) {
                    cueContainer.setVisibility(View.GONE);
                    rescanContainer.setVisibility(View.VISIBLE);
                    peerList.setVisibility(View.GONE);

                    blinkHelpButton();
                }
                break;

            case FOUND_DEVICE:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);

                // showClickHint picks which tap instruction the cue shows.
                if (showClickHint) {
                    cueText.setText(R.string.cue_click_to_send);
                } else {
                    cueText.setText(R.string.cue_click_to_select_send);
                }

                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;

            case WAIT_FOR_CONNECTING:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                // The cue shows the device name held in connectingDeviceId.
                cueText.setText(getContext().getString(
                        R.string.cue_waiting_connecting, connectingDeviceId));
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;

            case WAIT_FOR_CONFIRM:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText(getContext().getString(
                        R.string.cue_waiting_for_confirm, connectingDeviceId));
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;

            case CONNECTED:
                cueContainer.setVisibility(View.VISIBLE);
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Fades alpha 1, 0, 1, 0, 1 over 2000 ms, which gives two blinks. It is skipped while the
     * button is hidden, as it is on the web platform.
     */
    private void blinkHelpButton() {
        if (helpButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                    helpButton, "alpha", 1.0f, 0.0f, 1.0f, 0.0f, 1.0f);
            objectAnimator.setDuration(2000);
            objectAnimator.start();
        }
    }

    private void bindRescanButton() {
        rescanButton.setOnClickListener(v -> onRescanClick(v));
    }

    private void onRescanClick(View v) {
        doRescan();
    }

    /**
     * When transfer is unavailable, refreshes the whole activity instead of scanning. Otherwise it
     * reports the click, shows FINDING, starts a new discovery round and restarts the scan loop so
     * the next round comes 30 s later.
     */
    private void doRescan() {
        AlogLogger.debug(TAG, "do doRescan");
        if (!transAvailable) {
            AlogLogger.debug(TAG, "wdfState is " + TransferState.getInstance().getStatus());
            HomeHelper.refreshActivity(getActivity());
            return;
        }

        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), "",
                TrackingKeys.peerListBlock, TrackingKeys.rescanClick);
        setPeerStatus(ConnectState.FINDING);
        runOnUi(() -> enablePeerSelectionLater());
        // Unlike startScan, a failure here sets NOT_FOUND whatever the current status.
        AmoebaClient.getInstance().startDiscovery(true, scanFailed, new StatusListener() {

            @Override
            public void onConnected() {
                AlogLogger.info(TAG, "mPeerStatus is " + peerStatus);
                setPeerStatus(ConnectState.FINDING);
            }

            @Override
            public void onStateChanged(int reason) {
                runOnUi(() -> showScanFailDialog());
                AlogLogger.info(TAG, "doRescan(): scan fail: " + reason);

                scanFailed = true;
                setPeerStatus(ConnectState.NOT_FOUND);
            }

            private void showScanFailDialog() {
                // The scan-failure dialog appears only on systems before Marshmallow; elsewhere a
                // failure just shows NOT_FOUND.
                if (PermissionUtil.isPreMarshmallow()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.send_scan_fail))
                            .setPositiveButton(getString(R.string.transmit_stop_alert_ok),
                                    (dialog, whichButton) -> openHelp(dialog, whichButton))
                            .setNegativeButton(getString(R.string.transmit_stop_alert_cancel), null)
                            .setIcon(android.R.drawable.ic_dialog_alert).show().getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(R.color.color_blue));
                }
            }

            private void openHelp(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });

        // Same reset as in startScan; the removeCallbacks before the post keeps a single scan loop
        // running.
        scanFailed = false;
        handler.removeCallbacks(scanTask);
        handler.postDelayed(scanTask, SCAN_WAIT_MS);
    }

    private void enablePeerSelectionLater() {
        peerAdapter.setFooterVisible(true);
    }

    /**
     * Searches a copy of deviceList and returns the first device with a matching id, or null.
     */
    private synchronized AmoebaDevice findDeviceById(String id) {
        List<AmoebaDevice> peers = new ArrayList<>();
        peers.addAll(deviceList); // 防止遍历时更新ArrayList
        for (AmoebaDevice info : peers) {
            if (StringUtil.isEqual(id, info.getDeviceId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Handles a confirmed tap. During a transfer it cancels and resets. Otherwise it checks the
     * device state and either sends at once (no 5G and state KNOW) or connects first. On the web
     * platform it opens web sharing instead. The chat text is not taken from message;
     * startSendFileList reads the copy the dialog stored in preferences.
     */
    public void onItemClick(final String itemId, String message, boolean direct) {
        AmoebaDevice device = findDeviceById(itemId);

        // A device that left the list is recorded as a user cancel for an offline peer and
        // reported in a toast.
        if (device == null) {
            if (platformType != SendType.WEB) {
                AlogLogger.warn(TAG, "doItemClick: item is removed!");
                transPrefs.edit()
                        .putString(TrackingKeys.result,
                                String.valueOf(ResourceResult2.RESOURCE_RESULT_USER_CANCEL))
                        .putString(TrackingKeys.resultReason, TrackingKeys.failPeerOffline)
                        .putLong(TrackingKeys.txEt, System.currentTimeMillis() - transStartTime)
                        .apply();

                ToastUtil.showLongToast(getActivity(),
                        getString(R.string.send_fail_default,
                        ResultCodeHelper.computeResultCode(ResourceResult2.RESOURCE_RESULT_USER_CANCEL, getContext())));
                return;
            }
        }

        BubbleToast.cancelToast();
        FragmentActivity activity = getActivity();
        transStartTime = System.currentTimeMillis();
        // With direct set, only the bubble and the start time are updated; the callers shown all
        // pass false.
        if (direct) {
            return;
        }

        if (platformType == SendType.WEB) {
            // While system share files are still being copied, the web share waits for
            // onSystemShareReady, and any deferred system send is dropped.
            if (systemShareLoading) {
                ToastUtil.showLongToast(getContext(), getString(R.string.transmit_getting_data));
                pendingSystemShare = false;
                pendingWebShare = true;
            } else {
                sendWebShare();
            }
            return;
        }

        device = findDeviceById(itemId);
        if (device == null) {
            AlogLogger.error(TAG, "device from arrayAdapter null");
            return;
        }

        // The name, not the id, is what handlePeerChange later matches against.
        connectingDeviceId = device.getName();

        // 已连接，点击，断开连接，重置
        if (isTransferring) {
            peerAdapter.clearKeyword();

            // Once a session exists it is cancelled and recorded as a user cancel. If only a
            // connection was in progress, the host is just told that sending has stopped.
            if (isSending) {
                AmoebaClient.getInstance().cancelFileList(sendingListId, ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
                setSending(false);
                transPrefs.edit()
                        .putString(TrackingKeys.result,
                                String.valueOf(ResourceResult2.RESOURCE_RESULT_USER_CANCEL))
                        .putString(TrackingKeys.resultReason, TrackingKeys.user)
                        .putLong(TrackingKeys.txEt, System.currentTimeMillis() - transStartTime)
                        .apply();
            } else {
                notifySendingChanged(true);
            }

            setPanelSpeedVisible(false);

            // Tears down the connection, recreates the access point and returns to scanning. The
            // cancel click and the collected tracking values are then reported.
            AmoebaClient.getInstance().disconnect();
            AmoebaClient.getInstance().stopDiscovery();
            AmoebaApplication.getInstance().createNetworkAp();

            resetToScan();
            isTransferring = false;
            connectingDeviceId = "";
            pendingSystemShare = false;
            pendingWebShare = false;
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), "",
                    TrackingKeys.peerListBlock, TrackingKeys.cancelSendClick);
            TransInfo info = qosTracker.loadInfo(activity);
            qosTracker.fillParams(info);
            qosTracker.report();
            AlogLogger.debug(TAG, "cancel Qos post success");
            return;
        }

        setPanelSpeedVisible(true);
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), "",
                TrackingKeys.peerListBlock, TrackingKeys.connectClick);

        // Only KNOW, AVAILABLE and the connected states can start a transfer; any other state
        // shows a toast containing the state and stops.
        if (device.getState() != DeviceState.KNOW
                && device.getState() != DeviceState.AVAILABLE
                && device.getState() != DeviceState.CONNECTED
                && device.getState() != DeviceState.BT_CONNECTED
                && device.getState() != DeviceState.LAN_CONNECTED) {
            AlogLogger.error(TAG, "device state wrong " + device.getState());
            ToastUtil.showLongToast(getActivity(),
                    getString(R.string.send_state_wrong) + device.getState());
            return;
        }

        // Marks the device as selected, flags the transfer and sets the global step to SENDING
        // before any network call.
        notifySendingChanged(false);
        peerAdapter.setKeyword(itemId);
        isTransferring = true;
        TransferState.getInstance().setState(TransferState.TransferStep.SENDING);
        if (callback != null) {
            callback.onWaitingChanged(false);
        }

        // Sends without connecting first, with receiverUI true, and stops scanning.
        // startSendFileList replaces this 80 s timeout with its own 60 s one, unless it defers
        // because share files are still loading.
        if (!support5G && device.getState() == DeviceState.KNOW) {
            setPeerStatus(ConnectState.WAIT_FOR_CONFIRM);
            handler.removeCallbacks(confirmTimeoutTask);
            handler.postDelayed(confirmTimeoutTask, 80000);
            stopScan();

            startSendFileList(device.getDeviceId(), true);
            return;
        }

        // Otherwise the status becomes WAIT_FOR_CONNECTING. The send starts from handlePeerChange
        // once a peer report shows this device connected.
        AmoebaClient.getInstance().startTransferNotification(AmoebaApplication.getInstance().createLauncherIntent());
        setPeerStatus(ConnectState.WAIT_FOR_CONNECTING);
        // The toast appears when the device has no host and is missing either its nearby id or its
        // Bluetooth address.
        if (device.getHost().length() == 0 && (device.hmsNearbyId.length() == 0 || device.bluetoothAddress.length() == 0)) {
            ToastUtil.showLongToast(getContext(), getString(R.string.transmit_wifi_disabled_toast));
        }
        // On success, only the connect time is recorded. On failure, a dialog offers help, then
        // sending is cleared and scanning resumes. The third argument receives the network name,
        // which saveItemId stores.
        AmoebaClient.getInstance().connectToAp(device,
                new StatusListener() {
                    @Override
                    public void onConnected() {
                        AlogLogger.error(TAG, "------- connect success");
                        long connectTs = System.currentTimeMillis() - transStartTime;
                        transPrefs.edit().putLong(TrackingKeys.txConEt, connectTs).apply();
                    }

                    @Override
                    public void onStateChanged(int reason) {
                        runOnUi(() -> showConnectFailDialog(reason));
                    }

                    private void showConnectFailDialog(int reason) {
                        AlogLogger.error(TAG, "onFailure: connect device failed! Reason: " + reason);

                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.send_connect_fail, reason))
                                .setPositiveButton(getString(R.string.transmit_stop_alert_ok),
                                        (dialog, whichButton) -> openHelp(dialog, whichButton))
                                .setNegativeButton(getString(R.string.transmit_stop_alert_cancel), null)
                                .setIcon(android.R.drawable.ic_dialog_alert).show().getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.color_blue));

                        setSending(false);
                        resetToScan();
                    }

                    private void openHelp(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(getActivity(), HelpActivity.class));
                    }
                }, ssid -> saveItemId(ssid));

        AlogLogger.info(TAG, "connect: " + device);
    }

    private void saveItemId(String ssid) {
        // The name is stored under the network type tracking key.
        transPrefs.edit().putString(TrackingKeys.nwType, ssid).apply();
    }

    /**
     * During a transfer a tap only shows the double-tap hint. On other platforms a chat dialog
     * opens first: submitting stores the text and sends, cancelling clears the text and still
     * sends unless the dialog is in clear mode. The dialog is told whether the file list is empty.
     */
    @Override
    public void onItemSingleTap(final String itemId) {
        if (isTransferring) {
            ToastUtil.showShortToast(getContext(), getString(R.string.double_click_to_cancel));
            return;
        }

        if (platformType != SendType.WEB) {
            AlogLogger.verbose(TAG, "Will connect an Android Device");
            ChatDialogFragment dialog = ChatDialogFragment.newInstance(collectShareFiles().size() == 0, new ChatDialogFragment.ChatDialogListener() {
                @Override
                public void onSubmit(String text) {
                    AppPreferences.getInstance().setChatMessage(text);
                    onItemClick(itemId, text, false);
                    AppPreferences.getInstance().setTransferUsed(true);
                }

                @Override
                public void onCancel(boolean isClearMode) {
                    AppPreferences.getInstance().setChatMessage("");

                    if (!isClearMode) {
                        onItemClick(itemId, null, false);
                    }
                }
            });

            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), "transmit_alert");
            }
            return;
        }

        onItemClick(itemId, null, false);
    }

    /**
     * Outside a transfer a double tap behaves like a single tap; during one it goes to
     * onItemClick, which cancels the transfer.
     */
    @Override
    public void onItemDoubleTap(final String itemId) {
        if (!isTransferring) {
            onItemSingleTap(itemId);
        } else {
            onItemClick(itemId, null, false);
        }
    }

    /**
     * Hands the collected files to the client's share and opens the web share screen with the file
     * count. The systemShare extra is set when the share came from the system.
     */
    private void sendWebShare() {
        Activity activity = getActivity();
        int count = 0;

        List<MediaItem> mList = collectShareFiles();
        if (mList != null) {
            count = mList.size();
            AmoebaClient.getInstance().shareFile(mList);
        }

        if (activity != null) {
            Intent intent = new Intent(activity, WebShareActivity.class);
            if (isSystemShare && shareUris != null) {
                intent.putExtra("systemShare", true);
            } else if (isSingleShare) {
                TextUtils.isEmpty(shareText);
            }

            intent.putExtra("count", count);
            activity.startActivity(intent);
        }


        QosReporter.getInstance().postItemClick(TrackingKeys.wmFs, "",
                TrackingKeys.peerListBlock, TrackingKeys.webShareClick);
        // The web share page and block become the tracking context for later reports.
        PrefsHolder.getInstance().setS2(TrackingKeys.wmFs);
        PrefsHolder.getInstance().setS3(TrackingKeys.peerListBlock);
    }

    /**
     * Handles the result of the current session only. When a send is running, it tears down the
     * connection and returns to scanning, records count, size, result and elapsed time, then shows
     * the result. A completion for a session that is no longer sending only cancels the confirm
     * timeout.
     */
    @Override
    public void onComplete(Object extraData, ShareRequest request, ResourceResult2 result) {
        String listId = sendingListId;
        if (listId != null && listId.equals(request.sessionId)) {
            if (isSending) {
                setSending(false);
                runOnUi(() -> clearPeersOnComplete());
                AlogLogger.info(TAG, "onFileListResult: " + result);

                setPanelSpeedVisible(false);
                AmoebaClient.getInstance().disconnect();
                AmoebaClient.getInstance().stopDiscovery();
                AmoebaApplication.getInstance().createNetworkAp();

                resetToScan();

                int complete = 0;
                // The completed-file count is worked out only for a user cancel: for example, with
                // three resources of which two have downloadedBytes equal to length, complete is
                // 2.
                if (result == ResourceResult2.RESOURCE_RESULT_USER_CANCEL
                        && CollectionUtils.isNotEmpty(request.resources)) {
                    for (ResourceData resource : request.resources) {
                        if (resource.downloadedBytes == resource.length) {
                            ++complete;
                        }
                    }
                }

                long totalSize = 0;
                boolean hasFolder = false;
                // Total bytes across all resources, and whether any of them is a folder; the iOS
                // rejection message uses the folder flag.
                for (ResourceData resource : request.resources) {
                    totalSize += resource.length;
                    if (StringUtil.isEqual(resource.type, "folder")) {
                        hasFolder = true;
                    }
                }

                long transTime = System.currentTimeMillis() - transStartTime;
                transPrefs.edit().
                        putLong(TrackingKeys.filesNum, request.resources.size()).
                        putString(TrackingKeys.result, String.valueOf(result)).
                        putLong(TrackingKeys.totalSize, totalSize).
                        putLong(TrackingKeys.txEt, transTime).
                        apply();



                // On success the success counter goes up. If a guide screen is shown instead of
                // the result reminder, the tracking report is sent here.
                if (result == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                    AppPreferences.getInstance().incrementSendSuccessCount();
                    if (!SdkInitializer.showGuide(getActivity(), GuideType.AFTER_SEND_SUCCESS)) {
                        TransmitResultReminderHelper.showResult(getContext(), false, result, complete);
                    } else {
                        TransInfoManager qosTracker = new TransInfoManager();
                        TransInfo info = qosTracker.loadInfo(getActivity());
                        qosTracker.fillParams(info);
                        qosTracker.report();
                        AlogLogger.debug(TAG, "transmit Qos post success");
                    }
                } else {
                    // An empty resource list means a message-only send, so anything but
                    // MESSAGE_SENT is shown as a failed message.
                    if (CollectionUtils.isEmpty(request.resources) && result != ResourceResult2.RESOURCE_RESULT_MESSAGE_SENT) {
                        ToastUtil.showLongToast(getContext(), getContext().getString(R.string.send_message_failed, ResultCodeHelper.computeResultCode(result, getContext())));
                    } else {
                        if (result == ResourceResult2.RESOURCE_RESULT_TRASMIT_REJECT
                                && platformType == SendType.IOS) {
                            TransmitResultReminderHelper.showResultWithFlag(getContext(), false, result, complete, hasFolder);
                        } else {
                            TransmitResultReminderHelper.showResult(getContext(), false, result, complete);
                        }
                    }
                }
            } else {
                AlogLogger.info(TAG, "onFileListResult: not sending, ignore");
            }

            // The confirm timeout is cancelled for the matching session even when nothing was
            // sending.
            handler.removeCallbacks(confirmTimeoutTask);
        } else {
            AlogLogger.info(TAG, "listid not same ignore");
        }
    }

    private void clearPeersOnComplete() {
        peerAdapter.clearKeyword();
    }

    /**
     * Each progress update redraws the panel. The first one moves a waiting status to CONNECTED,
     * which also keeps the confirm timeout from acting.
     */
    @Override
    public void onProgress(Object extraData, ShareRequest request, long transferedSize, long totalSize, int speedInKB) {
        updateProgress(transferedSize, totalSize, speedInKB);
        if (peerStatus == ConnectState.WAIT_FOR_CONNECTING
                || peerStatus == ConnectState.WAIT_FOR_CONFIRM) {
            setPeerStatus(ConnectState.CONNECTED);
        }
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.wmFs;
    }

    @Override
    public String getPageAlias() {
        return TrackingKeys.praise;
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }

    @Override
    public void onDeviceUpdate(ShareRequest request) {
    }

    /**
     * Returns true when the back press is consumed. While searching or receiving, everything is
     * cleaned up and back is allowed; during a send, a confirm dialog opens and its positive
     * button runs cancelTransfer.
     */
    @Override
    public boolean onBackPressed() {

        BubbleToast.cancelToast();
        boolean willBack = false;
        if (peerStatus.isSearching() || TransferState.getInstance().getState() == TransferState.TransferStep.RECEIVING) {
            if (TransferState.getInstance().getState() == TransferState.TransferStep.SENDING) {
                TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
            }

            AmoebaClient.getInstance().removeSystemListener(this);
            AmoebaClient.getInstance().removeEventListener(this);

            stopScan();
            handler.removeCallbacks(confirmTimeoutTask);

            // The download task list is cleared only when the host is SendActivity.
            if (getActivity() != null && getActivity() instanceof SendActivity) {
                DownloadManager.getInstance().clearTasks();
            }

            WebShareSender.clearSharedFiles();
            deleteTempFiles();

            if (shareTask != null) {
                shareTask.cancel(true);
            }
            willBack = true;
        } else {
            AmobaDialog dialog = new AmobaDialog().setTitle(getString(R.string.transmit_stop_alert)).setPositiveButton(getString(R.string.transmit_stop_alert_ok), () -> {
                cancelTransfer();
            }).
                    setNegativeButton(getString(R.string.transmit_stop_alert_cancel), null);
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "OnBackTransmitStopDialog");

        }

        AlogLogger.info(TAG, "doBackPressed, will back is " + willBack);
        return !willBack;
    }

    /**
     * Aborts a running send from the back-press dialog: it resets the global step, cancels the
     * session, unregisters, stops scanning and the timeout, disconnects, removes shared and
     * temporary files, records a user cancel and reports it.
     */
    private void cancelTransfer() {
        if (TransferState.getInstance().getState() == TransferState.TransferStep.SENDING) {
            TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
        }

        TransferState.getInstance().setCancellationReason(true, false);
        if (sendingListId != null) {
            // cancelFileList needs the id, so it runs before the field is cleared.
            AmoebaClient.getInstance().cancelFileList(sendingListId, ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
            sendingListId = null;
            setSending(false);
        }

        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaClient.getInstance().removeEventListener(this);

        stopScan();
        handler.removeCallbacks(confirmTimeoutTask);

        // Also clears isTransferring, tells the host sending has stopped and recreates the access
        // point.
        disconnectAfterFinish();

        if (getActivity() != null && getActivity() instanceof SendActivity) {
            DownloadManager.getInstance().clearTasks();
        }

        WebShareSender.clearSharedFiles();
        deleteTempFiles();

        if (shareTask != null) {
            shareTask.cancel(true);
        }

        if (callback != null) {
            callback.onCancelChanged(true);
        }

        transPrefs.edit()
                .putString(TrackingKeys.result,
                        String.valueOf(ResourceResult2.RESOURCE_RESULT_USER_CANCEL))
                .putString(TrackingKeys.resultReason, TrackingKeys.user)
                .putLong(TrackingKeys.txEt, System.currentTimeMillis() - transStartTime)
                .apply();

        FragmentActivity activity = getActivity();
        TransInfo info = qosTracker.loadInfo(activity);
        qosTracker.fillParams(info);
        qosTracker.report();
        AlogLogger.debug(TAG, "backpress post");

        // A search screen host is closed once the cancel has been reported.
        if (getActivity() != null && getActivity() instanceof SearchSendableActivity) {
            getActivity().finish();
        }
    }

    /**
     * Starts one send session. A second call while sending does nothing. While system share files
     * are loading, the device and direction are kept for onSystemShareReady. receiverUI selects
     * the type value ("1" or "0") and the "Backward" or "Forward" direction passed to
     * sendFileList.
     */
    private void startSendFileList(String deviceId, boolean receiverUI) {
        if (isSending) {
            AlogLogger.debug(TAG, "startSendFileList: isSending");
            return;
        }

        String mask = receiverUI ? "1" : "0";
        if (systemShareLoading) {
            ToastUtil.showLongToast(getContext(), getString(R.string.transmit_getting_data));
            pendingSystemShare = true;
            pendingSharePath = deviceId;
            pendingShareBackward = receiverUI;
            pendingWebShare = false;
            return;
        }

        List<MediaItem> mList = collectShareFiles();

        // Stops NOT_FOUND from showing the rescan panel for the rest of this send.
        showNotFound = false;
        setSending(true);
        stopScan();


        AmoebaClient.getInstance().startTransferNotification(AmoebaApplication.getInstance().createLauncherIntent());
        String msg = AppPreferences.getInstance().getChatMessage();
        // The returned id is what onComplete and the cancel paths use. The chat text comes from
        // the preference that the chat dialog set.
        sendingListId = AmoebaClient.getInstance().sendFileList(mList, deviceId, msg, receiverUI ? "Backward" : "Forward");
        // The status is WAIT_FOR_CONFIRM and a 60 s timeout is armed, replacing any earlier one.
        setPeerStatus(ConnectState.WAIT_FOR_CONFIRM);
        handler.removeCallbacks(confirmTimeoutTask);
        handler.postDelayed(confirmTimeoutTask, 60000L);

        // Tracking values for this send; the reason starts as "0" so that the timeout can add its
        // own.
        transPrefs.edit().putString(TrackingKeys.txListId, sendingListId).
                putString(TrackingKeys.txType, mask).
                putString(TrackingKeys.isTx, "1").
                putString(TrackingKeys.resultReason, "0").
                apply();
    }

    /**
     * Builds the send list, using the KCP protocol when "trasfer_setting_3" is set in the
     * "transfer" preferences and HTTP otherwise. Sources are tried in order: the single share
     * path, the download task map, the finished system share copy, and finally an empty list.
     */
    private List<MediaItem> collectShareFiles() {
        MediaItem.Protocol protocol = MediaItem.Protocol.HTTP;
        Context c = getContext();
        if (c != null) {
            SharedPreferences sp = c.getSharedPreferences("transfer", Activity.MODE_PRIVATE);
            boolean kcp = sp.getBoolean("trasfer_setting_3", false);
            if (kcp) {
                protocol = MediaItem.Protocol.KCP;
            }
        }

        List<DownloadTask> datalist = null;
        if (!CollectionUtils.isEmpty(DownloadManager.getInstance().getTaskMap())) {
            datalist = new ArrayList<>(DownloadManager.getInstance().getTaskMap().values());
        }

        if (isSingleShare && !TextUtils.isEmpty(shareText)) {
            List<MediaItem> mList = new ArrayList<>();
            File file = new File(shareText);
            MediaItem newFile = new MediaItem(FileCategory.getCategoryByExtension(shareText), file.getName(), file.length(), file.getAbsolutePath(), null);
            newFile.protocol = protocol;
            mList.add(newFile);
            return mList;
        }

        if (!CollectionUtils.isEmpty(datalist)) {
            AlogLogger.info(TAG, "getShareDataList: the count of files to send: " + CollectionUtils.size(datalist));
            List<MediaItem> mList = new ArrayList<>();
            for (DownloadTask task : datalist) {
                // A checked task is sent as a folder entry with size 0. Other tasks get a category
                // from their extension, plus the duration for video or getUrl() as the artist for
                // audio.
                if (task.checked) {
                    MediaItem newFile = new MediaItem("folder", task.getDisplayName(), 0, task.getPath(), null);
                    newFile.protocol = protocol;
                    mList.add(newFile);
                } else {
                    MediaItem item = new MediaItem(FileCategory.getCategoryByExtension(task.getPath()), task.getDisplayName(), task.getSize(), task.getPath(), task.getThumbnail());
                    item.protocol = protocol;

                    if(StringUtil.isEqual(FileCategory.getCategoryByExtension(task.getPath()), "video")){
                        item.duration =  task.getDurationText();
                    } else if (StringUtil.isEqual(FileCategory.getCategoryByExtension(task.getPath()), "audio")){
                        item.artist =  task.getUrl();
                    }
                    mList.add(item);
                }
            }
            return mList;
        }

        if (isSystemShare && shareUris != null) {
            // Returns the system share list object itself, not a copy; it is null until the
            // background copy finishes.
            if (systemShareFiles != null) {
                return systemShareFiles;
            }
        }

        AlogLogger.error(TAG, "getShareDataList: No files!");
        return new ArrayList<>();
    }

    private void setPanelSpeedVisible(boolean visible) {
        runOnUi(() -> setSpeedPanelVisible(visible));
    }

    /**
     * Hiding the panel also clears the speed text, centers the cue and clears the selected device.
     */
    private void setSpeedPanelVisible(boolean visible) {
        if (visible) {
            speedText.setVisibility(View.VISIBLE);
            cueText.setGravity(Gravity.START);
        } else {
            speedText.setText("");
            speedText.setVisibility(View.GONE);
            cueText.setGravity(Gravity.CENTER);
            peerAdapter.clearKeyword();
        }
    }

    private void updateProgress(long transferedSize, long totalSize, int speedInKB) {
        runOnUi(() -> renderProgress(speedInKB, transferedSize, totalSize));
    }

    private void renderProgress(int speedInKB, long transferedSize, long totalSize) {

        // The speed panel is made visible only when the current activity is SendActivity.
        if (ActivityHolder.getInstance().getActivity() != null
                && ActivityHolder.getInstance().getActivity() instanceof SendActivity) {
            setPanelSpeedVisible(true);
        }

        speedText.setText(MediaFileUtils.formatSpeed(speedInKB));
        cueText.setText(getString(R.string.transmit_file_remain,
                MediaFileUtils.formatFileSize(transferedSize),
                MediaFileUtils.formatFileSize(totalSize),
                StreamUtils.formatDuration(getActivity(),
                        totalSize, transferedSize, speedInKB)));
        // Whole-number percentage for the adapter: 25 MB of 100 MB gives 25.
        int percent = (int)(100 * ((double)transferedSize / (double)totalSize));
        peerAdapter.notifyProgress(percent);
    }

    /**
     * Resets the transfer flag, tells the host sending has stopped, clears the selection,
     * disconnects and recreates the access point.
     */
    private void disconnectAfterFinish() {
        AlogLogger.info(TAG, "disconnect after trans finished");
        isTransferring = false;
        notifySendingChanged(true);
        runOnUi(() -> clearPeersOnDisconnect());
        AmoebaClient.getInstance().disconnect();
        AmoebaClient.getInstance().stopDiscovery();
        AmoebaApplication.getInstance().createNetworkAp();
    }

    private void clearPeersOnDisconnect() {
        peerAdapter.clearKeyword();
    }

    /**
     * Drops the task when the fragment has no activity. runOnUiThread runs it at once when already
     * on the UI thread and posts it otherwise.
     */
    private void runOnUi(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    /**
     * Copies shared URIs into MediaItems off the main thread. The weak reference means a running
     * task does not keep a closed fragment in memory.
     */
    static class SystemShareTask extends AsyncTask {
        List<Uri> shareUris;
        String shareCategory;
        List<String> shareTempPaths = new ArrayList<>();
        WeakReference<ReceiveFragment> fragmentRef;

        SystemShareTask(List<Uri> uris, String category, ReceiveFragment fragment) {
            shareUris = uris;
            shareCategory = category;
            fragmentRef = new WeakReference<>(fragment);
        }

        protected List<MediaItem> copySystemShares(String... params) {
            AlogLogger.info(TAG, "getting context...");
            // Waits up to 20 times 200 ms, about 4 s, for the fragment to have a context, and
            // returns an empty list if the fragment is gone.
            int retry = 20;
            while (retry-- > 0) {
                if (fragmentRef.get() == null) {
                    return new ArrayList<>();
                }

                if (fragmentRef.get().getContext() != null) {
                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // pass
                }
            }

            MediaItem.Protocol protocol = MediaItem.Protocol.HTTP;
            Context c = fragmentRef.get() != null ? fragmentRef.get().getContext() : null;
            if (c != null) {
                SharedPreferences sp = c.getSharedPreferences("transfer", Activity.MODE_PRIVATE);
                boolean kcp = sp.getBoolean("trasfer_setting_3", false);
                if (kcp) {
                    protocol = MediaItem.Protocol.KCP;
                }
            }

            AlogLogger.info(TAG, "copying system share...");
            List<MediaItem> mList = new ArrayList<>();
            UriUtils tmpHelper = new UriUtils();
            for (Uri uri : shareUris) {
                // A cancel or a lost context ends the loop; items already built are kept.
                if (isCancelled()) {
                    break;
                }

                ReceiveFragment fragment = fragmentRef.get();
                Context ctx = fragment != null ? fragment.getContext() : null;
                if (ctx == null) {
                    break;
                }

                // Uses the URI's file path when there is one, otherwise a temporary copy that is
                // recorded for deletion. A URI that yields neither is skipped.
                String tmp = UriUtils.getPath(ctx, uri);
                if (tmp == null || tmp.length() == 0) {
                    tmp = tmpHelper.getTmpFilePath(ctx, uri);
                    AlogLogger.info(TAG, "temp path:" + tmp);
                    if (tmp == null || tmp.length() == 0) {
                        continue;
                    }

                    shareTempPaths.add(tmp);
                }

                AlogLogger.info(TAG, "file path:" + tmp);

                File file = new File(tmp);
                // The category comes from the share's MIME type, not the file extension.
                MediaItem newfile = new MediaItem(FileCategory.getCategoryByMimeType(shareCategory), file.getName(), file.length(), file.getAbsolutePath(), null);
                newfile.protocol = protocol;
                mList.add(newfile);
            }

            // A cancelled task deletes its own temporary copies. Otherwise their paths are stored
            // under "tempFiles" in the "transfer" preferences, and deleteTempFiles removes that
            // key.
            if (isCancelled()) {
                for (String s : shareTempPaths) {
                    AlogLogger.info(TAG, "cancel delete: " + s + " result: " + new File(s).delete());
                }
            } else if (shareUris.size() > 0) {
                HashSet<String> delFile = new HashSet<>(shareTempPaths);
                if (fragmentRef.get() != null){
                    Context context = fragmentRef.get().getContext();
                    if (context != null) {
                        SharedPreferences sp = context.getSharedPreferences("transfer", Activity.MODE_PRIVATE);
                        sp.edit().putStringSet("tempFiles", delFile).apply();
                    }
                }

                AlogLogger.info(TAG, "copying system done, count: " + mList.size());
            }

            return mList;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The background result goes to onPostExecute, which runs on the main thread.
            return copySystemShares((String[])objects);
        }

        @Override
        protected void onPostExecute(Object shareDataList) {
            deliverResult((List<MediaItem>)shareDataList);
        }

        /**
         * Hands the temporary paths to the fragment for later deletion and delivers the list,
         * unless the fragment has been collected.
         */
        protected void deliverResult(List<MediaItem> mlist) {
            ReceiveFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.tempFilePaths.addAll(shareTempPaths);
                fragment.onSystemShareReady(mlist);
            }
        }
    }

    /**
     * Marks the screen as a system share and starts the background copy. Until it finishes, sends
     * are deferred.
     */
    public void startSystemShare(List<Uri> uris, String category) {
        isSystemShare = true;
        shareUris = uris;
        shareTitle = category;
        systemShareLoading = true;
        shareTask = new SystemShareTask(uris, category, this);
        shareTask.execute(new String[0]);
    }

    /**
     * Stores the copied list and runs any deferred action; a deferred system send is preferred
     * over a web share. Both pending flags and the task reference are cleared afterwards.
     */
    private void onSystemShareReady(List<MediaItem> mList) {
        AlogLogger.info(TAG, "got system share");
        systemShareFiles = mList;
        systemShareLoading = false;
        if (pendingSystemShare) {
            startSendFileList(pendingSharePath, pendingShareBackward);
        } else if (pendingWebShare) {
            sendWebShare();
        }

        pendingSystemShare = false;
        pendingWebShare = false;
        shareTask = null;
    }

    /**
     * Deletes every recorded temporary file, reports each result to the log, then forgets the list
     * and the stored "tempFiles" set.
     */
    private void deleteTempFiles() {
        for (String s : tempFilePaths) {
            File file = new File(s);
            boolean res = file.delete();
            AlogLogger.verbose(TAG, "delete temp file: " + s + (res ? " success" : " fail"));
        }

        tempFilePaths.clear();

        Context context = getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("transfer", Activity.MODE_PRIVATE);
            sp.edit().remove("tempFiles").apply();
        }
    }

    public void setSingleShare(boolean value) {
        isSingleShare = value;
    }

    public void setShareText(String text) {
        shareText = text;
    }

    /**
     * Transfer becomes unavailable when Wi-Fi is off, or Bluetooth is off while discovery is
     * enabled. It becomes available again when Wi-Fi is on and either discovery is disabled or
     * Bluetooth is on. For example, with discovery enabled, Bluetooth off and Wi-Fi on, it is
     * unavailable.
     */
    @Override
    public void onWifiStateChanged(SystemListener.WifiState blueState, SystemListener.WifiState wifiState) {
        AlogLogger.debug(TAG, "onWifiStateChanged, bluetooth: " + blueState + ", wifi: "+ wifiState);

        if (transAvailable && ((AppConfig.discoveryEnabled && !blueState.isOn()) || !wifiState.isOn())) {
            updateTransferState(false);

        } else if (!transAvailable && (!AppConfig.discoveryEnabled || blueState.isOn())
                && wifiState.isOn()) {
            updateTransferState(true);
        }
    }

    /**
     * The device info is applied on the UI thread; updates after detach are dropped.
     */
    @Override
    public void onP2pStateChanged(P2pState ps, AmoebaDevice amoebaDeviceInfo) {
        AlogLogger.info(TAG, "onStateChange: SSID: " + amoebaDeviceInfo.getSsid() + ", state: "
                + ps.toString() + ", " + amoebaDeviceInfo.getState());

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> updateDeviceInfo(amoebaDeviceInfo));
    }

    /**
     * wifiFrequency is reset on every update and takes getPassword() when that is not empty. The
     * SSID and the address, taken from getPin() with its quote characters removed, only replace
     * earlier values when they are not empty.
     */
    private void updateDeviceInfo(AmoebaDevice amoebaDeviceInfo) {
        wifiFrequency = "";
        if (amoebaDeviceInfo.getPassword().length() > 0) {
            wifiFrequency = amoebaDeviceInfo.getPassword();
        }

        AlogLogger.debug(TAG, "onStateChange: SSID: " + amoebaDeviceInfo.getSsid() + ", state: "
                + wifiFrequency);
        if ((amoebaDeviceInfo.getSsid() != null) && (!amoebaDeviceInfo.getSsid().isEmpty())) {
            wifiSsid = amoebaDeviceInfo.getSsid();
        }

        String address = amoebaDeviceInfo.getPin().replaceAll("\"","");
        if (address.length() > 0) {
            wifiIp = address;
        }

        refreshNetworkInfo();
    }

    /**
     * Pushes the latest values into the help dialog if one was created.
     */
    private void refreshNetworkInfo() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (helpDialog != null) {
                helpDialog.updateWifiInfo(wifiIp, wifiSsid, wifiFrequency);
            }
        }

        AlogLogger.debug(TAG, "net:" + wifiSsid + ":" + wifiFrequency + "-----" + wifiIp);
    }
}
