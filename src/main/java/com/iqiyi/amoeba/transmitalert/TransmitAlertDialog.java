/*
 * Dialog about a transfer from another device, with two modes chosen by whether the file list is
 * empty. With files, it receives: it shows the sender, an optional chat message, the file count
 * and total size, and a collapsible file list. Its accept and decline buttons report a click, call
 * the callback and dismiss, and back or an outside touch can't close it. With no files, it shows
 * the sender's message and one button that only dismisses, and it can be cancelled. newInstance
 * packs the values into arguments that onCreate reads back.
 */
package com.iqiyi.amoeba.transmitalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;

public class TransmitAlertDialog extends BaseDialogFragment {

    private String senderName;
    private String chatMessage;
    private int fileCount;
    private long totalSize;
    /**
     * Passed through putParcelableArrayList, so TransmitItem has to be Parcelable.
     */
    private ArrayList<TransmitItem> files;

    /**
     * Created only in receive mode, which is also the only mode where the fold button gets a click
     * listener.
     */
    private TransmitAlertAdapter fileAdapter;

    /**
     * True when the file list is empty, which switches the dialog to the single-button message
     * mode.
     */
    private boolean isSending;
    /**
     * Kept only in this field and not in the arguments, so a fragment the framework recreates from
     * its arguments has it null; the click handlers check for that.
     */
    private TransmitAlertCallback listener;

    public interface TransmitAlertCallback {

        /****
         * 点击确定
         */
        void onPositive();

        /****
         * 点击取消
         */
        void onNegative();
    }

    /**
     * The argument keys here must match the ones read back in onCreate.
     */
    public static TransmitAlertDialog newInstance(String fromName, int fileCount, long totalSize,
                                                  ArrayList<TransmitItem> files, String chatMessage,TransmitAlertCallback listener) {
        TransmitAlertDialog fragment = new TransmitAlertDialog();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("fromName", fromName);
        args.putInt("count", fileCount);
        args.putLong("totalSize", totalSize);
        args.putParcelableArrayList("resourceList", files);
        args.putString("chatMessage", chatMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            senderName = args.getString("fromName");
            fileCount = args.getInt("count");
            totalSize = args.getLong("totalSize");
            files = args.getParcelableArrayList("resourceList");
            chatMessage = args.getString("chatMessage");
            // The mode is fixed once, here, and every visibility choice in onCreateView follows
            // from it.
            isSending = CollectionUtils.isEmpty(files);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before content is added to the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = inflater.inflate(R.layout.dialog_fragment_transmit_alert, container, false);

        TextView tvSender = (TextView) contentView.findViewById(R.id.tv_sender);
        // Both modes format senderName into a different string resource.
        String senderTip = getString(isSending ? R.string.alert_message_from_sender : R.string.alert_receive_from_sender, senderName);
        tvSender.setText(senderTip);
        // A blank chat message hides its line completely instead of showing an empty label.
        if (StringUtil.isBlank(chatMessage)){
            contentView.findViewById(R.id.tv_chat_content).setVisibility(View.GONE);
        }else{
            TextView tvChatContent = (TextView) contentView.findViewById(R.id.tv_chat_content);
            tvChatContent.setText(getString(R.string.transfer_chat, chatMessage));
        }
        RecyclerView rvFiles = (RecyclerView) contentView.findViewById(R.id.rv_files);
        TextView fileCountTip = (TextView) contentView.findViewById(R.id.notification_message);
        ImageView ivFold = (ImageView) contentView.findViewById(R.id.btn_fold);

        TextView tvCancel = (TextView) contentView.findViewById(R.id.negative_button);
        TextView tvOk = (TextView) contentView.findViewById(R.id.positive_button);

        TextView btnSend = (TextView) contentView.findViewById(R.id.btn_ok);

        // The divider, the accept and decline buttons, the list, the count line and the fold
        // button appear only in receive mode; the send button appears only in message mode.
        contentView.findViewById(R.id.divider_horizontal).setVisibility(isSending?View.GONE:View.VISIBLE);
        tvOk.setVisibility(isSending ? View.GONE : View.VISIBLE);
        tvCancel.setVisibility(isSending ? View.GONE : View.VISIBLE);
        rvFiles.setVisibility(isSending ? View.GONE : View.VISIBLE);
        fileCountTip.setVisibility(isSending ? View.GONE : View.VISIBLE);
        ivFold.setVisibility(isSending ? View.GONE : View.VISIBLE);
        btnSend.setVisibility(isSending ? View.VISIBLE : View.GONE);

        if (isSending){
            btnSend.setOnClickListener(this::onOkClicked);
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }else {
            // getQuantityString picks the plural form from fileCount, then fills the placeholders
            // with fileCount and the formatted totalSize.
            fileCountTip.setText(getResources().getQuantityString(R.plurals.alert_receive_file_info, fileCount, fileCount, MediaFileUtils.formatFileSize(totalSize)));

            rvFiles.setLayoutManager(new LinearLayoutManager(getContext()));
            fileAdapter = new TransmitAlertAdapter(getContext(), files);
            rvFiles.setAdapter(fileAdapter);
            // With one file or none, the collapsed list already shows everything, so the fold
            // button is hidden.
            if (CollectionUtils.size(files) > 1) {
                ivFold.setOnClickListener(v -> onFoldClicked(ivFold, v));
            } else {
                ivFold.setVisibility(View.GONE);
            }
            tvOk.setOnClickListener(this::onPositiveClicked);
            tvCancel.setOnClickListener(this::onNegativeClicked);
            // Receive mode can't be cancelled, so it closes only through the accept or decline
            // handlers.
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return contentView;
    }

    private void onOkClicked(View v){
        dismiss();
    }
    private void onFoldClicked(ImageView ivFold, View v) {
        fileAdapter.toggleCollapsed();
        // Reads the state after the toggle: a down arrow while collapsed, an up arrow while
        // expanded.
        ivFold.setImageResource(fileAdapter.isCollapsed() ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
    }

    /**
     * Order: report the click, notify the listener, then dismiss.
     */
    private void onPositiveClicked(View v) {
        // send qos post
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(), getPageTag(), TrackingKeys.jieshoutzJies);
        if (listener != null){
            listener.onPositive();
        }
        dismiss();
    }

    private void onNegativeClicked(View v) {
        // 点击取消
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(), getPageTag(), TrackingKeys.jieshoutzJujue);
        if (listener != null) {
            listener.onNegative();
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the window's default background so only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Unlike the default show, this commits with commitAllowingStateLoss, so a call made after
        // the host's state is saved doesn't throw; the added fragment may then be missing after a
        // state restore.
        FragmentTransaction ft = manager.beginTransaction();
        // 添加当前Fragment到此FragmentTransaction
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public String getPageName() {
        return TrackingKeys.pop;
    }

    @Override
    public String getPageTag() {
        return TrackingKeys.jieshoutz;
    }
}
