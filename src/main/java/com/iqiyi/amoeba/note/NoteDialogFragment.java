/*
 * Shows one video note in a dialog with play, edit and delete actions, and lets the user step back
 * and forward through a list of notes. newInstance puts the title and content text in the
 * arguments and hands the note and the list over as plain fields. onCreateView inflates the
 * layout, shows the argument text, wires the buttons and reports a show event. onViewCreated then
 * finds the note's position in the list and calls updateContent, which redraws the text from the
 * current note. Play, edit and delete pass the current note to the listener set by setListener, if
 * there is one, and then close the dialog.
 */
package com.iqiyi.amoeba.note;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.player.R;

import java.util.List;

public class NoteDialogFragment extends DialogFragment {

    /**
     * Set through setListener; while it is null the play, edit and delete buttons only close the
     * dialog.
     */
    private NoteDialogListener listener;
    private TextView contentView;
    private TextView titleView;
    private TextView lastView;
    private TextView nextView;

    /**
     * onViewCreated, updateContent and the two navigation handlers read this list and expect it to
     * be non-null.
     */
    public List<VideoInfo> notes;
    VideoInfo currentNote;
    /**
     * Position of currentNote inside notes, kept in step with it by onLastClick and onNextClick.
     */
    int index;

    /**
     * The fragment framework needs a public no-argument constructor to recreate a fragment.
     */
    @SuppressLint("ValidFragment")
    public NoteDialogFragment() {

    }

    /**
     * Build only through newInstance. currentNote and notes are set only here as plain fields, not
     * in the arguments bundle, so they do not survive a recreation by the system.
     */
    public static NoteDialogFragment newInstance(String ensure, String content, VideoInfo note, List<VideoInfo> notes) {
        NoteDialogFragment fragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putString("ensure", ensure);

        fragment.setArguments(args);
        fragment.currentNote = note;
        fragment.notes = notes;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature has to be requested before the framework sets the dialog's content
        // view, which it does after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A color of 0 is fully transparent, so only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.layout_play_note_dialog, container, false);

        contentView = view.findViewById(R.id.content);
        titleView = view.findViewById(R.id.title);
        lastView = view.findViewById(R.id.last);
        nextView = view.findViewById(R.id.next);

        // Lets long note text scroll inside the TextView.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // updateContent replaces this argument text with the note's own fields once onViewCreated
        // runs.
        contentView.setText(getArguments().getCharSequence("content"));
        CharSequence title = getArguments().getCharSequence("ensure");
        // With a null or empty title the layout's default title text stays.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        view.findViewById(R.id.play).setOnClickListener(this::onPlayClick);
        view.findViewById(R.id.edit).setOnClickListener(this::onEditClick);
        view.findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);
        lastView.setOnClickListener(this::onLastClick);
        nextView.setOnClickListener(this::onNextClick);

        QosReporter.getInstance().postItemShow(TrackingKeys.rpageNoteDialog, "", TrackingKeys.blockNoteDialog);
        return view;
    }

    private void onPlayClick(View view) {
        if (listener != null) {
            listener.onPlay(currentNote);
        }
        getDialog().dismiss();
    }

    private void onEditClick(View view) {
        if (listener != null) {
            listener.onEdit(currentNote);
        }
        getDialog().dismiss();
    }

    private void onDeleteClick(View view) {
        if (listener != null) {
            listener.onDelete(currentNote);
        }
        getDialog().dismiss();
    }

    /**
     * At the first note this returns at once and reports no click; otherwise it steps back one,
     * for example from index 2 to index 1, and redraws.
     */
    private void onLastClick(View view) {
        if (index == 0) {
            return;
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageNoteDialog, "", TrackingKeys.blockNoteDialog,
                TrackingKeys.rseatLastNote);

        index--;
        currentNote = notes.get(index);
        updateContent();
    }

    private void onNextClick(View view) {
        // With three notes index 2 is the last, so pressing next there does nothing and reports no
        // click.
        if (index == notes.size() - 1) {
            return;
        }
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageNoteDialog, "", TrackingKeys.blockNoteDialog,
                TrackingKeys.rseatNextNote);

        index++;
        currentNote = notes.get(index);
        updateContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog the system recreates has no notes, note or listener, so it closes.
        if (notes == null) {
            dismiss();
            return;
        }
        // indexOf compares with equals, so currentNote has to be an element of notes for the
        // navigation to start from the right place.
        index = notes.indexOf(currentNote);
        updateContent();
    }

    // Shows the current note and greys out the navigation at either end of the list
    private void updateContent() {
        // The content view gets the note's cover field and the title view its playUrl field.
        contentView.setText(currentNote.cover);
        titleView.setText(currentNote.playUrl);
        // With three notes at index 0, the last button turns divider gray and the next button
        // black; at index 2 the colors swap.
        lastView.setTextColor(getResources().getColor(index == 0 ? R.color.divider_gray : R.color.black));
        nextView.setTextColor(getResources().getColor(index == notes.size() -1 ? R.color.divider_gray : R.color.black));
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be shown even after the activity has saved its
        // state; in that case it is not restored with that state.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public void setListener(NoteDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives the note that was on screen when the button was pressed, and the
     * dialog closes right after.
     */
    public interface NoteDialogListener {
        void onPlay(VideoInfo note);
        void onEdit(VideoInfo note);
        void onDelete(VideoInfo note);
    }
}
