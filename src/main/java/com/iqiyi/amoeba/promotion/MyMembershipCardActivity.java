package com.iqiyi.amoeba.promotion;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.config.PromotionConfig;
import com.iqiyi.amoeba.common.config.bean.ExchangeRule;
import com.iqiyi.amoeba.common.config.bean.Promotion;
import com.iqiyi.amoeba.common.data.PostParam;
import com.iqiyi.amoeba.common.log.Logger;
import com.iqiyi.amoeba.common.stats.EventKeys;
import com.iqiyi.amoeba.common.stats.PageStatsManager;
import com.iqiyi.amoeba.common.stats.PingbackIdentity;
import com.iqiyi.amoeba.common.stats.StatsReporter;
import com.iqiyi.amoeba.common.stats.TimeUtil;
import com.iqiyi.amoeba.common.thread.BackgroundExecutor;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.DeviceUtil;
import com.iqiyi.amoeba.common.util.HashUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.sdk.util.SdkSettings;
import com.iqiyi.wlanplay.R;
import com.velreren.b.a.j;

import java.util.Random;

public class MyMembershipCardActivity extends BaseActivity {

    private static final String TAG = "MyMembershipCardActivity";
    private int experiencePoints = 0;
    private int redeemableCount = 0;
    private int weekPoint = Integer.MAX_VALUE;
    private int seasonPoint = Integer.MAX_VALUE;
    private boolean canExchange = false;
    private TextView experienceCountView;
    private TextView vipCountView;
    private EditText emailEdit;
    private View submitButton;

    private boolean exchanged = false;
    private boolean justExchanged = false;
    private int cardType = 0;
    private int exchangedType = 0;

    private TextView exchangedText;

    @Override
    public void onStart() {
        StatsReporter.getInstance().reportPageShow(getPageName(), getPageRef(), getPageParam(), "");
        super.onStart();
    }


