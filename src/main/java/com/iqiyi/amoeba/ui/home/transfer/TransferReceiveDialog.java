/*
 * Shows a dialog on the receiving side with the Wi-Fi network name, the direct network name and
 * password, and connection tips for an iOS or an Android peer. newInstance puts the values both in
 * fields and in the argument Bundle, and onCreate reads them back from the Bundle only when the
 * fragment is being recreated. onCreateView inflates the layout, wires the cancel button and the
 * two type tabs, and then applies the stored selection and Wi-Fi text. updateWifiInfo may run
 * before or after the view exists: before, it only stores the values for onCreateView to apply.
 * onStart then sizes the window to the screen width and content height.
 */
package com.iqiyi.amoeba.ui.home.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.util.ViewUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.send.SendType;

public class TransferReceiveDialog extends DialogFragment {
    /**
     * Only the IOS case survives recreation, because the Bundle keeps just an is-iOS flag, so any
     * other type is left at its field default after onCreate.
     */
    private SendType deviceType;
    /**
     * A value of 1 means send mode, which turns on the device-type tabs and the send wording of
     * the tips.
     */
    private int transferMode;
    private boolean isSendMode;
    /**
     * These three are package-visible holders that updateWifiInfo fills when called before the
     * view exists, so onCreateView can apply them later.
     */
    String wifiName;
    String directWifiName;
    String wifiPassword;

    private TextView tipAndroid;
    private View tipIos;
    private View btnTypeIos;
    private View btnTypeAndroid;
    private TextView wifiNameView;

    private TextView directWifiNameView;
    private TextView directWifiPwdView;
    private View tipPwdView;
    private TextView tipStep2;
    private TextView tipTabs;
    private TextView title;
    private TextView tip;

    /**
     * The framework recreates fragments through a public no-argument constructor, so state must
     * come from the argument Bundle and not from constructor parameters.
     */
    @SuppressLint("ValidFragment")
    public TransferReceiveDialog() {
    }

