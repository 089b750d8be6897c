/*
 * Builds the help home screen: four issue cards, a feedback button and a list of hot questions.
 * onViewCreated loads the issue title and description arrays first, which bindIssueCard then reads
 * by index, and it routes each click through ClickThrottleListener. A card click posts a tracking
 * event and opens the question list for issue type 0 to 3. A hot question click resolves its pair
 * from questionIndexes and opens the answer screen. The issue type numbers here match
 * HelpContentProvider's categories.
 */
package com.iqiyi.amoeba.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.feedback.FeedbackActivity;
import com.iqiyi.wlanplay.R;

public class HelpFragment extends BaseFragment {

    /**
     * Issue card titles, indexed by issue type 0 to 3; filled in onViewCreated before any card is
     * bound.
     */
    private String[] issueTitles;
    private String[] issueDescriptions;

    // Hot questions as {issue type, question index} pairs
    private static int[][] questionIndexes = {};

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HelpFragment that = this;

        view.findViewById(R.id.feedback).setOnClickListener(new ClickThrottleListener(v -> {
            that.openFeedback(v);
        }));

        // These loads must come before the bindIssueCard calls, which read fixed indexes 0 to 3
        // and would fail on null arrays or on arrays shorter than four entries.
        issueTitles = getResources().getStringArray(R.array.help_issue_collections);
        issueDescriptions = getResources().getStringArray(R.array.help_issue_descriptions);

        View issueTransfer = view.findViewById(R.id.issue_transfer);
        View issueConnect = view.findViewById(R.id.issue_connect);
        View issueRestore = view.findViewById(R.id.issue_restore);
        View issuePlay = view.findViewById(R.id.issue_play);

        bindIssueCard(issueTransfer);
        bindIssueCard(issueConnect);
        bindIssueCard(issueRestore);
        bindIssueCard(issuePlay);

        issueTransfer.setOnClickListener(new ClickThrottleListener(v -> {
            that.onTransferClick(v);
        }));

        issueConnect.setOnClickListener(new ClickThrottleListener(v -> {
            that.onConnectClick(v);
        }));

        issueRestore.setOnClickListener(new ClickThrottleListener(v -> {
            that.onRestoreClick(v);
        }));

        issuePlay.setOnClickListener(new ClickThrottleListener(v -> {
            that.onPlayClick(v);
        }));

        buildHotQuestions();

        RecyclerView hotIssues = (RecyclerView) view.findViewById(R.id.rv_hot_issues);
        hotIssues.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Adapter row i is questionIndexes[i], so the clicked position maps straight back to its
        // pair; an empty table gives an empty list.
        HelpQuestionAdapter hotIssueAdapter = new HelpQuestionAdapter(buildHotQuestions());
        hotIssueAdapter.setOnQuestionClickListener(a -> {
            that.openAnswer(a);
        });

        hotIssues.setAdapter(hotIssueAdapter);
    }

    private void openFeedback(View v) {
        QosReporter.getInstance().postItemClick(
                TrackingKeys.bz,
                "",
                TrackingKeys.bz,
                TrackingKeys.helpFeedback
        );

        startActivity(new Intent(getActivity(), FeedbackActivity.class));
    }

    private void onTransferClick(View v) {
        openQuestionList(0);
    }

    private void onConnectClick(View v) {
        openQuestionList(1);
    }

    private void onRestoreClick(View v) {
        openQuestionList(2);
    }

    private void onPlayClick(View v) {
        openQuestionList(3);
    }

    /**
     * The index is an adapter position; the pair's first value is the issue type and its second is
     * the question index within that type, both passed as extras to HelpAnswerActivity.
     */
    private void openAnswer(int index) {
        Intent intent = new Intent(getActivity(), HelpAnswerActivity.class);
        intent.putExtra("extra_issue_type", questionIndexes[index][0]);
        intent.putExtra("extra_question_index", questionIndexes[index][1]);
        startActivity(intent);
    }

    /**
     * Looks up each pair's question text: for a pair {1, 2} it loads the category 1 questions
     * array and takes entry 2. The result keeps the table's order.
     */
    private String[] buildHotQuestions() {
        String[] questions = new String[questionIndexes.length];

        for (int i = 0; i < questionIndexes.length; i++) {
            questions[i] = HelpContentProvider.getQuestions(getContext(), questionIndexes[i][0])[questionIndexes[i][1]];
        }

        return questions;
    }

    /**
     * Picks the icon and texts from the card's view id; transfer, connect, restore and play use
     * indexes 0, 1, 2 and 3, the same numbers openQuestionList receives. A view with any other id
     * is left unchanged.
     */
    private void bindIssueCard(View card) {
        ImageView icon = (ImageView) card.findViewById(R.id.question_icon);
        TextView title = (TextView) card.findViewById(R.id.issue_title);
        TextView desc = (TextView) card.findViewById(R.id.issue_desc);

        switch (card.getId()) {
            case R.id.issue_connect:
                icon.setImageResource(R.drawable.help_issue_connect);
                title.setText(issueTitles[1]);
                desc.setText(issueDescriptions[1]);
                break;

            case R.id.issue_play:
                icon.setImageResource(R.drawable.help_issue_play);
                title.setText(issueTitles[3]);
                desc.setText(issueDescriptions[3]);
                break;

            case R.id.issue_restore:
                icon.setImageResource(R.drawable.help_issue_restore);
                title.setText(issueTitles[2]);
                desc.setText(issueDescriptions[2]);
                break;

            case R.id.issue_transfer:
                icon.setImageResource(R.drawable.help_issue_transfer);
                title.setText(issueTitles[0]);
                desc.setText(issueDescriptions[0]);
                break;
        }
    }

    /**
     * Chooses the tracking seat for the issue type; a type outside 0 to 3 keeps an empty seat but
     * still opens the list.
     */
    private void openQuestionList(int issueType) {
        String rSeat = "";

        switch (issueType) {
            case 0:
                rSeat = TrackingKeys.helpIssueTransfer;
                break;

            case 1:
                rSeat = TrackingKeys.helpIssueConnect;
                break;

            case 2:
                rSeat = TrackingKeys.helpIssueRestore;
                break;

            case 3:
                rSeat = TrackingKeys.helpIssuePlay;
                break;
        }

        PrefsHolder.getInstance().setS2(TrackingKeys.bz);

        QosReporter.getInstance().postItemClick(
                TrackingKeys.bz,
                "",
                TrackingKeys.bz,
                rSeat
        );

        // HelpQuestionsActivity receives the type under "extra_issue_type", the same key
        // openAnswer uses.
        Intent intent = new Intent(getActivity(), HelpQuestionsActivity.class);

        intent.putExtra("extra_issue_type", issueType);
        startActivity(intent);
    }

    /**
     * The page name reported for this fragment is the same key used as the block in its click
     * events.
     */
    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.bz;
    }
}
