/*
 * Presents a full-screen app rating dialog whose title depends on the GuideType that triggered it,
 * passed in through fragment arguments. A user change to the stars enables confirm only for a
 * non-zero rating and shows a hint once the rating reaches the market score stored in
 * AppPreferences. On confirm the score is reported; a rating at or above that threshold opens the
 * app market through SdkInitializer.gotoMarket, and a lower one shows a non-cancelable feedback
 * prompt whose buttons open the feedback screen or skip it. The later, market, open-feedback and
 * skip paths each post a tracking click and dismiss the dialog.
 */
package com.iqiyi.amoeba.rating;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.feedback.FeedbackActivity;
import com.iqiyi.wlanplay.R;

/**
 * App评分弹窗模块
 */
public class RatingDialogFragment extends BaseDialogFragment {

    private static final String EXTRA_SOURCE_TYPE = "extra_source_type";

    private TextView titleView;
    private RatingBar ratingBar;
    private GuideType sourceType;
    private TextView laterButton;
    private TextView confirmButton;
    private TextView scoreHintView;

    /**
     * Stores the GuideType as its int value in the arguments so it survives recreation; onCreate
     * maps it back with fromValue.
     */
    public static RatingDialogFragment newInstance(GuideType sourceType) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SOURCE_TYPE, sourceType.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments sourceType stays null, which selects the generic title in
        // onCreateView.
        if (getArguments() != null) {
            this.sourceType = GuideType.fromValue(getArguments().getInt(EXTRA_SOURCE_TYPE));
        }
        int theme = R.style.Dialog_FullScreen;
        setStyle(STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_rating, container, false);
        titleView = rootView.findViewById(R.id.dialog_title);
        // Only AFTER_SEND_SUCCESS gets the after-sending title; any other source, null included,
        // gets the generic one.
        titleView.setText(sourceType == GuideType.AFTER_SEND_SUCCESS ? R.string.rating_dialog_title_rating_after_sending_success : R.string.rating_dialog_title_rating);
        ratingBar = rootView.findViewById(R.id.rating_bar);
        scoreHintView = rootView.findViewById(R.id.tv_score_hint);//评分达到市场分数时显示提示
        laterButton = rootView.findViewById(R.id.bt_later);
        confirmButton = rootView.findViewById(R.id.bt_confirm);
        laterButton.setOnClickListener(this::onLaterClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        setCancelable(true);
        return rootView;
    }

    private void onLaterClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), "", getPageTag(), TrackingKeys.nopraise);
        dismiss();
    }

    /**
     * The same market-score threshold drives the hint in onRatingChanged, so a visible hint means
     * this branch goes to the market. For example, with a market score of 4, a rating of 4.0 opens
     * the market and 3.5 opens the feedback prompt.
     */
    private void onConfirmClick(View view) {
        //上报点评分情况
        QosReporter.getInstance().postWindowScore(ratingBar.getRating(), sourceType);
        //评分不低于市场分数，跳转应用市场
        if (ratingBar.getRating() >= AppPreferences.getInstance().getRatingParamsMarketScore()) {
            QosReporter.getInstance().postItemClick(getPageName(), "", getPageTag(), TrackingKeys.givepraiseAppstore);
            // getContext() is handed to gotoMarket as the context used to start the store activity.
            SdkInitializer.gotoMarket(getContext());
            dismiss();
        } else {
            QosReporter.getInstance().postItemClick(getPageName(), "", getPageTag(), TrackingKeys.givepraiseFeedback);
            QosReporter.getInstance().postItemShow(getPageName(), "", TrackingKeys.feedback);
            //否则，提示用户去反馈
            AmobaDialog dialog = new AmobaDialog()
                    .setTitle(getString(R.string.feedback_dialog_title))
                    .setMessage(getString(R.string.feedback_dialog_message))
                    .setPositiveButton(getString(R.string.feedback_dialog_button_confirm), this::openFeedback)
                    .setNegativeButton(getString(R.string.feedback_dialog_button_later), this::skipFeedback);
            // Non-cancelable so the user must pick open or skip; both of those paths also dismiss
            // this rating dialog.
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(),  "FeedbackDialog");
        }
    }

    private void openFeedback() {
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
        QosReporter.getInstance().postItemClick(getPageName(), "", TrackingKeys.feedback, TrackingKeys.zcdFank);
        dismiss();
    }

    private void skipFeedback() {
        QosReporter.getInstance().postItemClick(getPageName(), "", TrackingKeys.feedback, TrackingKeys.nexttime);
        dismiss();
    }

    /**
     * Acts only when fromUser is true, so programmatic changes, such as the setRating call below,
     * do not loop back into this logic.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            this.ratingBar.setRating(rating);
            confirmButton.setEnabled(rating > 0);
            if (rating >= AppPreferences.getInstance().getRatingParamsMarketScore()) {
                scoreHintView.setText(getString(R.string.rating_dialog_score_tips));
            } else {
                scoreHintView.setText("");
            }
        }
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // Uses a plain commit, which throws IllegalStateException if the host has already saved
        // its state.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }

    @Override
    public String getPageName() {
        return TrackingKeys.ratingPage;
    }

    @Override
    public String getPageTag() {
        return TrackingKeys.ratingPageTag;
    }
}
