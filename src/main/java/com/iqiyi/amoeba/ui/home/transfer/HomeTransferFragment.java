/*
 * Runs the home transfer tab, which wires the send, receive, web transfer, app share, share zone
 * and records buttons and gates send and receive on the hotspot init status held by TransferState.
 * If the status is not SUCCESS, a send, receive or web transfer click sets a pending flag, asks
 * the application to start receiving and, for receive and web transfer, blinks the status bar.
 * setPanelState later runs applyReadyState on the UI thread, which replays the pending action once
 * the status reaches SUCCESS. Receive registers this fragment as an AmoebaClient system and event
 * listener, and P2P state callbacks fill hostName, ssid and password, which are pushed into the
 * receive help dialog. With HMS enabled, a version check dialog can interrupt send or receive, and
 * its buttons replay the pending action.
 */
package com.iqiyi.amoeba.ui.home.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.common.util.BubbleToast;
import com.iqiyi.amoeba.common.util.EncryptDialog;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.ViewUtil;
import com.iqiyi.amoeba.livecast.LiveCastService;
import com.iqiyi.amoeba.lifecycle.WebShareManager;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.send.SendType;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeTransferFragment extends TrackedFragment implements SystemListener, EventListener2 {

    private ImageView transferGuideView;
    private View sendView;
    private View receivesView;
    private View receivesDotView;
    private TextView sendDescriptionView;
    private TextView vipView;//会员标记

    /*发送按钮是否可点击*/
    private boolean canSend;

    /**
     * Set when a send click is deferred by an unready hotspot or the HMS dialog; applyReadyState
     * or the HMS dialog callbacks replay the send.
     */
    private boolean pendingSend;
    /**
     * Receive counterpart of pendingSend; it also keeps the blink timer running while set.
     */
    private boolean pendingReceive;
    private boolean pendingNetTransfer;  //是否等待开启热点

    /**
     * When true, the next restartGuideAnimation skips restarting the GIF, and that call sets it
     * back to false.
     */
    private boolean guideAnimationPaused = false;
    private boolean pendingHotspotEnable = false;
    TransferReceiveDialog helpDialog;
    /**
     * Cleared once the user picks update or install in the HMS dialog, so this fragment instance
     * skips the HMS check on later sends and receives.
     */
    private boolean hmsPromptEnabled = true;

    /**
     * hostName, ssid and password come from P2P state callbacks and feed the help dialog. They can
     * still be null when the dialog is first shown.
     */
    String hostName;
    String ssid;
    String password;
    GifDrawable guideGifDrawable;

    /**
     * blinkState is the status bar state shown on the next blink tick. blinkCount caps blinking at
     * 32 ticks, about 9.6 seconds at the 300 ms period.
     */
    boolean blinkState = false;
    int blinkCount = 0;

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sendView = view.findViewById(R.id.tv_send);
        transferGuideView = view.findViewById(R.id.iv_transfer_guide);
        HomeTransferFragment fragment = this;
        sendView.setOnClickListener(new ClickThrottleListener((v) -> {
            fragment.onSendClick(v);
        }));

        receivesDotView = view.findViewById(R.id.tv_receives_dot);
        receivesView = view.findViewById(R.id.tv_receives);
        sendDescriptionView = view.findViewById(R.id.send_description);
        //会员标记
        vipView = view.findViewById(R.id.tv_vip);
        // VIP mark shows only if the promotion is active, not yet exchanged and
        // DownloadManager.showVipMark is true. P() hides it later when that flag is false.
        boolean showVip = PromotionRules.isPromotionActive(view.getContext()) && !PromotionUtils.getInstance().isExchanged() && DownloadManager.showVipMark;
        vipView.setVisibility(showVip ? View.VISIBLE : View.GONE);
        // The tip string is parsed with Html.fromHtml; applyReadyState puts the same text back
        // whenever the hotspot is not ready.
        sendDescriptionView.setText(Html.fromHtml(getResources().getString(R.string.tip_send_and_receive)));
        view.findViewById(R.id.tv_receive).setOnClickListener(v -> {
            fragment.onReceiveClick(v);
        });
        view.findViewById(R.id.share_app).setOnClickListener(new ClickThrottleListener((v) -> fragment.onShareAppClick(v)));
        view.findViewById(R.id.net_transfer).setOnClickListener(new ClickThrottleListener((v) -> fragment.onNetTransferClick(v)));
        view.findViewById(R.id.receives).setOnClickListener(new ClickThrottleListener((v) -> fragment.onReceivesClick(v)));
        view.findViewById(R.id.share_zone).setOnClickListener(new ClickThrottleListener((v) -> fragment.onShareZoneClick(v)));


        if (AppPreferences.getInstance().isShowReceiveRedDot()) {
            receivesDotView.setVisibility(View.VISIBLE);
        } else {
            receivesDotView.setVisibility(View.GONE);
        }
        ViewUtil.setSelectableBackground(sendView);
        ViewUtil.setSelectableBackground(view.findViewById(R.id.tv_receive));
        ViewUtil.setSelectableBackground(view.findViewById(R.id.share_app));
        ViewUtil.setSelectableBackground(view.findViewById(R.id.share_zone));
        ViewUtil.setSelectableBackground(view.findViewById(R.id.receives));
        ViewUtil.setSelectableBackground(view.findViewById(R.id.net_transfer));

        // A cached transfer_guide.gif in the config cache directory takes precedence over the
        // bundled drawable. Only the cached GIF path captures guideGifDrawable, so with the
        // bundled image restartGuideAnimation has nothing to restart.
        String filePath = ConfigUtil.getCacheDir() + "/transfer_guide.gif";
        if (new File(filePath).exists()) {
            Glide.with(getContext())
                    .asGif()
                    .load(filePath)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            if (resource instanceof GifDrawable) {
                                guideGifDrawable = (GifDrawable) resource;
                                // Limits the guide GIF to three loops; restartGuideAnimation
                                // resets this to three before each restart.
                                guideGifDrawable.setLoopCount(3);
                            }
                            // Returning false lets Glide go on and set the loaded GIF into
                            // transferGuideView.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(transferGuideView);
        } else {
            Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.transfer_guide))
                    .into(transferGuideView);
        }

        // The first panel state comes from the current init status: anything other than SUCCESS
        // passes DISENABLED, which makes canSend false.
        setPanelState(isHotspotReady() ? TransferButtonState.ENABLED : TransferButtonState.DISENABLED);
        updateHotspotUi(isHotspotReady());

        // Runs on every view creation and also starts the web server; onDestroyView removes both
        // listeners again.
        registerWifiListeners();
    }

    private void onSendClick(View view) {
        // While LiveCastService is running, send and receive show a toast instead of starting.
        if (!LiveCastService.isRunning()) {
            startSend();
        } else {
            ToastUtil.showLongToast(getContext(), getString(R.string.tip_live_casting));
        }
    }

    private void onReceiveClick(View view) {
        if (!LiveCastService.isRunning()) {
            startReceive();
        } else {
            ToastUtil.showLongToast(getContext(), getString(R.string.tip_live_casting));
        }
    }

    private void onShareAppClick(View view) {
        openShareDialog();
    }

    private void onNetTransferClick(View view) {
        startNetTransfer();
    }

    private void onReceivesClick(View view) {
        openReceiveRecords();
    }

    private void onShareZoneClick(View view) {
        openWifiSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the listeners added by registerWifiListeners or startReceive, so P2P and Wi-Fi
        // callbacks stop reaching this fragment once its views are gone.
        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaClient.getInstance().removeEventListener(this);
        super.onDestroyView();
    }

    //启动接收记录页面
    private void launchReceiveRecords() {
        // Opening the records clears the persisted red-dot flag the first time, so later onResume
        // calls keep the dot hidden.
        if (View.GONE != receivesDotView.getVisibility()) {
            AppPreferences.getInstance().setShowReceiveRedDot(false);
            receivesDotView.setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            // Started through the activity with request code 120, so the result is delivered to
            // the host activity rather than to this fragment.
            getActivity().startActivityForResult(new Intent(getActivity(), ReceiveSendRecordsActivity.class), 120);
        } else {
            startActivity(new Intent(getActivity(), ReceiveSendRecordsActivity.class));
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.fxjl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the dot with the stored preference on each resume. Any dot shown only by
        // refreshReceivesDot is hidden here if the preference is false.
        receivesDotView.setVisibility(AppPreferences.getInstance().isShowReceiveRedDot() ? View.VISIBLE : View.GONE);
        restartGuideAnimation();
        // A false showVipMark hides the mark once and resets the flag to true, so a later
        // onViewCreated can show the mark again if the promotion rules still allow it.
        if (!DownloadManager.showVipMark) {
            vipView.setVisibility(View.GONE);
            DownloadManager.showVipMark = true;
        }
    }

    /**
     * Computes canSend from five conditions: storage permission, HomeActivity permission state,
     * status SUCCESS, and a state that is neither RECEIVING nor DISENABLED. For example, ENABLED
     * with SUCCESS and both permissions gives true; PERMISSION_DENIED is not checked, so on its
     * own it does not block sending. View work is posted with runOnUiThread, so callers need not
     * be on the UI thread. The host must be a HomeActivity because of the cast below.
     */
    public void setPanelState(TransferButtonState state) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        TransferState.InitStatus status = TransferState.getInstance().getStatus();

        boolean hasPermission = HomeHelper.hasStoragePermission(activity);
        canSend = hasPermission
                && ((HomeActivity) activity).isPermissionsGranted()
                && status == TransferState.InitStatus.SUCCESS
                && state != TransferButtonState.RECEIVING
                && state != TransferButtonState.DISENABLED;

        HomeTransferFragment fragment = this;
        activity.runOnUiThread(() -> fragment.applyReadyState(hasPermission, activity));
    }

    private void applyReadyState(boolean hasPermission, Activity activity) {
        // The posted runnable can run after the fragment is detached; isAdded stops it from
        // touching views then.
        if (!isAdded()) {
            return;
        }
        receivesView.setEnabled(hasPermission);
        // Replays pending actions in the order send, receive, web transfer. startSend begins with
        // resetPendingFlags, so replaying a send also drops any pending receive or web transfer.
        if (isHotspotReady()) {
            if (pendingSend) {
                startSend();
                pendingSend = false;
            }
            if (pendingReceive) {
                // A replayed receive re-registers the listeners and shows the bubble and help
                // dialog directly, instead of going back through startReceive and its permission
                // and HMS checks.
                registerWifiListeners();
                ((HomeActivity) activity).showReceiveBubble();
                showHelpDialog();
                pendingReceive = false;
            }
            if (pendingNetTransfer) {
                HomeHelper.showStoragePermissionDialog((HomeActivity) activity);
                pendingNetTransfer = false;
            }
            sendDescriptionView.setText(R.string.receive_ready);
        } else {
            sendDescriptionView.setText(Html.fromHtml(getResources().getString(R.string.tip_send_and_receive)));
        }
    }

    /**
     * Static so other code can test readiness without an instance; it is true only for status
     * SUCCESS.
     */
    public static boolean isHotspotReady() {
        return TransferState.getInstance().getStatus() == TransferState.InitStatus.SUCCESS;
    }

    /***
     * 列出分享APP列表
     */
    public void openShareDialog() {
        // Cancels any bubble toast before opening the share sheet; nothing happens when the
        // fragment is detached.
        BubbleToast.cancelToast();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        HomeHelper.openSelfShare(fragmentActivity);
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.yqhyan);
    }

    /*刷新'接收'按钮上的小蓝点*/
    public void refreshReceivesDot() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        HomeTransferFragment fragment = this;
        // Only the view changes here; the preference is not written, so the next onResume decides
        // whether the dot stays.
        activity.runOnUiThread(() -> fragment.showReceivesDot());
    }

    private void showReceivesDot() {
        receivesDotView.setVisibility(View.VISIBLE);
    }

    /**
     * Every entry point calls this first, so only the latest deferred action is remembered.
     */
    private void resetPendingFlags() {
        pendingNetTransfer = false;
        pendingReceive = false;
        pendingSend = false;
    }

    //点击发送按钮时的逻辑处理
    public void startSend() {
        //恢复展示进度
        AmoebaApplication.getInstance().refreshActiveTime();

        Activity activity = getActivity();
        resetPendingFlags();
        BubbleToast.cancelToast();

        //发送文件的权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (!HomeHelper.ensureStoragePermission(activity, 102)) {
                //用户未允许写入sd
                return;
            }
        }

        // checkHmsVersion returns true after showing its dialog; the send waits, and the dialog
        // buttons call startSend again with the HMS check turned off.
        if (AppConfig.hmsEnabled && hmsPromptEnabled && checkHmsVersion()) {
            pendingSend = true;
            return;
        }

        TransferState.InitStatus status = TransferState.getInstance().getStatus();
        // Sending is refused with a toast while TransferState reports an active receive.
        if (TransferState.getInstance().getState() == TransferState.TransferStep.RECEIVING) {
            ToastUtil.showShortToast(getContext(),
                    getString(R.string.send_description_disabled_receiving));
        } else {
            if (isHotspotReady()) {
                //写入sd
                if (HomeHelper.ensureStoragePermission(activity, 102)) {
                    // canSend is recomputed here from permission and status alone, ignoring the
                    // last button state passed to setPanelState.
                    canSend = HomeHelper.hasStoragePermission(activity) && status == TransferState.InitStatus.SUCCESS;
                    if (canSend && activity != null) {
                        // Request code 109 routes the SendActivity result to the host activity.
                        activity.startActivityForResult(new Intent(activity, SendActivity.class), 109);
                        //流出量关键埋点
                        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.wyfsan);
                    } else {
                        ToastUtil.showShortToast(activity,
                                getString(R.string.send_description_off));
                    }
                }
            } else {
                // Not ready yet: remember the send, ask the application to start receiving and
                // refresh the activity. applyReadyState runs startSend once setPanelState sees
                // SUCCESS.
                pendingSend = true;
                AmoebaApplication.getInstance().startReceiving(activity);
                HomeHelper.refreshActivity(activity);
            }
        }
    }


    public void startReceive() {
        AmoebaApplication.getInstance().refreshActiveTime();
        FragmentActivity fragmentActivity = getActivity();
        resetPendingFlags();
        pendingSend = false;
        // Lets the next P2P state with an empty SSID call configure once. handleWifiState clears
        // the flag after that call.
        pendingHotspotEnable = true;
        // Readiness is sampled before the permission and HMS checks, and the same value picks the
        // tracking seat at the end.
        boolean hotspot = isHotspotReady();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // Storage permission for receive is requested with code 108; denial ends the call
            // before any tracking click.
            if (!HomeHelper.ensureStoragePermission(fragmentActivity, 108)) {
                //用户未允许写入sd
                return;
            }
        }

        // Unlike startSend, the HMS path falls through to the tracking click below.
        if (AppConfig.hmsEnabled && hmsPromptEnabled && checkHmsVersion()) {
            pendingReceive = true;
        } else {
            if (hotspot) {
                // An empty hostName means no P2P state with a PIN has arrived yet, so the
                // listeners are added again, the hotspot scan is stopped and a device refresh is
                // requested.
                if (TextUtils.isEmpty(hostName)) {
                    AmoebaClient.getInstance().addSystemListener((SystemListener) HomeTransferFragment.this);
                    AmoebaClient.getInstance().addEventListener((EventListener2) HomeTransferFragment.this);
                    AmoebaClient.getInstance().stopHotspotScan();
                    AmoebaClient.getInstance().refreshDevices();
                }
                HomeActivity activity = (HomeActivity) fragmentActivity;
                activity.showReceiveBubble();
                showHelpDialog();//创建交互！
            } else {
                pendingReceive = true;
                // The status bar blinks while the hotspot comes up and stops once pendingReceive
                // clears or 32 ticks pass.
                startBlinkTimer();
                AmoebaApplication.getInstance().startReceiving(fragmentActivity);
                HomeHelper.refreshActivity(fragmentActivity);
            }
        }

        //流入量关键埋点
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, hotspot ? TrackingKeys.rseatSyKcKqcsG : TrackingKeys.rseatSyKcKqcsK);
    }

    private void startNetTransfer() {
        // The web uploading flag is set before readiness is checked, so it is set on both paths.
        AmoebaApplication.getInstance().setWebUploading(true);

        Activity activity = getActivity();
        resetPendingFlags();

        // Same deferral as send and receive: applyReadyState shows the storage permission dialog
        // once the status reaches SUCCESS.
        if (!isHotspotReady()) {
            pendingNetTransfer = true;
            startBlinkTimer();
            AmoebaApplication.getInstance().startReceiving(activity);
            HomeHelper.refreshActivity(activity);
        } else {
            HomeHelper.showStoragePermissionDialog((HomeActivity) activity);
        }
        //流入量关键埋点
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.rseatSyKcWyc);
    }

    /*进入接收记录*/
    private void openReceiveRecords() {
        launchReceiveRecords();
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.rpageSyKc;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_tab_tansfer;
    }

    /*状态栏颜色变化*/
    public void updateHotspotUi(boolean ready) {
        // Ready shows the accent colour in the status bar and not ready shows a fixed colour. The
        // colour changes only for a HomeActivity that is not finishing, but setReceiveReady is
        // called either way and casts to HomeActivity.
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        if (act instanceof HomeActivity && !act.isFinishing()) {
            ((BaseActivity) act).setStatusBarColor(ready ? AmoebaApplication.ACCENT_COLOR : -3355444);
        }
        ((HomeActivity) act).setReceiveReady(ready, true);
    }

    /**
     * Each call creates a new Timer that ticks every 300 ms, starting at once, and posts to the UI
     * thread. While a receive or web transfer is pending and fewer than 32 ticks have run, each
     * tick shows the opposite of the last shown state. After that, or once the flags clear, it
     * shows the real readiness and cancels the timer. blinkState is not reset, so a new run starts
     * from wherever the last one stopped.
     */
    public void startBlinkTimer() {
        Timer timer = new Timer();
        blinkCount = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    // A detached fragment stops the timer thread on its next tick.
                    timer.cancel();
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (pendingReceive || pendingNetTransfer) {
                        if (blinkCount < 32) {
                            updateHotspotUi(blinkState);
                            blinkState = !blinkState;
                            blinkCount++;
                            return;
                        }
                    }
                    updateHotspotUi(isHotspotReady());
                    timer.cancel();
                });
            }
        }, 0, 300);
    }


    public void openWifiSettings() {
        // Sets the web uploading flag, drops deferred actions and opens the share zone with
        // request code 105.
        AmoebaApplication.getInstance().setWebUploading(true);
        resetPendingFlags();
        if (getActivity() != null) {
            HomeHelper.openShareZone(getActivity(), 105);
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyKc, "", TrackingKeys.rpageSyKc, TrackingKeys.gxqPlain);
    }

    /**
     * Called from onResume, so the guide GIF replays its three loops each time the tab comes back,
     * unless guideAnimationPaused was set. The flag is single-use.
     */
    public void restartGuideAnimation() {
        if (!guideAnimationPaused) {
            if (guideGifDrawable != null) {
                guideGifDrawable.setLoopCount(3);
                if (guideGifDrawable.isRunning()) {
                    guideGifDrawable.stop();
                }
                guideGifDrawable.start();
            }
        }
        guideAnimationPaused = false;
    }


    private void showHelpDialog() {
        // The dialog is kept in helpDialog so later P2P and Wi-Fi callbacks can push fresh host,
        // SSID and password values into it. getActivity must be non-null here.
        helpDialog = TransferReceiveDialog.newInstance(1, SendType.IOS, hostName, ssid, password);
        helpDialog.setCancelable(false);
        helpDialog.updateWifiInfo(hostName, ssid, password);
        helpDialog.show(getActivity().getSupportFragmentManager(), "showTransferReceiveHelpDialog");
    }

    @Override
    public void onWifiInfo(final ShareSettings info) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        HomeTransferFragment fragment = this;
        activity.runOnUiThread(() -> fragment.refreshHelpDialogState());
    }

    private void refreshHelpDialogState() {
        updateHelpDialog();
    }

    @Override
    public void onP2pStateChanged(SystemListener.P2pState state, AmoebaDevice device) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        HomeTransferFragment fragment = this;
        activity.runOnUiThread(() -> fragment.handleWifiState(device));
    }

    private void handleWifiState(AmoebaDevice amoebaDevice) {
        // The password is reset on each callback and kept only if the device reports a non-empty
        // one. getPassword and getPin are dereferenced, so neither may be null.
        password = "";
        if (amoebaDevice.getPassword().length() > 0) {
            password = amoebaDevice.getPassword();
        }

        AlogLogger.debug("AMB_TRANS_HomeTransferFragment", "onStateChange: SSID: " + amoebaDevice.getSsid());

        // A non-empty SSID replaces the stored one. An empty SSID keeps it and, only right after
        // startReceive, calls configure once.
        if (amoebaDevice.getSsid() != null && !amoebaDevice.getSsid().isEmpty()) {
            ssid = amoebaDevice.getSsid();
        } else if (pendingHotspotEnable) {
            AmoebaClient.getInstance().configure(true, true);
            pendingHotspotEnable = false;
        }

        // Quote characters are stripped from the PIN, so "\"x\"" becomes x. An empty PIN keeps the
        // previous hostName.
        String pin = amoebaDevice.getPin().replaceAll("\"", "");
        if (pin.length() > 0) {
            hostName = pin;
        }

        updateHelpDialog();
    }

    private void updateHelpDialog() {
        // Skips the update when the fragment is detached or no help dialog has been shown yet.
        if (getActivity() != null) {
            TransferReceiveDialog dialog = helpDialog;
            if (dialog != null) {
                dialog.updateWifiInfo(hostName, ssid, password);
            }
        }
    }

    /**
     * Same listener and discovery call order as in startReceive, followed by starting the web
     * server and handing it the web share's media.
     */
    private void registerWifiListeners() {
        AmoebaClient.getInstance().addSystemListener(this);
        AmoebaClient.getInstance().addEventListener(this);
        AmoebaClient.getInstance().stopHotspotScan();
        AmoebaClient.getInstance().refreshDevices();
        AmoebaClient.getInstance().startWebServer();
        AmoebaClient.getInstance().setMediaProvider(WebShareManager.getInstance());
    }

    @Override
    public void onNetworkList(ArrayList<AmoebaDevice> devices) {
    }

    /**
     * @return HMS not exist or version is low
     */
    private boolean checkHmsVersion() {
        // Returns true only when it shows a prompt dialog, because the com.huawei.hwid package is
        // missing or its major version is below 4. It returns false when the fragment is detached
        // or the version is new enough. Example: versionName "3.0.1" splits to a major of 3, which
        // is below 4, so the dialog is shown; "4.0" returns false.
        FragmentActivity act = getActivity();
        if (act != null) {
            PackageManager pm = act.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo("com.huawei.hwid", 0);
                //check HMS version
                String[] versions = pi.versionName.split("\\.");
                // Only the part before the first dot is parsed. A non-numeric major part makes
                // parseInt throw NumberFormatException, which this block does not catch.
                if (versions.length < 1 || Integer.parseInt(versions[0]) < 4) {
                    //HMS version is low
                    EncryptDialog promptDialog = new EncryptDialog();
                    promptDialog.setMessage(act.getString(R.string.alert_hms_version_low));
                    promptDialog.setNegativeButton(act.getString(R.string.alert_hms_next_time),
                            () -> onHmsVersionLowNextTime(promptDialog));
                    promptDialog.setPositiveButton(act.getString(R.string.alert_hms_update), this::onHmsUpdateClicked);
                    promptDialog.show(act.getSupportFragmentManager(), "EnsureEncryptDialog");
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                //HMS is not installed
                EncryptDialog promptDialog = new EncryptDialog();
                promptDialog.setMessage(act.getString(R.string.alert_hms_not_install));
                promptDialog.setNegativeButton(act.getString(R.string.alert_hms_next_time),
                        () -> onHmsNotInstalledNextTime(promptDialog));
                promptDialog.setPositiveButton(act.getString(R.string.alert_hms_install), this::onHmsUpdateClicked);
                promptDialog.show(act.getSupportFragmentManager(), "EnsureEncryptDialog");
                return true;
            }
        }

        return false;
    }

    private void onHmsVersionLowNextTime(EncryptDialog promptDialog) {
        handleHmsResult(promptDialog.isRepeatChecked());
    }

    private void onHmsNotInstalledNextTime(EncryptDialog promptDialog) {
        handleHmsResult(promptDialog.isRepeatChecked());
    }

    /**
     * Ticking repeat writes enable_hms=false to the "transfer" preferences. Clearing
     * hmsEnabled before the retry skips checkHmsVersion on the next call, so the dialog does
     * not loop.
     */
    private void handleHmsResult(boolean repeat) {
        Context context = getContext();
        if (context != null) {
            if (repeat) {
                context.getSharedPreferences("transfer", Activity.MODE_PRIVATE)
                        .edit()
                        .putBoolean("enable_hms", false)
                        .apply();
            }
            AppConfig.hmsEnabled = false;
            // TransferState is marked HMS-off in memory as well as in AppConfig.
            TransferState.getInstance().setHmsOff(true);
            // A pending send takes precedence; receive is replayed only when no send is pending.
            if (pendingSend) {
                startSend();
            } else if (pendingReceive) {
                startReceive();
            }
        }
    }

    private void onHmsUpdateClicked() {
        // Only this fragment's prompt flag is cleared; AppConfig.hmsEnabled stays as it was, so a
        // new fragment instance checks HMS again.
        hmsPromptEnabled = false;
        if (pendingSend) {
            startSend();
        } else if (pendingReceive) {
            startReceive();
        }
    }

}
