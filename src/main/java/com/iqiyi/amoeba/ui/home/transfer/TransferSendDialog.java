/*
 * Shows the sending-side version of the same Wi-Fi connection dialog, using the layout and tab
 * logic of the receiving one, but with a Context and a target screen point given through
 * newInstance. All values live only in fields, and nothing goes into the argument Bundle.
 * onCreateView inflates and fills the views, and onStart sizes the window with the stored Context.
 * Cancel goes through dismissWithAnimation: for an iOS peer, while the guide preference is still
 * unset, the content shrinks and moves toward the target point while the window fades out, and the
 * dialog is dismissed when the animation ends. Otherwise the dialog closes at once. The preference
 * is then set, so later iOS dismissals are immediate.
 */
package com.iqiyi.amoeba.ui.home.transfer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.ViewUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.send.SendType;

public class TransferSendDialog extends DialogFragment {
    private SendType deviceType;
    private int transferMode;
    private boolean isSendMode;
    String wifiName;
    String directWifiName;
    String wifiPassword;
    /**
     * These two give the screen point that the content flies toward when the iOS guide animation
     * runs.
     */
    private int targetX;
    private int targetY;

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
    private TextView tip;

    @SuppressLint("ValidFragment")
    public TransferSendDialog() {
    }

    /**
     * No arguments are set, so if the framework recreates this fragment the fields fall back to
     * their defaults, with a null context, transferMode 0 and no Wi-Fi values.
     */
    public static TransferSendDialog newInstance(Context context, int transferMode, SendType deviceType,
                                                 String wifiName, String directWifiName, String wifiPassword,
                                                 int targetX, int targetY) {

        TransferSendDialog fragment = new TransferSendDialog();
        // This Context, not getContext(), is what onStart and dismissWithAnimation use for screen
        // measurements.
        fragment.context = context;
        fragment.transferMode = transferMode;
        fragment.deviceType = deviceType;
        fragment.isSendMode = transferMode == 1;
        fragment.wifiName = wifiName;
        fragment.directWifiName = directWifiName;
        fragment.wifiPassword = wifiPassword;
        fragment.targetY = targetY;
        fragment.targetX = targetX;

        return fragment;
    }

    /**
     * This is the view the dismiss animation scales and moves; it stays null until onCreateView
     * runs, and dismissWithAnimation checks for that.
     */
    private View contentView;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(com.iqiyi.wlanplay.R.layout.layout_dialog_transfer_receive, container, false);

        rootView.findViewById(com.iqiyi.wlanplay.R.id.cancel).setOnClickListener(this::onCancelClick);

