/*
 * Shows a single help answer chosen by issue type and question index, both read from the intent.
 * The text comes from HelpContentProvider's parallel question and answer arrays for that type.
 */
package com.iqiyi.amoeba.help;

import android.os.Bundle;
import android.widget.TextView;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

/**
 * Shows one question and its answer (extras "extra_issue_type" and "extra_question_index").
 */
public class HelpAnswerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_answer);
        // Missing extras default to 0, the first category and its first question.
        int issueType = getIntent().getIntExtra("extra_issue_type", 0);
        int index = getIntent().getIntExtra("extra_question_index", 0);

        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.help_center);
        findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());
        String[] questions = HelpContentProvider.getQuestions(this, issueType);
        String[] answers = HelpContentProvider.getAnswers(this, issueType);
        // Checks both arrays, so an index past the shorter one, e.g. 5 with four answers, leaves
        // the question and answer views as the layout defines them.
        if (index >= 0 && index < questions.length && index < answers.length) {
            ((TextView) findViewById(R.id.tv_question)).setText(questions[index]);
            ((TextView) findViewById(R.id.tv_answer)).setText(answers[index]);
        }
    }
}
