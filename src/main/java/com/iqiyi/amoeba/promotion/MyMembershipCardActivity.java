/*
 * Shows the user's membership-card page: invite-based experience points, whether a week or season
 * card can be redeemed, and an email field with a submit button. On create, loadPromotionState
 * reads exchange thresholds and stored promotion state, and its derived flags (canExchange,
 * cardType, exchanged) drive both refreshViews and the submit button's enabled state. Submitting
 * posts a form-encoded report on a background task, and the response is handed back to the UI
 * thread. A successful response records the exchange, switches the page to its "exchanged" message
 * and page name, and sets the activity result.
 */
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
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.ExchangeRule;
import com.iqiyi.amoeba.common.config.bean.Promotion;
import com.iqiyi.amoeba.common.data.PostParam;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.FileUtils3;
import org.velreren.video.crypto.HashUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.wlanplay.R;
import com.google.gson.Gson;

import org.velreren.b.body.FormTextBody;
import org.velreren.network.Request;
import org.velreren.network.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyMembershipCardActivity extends BaseActivity {

    private static final String TAG = "MyMembershipCardActivity";
    /**
     * Counts below are computed once in loadPromotionState; the two thresholds start at
     * Integer.MAX_VALUE so that, when no exchange rule is configured, no point total can qualify.
     */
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
    /**
     * 0 selects the "week" card and 1 the "season" card, both in postExchange and in the exchanged
     * message.
     */
    private int cardType = 0;
    private int exchangedType = 0;

    private TextView exchangedText;

    @Override
    public void onStart() {
        QosReporter.getInstance().postPlayerStart(getPageName(), getPageRef(), getPageParam(), "");
        super.onStart();
    }


    @Override
    protected void onPause() {
        // The page name is stored in both holder slots before the time report is posted.
        PrefsHolder.getInstance().setS2(getPageName());
        PrefsHolder.getInstance().setS3(getPageName());
        QosReporter.getInstance().postTimeQos(getPageName(), getPageParam());
        super.onPause();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_vip_card);
        TextView pageTitle = findViewById(R.id.tv_page_title);
        pageTitle.setText(R.string.my_vip_card);

        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);

        // State must be loaded before refreshViews, which reads canExchange, redeemableCount and
        // exchanged.
        loadPromotionState();
        bindViews();
        refreshViews();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Picks up the week and season point thresholds from the configured exchange rules and
     * classifies the current point total. With week=5 and season=20, 3 points gives
     * canExchange=false and count 0, 12 points gives count 1 and cardType 0 (week), and 25 points
     * gives count 1 and cardType 1 (season).
     */
    private void loadPromotionState() {
        Promotion promotion = ConfigUtil.getPromotion();
        if (promotion != null && promotion.getExchangeRule() != null) {
            for (ExchangeRule rule : promotion.getExchangeRule()) {
                if ("week".equals(rule.getType())) {
                    weekPoint = rule.getPoint();
                } else if ("season".equals(rule.getType())) {
                    seasonPoint = rule.getPoint();
                }
            }
        }
        experiencePoints = PromotionUtils.getInstance().getInviterCount();
        exchanged = PromotionUtils.getInstance().isExchanged();
        exchangedType = PromotionUtils.getInstance().getExchangedType();

        // When the week threshold exceeds the season one, the case is only logged, so canExchange
        // stays false and redeemableCount stays 0.
        if (weekPoint > seasonPoint) {
            AlogLogger.debug(TAG, "wrong issue, mWeekPoint is " + weekPoint + " mSeasonPoint is " + seasonPoint);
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
        // The watcher re-evaluates the button on every edit, and it reads submitButton, which is
        // assigned just below.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled only when the text passes StringUtil.isEmail and the user qualifies for
                // a card.
                submitButton.setEnabled(StringUtil.isEmail(editable.toString()) && canExchange);
            }
        });
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onSubmitClicked(View v) {
        QosReporter.getInstance().postItemClick(getPageName(), getPageParam(), getPageRef(), TrackingKeys.CLICK_EXCHANGE_SUBMIT);
        postExchangeAsync();
    }

    /**
     * Once an exchange is recorded, only the exchanged text is updated. A fresh exchange names the
     * card type, while an earlier one loaded from storage shows the generic limited message.
     */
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
            // Same rule as the text watcher: enabled only when canExchange is true and the email
            // is valid.
            submitButton.setEnabled(!canExchange || !StringUtil.isEmail(emailEdit.getText().toString()) ? false : true);
        }
    }

    /**
     * The network call in postExchange runs on TaskExecutor instead of the UI thread.
     */
    private void postExchangeAsync() {
        TaskExecutor.execute(this::postExchange);
    }

    private void postExchange() {
        String userUKey = QosReporter.getInstance().getUserId();
        String userEmail = emailEdit.getText().toString();
        AlogLogger.debug(TAG, "postPromotionExchange: cardType:" + cardType);
        String cardTypeStr;
        // A random value in [0, 100000) is multiplied by 2020 and prefixed to the hashed string.
        // The raw value is also sent in p_measure1 next to the hash in p_measure2.
        int random = new Random().nextInt(1000 * 100);
        if (cardType == 0) {
            cardTypeStr = "week";
        } else {
            cardTypeStr = "season";
        }
        String cam_prmt2 = HashUtils.hash(random * 2020 + cardTypeStr + userUKey + userEmail);
        String epis = AppInfo.getSignature();

        String apiKey = DeviceInfo2.getQiyiId() + "_" + System.currentTimeMillis();
        String baseUrl = System.getProperty("wlanplay.stats.url", "http://stats.example/qos") + "?";
        // baseUrl always ends with "?", so the first branch applies and yields
        // "...?&rn=<id>_<millis>".
        String url = baseUrl.contains("?")
                ? (baseUrl + "&rn=" + apiKey) : (baseUrl + "?" + "rn=" + apiKey);


        Map<String, String> headers = new HashMap<>(2);
        headers.put("User-Agent", "pingback sdk v2.3.0");
        Request.Builder<Object> request =
                new Request.Builder<Object>()
                        .setHeaders(headers)
                        .setUrl(url)
                        .setMethod(Request.Method.POST)
                        .setRetryEnabled(false);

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
        reporter.setV(FileUtils3.getVersionName(this));
        reporter.setU(userUKey);

        reporter.setModel(Build.MODEL);
        reporter.setOsv(Build.VERSION.RELEASE);

        long citime = org.velreren.android.pingback.device.DeviceInfo2.getSessionCreateTime();
        reporter.setCitime(String.valueOf(citime));
        String object = new Gson().toJson(reporter);
        // The JSON-serialized PostParam is wrapped as a one-element array in a form field, giving
        // "msg=[{...}]".
        StringBuilder msg = new StringBuilder("msg=");
        msg.append("[").append(object).append("]");
        FormTextBody body = new FormTextBody(msg.toString());
        request.setBody(body);
        // The call blocks this background thread, and retries are disabled on the builder.
        Response<Object> response = request.build(Object.class).execute();
        // A null response ends the attempt without any toast or state change.
        if (response == null) {
            return;
        }
        runOnUiThread(() -> onExchangeResponse(response));
    }

    /**
     * Runs on the UI thread via runOnUiThread.
     */
    private void onExchangeResponse(Response<Object> response) {
        if (response.isSuccess()) {
            ToastUtil.showToast(this, getString(R.string.my_vip_exchange_success));
            // The exchange is persisted before the flags are set. Setting exchanged also changes
            // getPageName, so the report below goes out under the exchanged page name.
            PromotionUtils.getInstance().markExchanged(cardType);
            exchangedType = cardType;
            exchanged = true;
            justExchanged = true;
            refreshViews();
            QosReporter.getInstance().postPlayerStart(getPageName(), getPageRef(), getPageParam(), "");
            // The result code 4611 is returned to whichever activity started this page.
            setResult(4611);
            AlogLogger.debug(TAG, "doExchange, exchangedType " + exchangedType);
        } else {
            ToastUtil.showToast(this, getString(R.string.my_vip_exchange_fail));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity while a view has focus hides the soft keyboard, and
        // the hide call's result is returned in place of the default handling.
        if (null != this.getCurrentFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }


    @Override
    public String getPageName() {
        // Varies with the exchange state, and getPageRef returns the same value.
        return exchanged ? TrackingKeys.PAGE_VIP_CARD_EXCHANGED : TrackingKeys.PAGE_VIP_CARD;
    }

    public String getPageRef() {
        return getPageName();
    }

    public String getPageParam() {
        return "";
    }
}