    @Override
    protected void onPause() {
        PageStatsManager.getInstance().pausePage(getPageName());
        PageStatsManager.getInstance().leavePage(getPageName());
        StatsReporter.getInstance().reportPageLeave(getPageName(), getPageParam());
        super.onPause();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_vip_card);
        TextView pageTitle = findViewById(R.id.tv_page_title);
        pageTitle.setText(R.string.my_vip_card);

        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);

        loadPromotionState();
        bindViews();
        refreshViews();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void loadPromotionState() {
        Promotion promotion = PromotionConfig.getPromotion();
        if (promotion != null && promotion.getExchangeRule() != null) {
            for (ExchangeRule rule : promotion.getExchangeRule()) {
                if ("week".equals(rule.getType())) {
                    weekPoint = rule.getPoint();
                } else if ("season".equals(rule.getType())) {
                    seasonPoint = rule.getPoint();
                }
            }
        }
        experiencePoints = SdkSettings.getInstance().getExperiencePoints();
        exchanged = SdkSettings.getInstance().isExchanged();
        exchangedType = SdkSettings.getInstance().getExchangedType();

        if (weekPoint > seasonPoint) {
            Logger.log(TAG, "wrong issue, mWeekPoint is " + weekPoint + " mSeasonPoint is " + seasonPoint);
        } else {
            if (experiencePoints < weekPoint) {
                canExchange = false;
                redeemableCount = 0;
            } else if (experiencePoints < seasonPoint) {
                canExchange = true;
                redeemableCount = 1;
                cardType = 0;
            } else {
                canExchange = true;
                redeemableCount = 1;
                cardType = 1;
            }
        }
    }

    private void bindViews() {
        View experienceItem = findViewById(R.id.item_experience_points);
        ((ImageView) experienceItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_experience);
        ((TextView) experienceItem.findViewById(R.id.tv_desc)).setText(R.string.my_vip_experience_value);

        View vipItem = findViewById(R.id.item_vip_card);
        ((ImageView) vipItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_vip);
        ((TextView) vipItem.findViewById(R.id.tv_desc)).setText(R.string.my_vip_redeemable_vip);

        exchangedText = findViewById(R.id.tv_exchanged);
        experienceCountView = experienceItem.findViewById(R.id.tv_item_count);
        vipCountView = vipItem.findViewById(R.id.tv_item_count);

        emailEdit = (EditText) findViewById(R.id.et_email);
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                submitButton.setEnabled(StringUtil.isValidEmail(editable.toString()) && canExchange);
            }
        });
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onSubmitClicked(View v) {
        StatsReporter.getInstance().reportClick(getPageName(), getPageParam(), getPageRef(), EventKeys.CLICK_EXCHANGE_SUBMIT);
        postExchangeAsync();
    }

    private void refreshViews() {
        if (exchanged) {
            exchangedText.setVisibility(View.VISIBLE);
            String exchangedMessage = justExchanged
                    ? getString(R.string.my_vip_exchanged_message,
                    exchangedType == 0 ? getString(R.string.experience_membership_card_week) : getString(R.string.experience_membership_card_season))
                    : getString(R.string.my_vip_exchanged_limited_message);
            exchangedText.setText(exchangedMessage);
        } else {
            experienceCountView.setText(String.valueOf(experiencePoints));
            vipCountView.setText(String.valueOf(redeemableCount));
            submitButton.setEnabled(!canExchange || !StringUtil.isValidEmail(emailEdit.getText().toString()) ? false : true);
        }
    }

    private void postExchangeAsync() {
        BackgroundExecutor.execute(this::postExchange);
    }

    private void postExchange() {
        String userUKey = StatsReporter.getInstance().getUserKey();
        String userEmail = emailEdit.getText().toString();
        Logger.log(TAG, "postPromotionExchange: cardType:" + cardType);
        String cardTypeStr;
        int random = new Random().nextInt(1000 * 100);
        if (cardType == 0) {
            cardTypeStr = "week";
        } else {
            cardTypeStr = "season";
        }
        String cam_prmt2 = HashUtil.hash(random * 2020 + cardTypeStr + userUKey + userEmail);
        String epis = AppInfo.getSignature();

        String apiKey = PingbackIdentity.getId() + "_" + System.currentTimeMillis();
        String baseUrl = System.getProperty("wlanplay.stats.url", "http://stats.example/qos") + "?";
        String url = baseUrl.contains("?")
                ? (baseUrl + "&rn=" + apiKey) : (baseUrl + "?" + "rn=" + apiKey);


        com.velreren.b.a.a_2.a_3<Object> request =
                new com.velreren.b.a.a_2.a_3<Object>()
                        .a("User-Agent", "pingback sdk v2.3.0")
                        .a(url)
                        .a(com.velreren.b.a.a_2.b_2.POST)
                        .a(false)
                        .b(false)
                        .a(Object.class);

        PostParam reporter = new PostParam();
        reporter.setP1("2_22_113");
        reporter.setMkey(epis);
        reporter.setT("11");
        reporter.setOs("android");
        reporter.setCt("wndebug");

        reporter.setP_type("cam_prmt_ex");
        reporter.setP_key1(userUKey);
        reporter.setP_key2(userEmail);
        reporter.setP_key3(cardTypeStr);
        reporter.setP_measure1(String.valueOf(random));
        reporter.setP_measure2(cam_prmt2);


        reporter.setStime(String.valueOf(System.currentTimeMillis()));
        reporter.setV(DeviceUtil.getVersionName(this));
        reporter.setU(userUKey);

        reporter.setModel(Build.MODEL);
        reporter.setOsv(Build.VERSION.RELEASE);

        long citime = TimeUtil.getCitime();
        reporter.setCitime(String.valueOf(citime));
        String object = new com.b.a.e().a(reporter);
        StringBuilder msg = new StringBuilder("msg=");
        msg.append("[").append(object).append("]");
        j body = new j(msg.toString(), "application/x-www-form-urlencoded", j.a_2.STRING_BODY);
        request.a(body);
        com.velreren.b.a.b_2 response = request.b().a();
        if (response == null) {
            return;
        }
        runOnUiThread(() -> onExchangeResponse(response));
    }

    private void onExchangeResponse(com.velreren.b.a.b_2 response) {
        if (response.b()) {
            ToastUtil.show(this, getString(R.string.my_vip_exchange_success));
            SdkSettings.getInstance().setExchangedType(cardType);
            exchangedType = cardType;
            exchanged = true;
            justExchanged = true;
            refreshViews();
            StatsReporter.getInstance().reportPageShow(getPageName(), getPageRef(), getPageParam(), "");
            setResult(4611);
            Logger.log(TAG, "doExchange, exchangedType " + exchangedType);
        } else {
            ToastUtil.show(this, getString(R.string.my_vip_exchange_fail));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != this.getCurrentFocus()) {
            InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }


    @Override
    public String getPageName() {
        return exchanged ? EventKeys.PAGE_VIP_CARD_EXCHANGED : EventKeys.PAGE_VIP_CARD;
    }

    @Override
    public String getPageRef() {
        return getPageName();
    }

    @Override
    public String getPageParam() {
        return "";
    }
}
