/*
 * Shows a small dialog for typing a chat message of fewer than 16 characters, prefilled from the
 * stored preference, and reports the result through ChatDialogListener. newInstance keeps the
 * listener on the instance and puts noFiles in the arguments, which onCreate reads back before
 * onCreateView uses it to pick the title, hint, cancel text and send rules. Both buttons report a
 * click to QosReporter, set submitted and dismiss. onDismiss then calls onCancel only when the
 * dialog closed some other way, such as back press or an outside touch.
 */
package com.iqiyi.amoeba.send;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.wlanplay.R;

/**
 * A dialog fragment to input a short chat message.
 */
public class ChatDialogFragment extends BaseDialogFragment {

    /**
     * Read from the arguments in onCreate; when true an empty field keeps the send button
     * disabled, no hint is shown and message-specific title and cancel text are used.
     */
    private boolean noFiles;
    private ChatDialogListener listener;
    private TextView positiveButton;
    private TextView contentView;
    /**
     * Package-visible switch that decides whether the negative button forwards onCancel to the
     * listener.
     */
    boolean saveEnabled = true;
    /**
     * Lets onDismiss tell a button close apart from a back press or outside touch.
     */
    private boolean submitted = false;

    public static ChatDialogFragment newInstance(boolean noFiles, ChatDialogListener listener) {
        ChatDialogFragment fragment = new ChatDialogFragment();
        // The listener lives only on this instance, so every call site checks it for null.
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean("noFiles", noFiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            noFiles = args.getBoolean("noFiles");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, so this runs
        // before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View sendChatPopup = inflater.inflate(R.layout.dialog_fragment_send_chat, container, false);

        TextView titleText = sendChatPopup.findViewById(R.id.notification_message);
        titleText.setText(noFiles ? R.string.transfer_message_title : R.string.transfer_chat_title);
        contentView = sendChatPopup.findViewById(R.id.chat_content);
        contentView.setHint(noFiles ? "" : getString(R.string.transfer_chat_hint));
        final View errorView = sendChatPopup.findViewById(R.id.chat_content_error);
        contentView.setText(AppPreferences.getInstance().getChatMessage());
        positiveButton = sendChatPopup.findViewById(R.id.positive_button);
        // When noFiles, the button starts disabled unless the stored message has non-blank text;
        // otherwise it always starts enabled.
        positiveButton.setEnabled(!noFiles || !StringUtil.isBlank(AppPreferences.getInstance().getChatMessage()));
        TextView negativeButton = sendChatPopup.findViewById(R.id.negative_button);
        negativeButton.setText(noFiles ? R.string.transfer_message_cancel : R.string.transfer_chat_no_write);
        contentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // At 16 or more characters the error shows and sending is blocked; e.g. 15
                // characters hide the error and give the button its normal state.
                if (s.length() >= 16) {
                    errorView.setVisibility(View.VISIBLE);
                    positiveButton.setEnabled(false);
                } else {
                    errorView.setVisibility(View.INVISIBLE);
                    // With noFiles an empty field disables sending; e.g. noFiles true and length 0
                    // gives a disabled button, length 3 an enabled one.
                    positiveButton.setEnabled(!noFiles || s.length() != 0);
                }
            }
        });
        positiveButton.setOnClickListener(view -> onPositiveClick(view));
        negativeButton.setOnClickListener(view -> onNegativeClick(view));
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        return sendChatPopup;
    }

    private void onPositiveClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(), getPageTag(),
                TrackingKeys.fasongltAccept);
        if (null != listener) {
            listener.onSubmit(contentView.getText().toString());
        }
        // Set before dismiss() because dismiss leads to onDismiss, which reads this flag.
        submitted = true;
        dismiss();
    }

    private void onNegativeClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(), getPageTag(),
                TrackingKeys.fasongltCancel);
        // onCancel is forwarded here only when saving is enabled, files are present and a listener
        // exists.
        if (saveEnabled && !noFiles && null != listener) {
            listener.onCancel(noFiles);
        }
        submitted = true;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached with submitted false only when neither button closed the dialog.
        if (!submitted && null != listener) {
            listener.onCancel(noFiles);
            submitted = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss shows the dialog even after the host has saved its state, where
        // commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public String getPageName() {
        return TrackingKeys.pop;
    }

    @Override
    public String getPageTag() {
        return TrackingKeys.fasonglt;
    }

    public interface ChatDialogListener {
        void onSubmit(String content);

        void onCancel(boolean noFiles);
    }
}
