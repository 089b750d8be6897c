/*
 * Runs the Wi-Fi self-share screen: it asks AmoebaClient to create a Wi-Fi group, then shows the
 * network name, password, download link and a QR code of that link so other devices can join and
 * fetch from this one. onViewCreated registers this fragment as a SystemListener and resets the
 * screen, and onResume starts the group request through tryCreateWifiGroup. Failure codes arrive
 * through a StatusListener and go to handleWifiGroupFailure, which retries once after one second
 * and then shows the closed state. Success is detected only in onP2pStateChanged, once a usable
 * SSID arrives; the flags hotspotReady, createRequested, retryUsed and retriesLeft tie these paths
 * together.
 */
package com.iqiyi.amoeba.selfshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.wlanplay.R;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

/**
 * WiFi自分享
 */
public class WifiSelfShareFragment extends BaseFragment implements SystemListener {

    private static final String TAG = "AMB_TRANS_AmoebaAppWifiSelfShare";

    private boolean hotspotReady = false; // AP是否成功开启（onStateChange收到有效SSID表示成功）
    private boolean createRequested = false; // 是否已经发起过建组请求
    private boolean retryUsed = false; // 是否已经用过重试机会
    private int retriesLeft = 3; // 重试次数：最多重试3次

    private TextView firstStepText;
    private TextView inviteJoinText;
    private TextView currentWifiText;
    private TextView wifiPwdText;
    private TextView secondStepText;
    private TextView inviteQrcodeText;
    private TextView linkText;
    private TextView ruleText;
    /**
     * Created lazily by whichever of the dialog or retry paths needs it first, and shared by both;
     * onDestroyView drops its pending posts so neither a delayed retry nor a delayed dialog runs
     * after the view is gone.
     */
    Handler retryHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wifi_self_share;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The service is switched on only while the transfer state is still INIT.
        if (TransferState.getInstance().getStatus() == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(getActivity());
        }

        // Must stay paired with removeSystemListener in onDestroyView and onBackPressed, otherwise
        // group state callbacks keep reaching this fragment.
        AmoebaClient.getInstance().addSystemListener(this);

        firstStepText = (TextView) getView().findViewById(R.id.text_share_first_step);
        inviteJoinText = (TextView) getView().findViewById(R.id.text_invite_join_wifi);
        currentWifiText = (TextView) getView().findViewById(R.id.tv_current_wifi);
        wifiPwdText = (TextView) getView().findViewById(R.id.text_share_wifi_pwd);
        secondStepText = (TextView) getView().findViewById(R.id.tv_step_second);
        inviteQrcodeText = (TextView) getView().findViewById(R.id.tv_invite_to_wifi_or_qrcode);
        linkText = (TextView) getView().findViewById(R.id.tv_link);
        ruleText = (TextView) getView().findViewById(R.id.rule);

        // 初始状态
        firstStepText.setVisibility(View.INVISIBLE);
        inviteJoinText.setVisibility(View.GONE);
        wifiPwdText.setVisibility(View.INVISIBLE);
        currentWifiText.setText(getString(R.string.share_waiting_for_wifi_hot));
        // Only retriesLeft is reset here; createRequested, retryUsed and hotspotReady keep their
        // values if the view is rebuilt on the same fragment instance.
        retriesLeft = 3; // 重置重试次数
        AlogLogger.info(TAG, "start");

