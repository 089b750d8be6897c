/*
 * Asks for a new file name, starting from the current one. It reports the name only when it
 * differs from the original, is non-empty, is at most 256 characters and has no forbidden
 * characters. newInstance stores the name in the arguments, and onCreateView loads it into a
 * preselected field, raises the keyboard after 300 ms and wires cancel and ensure. The text
 * watcher keeps a tip visible while the text is empty or equal to the original. OnRenameListener
 * gets onRenamed then onDismissed on success, or onDismissed alone on cancel.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RenameDialogFragment extends DialogFragment {

    private OnRenameListener callback;

    /**
     * The name passed to newInstance; an entry equal to it is rejected.
     */
    private String originalName;

    private EditText editText;

    private TextView tipText;

    /**
     * Starts true, so putting originalName into the field does not run the checks; cleared after
     * every change.
     */
    boolean skipNextChange = true;


    @SuppressLint("ValidFragment")

    public RenameDialogFragment() {

    }

    public static RenameDialogFragment newInstance(String name) {
        RenameDialogFragment renameFragment = new RenameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        renameFragment.setArguments(bundle);
        return renameFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //设置弹窗背景透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //去除弹窗头部
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = inflater.inflate(R.layout.layout_file_rename, container, false);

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
                if (!skipNextChange) {
                    // The tip stays visible for an empty or unchanged name, and its text follows
                    // the case: empty gets the empty-name message, unchanged gets the same-name
                    // message. E.g. retyping the original "a.mp4" shows the same-name tip.
                    tipText.setVisibility((!originalName.equals(s.toString()) && !TextUtils.isEmpty(s.toString())) ? View.GONE : View.VISIBLE);
                    tipText.setText(getString(TextUtils.isEmpty(s.toString()) ? R.string.tip_rename_empty : R.string.tip_rename_same));
                    isTooLong(s.toString());
                }
                skipNextChange = false;
            }
        });

        // Read before setText because the watcher compares against it; it needs the arguments from
        // newInstance.
        originalName = getArguments().getCharSequence("name").toString();
        editText.setText(originalName);
        editText.selectAll();

        // 延迟弹起键盘
        new Timer().schedule(new TimerTask() {
            // Runs on the Timer's own thread after 300 ms and does nothing once getContext returns
            // null. toggleSoftInput flips the keyboard state rather than forcing it shown.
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

        View cancel = layout.findViewById(R.id.cancel);
        View ensure = layout.findViewById(R.id.ensure);
        cancel.setOnClickListener(v -> onCancelClick(v));
        ensure.setOnClickListener(v -> onEnsureClick(v));
        getDialog().setCanceledOnTouchOutside(false);
        layout.bringToFront();
        return layout;
    }

    /**
     * Notifies, then closes the dialog window directly instead of this fragment's dismiss(), so
     * onDismissed fires once on this path.
     */
    private void onCancelClick(View v) {
        if (callback != null) {
            callback.onDismissed();
        }
        getDialog().dismiss();
    }

    /**
     * Unchanged or empty names are rejected silently, while over-long names and forbidden
     * characters toast. Only a passing name reaches onRenamed, followed by dismiss() and its
     * onDismissed.
     */
    private void onEnsureClick(View v) {
        String newName = editText.getText().toString();
        if (newName.equals(originalName) || TextUtils.isEmpty(newName) || isTooLong(newName) || hasInvalidChars(newName))
            return;
        if (!hasInvalidChars(newName)) {
            if (callback != null) {
                callback.onRenamed(editText.getText().toString());
            }
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            callback.onDismissed();
        }
    }

    /**
     * The forbidden characters are + * \ ? < > and /; any one rejects the name with a toast.
     */
    private boolean hasInvalidChars(String name) {
        boolean invalid = name.contains("+") || name.contains("*") || name.contains("\\")
                || name.contains("?") || name.contains("<") || name.contains(">") || name.contains("/");
        if (invalid) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.tip_input_ignall_char, new Object[]{""}));
        }
        return invalid;
    }

    /**
     * Names longer than 256 characters are rejected, and the limit is passed to the message as its
     * format argument.
     */
    private boolean isTooLong(String name) {
        boolean invalid = name.length() > 256;
        if (invalid) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.tip_input_over_max_length, new Object[]{String.valueOf(256)}));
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

    public void setCallback(OnRenameListener listener) {
        callback = listener;
    }

    /**
     * onRenamed gets a changed, validated name; onDismissed follows on both the cancel and the
     * success path.
     */
    public interface OnRenameListener {

        void onDismissed();

        void onRenamed(String newName);
    }
}
