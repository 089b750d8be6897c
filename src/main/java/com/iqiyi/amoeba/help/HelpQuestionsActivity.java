/*
 * Lists one category's help questions and opens HelpAnswerActivity for the tapped one. The issue
 * type arrives as an extra; it names the page through help_issue_collections and selects the
 * questions from HelpContentProvider. It is forwarded with the tapped index so that the answer
 * page reads the same arrays.
 */
package com.iqiyi.amoeba.help;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

/**
 * Lists the questions of one issue category (extra "extra_issue_type", 0 to 3); a tap opens the
 * answer.
 */
public class HelpQuestionsActivity extends BaseActivity {

    /**
     * Kept for openAnswer, which passes it on.
     */
    private int issueType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_questions);
        issueType = getIntent().getIntExtra("extra_issue_type", 0);

        // The title index is capped at the last entry, e.g. issue type 7 with four titles shows
        // titles[3].
        String[] titles = getResources().getStringArray(R.array.help_issue_collections);
        ((TextView) findViewById(R.id.tv_page_title)).setText(titles[Math.min(issueType, titles.length - 1)]);
        findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());

        RecyclerView list = (RecyclerView) findViewById(R.id.rv_questions);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        HelpQuestionAdapter adapter = new HelpQuestionAdapter(HelpContentProvider.getQuestions(this, issueType));
        adapter.setOnQuestionClickListener(this::openAnswer);
        list.setAdapter(adapter);
    }

    private void openAnswer(int index) {
        Intent intent = new Intent(this, HelpAnswerActivity.class);
        intent.putExtra("extra_issue_type", issueType);
        // Index into the same question array that HelpAnswerActivity looks up.
        intent.putExtra("extra_question_index", index);
        startActivity(intent);
    }
}