        updateRuleText();
    }

    @Override
    public boolean onBackPressed() {
        // Leaving the screen tears down the group and the listener, then asks the application to
        // create its network AP.
        AmoebaClient.getInstance().removeWifiGroup();
        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaApplication.getInstance().createNetworkAp();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 尚未发起建组请求时，主动触发createWifiGroup
        if (!createRequested) {
            // If write-settings permission was missing, createRequested stays false, so every
            // resume tries again and spends one of retriesLeft each time.
            tryCreateWifiGroup();
        }
    }

    @Override
    public void onDestroyView() {
        // 清理Handler，防止内存泄漏
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        AmoebaClient.getInstance().removeSystemListener(this);
        super.onDestroyView();
    }

    /**
     * 尝试创建WiFi组（带重试逻辑）
     */
    private void tryCreateWifiGroup() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // 检查是否还有重试次数
        if (retriesLeft <= 0) {
            AlogLogger.info(TAG, "exceed max retry");
            return;
        }
        // The counter drops before the permission check, so denied attempts also use up the
        // budget. Example: 3 becomes 2 on a resume without permission, then 1 on a resume with it.
        retriesLeft--;

        // 无上下文或无权限时不调用createWifiGroup
        if (getContext() == null || !PermissionUtil.checkWriteSettingPermission(getContext())) {
            return;
        }

        createRequested = true;

        // Only failure codes come back through this listener; success is recognised solely when
        // onP2pStateChanged reports a usable SSID.
        AmoebaClient.getInstance().createWifiGroup(
                2,
                1,
                new StatusListener() {
                    @Override
                    public void onStateChanged(int stateCode) {
                        AlogLogger.info(TAG, "createWifiGroup fail: " + stateCode);
                        // Code 5 is not counted as a failure: the hotspot dialog appears after 2
                        // seconds, and retryUsed is left unchanged.
                        if (stateCode == 5) {
                            // 弹窗引导去打开热点
                            if (retryHandler == null) {
                                retryHandler = new Handler();
                            }
                            retryHandler.postDelayed(() -> WifiSelfShareFragment.this.showCreateApDialog(), 2000);
                        } else if (stateCode == 1) {
                            // 不再重试，直接按失败处理
                            retriesLeft = 0;
                            retryUsed = true;
                            handleWifiGroupFailure();
                        } else {
                            // Any other code goes through the normal path: the first failure
                            // retries, and a later one shows the closed view.
                            handleWifiGroupFailure();
                        }
                    }

                    @Override
                    public void onConnected() {
                        // 收到此回调不做处理，AP成功由onStateChange判断
                    }
                });
    }

    /**
     * 显示创建AP引导弹窗
     */
    private void showCreateApDialog() {
        Context ctx = getContext();
        if (ctx == null) return;

        // Confirming opens the tethering settings. Cancelling with back or an outside tap counts
        // as a failure, so it either retries once or shows the closed view.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setMessage(R.string.share_self_create_ap)
                .setPositiveButton(R.string.transmit_stop_alert_ok, this::onStopAlertOk)
                .setOnCancelListener(this::onStopAlertCancel)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.color_blue));
    }

    private void onStopAlertOk(DialogInterface dialog, int which) {
        // No new request is sent on return, because createRequested is already true and onResume
        // skips tryCreateWifiGroup.
        openTetheringSettings();
    }

    private void onStopAlertCancel(DialogInterface dialog) {
        handleWifiGroupFailure();
    }

    /** 打开热点设置页 */
    private void openTetheringSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Targets the system Settings tether screen by explicit component instead of a settings
        // action.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 处理建组失败：第一次失败自动重试，第二次失败显示关闭提示
     */
    private void handleWifiGroupFailure() {
        final Activity activity = getActivity();

        if (activity == null) {
            AlogLogger.info(TAG, "activity null, ignore failUpdate");
            return;
        }

        // Example: first failure sets retryUsed and retries after 1 s; tryCreateWifiGroup then
        // lowers retriesLeft, say from 2 to 1, and requests again. A second failure reaches the
        // else branch.
        if (!retryUsed) {
            // 第一次失败，自动重试一次
            AlogLogger.info(TAG, "retry create");
            retryUsed = true;
            // Cleared so that invalid-SSID callbacks arriving during the retry do not trigger
            // another failure.
            hotspotReady = false; // 重置以便重试后重新判断
            // 延迟1秒重试
            if (retryHandler == null) {
                retryHandler = new Handler();
            }
            retryHandler.postDelayed(() -> WifiSelfShareFragment.this.tryCreateWifiGroup(), 1000);
        } else {
            // 重试后仍然失败，显示AP关闭提示
            activity.runOnUiThread(() -> showHotspotClosed());
        }
    }

    /** 显示WiFi热点已关闭提示 */
    private void showHotspotClosed() {
        // Skips the update when the view has already been destroyed by the time this runs.
        if (getView() == null) {
            return;
        }
        currentWifiText.setText(getString(R.string.share_wifi_hot_close));
        secondStepText.setText(getString(R.string.share_please_back));
        secondStepText.setVisibility(View.VISIBLE);
        currentWifiText.setVisibility(View.VISIBLE);
        firstStepText.setVisibility(View.INVISIBLE);
        inviteJoinText.setVisibility(View.INVISIBLE);
        wifiPwdText.setVisibility(View.GONE);
        secondStepText.setVisibility(View.VISIBLE);
        inviteQrcodeText.setVisibility(View.GONE);
        linkText.setVisibility(View.INVISIBLE);
        ImageView ivQrCode = (ImageView) getView().findViewById(R.id.text_wifi_self_share_qrcode);
        // Clears any QR code drawn earlier, so a stale link can no longer be scanned.
        ivQrCode.setImageResource(android.R.color.transparent);
    }

    @Override
    public void onP2pStateChanged(P2pState state, AmoebaDevice currentDevice) {
        String host = currentDevice.getHost();
        // The link uses the device host with fixed port 23333 and path /get. The same string is
        // shown as text and encoded into the QR code.
        String url = "http://" + host + ":23333/get";
        String ssid = currentDevice.getSsid();
        Activity activity = getActivity();

        if (activity == null) {
            AlogLogger.info(TAG, "activity null, ignore onStateChange");
            return;
        }

        AlogLogger.info(TAG, "onStateChange SSID: " + ssid);

        // A null or empty SSID, or one starting with "DIRECT-", is not treated as a usable
        // hotspot. It counts as a failure only after a valid SSID was seen before.
        if (ssid == null || ssid.isEmpty() || ssid.startsWith("DIRECT-")) {
            // 无有效SSID，只有之前成功过才按失败处理
            if (hotspotReady) {
                handleWifiGroupFailure();
            }
            return;
        }

        // Set before the UI update, so a later invalid SSID is treated as losing a working
        // hotspot.
        hotspotReady = true;
        activity.runOnUiThread(() -> showConnectedInfo(ssid, currentDevice, url));
    }

    private void showConnectedInfo(String ssid, AmoebaDevice currentDevice, String url) {
        currentWifiText.setText(getString(R.string.share_current_wifi, ssid));
        String pwd = currentDevice.getPassword();
        String wifiPwd = pwd.length() > 0 ? getString(R.string.share_wifi_pwd, pwd) : "";
        wifiPwdText.setText(wifiPwd);
        // Looks for the full-width colon first, then the ASCII one. With neither present the index
        // is -1 and the span starts at 0, colouring the whole text.
        int colonIndex = currentWifiText.getText().toString().indexOf("：");
        if (colonIndex < 0) {
            colonIndex = currentWifiText.getText().toString().indexOf(":");
        }
        SpannableString spanddStr = new SpannableString(currentWifiText.getText());
        String textStr = currentWifiText.getText().toString();
        // Colours only the value after the colon. Example: "WiFi：Home" has the colon at 4, so
        // characters 5 to 9 ("Home") turn blue.
        spanddStr.setSpan(new ForegroundColorSpan(Color.parseColor(getResources()
                        .getString(R.color.color_blue)))
                , colonIndex + 1, textStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentWifiText.setText(spanddStr);

        // An empty password leaves the password line blank with no span; that view is still made
        // visible below.
        if (pwd.length() > 0) {
            colonIndex = wifiPwdText.getText().toString().indexOf("：");
            if (colonIndex < 0) {
                colonIndex = wifiPwdText.getText().toString().indexOf(":");
            }
            textStr = wifiPwdText.getText().toString();
            spanddStr = new SpannableString(textStr);
            spanddStr.setSpan(new ForegroundColorSpan(Color.parseColor(getResources()
                            .getString(R.color.color_blue)))
                    , colonIndex + 1, textStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wifiPwdText.setText(spanddStr);
        }
        linkText.setText(url);
        firstStepText.setVisibility(View.VISIBLE);
        inviteJoinText.setVisibility(View.VISIBLE);
        currentWifiText.setVisibility(View.VISIBLE);
        wifiPwdText.setVisibility(View.VISIBLE);
        secondStepText.setVisibility(View.VISIBLE);
        inviteQrcodeText.setVisibility(View.VISIBLE);
        linkText.setVisibility(View.VISIBLE);

        MultiFormatWriter w = new MultiFormatWriter();
        try {
            ImageView ivQrCode = (ImageView) getView().findViewById(R.id.text_wifi_self_share_qrcode);
            // The QR bitmap is sized to the ImageView's current measured size. Any encoding error
            // is only printed, and the previous image stays.
            int width = ivQrCode.getWidth();
            int height = ivQrCode.getHeight();
            BitMatrix matrix = w.encode(url, BarcodeFormat.QR_CODE, width, height);
            Bitmap bitmap = new BarcodeEncoder().createBitmap(matrix);
            ivQrCode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPageName(Activity activity) {
        // Identifies this screen to the tracking layer.
        return TrackingKeys.WIFI_SELF_SHARE_PAGE;
    }

    /**
     * No action is taken on this SystemListener callback or on onNetworkList.
     */
    @Override
    public void onWifiInfo(ShareSettings shareSettings) {

    }

    @Override
    public void onNetworkList(ArrayList<AmoebaDevice> ssidList) {

    }

    private void updateRuleText() {
        // The monthly and season point values fill the two placeholders of the rule text. The
        // promotion container is shown only while the promotion is active for this context.
        int person = PromotionRules.getMonthlyPoint();
        int persons = PromotionRules.getSeasonPoint();
        boolean isActive = PromotionRules.isPromotionActive(getContext());

        ruleText.setText(getString(R.string.vip_rule, person, persons));
        getView().findViewById(R.id.container_promotion).setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

}
