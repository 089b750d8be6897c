/*
 * Shows a promotion dialog whose message and single button depend on how the user's invite point
 * balance compares with the month and season exchange costs in the promotion config. onCreate
 * reads the file count argument and calls resolveType, which sets the shared type field;
 * onCreateView, onActionClick and getPageTag all switch on that field, so it has to be resolved
 * before the view is built. The button opens either the self-share screen to earn points or the
 * membership card screen to exchange them, and reports a click tagged by the same type.
 */
package com.iqiyi.amoeba.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.ExchangeRule;
import com.iqiyi.amoeba.common.config.bean.Promotion;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class ExperienceDialog extends BaseDialogFragment {

    /**
     * Count passed in through newInstance; it appears only in the two experience messages.
     */
    private int mFileCount;

    /**
     * Point cost of the month card, taken from the exchange rule whose type is "month"; stays 0
     * when the config has no such rule.
     */
    private int mMonthPoint;

    /**
     * Point cost of the season card, from the "season" rule; stays 0 when absent, which makes the
     * guard in resolveType dismiss the dialog.
     */
    private int mSeasonPoint;

    /**
     * Current point balance, read from the inviter count on each resolveType call.
     */
    private int mPointBalance;

    /**
     * Starts as EXPERIENCE_MONTH from the constructor, so that value remains when resolveType
     * bails out early.
     */
    private ExperienceType type;

    private TextView mContentText;

    private TextView mActionButton;


    /**
     * The count goes into the arguments Bundle under "extra_file_count", the key onCreate reads
     * back; fragment arguments are kept when the framework recreates the fragment.
     */
    public static ExperienceDialog newInstance(int fileCount) {
        ExperienceDialog fragment = new ExperienceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_file_count", fileCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ExperienceDialog() {
        type = ExperienceType.EXPERIENCE_MONTH;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFileCount = getArguments().getInt("extra_file_count");
        }
        setStyle(STYLE_NO_TITLE, R.style.Dialog_NotFullScreen);

        // Runs here rather than in onCreateView because buildContent and buttonText read the type
        // this sets.
        resolveType();
    }

    /**
     * Collects both card costs from the exchange rules, reads the balance, then maps the balance
     * onto one of the four types; if several rules share a type, the last one in the list wins.
     */
    private void resolveType() {
        Promotion promotion = ConfigUtil.getPromotion();
        if (promotion != null && promotion.getExchangeRule() != null) {
            List<ExchangeRule> exchangeRule = promotion.getExchangeRule();
            for (ExchangeRule rule : exchangeRule) {
                if ("month".equals(rule.getType())) {
                    mMonthPoint = rule.getPoint();
                } else if ("season".equals(rule.getType())) {
                    mSeasonPoint = rule.getPoint();
                }
            }
        }
        mPointBalance = PromotionUtils.getInstance().getInviterCount();

        // Requires a positive month cost that does not exceed the season cost; for example month
        // 10 with no season rule (season 0) fails here and the dialog is dismissed.
        if (mMonthPoint <= 0 || mMonthPoint > mSeasonPoint) {
            AlogLogger.debug("AMB_PROM_ExperienceGotDialog", "wrong issue, mMonthPoint is " + mMonthPoint + " mSeasonPoint is " + mSeasonPoint);
            dismiss();
            return;
        }

        //总月积分小于月卡积分
        if (mPointBalance < mMonthPoint) {
            type = ExperienceType.EXPERIENCE_MONTH;
        } else if (mPointBalance == mMonthPoint) {
            type = ExperienceType.MEMBERSHIP_MONTH;
        } else if (mPointBalance < mSeasonPoint) {
            type = ExperienceType.EXPERIENCE_SEASON;
        } else {
            type = ExperienceType.MEMBERSHIP_SEASON;
        }
    }

    /**
     * Experience types name the file count and the cost of the card still out of reach; membership
     * types name the balance and the card it can buy. The default branch repeats the season
     * membership text.
     */
    private String buildContent(ExperienceType type) {
        switch (type) {
            case EXPERIENCE_MONTH:
                return getString(R.string.experience_dialog_content_experience, mFileCount, mMonthPoint, getString(R.string.experience_membership_card_month));
            case MEMBERSHIP_MONTH:
                return getString(R.string.experience_dialog_content_membership, mPointBalance, getString(R.string.experience_membership_card_month));
            case EXPERIENCE_SEASON:
                return getString(R.string.experience_dialog_content_experience, mFileCount, mSeasonPoint, getString(R.string.experience_membership_card_season));
            case MEMBERSHIP_SEASON:
                return getString(R.string.experience_dialog_content_membership, mPointBalance, getString(R.string.experience_membership_card_season));
            default:
                return getString(R.string.experience_dialog_content_membership, mPointBalance, getString(R.string.experience_membership_card_season));
        }
    }

    /**
     * Experience types get the invite label and membership types get the exchange label, matching
     * the screens onActionClick opens.
     */
    private String buttonText(ExperienceType type) {
        switch (type) {
            case EXPERIENCE_MONTH:
            case EXPERIENCE_SEASON:
                return getString(R.string.experience_dialog_button_invite);
            case MEMBERSHIP_MONTH:
            case MEMBERSHIP_SEASON:
            default:
                return getString(R.string.experience_dialog_button_exchange);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_experience, container, false);
        mContentText =  view.findViewById(R.id.dialog_content);
        mContentText.setText(buildContent(type));
        mActionButton = view.findViewById(R.id.bt_action);
        mActionButton.setText(buttonText(type));
        mActionButton.setOnClickListener(v -> onActionClick(v));
        setCancelable(true);
        return view;
    }

    /**
     * Experience types open the share screen to earn more points; membership types open the card
     * screen to exchange. Each posts its own click event, and dismiss() runs on both paths.
     */
    private void onActionClick(View v) {
        switch (type) {
            case EXPERIENCE_MONTH:
            case EXPERIENCE_SEASON:
                Intent intent = new Intent(getActivity(), SelfShareActivity.class);
                startActivity(intent);
                QosReporter.getInstance().postItemClick(getPageName(), "", getPageTag(), TrackingKeys.CLICK_EXPERIENCE_INVITE);
                break;
            case MEMBERSHIP_SEASON:
            case MEMBERSHIP_MONTH:
            default:
                Intent intent1 = new Intent(getActivity(), MyMembershipCardActivity.class);
                startActivity(intent1);
                QosReporter.getInstance().postItemClick(getPageName(), "", getPageTag(), TrackingKeys.CLICK_EXPERIENCE_EXCHANGE);
                break;

        }
        dismiss();
    }

    /**
     * Adds the fragment under the given tag through its own transaction instead of the base show
     * implementation.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    @Override
    public String getPageName() {
        return TrackingKeys.PAGE_EXPERIENCE_DIALOG;
    }

    /**
     * Gives the tag that onActionClick reports with its click event, split the same way as
     * buttonText.
     */
    @Override
    public String getPageTag() {
        switch (type) {
            case EXPERIENCE_MONTH:
            case EXPERIENCE_SEASON:
                return TrackingKeys.TAG_EXPERIENCE_INVITE;
            case MEMBERSHIP_MONTH:
            case MEMBERSHIP_SEASON:
            default:
                return TrackingKeys.TAG_EXPERIENCE_EXCHANGE;
        }
    }
}
