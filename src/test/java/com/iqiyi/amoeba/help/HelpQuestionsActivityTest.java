/*
 * Checks the help screens end to end. A question list opened for one issue category shows that
 * category's title and questions, and tapping a question opens an answer page with the matching
 * question and answer. An answer index past the category's list leaves both texts empty.
 */
package com.iqiyi.amoeba.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpQuestionsActivityTest {

    @Test
    public void tappingAQuestionOfACategoryShowsItsAnswer() {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), HelpQuestionsActivity.class);
        // Category 1 is the one whose title is help_issue_collections[1] and whose questions and
        // answers come from the connection arrays.
        list.putExtra("extra_issue_type", 1);
        HelpQuestionsActivity questions = Robolectric.buildActivity(HelpQuestionsActivity.class, list).setup().get();

        String[] titles = questions.getResources().getStringArray(R.array.help_issue_collections);
        assertEquals(titles[1], ((TextView) questions.findViewById(R.id.tv_page_title)).getText().toString());
        RecyclerView rv = questions.findViewById(R.id.rv_questions);
        // Runs the main-thread work posted so far, so the list has laid out its rows before any
        // view holder is read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String[] expected = questions.getResources().getStringArray(R.array.help_questions_connection);
        assertEquals(expected.length, rv.getAdapter().getItemCount());
        // Row 1 is used so the test checks that the tapped row's own index travels to the answer
        // page, not just the first entry.
        android.view.View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(expected[1], ((TextView) row.findViewById(R.id.tv_question)).getText().toString());

        LoopbackEngine.tap(row);
        // The shadow records the started intent instead of launching it, so the answer activity is
        // built by hand from that same intent below.
        Intent opened = shadowOf(questions).getNextStartedActivity();
        assertEquals(HelpAnswerActivity.class.getName(), opened.getComponent().getClassName());

        HelpAnswerActivity answer = Robolectric.buildActivity(HelpAnswerActivity.class, opened).setup().get();
        assertEquals(expected[1], ((TextView) answer.findViewById(R.id.tv_question)).getText().toString());
        // The answer for a question shares its index with the question in the category's questions
        // array.
        String[] answers = answer.getResources().getStringArray(R.array.help_answers_connection);
        assertEquals(answers[1], ((TextView) answer.findViewById(R.id.tv_answer)).getText().toString());
    }

    @Test
    public void anAnswerIndexOutsideTheCategoryLeavesTheTextsEmpty() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpAnswerActivity.class);
        intent.putExtra("extra_issue_type", 3);
        // Index 99 lies beyond the category's arrays, and the page is expected to show empty
        // strings rather than fail.
        intent.putExtra("extra_question_index", 99);
        HelpAnswerActivity answer = Robolectric.buildActivity(HelpAnswerActivity.class, intent).setup().get();
        assertEquals("", ((TextView) answer.findViewById(R.id.tv_question)).getText().toString());
        assertEquals("", ((TextView) answer.findViewById(R.id.tv_answer)).getText().toString());
    }
}
