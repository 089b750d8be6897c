/*
 * Lets the user either keep a video's title or enter a new file name, and validates the name
 * before reporting it. newInstance packs title, name, page and the showName switch into the
 * arguments. onCreateView reads them, wires the two radio buttons, cancel and ensure, and either
 * locks the field on the title or opens it on the name with the keyboard raised after 300 ms. The
 * skipNextChange flag, shared with the text watcher, keeps text the code sets itself from being
 * validated. On ensure, a valid entry goes to OnQsvRenameListener.onRenamed, as null when the
 * title option is checked, and the dialog is dismissed.
 */
package com.iqiyi.amoeba.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class QsvRenameDialogFragment extends DialogFragment {

    private OnQsvRenameListener callback;

    private EditText editText;

    private TextView tipText;

    /**
     * Set true just before a setText from code; the watcher skips its checks for that one change
     * and then clears it. It starts true, so the initial text set in onCreateView is not
     * validated.
     */
    boolean skipNextChange = true;

    /**
     * The title, shown read-only when the title option is chosen.
     */
    private String title;

    /**
     * The file name, saved from the field when switching to the title so that switching back
     * restores what was typed.
     */
    private String name;

    /**
     * Page name for click tracking; when null, the radio handlers send no reports.
     */
    private String page;

    /**
     * When false, the dialog opens with the title option checked and the field locked.
     */
    private boolean showName;

    private RadioButton qsvTitleButton;

    private RadioButton fileNameButton;

    @SuppressLint("ValidFragment")

    public QsvRenameDialogFragment() {

    }

    public static QsvRenameDialogFragment newInstance(String title, String name,String page,boolean showName) {
        QsvRenameDialogFragment qsvRenameFragment = new QsvRenameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("name", name);
        bundle.putString("page", page);
        bundle.putBoolean("show", showName);
        qsvRenameFragment.setArguments(bundle);
        return qsvRenameFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //设置弹窗背景透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //去除弹窗头部
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = inflater.inflate(R.layout.layout_qsv_rename, container, false);

        editText = layout.findViewById(R.id.content);

        tipText = layout.findViewById(R.id.tip_text);

        editText.requestFocus();
        editText.setSelectAllOnFocus(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For user edits the tip shows only while the field is empty, and isTooLong toasts
                // on each edit while the text exceeds 256 characters.
                if (!skipNextChange) {
                    tipText.setVisibility(!TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
                    tipText.setText(getString(R.string.tip_rename_empty));
                    isTooLong(s.toString());
                }
                // Cleared after any change, so a single flag setting skips exactly one change.
                skipNextChange = false;
            }
        });

        title = getArguments().getString("title");
        name = getArguments().getString("name");
        page = getArguments().getString("page");
        showName = getArguments().getBoolean("show");

        qsvTitleButton = layout.findViewById(R.id.button_qsv_title);
        qsvTitleButton.setOnClickListener(v ->onQsvTitleClick(v));

        fileNameButton = layout.findViewById(R.id.button_file_name);
        fileNameButton.setOnClickListener(v -> onFileNameClick(v));

        // Title mode: check only marks the radio choice without running its click handler, so the
        // field is set and locked here directly.
        if(!showName){
            RadioGroup radioGroup = layout.findViewById(R.id.name_type);
            radioGroup.check(R.id.button_qsv_title);
            editText.setText(title);
            editText.setEnabled(false);
        }else{
            // Name mode: the name is preselected so typing replaces it.
            editText.setText(name);
            editText.selectAll();

            // 延迟弹起键盘
            new Timer().schedule(new TimerTask() {
                // Runs on the Timer's own thread after 300 ms and does nothing once getContext
                // returns null. toggleSoftInput flips the keyboard state rather than forcing it
                // shown.
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }

            }, 300);
        }

        View cancel = layout.findViewById(R.id.cancel);
        View ensure = layout.findViewById(R.id.ensure);
        cancel.setOnClickListener(v -> onCancelClick(v));
        ensure.setOnClickListener(v -> onEnsureClick(v));
        // Outside touches do not close the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        layout.bringToFront();
        return layout;
    }

    /**
     * Saves the current text as name before showing the title, so returning to the file name
     * option brings back the edit; skipNextChange keeps the title from being validated.
     */
    private void onQsvTitleClick(View v) {
        name = editText.getText().toString();
        skipNextChange = true;
        editText.setText(title);
        editText.setEnabled(false);

        if(page!=null){
            QosReporter.getInstance().postItemClick(page,"", TrackingKeys.tccd,TrackingKeys.rseatShowVideoName);
        }
    }


    /**
     * Restores the saved name and re-enables editing; the keyboard toggles after the same 300 ms
     * delay as at creation.
     */
    private void onFileNameClick(View v) {
        skipNextChange = true;
        editText.setText(name);
        editText.setEnabled(true);
        editText.requestFocus();
        // 延迟弹起键盘
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

        }, 300);

        if(page!=null) {
            QosReporter.getInstance().postItemClick(page, "", TrackingKeys.tccd, TrackingKeys.rseatShowFileName);
        }
    }

    /**
     * Notifies first, then closes the dialog window directly, bypassing this fragment's dismiss()
     * override.
     */
    private void onCancelClick(View v) {
        if (callback != null) {
            callback.onDismissed();
        }
        getDialog().dismiss();
    }

    /**
     * Checks run in order and stop at the first failure: an empty name returns silently, while
     * over-long names and forbidden characters toast. Because the field holds the title in title
     * mode, a 300-character title blocks ensure there too.
     */
    private void onEnsureClick(View v) {
        String newName = editText.getText().toString();
        if (TextUtils.isEmpty(newName) || isTooLong(newName) || hasInvalidChars(newName))
            return;
        if (callback != null) {
            if(qsvTitleButton.isChecked()) {
                // 点击的是qsv标题,则不重命名
                callback.onRenamed(null);
            }else {
                callback.onRenamed(editText.getText().toString());
            }
        }
        // Goes through the override below, so onDismissed follows onRenamed.
        dismiss();
    }

    /**
     * Closing through this method adds an onDismissed call after the fragment is removed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            callback.onDismissed();
        }
    }

    /**
     * Rejects names containing + * \ ? < > or /, with a toast when any is found.
     */
    private boolean hasInvalidChars(String name) {
        boolean invalid = name.contains("+") || name.contains("*") || name.contains("\\")
                || name.contains("?") || name.contains("<") || name.contains(">") || name.contains("/");
        if (invalid) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.tip_input_ignall_char, new Object[]{}));
        }
        return invalid;
    }

    private boolean isTooLong(String name) {
        // The limit is 256 characters: 256 passes, while 257 fails and toasts.
        boolean invalid = name.length() > 256;
        if (invalid) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.tip_input_over_max_length, new Object[]{}));
        }
        return invalid;
    }

    /**
     * Uses commitAllowingStateLoss, so showing after the host has saved its state does not throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void setCallback(OnQsvRenameListener listener) {
        callback = listener;
    }

    /**
     * onRenamed receives null when the title is kept; onDismissed comes on cancel and after every
     * dismiss().
     */
    public interface OnQsvRenameListener {

        void onDismissed();

        void onRenamed(String newName);
    }


}
