/*
 * Maps a help category number to the matching string-array resource, giving either question texts
 * or answer texts; both methods use the same category mapping, so one number picks paired lists.
 */
package com.iqiyi.amoeba.help;

import android.content.Context;

import com.iqiyi.wlanplay.R;

public class HelpContentProvider {

    /**
     * Categories 0, 1 and 2 pick transmission, connection and file; any other value, including 3
     * or a negative number, falls to the player list.
     */
    public static String[] getQuestions(Context context, int category) {
        switch (category) {
            case 0:
                return context.getResources().getStringArray(R.array.help_questions_transmission);
            case 1:
                return context.getResources().getStringArray(R.array.help_questions_connection);
            case 2:
                return context.getResources().getStringArray(R.array.help_questions_file);
            default:
                return context.getResources().getStringArray(R.array.help_questions_player);
        }
    }

    public static String[] getAnswers(Context context, int category) {
        switch (category) {
            case 0:
                return context.getResources().getStringArray(R.array.help_answers_transmission);
            case 1:
                return context.getResources().getStringArray(R.array.help_answers_connection);
            case 2:
                return context.getResources().getStringArray(R.array.help_answers_file);
            default:
                return context.getResources().getStringArray(R.array.help_answers_player);
        }
    }

}