        tipAndroid = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_android);
        contentView = rootView.findViewById(com.iqiyi.wlanplay.R.id.content);
        tipIos = rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_ios);
        btnTypeIos = rootView.findViewById(com.iqiyi.wlanplay.R.id.btn_type_ios);
        btnTypeAndroid = rootView.findViewById(com.iqiyi.wlanplay.R.id.btn_type_android);
        wifiNameView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.wifi_name);
        directWifiNameView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.direct_wifi_name);
        directWifiPwdView = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.direct_wifi_pwd);
        tipPwdView = rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_pwd);
        tipStep2 = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_step2);
        tipTabs = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_tabs);
        // The tab label asks for the receiving device's type, and unlike the receive dialog no
        // title text is set here.
        tipTabs.setText(com.iqiyi.wlanplay.R.string.tip_receive_device_type);
        tip = (TextView) rootView.findViewById(com.iqiyi.wlanplay.R.id.tip);
        tip.setText(com.iqiyi.wlanplay.R.string.tip_device_receive_need);
        rootView.findViewById(com.iqiyi.wlanplay.R.id.tip_tabs).setVisibility(transferMode == 1 ? View.VISIBLE : View.GONE);
        rootView.findViewById(com.iqiyi.wlanplay.R.id.tabs).setVisibility(transferMode == 1 ? View.VISIBLE : View.GONE);

        btnTypeIos.setSelected(true);
        btnTypeIos.setOnClickListener(this::onIosClick);
        btnTypeAndroid.setOnClickListener(this::onAndroidClick);
        // This must run after all four views are looked up, because it sets both buttons and both
        // tips from deviceType.
        updateTypeSelection(deviceType == SendType.IOS);

        // The view now exists, so this call writes the values from newInstance into the text
        // views.
        updateWifiInfo(wifiName, directWifiName, wifiPassword);

        tipAndroid.setText(isSendMode ? com.iqiyi.wlanplay.R.string.tip_device_send_android : com.iqiyi.wlanplay.R.string.tip_device_receive_android);
        tipStep2.setText(isSendMode ? com.iqiyi.wlanplay.R.string.tip_ios_connect_send_step2 : com.iqiyi.wlanplay.R.string.tip_ios_connect_receive_step2);

        return rootView;
    }

    private void onCancelClick(View view) {
        dismissWithAnimation();
    }

    private void onIosClick(View view) {
        updateTypeSelection(true);
    }

    private void onAndroidClick(View view) {
        updateTypeSelection(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a stored context the method logs and returns, leaving the window at its default
        // size.
        Context context = this.context;
        if (context == null) {
            AlogLogger.debug("AMB_TRANS_TransferSendDialog", "onStart: context is null");
            return;
        }
        getDialog().getWindow().setLayout(ScreenUtil.getScreenWidth(context), ScreenUtil.getContentHeight(context));
    }

    private void updateTypeSelection(boolean isIos) {
        btnTypeAndroid.setSelected(!isIos);
        btnTypeIos.setSelected(isIos);

        tipAndroid.setVisibility(isIos ? isSendMode ? View.INVISIBLE : View.GONE : View.VISIBLE );
        tipIos.setVisibility(isIos ? View.VISIBLE : isSendMode ? View.INVISIBLE : View.GONE );
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Unlike the receive dialog, a call made before onCreateView does nothing, so the view shows
     * whatever values newInstance set.
     */
    public void updateWifiInfo(String wifiName, String directWifiName, String wifiPassword) {

        if (wifiNameView != null && getActivity() != null) {
            // Missing values and the literal "null" are shown as empty
            wifiName = wifiName == null || "null".equals(wifiName) ? "" : wifiName;
            directWifiName = directWifiName == null || "null".equals(directWifiName) ? "" : directWifiName;
            wifiPassword = wifiPassword == null || "null".equals(wifiPassword) ? "" : wifiPassword;
            wifiNameView.setText(getActivity().getString(com.iqiyi.wlanplay.R.string.tip_wifi_name, wifiName));
            tipPwdView.setVisibility(TextUtils.isEmpty(wifiPassword) ? View.GONE : View.VISIBLE);

            directWifiNameView.setText(getActivity().getString(com.iqiyi.wlanplay.R.string.tip_wifi_name, directWifiName));
            directWifiPwdView.setText(ViewUtil.colorizeText(wifiPassword));
        }
    }

    /**
     * The animated path applies only to an iOS peer while the guide preference is false, and every
     * other case falls through to an immediate dismiss.
     */
    private void dismissWithAnimation() {
        if (deviceType == SendType.IOS && !AppPreferences.getInstance().isIosGuide()) {
            Context context = this.context;
            // An early return here leaves the dialog open and also skips setting the guide
            // preference below.
            if (context == null || contentView == null) {
                return;
            }
            // The offsets assume the content starts centred horizontally; for example, with a
            // 1080-pixel-wide screen, screenHalfX is 540 and a targetX of 900 gives translationX
            // 360, and with contentCenterY 1000 and targetY 200 the content moves by -800.
            int screenHalfX = ScreenUtil.getScreenWidth(context) / 2;
            int contentCenterY = ScreenUtil.getCenterOnScreen(contentView)[1];
            // Shrink the content towards the target point while fading out the window
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(contentView, "scaleX", 1f, 0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(contentView, "scaleY", 1f, 0f);
            ObjectAnimator translationX = ObjectAnimator.ofFloat(contentView, "translationX", 0, targetX - screenHalfX);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(contentView, "translationY", 0, targetY - contentCenterY);
            // The alpha animates on the decor view, so the whole window, background included,
            // fades together with the shrinking content.
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(getDialog().getWindow().getDecorView(), "alpha", 1f, 0f);
            AnimatorSet animatorSet = new AnimatorSet();
            // All five animators start together and share the 1000 ms duration set below.
            animatorSet.play(scaleXAnim)
                    .with(scaleYAnim)
                    .with(alphaAnim)
                    .with(translationX)
                    .with(translationY);
            animatorSet.setDuration(1000);
            animatorSet.start();
            // The listener is added after start(), which still works because the end is reported
            // on a later frame, about a second later.
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Dismissal waits for the animation end and is skipped when getDialog() returns null.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        } else {
            // A non-iOS peer, or an iOS peer whose guide has already been shown, closes without
            // animation.
            getDialog().dismiss();
        }
        // This runs after either branch, so an iOS peer gets the animation only on the first
        // dismissal that reaches this point.
        if (deviceType == SendType.IOS) {
            AppPreferences.getInstance().setIosGuide(true);
        }
    }
}
