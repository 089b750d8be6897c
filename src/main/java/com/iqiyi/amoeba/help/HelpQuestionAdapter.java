/*
 * Shows an array of question strings as a list of item_help_question rows and forwards each row
 * click to an optional listener as the row position. Clicks pass through ClickThrottleListener,
 * and a null array gives zero rows.
 */
package com.iqiyi.amoeba.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.wlanplay.R;

public class HelpQuestionAdapter extends RecyclerView.Adapter<HelpQuestionAdapter.QuestionViewHolder> {

    private String[] questions;
    private OnQuestionClickListener itemClickListener;

    public HelpQuestionAdapter(String[] questions) {
        this.questions = questions;
    }

    public void setOnQuestionClickListener(OnQuestionClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return questions == null ? 0 : questions.length;
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_help_question, parent, false);

        return new QuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        holder.questionText.setText(questions[position]);
        holder.itemView.setOnClickListener(new ClickThrottleListener(v -> {
            onQuestionClicked(position, v);
        }));
    }

    /**
     * With no listener set, the click is dropped.
     */
    private void onQuestionClicked(int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {
        TextView questionText;

        private QuestionViewHolder(View itemView) {
            super(itemView);
            questionText = (TextView) itemView.findViewById(R.id.tv_question);
        }
    }

    /**
     * Receives the adapter position, which callers use as an index into the array they passed in.
     */
    public interface OnQuestionClickListener {
        void onItemClick(int position);
    }
}