    /**
     * Fields are set directly for the first display, and the same values are copied into the
     * arguments because fields are lost when the framework recreates the fragment.
     */
    public static TransferReceiveDialog newInstance(int transferMode, SendType deviceType, String wifiName, String directWifiName, String wifiPassword) {

        TransferReceiveDialog fragment = new TransferReceiveDialog();
        fragment.transferMode = transferMode;
        fragment.deviceType = deviceType;
        fragment.isSendMode = transferMode == 1;
        fragment.wifiName = wifiName;
        fragment.directWifiName = directWifiName;
        fragment.wifiPassword = wifiPassword;

        Bundle args = new Bundle();
        args.putInt("transferMode", transferMode);
        // Only whether the type is IOS is stored, not the SendType itself.
        args.putBoolean("deviceIos", deviceType == SendType.IOS);
        args.putString("wifiName", wifiName);
        args.putString("directWifiName", directWifiName);
        args.putString("wifiPassword", wifiPassword);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // On first creation savedInstanceState is null and the fields already hold the newInstance
        // values, so the Bundle is read only on recreation.
        if (savedInstanceState != null && args != null) {
            transferMode = args.getInt("transferMode");
            isSendMode = transferMode == 1;
            if (args.getBoolean("deviceIos")) {
                deviceType = SendType.IOS;
            }
            wifiName = args.getString("wifiName");
            directWifiName = args.getString("directWifiName");
            wifiPassword = args.getString("wifiPassword");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the title bar and sets a colour of 0, which is fully transparent, so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(com.iqiyi.wlanplay.R.layout.layout_dialog_transfer_receive, container, false);

        rootView.findViewById(com.iqiyi.wlanplay.R.id.cancel).setOnClickListener(this::onCancelClick);

        tipAndroid = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_android);
        tipIos = rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_ios);
        btnTypeIos = rootView.findViewById(com.iqiyi.wlanplay.R.id.btn_type_ios);
        btnTypeAndroid = rootView.findViewById(com.iqiyi.wlanplay.R.id.btn_type_android);
        wifiNameView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.wifi_name);
        tipStep2 = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_step2);
        tip = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip);
        title = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.title);
        tipTabs = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_tabs);
        tipTabs.setText(com.iqiyi.wlanplay.R.string.tip_send_device_type);
        title.setText(com.iqiyi.wlanplay.R.string.tip_device_receive);
        tip.setText(com.iqiyi.wlanplay.R.string.tip_device_send_need);
        directWifiNameView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.direct_wifi_name);
        directWifiPwdView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.direct_wifi_pwd);
        tipPwdView = rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_pwd);
        // The tab label and the tabs themselves are shown only in send mode (transferMode 1) and
        // take no space otherwise.
        rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_tabs).setVisibility(transferMode == 1 ? View.VISIBLE : View.GONE);
        rootView.findViewById(com.iqiyi.wlanplay.R.id.tabs).setVisibility(transferMode == 1 ? View.VISIBLE : View.GONE);

        // iOS starts selected, but updateTypeSelection on the next lines resets both buttons from
        // deviceType.
        btnTypeIos.setSelected(true);
        btnTypeIos.setOnClickListener(this::onIosClick);
        btnTypeAndroid.setOnClickListener(this::onAndroidClick);
        // This must run after the buttons and both tip views are looked up, since
        // updateTypeSelection writes to all four.
        updateTypeSelection(deviceType == SendType.IOS);

        // wifiNameView is now non-null, so this takes the display branch and shows the values
        // stored earlier.
        updateWifiInfo(wifiName, directWifiName, wifiPassword);

        tipAndroid.setText(isSendMode ? com.iqiyi.wlanplay.R.string.tip_device_send_android : com.iqiyi.wlanplay.R.string.tip_device_receive_android);
        tipStep2.setText(isSendMode ? com.iqiyi.wlanplay.R.string.tip_ios_connect_send_step2 : com.iqiyi.wlanplay.R.string.tip_ios_connect_receive_step2);

        return rootView;
    }

    private void onCancelClick(View view) {
        getDialog().dismiss();
    }

    private void onIosClick(View view) {
        updateTypeSelection(true);
    }

    private void onAndroidClick(View view) {
        updateTypeSelection(false);
    }

    /**
     * Selected iOS shows the iOS tip, and selected Android shows the Android tip; the hidden tip
     * is INVISIBLE in send mode, so it keeps its space and the layout does not shift between tabs,
     * and GONE otherwise.
     */
    private void updateTypeSelection(boolean isIos) {
        btnTypeAndroid.setSelected(!isIos);
        btnTypeIos.setSelected(isIos);

        tipAndroid.setVisibility(isIos ? isSendMode ? View.INVISIBLE : View.GONE : View.VISIBLE );
        tipIos.setVisibility(isIos ? View.VISIBLE : isSendMode ? View.INVISIBLE : View.GONE );
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        // getDialog() or getContext() can be null here, in which case the window keeps its default
        // size.
        if (getDialog() != null && context != null ) {
            getDialog().getWindow().setLayout(ScreenUtil.getScreenWidth(getContext()), ScreenUtil.getContentHeight(getContext()));
        }
    }

    /**
     * Committing with state loss lets the dialog be added even after the activity has saved its
     * state, where a plain commit would throw; the cost is that this add may not be restored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Updates the text at once when the view and activity exist, and otherwise only keeps the raw
     * values so that onCreateView normalises and shows them.
     */
    public void updateWifiInfo(String wifiName, String directWifiName, String wifiPassword) {

        if (wifiNameView != null && getActivity() != null) {
            // Missing values and the literal "null" are shown as empty
            wifiName = wifiName == null || "null".equals(wifiName) ? "" : wifiName;
            directWifiName = directWifiName == null || "null".equals(directWifiName) ? "" : directWifiName;
            wifiPassword = wifiPassword == null || "null".equals(wifiPassword) ? "" : wifiPassword;
            wifiNameView.setText(getActivity().getString(com.iqiyi.wlanplay.R.string.tip_wifi_name, wifiName));
            // The password hint disappears when the password is empty, which includes null or the
            // string "null" after the normalisation above.
            tipPwdView.setVisibility(TextUtils.isEmpty(wifiPassword) ? View.GONE : View.VISIBLE);

            directWifiNameView.setText(getActivity().getString(com.iqiyi.wlanplay.R.string.tip_wifi_name, directWifiName));
            directWifiPwdView.setText(ViewUtil.colorizeText(wifiPassword));
        } else {
            // The values are stored unnormalised, and the cleanup happens when onCreateView calls
            // back into this method.
            this.wifiName = wifiName;
            this.directWifiName = directWifiName;
            this.wifiPassword = wifiPassword;
        }
    }
}
