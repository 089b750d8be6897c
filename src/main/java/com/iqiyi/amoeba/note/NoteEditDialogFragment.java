/*
 * Dialog for writing a note's title and content, prefilled from the arguments that newInstance
 * stores. Save is enabled only while at least one of the two fields has text, kept current by one
 * text watcher per field. A save tap or save() passes both strings to the callback and dismisses
 * only when onSave returns true. Cancel reports to the callback and always dismisses, and every
 * dismissal ends in onClosed. A key listener records a back press in backPressed without consuming
 * the event. The window is resized in onStart to full screen width and 260 dp tall, pinned to the
 * bottom.
 */
package com.iqiyi.amoeba.note;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.player.R;

public class NoteEditDialogFragment extends androidx.fragment.app.DialogFragment {
    private TextView contentView;
    private TextView titleView;
    private TextView saveButton;
    private NoteEditCallback callback;
    /**
     * Only the key listener sets this, and nothing in this class resets it, so it stays true after
     * the first back press.
     */
    public boolean backPressed = false;

    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                backPressed = true;
            }
            // Returning false leaves the back key to the dialog's own handling, so it still
            // dismisses.
            return false;
        }
    };

    @SuppressLint("ValidFragment")
    public NoteEditDialogFragment() {
    }

    /**
     * Null title or content is stored as an empty string, so the arguments always hold both keys.
     */
    public static NoteEditDialogFragment newInstance(String title, String content) {
        NoteEditDialogFragment fragment = new NoteEditDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("content", content == null ? "" : content);
        bundle.putString("title", title == null ? "" : title);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, R.style.fragment_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_play_note_edit_dialog, container, false);

        contentView = (TextView) view.findViewById(R.id.content);
        titleView = (TextView) view.findViewById(R.id.title);
        saveButton = (TextView) view.findViewById(R.id.ensure);

        // The casts hold because newInstance stores both values with putString.
        String title = (String) getArguments().getCharSequence("title");
        String content = (String) getArguments().getCharSequence("content");
        // With both values empty the fields stay blank and save starts disabled; if either has
        // text, both fields are filled and save starts enabled.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            setSaveEnabled(false);
        } else {
            contentView.setText(content);
            titleView.setText(title);
            setSaveEnabled(true);
        }
        getDialog().setOnKeyListener(keyListener);


        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save follows the rule that at least one field is non-empty; with empty content,
                // typing "a" in the title enables save and erasing it disables it again.
                if (TextUtils.isEmpty(contentView.getText())) {
                    if (s.toString().isEmpty()) {
                        setSaveEnabled(false);
                    } else {
                        setSaveEnabled(true);
                    }
                } else {
                    setSaveEnabled(true);
                }
            }
        });
        contentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the title watcher with the two fields swapped, so the rule holds
                // whichever field changes.
                if (TextUtils.isEmpty(titleView.getText())) {
                    if (s.toString().isEmpty()) {
                        setSaveEnabled(false);
                    } else {
                        setSaveEnabled(true);
                    }
                } else {
                    setSaveEnabled(true);
                }
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        saveButton.setOnClickListener(this::onSaveClick);

        // The show event is reported each time the view is created.
        QosReporter.getInstance().postItemShow(TrackingKeys.bfq, "", TrackingKeys.videoNote);

        return view;
    }

    private void onCancelClick(View view) {
        // The cancel callback and its report need a callback, but the dialog is dismissed either
        // way.
        if(callback != null) {
            callback.onCancel();
            QosReporter.getInstance().postItemClick(TrackingKeys.bfq, "", TrackingKeys.videoNote, TrackingKeys.videoNoteCancel);
        }
        getDialog().dismiss();
    }

    private void onSaveClick(View view) {
        // With no callback, or when onSave returns false, the dialog stays open and nothing is
        // reported.
        if (callback != null && callback.onSave(titleView.getText().toString(), contentView.getText().toString())) {
            QosReporter.getInstance().postItemClick(TrackingKeys.bfq, "", TrackingKeys.videoNote, TrackingKeys.videoNoteDone);
            getDialog().dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard request is posted on the title field with a 500 ms delay, after the view
        // exists.
        titleView.postDelayed(this::showKeyboard, 500);
    }

    private void showKeyboard() {
        InputUtils.showKeyboard(getActivity(), titleView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.width = ScreenUtil.getScreenWidth(getContext());
        // The height is 260 dp turned into pixels for the current screen density.
        params.height = ScreenUtil.dipToPx(getContext(), 260);
        params.gravity = Gravity.BOTTOM;

        getDialog().getWindow().setAttributes(params);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, whether from cancel, save or back.
        if (callback != null) {
            callback.onClosed();
        }
    }

    private void setSaveEnabled(boolean enable) {
        saveButton.setEnabled(enable);
        // A disabled save button is also greyed out by switching to the divider colour.
        saveButton.setTextColor(getResources().getColor(enable ? R.color.text_color_dark_grey: R.color.divider_gray));

    }

    /** The editor is on screen. */
    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Callers outside the dialog can save through this; it works like the save tap but also logs
     * the title and content.
     */
    public void save() {
        if (callback != null && callback.onSave(titleView.getText().toString(), contentView.getText().toString())) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "dialog save, title: " + titleView.getText().toString() + ", content: " + contentView.getText().toString());
            QosReporter.getInstance().postItemClick(TrackingKeys.bfq, "", TrackingKeys.videoNote, TrackingKeys.videoNoteDone);
            getDialog().dismiss();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // This replaces the usual show with an add that allows state loss, so it does not throw
        // after the activity's state has been saved.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public void setCallback(NoteEditCallback callback) {
        this.callback = callback;
    }

    public interface NoteEditCallback {
        void onCancel();
        /**
         * A true return tells the dialog to dismiss; false keeps it open for further editing.
         */
        boolean onSave(String title, String Content);
        void onClosed();
    }
}
