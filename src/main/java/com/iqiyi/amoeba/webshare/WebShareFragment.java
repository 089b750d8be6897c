/*
 * Shows a page that offers content through a local web server, with a QR code and the address that
 * another device opens. Network callbacks from AmoebaClient (onP2pStateChanged, onWifiInfo) fill
 * the network fields, and mode toggles and network updates end in refreshUi. refreshUi picks one
 * of four layouts from useWlan combined with wfdOff or noLan, then rebuilds the address text and
 * QR code on the UI thread. The share switch flips useWlan, and the first network update forces
 * WLAN mode when no hotspot name is present. Listeners are registered when the view is created and
 * removed on back press or when the view is destroyed.
 */
package com.iqiyi.amoeba.webshare;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.lifecycle.WebShareManager;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.wlanplay.R;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class WebShareFragment
        extends BaseFragment
        implements SystemListener, EventListener2 {

    TextView shareText;
    TextView shareSwitch;

    /**
     * In WLAN mode the page uses wifiIp with the SSID and password; otherwise it uses deviceIp
     * with hotspotName.
     */
    boolean useWlan = false;
    /**
     * Set by updateWifiState when the latest pin, with quotes removed, is empty; outside WLAN mode
     * this shows the no-LAN tip and hides the QR code.
     */
    boolean noLan = false;
    /**
     * Set when the latest network update has no SSID; in WLAN mode this hides the credentials and
     * the QR code, and onResume and toggleShareMode then call turnOffHotspotOnError.
     */
    boolean wfdOff = false;

    TextView stepTip;
    TextView wifiNameTip;
    TextView wifiNameView;
    TextView pwdTip;
    TextView passwordView;
    TextView copyPwdButton;
    View receivesDot;
    /**
     * Filled from the ShareSettings key name in onWifiInfo; wifiIp below comes from the device
     * host in updateWifiState.
     */
    String deviceIp = "";
    String wifiIp = "";

    String ssid = "";
    String hotspotName = "";
    String password = "";

    /**
     * Limits the noLan switch to WLAN mode in updateWifiState to the first network update this
     * fragment receives.
     */
    boolean initialized = false;

    /**
     * Last URL built by refreshUi, copied by the address copy button; it stays empty until the
     * first refresh.
     */
    String address = "";
    View passwordBar;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        shareText = (TextView) v.findViewById(R.id.btn_html_share_text);
        shareSwitch = (TextView) v.findViewById(R.id.btn_html_share_switch);

        shareSwitch.setOnClickListener(btnClicked -> onShareSwitchClick(btnClicked));

        v.findViewById(R.id.scan_receives).setOnClickListener(btnClicked -> onScanClick(btnClicked));
        v.findViewById(R.id.copy).setOnClickListener(btnClicked -> onCopyAddressClick(btnClicked));

        stepTip = (TextView) v.findViewById(R.id.tip_step1);
        wifiNameTip = (TextView) v.findViewById(R.id.tip_wifi_name);
        wifiNameView = (TextView) v.findViewById(R.id.wifi_name);
        pwdTip = (TextView) v.findViewById(R.id.tip_pwd);
        passwordView = (TextView) v.findViewById(R.id.password);
        copyPwdButton = (TextView) v.findViewById(R.id.copy_pwd);
        receivesDot = v.findViewById(R.id.tv_receives_dot);
        copyPwdButton.setOnClickListener(btnClicked -> onCopyPasswordClick(btnClicked));
        passwordBar = v.findViewById(R.id.color);

        // These registrations deliver onP2pStateChanged, onWifiInfo and onResult to this fragment;
        // they are removed in onDestroyView and in unregisterListeners.
        AmoebaClient.getInstance().addSystemListener(this);
        AmoebaClient.getInstance().addEventListener(this);
        // The hotspot scan is stopped and the device list refreshed. toggleShareMode stops the
        // hotspot scan again when the user switches back out of WLAN mode.
        AmoebaClient.getInstance().stopHotspotScan();
        AmoebaClient.getInstance().refreshDevices();
        AmoebaClient.getInstance().startWebServer();
        AmoebaClient.getInstance().setMediaProvider(WebShareManager.getInstance());
    };

    private void onShareSwitchClick(View v) {
        toggleShareMode();
    }

    private void onScanClick(View v) {
        openReceive();
    }

    private void onCopyAddressClick(View v) {
        copyToClipboard(false);
    }

    private void onCopyPasswordClick(View v) {
        copyToClipboard(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AlogLogger.info("AMB_TRANS_AmoebaAppWebShare", "onResume");
        // On return to this page while in WLAN mode with no SSID, the client is reconfigured again
        // through turnOffHotspotOnError.
        if(useWlan && wfdOff){
            turnOffHotspotOnError();
        }
        // The dot follows the stored preference, so clearing it in openReceive is still reflected
        // each time the page resumes.
        receivesDot.setVisibility(AppPreferences.getInstance().isShowReceiveRedDot() ? View.VISIBLE : View.GONE);
    }

    /**
     * The listeners added in onViewCreated go with the view, however it is destroyed; back has
     * removed them already.
     */
    @Override
    public void onDestroyView() {
        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaClient.getInstance().removeEventListener(this);
        super.onDestroyView();
    }

    private void openReceive(){
        QosReporter.getInstance().postItemClick(TrackingKeys.wyc, "", TrackingKeys.wyc, TrackingKeys.wycYjsan);
        // The dot is cleared both in preferences and on screen, so onResume keeps it hidden when
        // the user comes back.
        AppPreferences.getInstance().setShowReceiveRedDot(false);
        receivesDot.setVisibility(View.GONE);
        startActivity(new Intent(getActivity(), ReceiveActivity.class));
    }

    private void toggleShareMode() {
        // The flag is flipped first so the branches below act on the new mode. runOnUiThread runs
        // the label change at once when this is already on the UI thread, as from the click
        // handler or updateWifiState.
        useWlan = !useWlan;
        final Activity activity = getActivity();

        if (useWlan) {
            QosReporter.getInstance().postItemClick(TrackingKeys.wyc, "", TrackingKeys.wyc, TrackingKeys.wycDirect);

            if (activity != null) {
                activity.runOnUiThread(() -> showWlanLabel());
            }

            if(wfdOff){
                turnOffHotspotOnError();
            }

        } else {
            QosReporter.getInstance().postItemClick(TrackingKeys.wyc, "", TrackingKeys.wyc, TrackingKeys.wycQhms);

            // Leaving WLAN mode stops the hotspot scan, as when the view was created.
            AmoebaClient.getInstance().stopHotspotScan();

            if (activity != null) {
                activity.runOnUiThread(() -> showWifiDirectLabel());
            }
        }

        // Both branches end here, and refreshUi reads the new useWlan to choose the layout and the
        // address.
        refreshUi();
    }

    private void showWlanLabel() {
        shareSwitch.setText(R.string.web_share_using_wlan);
    }

    private void showWifiDirectLabel() {
        shareSwitch.setText(R.string.web_share_using_wifi_direct);
    }

    /**
     * Lets other code show the receive dot; it does nothing while the fragment is detached, when
     * getActivity returns null.
     */
    public void notifyReceives() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> showReceivesDot());
    }

    private void showReceivesDot() {
        receivesDot.setVisibility(View.VISIBLE);
    }

    /**
     * Calls configure(false, true), then createWifiGroup with a listener. When that listener
     * reports state 6 or 7, the shared TransferState is set to OFF, and the write is skipped if it
     * is already OFF. onConnected does nothing.
     */
    private void turnOffHotspotOnError(){
        AmoebaClient.getInstance().configure(false, true);
        AmoebaClient.getInstance().createWifiGroup(1,
                2, new StatusListener() {
                    @Override
                    public void onStateChanged(int state) {
                        if(state == 6
                                || state == 7){
                            if(TransferState.getInstance().getStatus() != TransferState.InitStatus.OFF){
                                TransferState.getInstance().setStatus(TransferState.InitStatus.OFF);
                            }
                        }
                    }

                    @Override
                    public void onConnected() {

                    }
                });
    }

    private void unregisterListeners() {
        AmoebaClient.getInstance().removeSystemListener(this);
        AmoebaClient.getInstance().removeEventListener(this);
        // The BaseFragment onBackPressed result is dropped here; the override below returns false
        // after this runs.
        super.onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        AlogLogger.debug("AMB_TRANS_AmoebaAppWebShare", "onBackPressed: ");
        unregisterListeners();
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_share;
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.wyc;
    }

    /**
     * Device lists are not used by this page.
     */
    @Override
    public void onNetworkList(ArrayList<AmoebaDevice> devs) {

    }

    @Override
    public void onP2pStateChanged(P2pState state, final AmoebaDevice networkInfo) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> updateWifiState(networkInfo));
    }

    private void updateWifiState(AmoebaDevice networkInfo) {
        // Resetting first lets an update with an empty password clear the previous one.
        password = "";

        if (networkInfo.getPassword().length() > 0) {
            password = networkInfo.getPassword();
        }

        wifiIp = networkInfo.getHost();

        // Only whether a password is present is logged, never its value.
        AlogLogger.debug("AMB_TRANS_AmoebaAppWebShare", "onStateChange: SSID: " +
                networkInfo.getSsid() + ", state: " + (password.length() > 0 ? "set" : "empty"));

        // A non-Wi-Fi-Direct SSID means the device is already on a normal network
        if ((!TextUtils.isEmpty(networkInfo.getSsid()) && !networkInfo.getSsid().startsWith("DIRECT-")) ) {
            // On such a network the switch and its text are hidden, and WLAN mode is left with its
            // label reset. For example, SSID "HomeNet" hides them, while "DIRECT-ab" or an empty
            // SSID keeps them visible.
            shareText.setVisibility(View.GONE);
            shareSwitch.setVisibility(View.GONE);
            if (useWlan) {
                showWifiDirectLabel();
            }
            useWlan = false;
        } else {
            shareText.setVisibility(View.VISIBLE);
            shareSwitch.setVisibility(View.VISIBLE);
        }

        // ssid keeps its previous value when an update has none; only wfdOff records that the SSID
        // is missing.
        if(networkInfo.getSsid() != null && !networkInfo.getSsid().isEmpty()){
            ssid = networkInfo.getSsid();
            wfdOff = false;
        }else{
            wfdOff = true;
        }

        // Quotes are stripped before the emptiness test, so a pin made only of quote characters
        // counts as empty and sets noLan.
        String tempHotspotName = networkInfo.getPin().replaceAll("\"", "");
        if (tempHotspotName.length() > 0) {
            hotspotName = tempHotspotName;
            noLan = false;
        }else{
            noLan = true;
        }

        // Only on the first update, a missing hotspot name moves the page to WLAN mode through
        // toggleShareMode. That call runs refreshUi itself, so refreshUi runs twice in this case.
        if (!initialized) {
            if(noLan){
                toggleShareMode();
            }
            initialized = true;
        }

        refreshUi();
    }

    /**
     * Four layouts: WLAN with wfdOff shows only the open-WFD tip; WLAN otherwise shows the SSID,
     * the password and the copy button; the other mode with noLan shows only the no-LAN tip;
     * otherwise it shows the hotspot name without a password.
     */
    private void refreshUi() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String ip = "";
        if (useWlan) {
            ip = wifiIp;

            if(wfdOff){
                stepTip.setText(R.string.web_share_open_wfd);
                wifiNameTip.setVisibility(View.GONE);
                wifiNameView.setVisibility(View.GONE);
                pwdTip.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
                copyPwdButton.setVisibility(View.GONE);
                passwordBar.setVisibility(View.GONE);
            }else{
                stepTip.setText(R.string.web_share_connect_me);
                wifiNameView.setText(ssid);
                passwordView.setText(password);
                wifiNameTip.setVisibility(View.VISIBLE);
                wifiNameView.setVisibility(View.VISIBLE);
                pwdTip.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.VISIBLE);
                copyPwdButton.setVisibility(View.VISIBLE);
                // Hidden here, then made visible again by highlightPassword, which also recolours
                // the password text just set.
                passwordBar.setVisibility(View.GONE);
                highlightPassword();

            }
        } else {
            ip = deviceIp;
            if(noLan){
                stepTip.setText(R.string.web_share_no_lan);
                wifiNameTip.setVisibility(View.GONE);
                wifiNameView.setVisibility(View.GONE);
                pwdTip.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
                copyPwdButton.setVisibility(View.GONE);
                passwordBar.setVisibility(View.GONE);
            }else{
                stepTip.setText(R.string.web_share_connect_me);
                wifiNameView.setText(hotspotName);
                wifiNameTip.setVisibility(View.VISIBLE);
                wifiNameView.setVisibility(View.VISIBLE);
                pwdTip.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
                copyPwdButton.setVisibility(View.GONE);
                passwordBar.setVisibility(View.GONE);
            }

        }

        final String url = "http://" + ip + ":23333";
        address = url;
        // The string resource takes the URL as its format argument to build the tip shown above
        // the QR code.
        final String addressTip = activity.getString(R.string.web_share_address, url);

        activity.runOnUiThread(() -> updateQrCode(activity, addressTip, url));
    }

    private void updateQrCode(Activity activity, String addressTip, String address) {
        final TextView addressView = (TextView) activity.findViewById(R.id.text_html_share_address);
        final ImageView qrcodeView = (ImageView) activity.findViewById(R.id.image_html_share_qrcode);
        final View qrcodeContainer = activity.findViewById(R.id.q_code_container);

        // This matches refreshUi's layouts that show network details: WLAN with an SSID, or the
        // other mode with a hotspot name.
        if((useWlan && !wfdOff) || (!useWlan && !noLan)){
            qrcodeContainer.setVisibility(View.VISIBLE);
            SpannableString strppanable = new SpannableString(addressTip);
            // When a newline follows at least one character, the text before it gets a NORMAL
            // style span. A tip with no newline, or one that starts with a newline, is shown
            // unstyled.
            int newlineIndex = addressTip.indexOf('\n');
            if (newlineIndex > 0) {
                strppanable.setSpan(new StyleSpan(Typeface.NORMAL), 0, newlineIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            addressView.setText(strppanable);

            MultiFormatWriter writer = new MultiFormatWriter();

            try {
                int width = qrcodeView.getWidth();
                int height = qrcodeView.getHeight();
                AlogLogger.error("AMB_TRANS_AmoebaAppWebShare", "width: " + width + " height: " + height);
                // Fall back to a fixed size while the view is not laid out yet
                if (width == 0 || height == 0) {
                    width = 360;
                    height = 360;
                }
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.MARGIN, 2);//边框距离
                // The URL is encoded as a QR matrix at the view size or at 360 by 360. Any
                // encoding failure only prints the stack trace and leaves the previous image in
                // place.
                BitMatrix bitMatrix = writer.encode(address, BarcodeFormat.QR_CODE, width, height, hints);

                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

                qrcodeView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Clearing the text and image keeps an earlier URL from staying on screen after the
            // layout hides the details.
            qrcodeContainer.setVisibility(View.GONE);
            addressView.setText("");
            qrcodeView.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public void onWifiInfo(ShareSettings shareSettings) {
        final Activity activity = getActivity();
        if(activity == null){
            return;
        }

        // The key name is stored as deviceIp, the host used outside WLAN mode. The UI refreshes
        // only while that mode is showing; WLAN mode picks up the new value on its next toggle.
        deviceIp = shareSettings.getKeyName();

        if (!useWlan) {
            activity.runOnUiThread(() -> refreshUiLater());
        }
    }

    private void refreshUiLater() {
        refreshUi();
    }

    @Override
    public void onResult(String taskId, String source, ResourceResult2 result) {
        if (getActivity() == null) {
            return;
        }
    }

    /**
     * Copies either the text shown in passwordView or the last URL built by refreshUi, then shows
     * a success toast.
     */
    private void copyToClipboard(boolean isPwd) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", isPwd ? passwordView.getText().toString() : address);
        clipboard.setPrimaryClip(clip);
        ToastUtil.showShortToast(getContext(), getString(R.string.web_share_tip_copy_success));
    }

    /**
     * Colours each character by class: lowercase red, uppercase black, digits blue; other
     * characters keep the default colour. For example, "aB3!" gives a red a, a black B, a blue 3
     * and a plain !. It reads the text back from passwordView, so it must run after the password
     * has been set there.
     */
    private void highlightPassword() {
        passwordBar.setVisibility(View.VISIBLE);
        String password = passwordView.getText().toString();
        if(password == null){
            password = "";
        }
        SpannableString spanPassword = new SpannableString(password);
        char [] pwdChars = password.toCharArray();
        for(int i = 0; i < pwdChars.length; i++){
            if(pwdChars[i] >= 'a' && pwdChars[i] <= 'z'){
                spanPassword.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red))
                        , i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else if(pwdChars[i] >= 'A' && pwdChars[i] <= 'Z'){
                spanPassword.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black))
                        , i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else if(pwdChars[i] >= '0' && pwdChars[i] <= '9'){
                spanPassword.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue))
                        , i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        passwordView.setText(spanPassword);
    }

}
