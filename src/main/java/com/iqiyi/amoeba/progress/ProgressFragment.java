/*
 * Shows transfer progress in a dialog: totals for count, size, speed and remaining time, a
 * progress bar, and a per-file list drawn by ProgressAdapter. Callers push state with updateState,
 * or with applyState before the view exists. updateFileSize and updateFileStatus go straight to
 * the adapter, so they need onCreateView to have run. Fold, stop, close and back actions post
 * tracking events and are passed to a ProgressListener set with setListener. Folding needs overlay
 * permission on Android M and above, which is requested through system settings and rechecked in
 * onActivityResult. Tapping a file opens it in an image viewer, the player, an installed app or a
 * system viewer, and on return onResume asks the listener to unfold the panel again.
 */
package com.iqiyi.amoeba.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.MimeTypeUtil;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 传输进度界面。（详细）
 */
public class ProgressFragment extends BaseDialogFragment implements ProgressAdapter.OnPreviewClickListener {
    // final data
    private static final String TAG = "AMB_TRANS_ProgressFragment";
    /**
     * These request codes tell results apart in onActivityResult: the first is for the overlay
     * permission settings screen, and the second is shared by every preview launch (image, player,
     * app and the generic viewer).
     */
    private static final int REQUEST_CODE_OVERLAY = 0x110;
    private static final int REQUEST_CODE_PLAYER = 0x111;

    // dynamic data
    private List<ResourceData> items = new ArrayList<>();
    /**
     * These hold the latest totals stored by applyState, and refreshUi passes them to showStats,
     * so a redraw after view creation shows the last state that was pushed.
     */
    private int doneCount;
    private int totalCount;
    private long doneSize;
    private long totalSize;
    private int speed;
    private int progress;
    /**
     * This is set by applyState or onTransmitResult. When it is true, refreshUi disables the stop
     * button and hides the speed and remaining-time texts.
     */
    private boolean finished = false;
    /**
     * This is the per-file status map for the adapter. It is kept by reference, and it is null
     * until applyState is called.
     */
    private HashMap<String, TransferStatus> statusMap = null;

    // widgets
    private ViewGroup progressSection;
    private TextView speedText;
    private TextView sizeText;
    private TextView countText;
    private TextView remainText;
    private ProgressBar progressBar;
    private ProgressAdapter adapter;
    private TextView stopButton;
    // control data
    private boolean needsReset = false;
    /**
     * This receives every panel action. Each call site checks it for null, so without a listener
     * the buttons and the back key only record tracking events.
     */
    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog runs, so that getTheme there returns
        // the progress dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Progress);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press is overridden without calling the default, so the dialog does not dismiss
        // itself. Instead the key is recorded and turned into requestStop(true).
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                PrefsHolder.getInstance().setS4(TrackingKeys.progressBack);
                if (listener != null) {
                    listener.requestStop(true);
                }
            }
        };
    }

    @Override
    public void onResume() {
        AlogLogger.debug(TAG, "onResume, " + ActivityHolder.getInstance().getActivity()
                + ", needReset is " + needsReset + ", mListener is" + listener);
        super.onResume();
        // needsReset is set when a preview activity returns, or when the player is opened from
        // inside PlayerActivity. It is cleared before the listener is called, so one return sends
        // one unfold request.
        if (needsReset) {
            needsReset = false;
            if (listener != null) {
                listener.setPanelState(ProgressListener.PanelState.UNFOLDED);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        AlogLogger.info(TAG, "onCreateView, " + ActivityHolder.getInstance().getActivity());
        View layout = inflater.inflate(R.layout.fragment_progress, container, false);
        progressSection = layout.findViewById(R.id.progress_section);
        speedText = layout.findViewById(R.id.tv_file_speed);
        countText = layout.findViewById(R.id.tv_file_count);
        remainText = layout.findViewById(R.id.tv_time_remain);
        sizeText = layout.findViewById(R.id.tv_file_size);
        progressBar = layout.findViewById(R.id.transfer_progress_bar);
        stopButton = layout.findViewById(R.id.btn_stop_receiving);
        RecyclerView recyclerView = layout.findViewById(R.id.progress_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same items list instance that applyState clears and refills, along
        // with the current statusMap.
        adapter = new ProgressAdapter(getContext(), items, statusMap);
        adapter.setPreviewListener(this);
        recyclerView.setAdapter(adapter);
        // This draws any state that was applied before the view existed, for example through
        // applyState.
        refreshUi();

        layout.findViewById(R.id.btn_fold).setOnClickListener(this::onFoldClick);
        stopButton.setOnClickListener(this::onStopClick);
        layout.findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);
        return layout;
    }

    private void onFoldClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(),
                getPageTag(), TrackingKeys.jinduShouqi);
        if (listener != null) {
            // If overlay permission is missing, the user is asked first and the panel stays
            // unfolded. The answer comes back through onActivityResult.
            if (canDrawOverlays()) {
                listener.setPanelState(ProgressListener.PanelState.FOLDED);
            } else {
                showPermissionDialog();
            }
        }
    }

    private void onStopClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(),
                getPageTag(), TrackingKeys.jinduTingz);
        if (listener != null) {
            // Passing false keeps the panel open after stopping, while close and back pass true.
            listener.requestStop(false);
        }
    }

    private void onCloseClick(View view) {
        QosReporter.getInstance().postItemClick(getPageName(), getDefaultPageTag(),
                getPageTag(), TrackingKeys.jinduGuanbi);
        if (listener != null) {
            listener.requestStop(true);
        }
    }

    /**
     * This uses the views from onCreateView without null checks. A finished transfer is drawn blue
     * only when progress equals 100; otherwise it uses grey and the disabled bar, so finishing at
     * 73 shows grey. A running transfer always gets the active look back.
     */
    private void refreshUi() {
        if (finished) {
            progressSection.setBackgroundColor(progress == 100 ? getActivity().getResources()
                    .getColor(R.color.color_blue) : getActivity().getResources()
                    .getColor(R.color.progress_background_color_grey));
            progressBar.setProgressDrawable(progress == 100 ? getActivity().getResources()
                    .getDrawable(R.drawable.progress_bar_horizontal) : getActivity().getResources()
                    .getDrawable(R.drawable.progress_bar_horizontal_disabled));
            stopButton.setEnabled(false);
            speedText.setVisibility(View.GONE);
            remainText.setVisibility(View.GONE);
        } else {
            progressSection.setBackgroundColor(getActivity().getResources().getColor(R.color.color_blue));
            progressBar.setProgressDrawable(getActivity().getResources()
                    .getDrawable(R.drawable.progress_bar_horizontal));
            stopButton.setEnabled(true);
            speedText.setVisibility(View.VISIBLE);
            remainText.setVisibility(View.VISIBLE);
        }
        showStats(doneCount, totalCount, doneSize, totalSize, speed, progress);
        adapter.reload(items, statusMap);
    }

    private void showPermissionDialog() {
        AmobaDialog dialog = new AmobaDialog();
        dialog.setTitle(getString(R.string.suspension_permission_dialog_title))
                .setMessage(getString(R.string.suspension_permission_dialog_message))
                .setPositiveButton(getString(R.string.suspension_permission_dialog_positive),
                        this::onPermissionDialogConfirm)
                .setNegativeButton(getString(R.string.suspension_permission_dialog_negative), null)
                .show(((BaseActivity) getContext()).getSupportFragmentManager(),
                        "ShowSuspensionPermissionDialog");
    }

    private void onPermissionDialogConfirm() {
        requestOverlayPermission();
    }

    /**
     * This stores the state and then redraws, so it must run after onCreateView. Use applyState
     * alone to store state without touching the views.
     */
    public void updateState(List<ResourceData> list, HashMap<String, TransferStatus> map,
            boolean finished, int doneCount, int totalCount, long doneSize, long totalSize,
            int speed, int progress) {
        applyState(list,map,finished, doneCount,  totalCount,  doneSize,  totalSize,
         speed,  progress);
        refreshUi();
    }

    public void applyState(List<ResourceData> list, HashMap<String, TransferStatus> map,
                          boolean finished, int doneCount, int totalCount, long doneSize, long totalSize,
                          int speed, int progress) {
        // This only assigns fields and touches no views, so it can run before onCreateView. The
        // next refreshUi then shows the values.
        this.finished = finished;
        this.doneCount = doneCount;
        this.totalCount = totalCount;
        this.doneSize = doneSize;
        this.totalSize = totalSize;
        this.speed = speed;
        this.progress = progress;
        this.statusMap = map;
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same instance. A null list leaves it empty.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    /**
     * This updates only the matching row by path. The total figures and the bar are not redrawn.
     */
    public void updateFileSize(String path, long size) {
        adapter.updateProgress(path, size);
    }

    public void updateFileStatus(String path, TransferStatus status) {
        adapter.updateStatus(path, status);
    }

    /**
     * This fills the string resources with formatted values. The remaining time comes from
     * StreamUtils.formatDuration using totalSize, doneSize and speed.
     */
    public void showStats(int doneCount, int totalCount, long doneSize, long totalSize,
            int speed, int progress) {
        speedText.setText(getString(R.string.transmit_file_speed,
                MediaFileUtils.formatFileSize(speed)));
        countText.setText(getString(R.string.transmit_file_count, doneCount, totalCount));
        sizeText.setText(getString(R.string.transmit_file_size,
                MediaFileUtils.formatFileSize(doneSize), MediaFileUtils.formatFileSize(totalSize)));
        remainText.setText(getString(R.string.transmit_time_remain,
                StreamUtils.formatDuration(getContext(), totalSize, doneSize, speed)));
        // The bar value is posted to the bar's message queue, so it is applied later on the UI
        // thread rather than immediately.
        progressBar.post(() -> setProgressValue(progress));
    }

    private void setProgressValue(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * This only refreshes thumbnails in the adapter. The items list and statuses stay as they are.
     */
    public void setItems(List<ResourceData> items) {
        adapter.refreshThumbs(items);
    }

    /**
     * Marks the transfer as finished and shows the result on the UI thread.
     */
    public void onTransmitResult(final EventListener2.ResourceResult2 result) {
        // The flag is set first, so the next refreshUi shows the finished look even when nothing
        // is drawn here. Drawing is scheduled only when isAdded() is true and an activity is
        // still reachable.
        finished = true;
        if (isAdded()) {
            final Context context = getContext();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showResult(context, result));
            }
        }
    }

    /**
     * Unlike refreshUi, the colour is chosen from the result and not from progress: success gives
     * blue with the normal bar, and any other result gives grey with the disabled bar. The button
     * and text changes still run when context is null.
     */
    private void showResult(Context context, EventListener2.ResourceResult2 result) {
        if (context != null) {
            progressSection.setBackgroundColor(
                    result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS ? context
                            .getResources().getColor(R.color.color_blue) : context.getResources()
                            .getColor(R.color.progress_background_color_grey));
            progressBar.setProgressDrawable(
                    result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS ? context
                            .getResources().getDrawable(R.drawable.progress_bar_horizontal) : context
                            .getResources()
                            .getDrawable(R.drawable.progress_bar_horizontal_disabled));
        }
        stopButton.setEnabled(false);
        speedText.setVisibility(View.GONE);
        remainText.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY:
                // Permission is checked again on return because the user may leave settings
                // without granting it. If it is still denied, the explanation dialog is shown
                // again.
                if (canDrawOverlays()) {
                    if (listener != null) {
                        listener.setPanelState(ProgressListener.PanelState.FOLDED);
                    }
                } else {
                    showPermissionDialog();
                }
                break;
            case REQUEST_CODE_PLAYER:
                // This falls through to default, so after needsReset is set the superclass also
                // receives the result.
                needsReset = true;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Below API 23 there is no runtime overlay check, so true is returned.
     */
    private boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(getContext());
        } else {
            return true;
        }
    }

    /**
     * This opens the system overlay settings page for this package. Below M nothing is started,
     * which matches canDrawOverlays returning true there.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(i, REQUEST_CODE_OVERLAY);
        }
    }

    @Override
    public String getPageName() {
        return TrackingKeys.pop;
    }

    @Override
    public String getPageTag() {
        return TrackingKeys.jindu;
    }

    /**
     * The action depends on data.type: "image" opens the pager, "video" or "audio" goes to the
     * player, "app" launches or opens an APK, and any other type goes to openFile.
     */
    @Override
    public void onPreviewClick(ResourceData data) {
        if (StringUtil.isEqual(data.type, "image")) {
            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
            intent.putExtra("from", 103);
            intent.putExtra("file_path", data.pathName);
            intent.putExtra("file_name", data.pathName);
            intent.putExtra("checkboxVisuable", false);
            startActivityForResult(intent, REQUEST_CODE_PLAYER);
        } else if (StringUtil.isEqual(data.type, "video")
                || StringUtil.isEqual(data.type, "audio")) {
            Activity activity = getActivity();
            // In picture-in-picture mode (O and above), the running player is told to switch to
            // this file through a local broadcast instead of starting a new activity.
            boolean inPipMode =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PlayerActivity.isInPipMode();
            if (inPipMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent("broad_cast_switch_video");
                    intent.putExtra("file_path", data.pathName);
                    intent.putExtra("from", 103);
                    intent.putExtra("intentFromNotice", false);
                    if (activity != null) {
                        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                                .sendBroadcast(intent);
                    }
                }
            } else {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra("file_path", data.pathName);
                intent.putExtra("from", 103);
                intent.putExtra("file_name", data.displayName);
                intent.putExtra("intentFromNotice", false);
                // When the host is already PlayerActivity, the player starts without a result
                // request. In that case needsReset is set and the listener is told directly, but
                // only when a listener exists.
                if (getActivity() instanceof PlayerActivity) {
                    if (listener != null) {
                        needsReset = true;
                        listener.onPlayerOpened();
                    }
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, REQUEST_CODE_PLAYER);
                }
            }
        } else if (StringUtil.isEqual(data.type, "app")) {
            // For an installed APK, the package name is read from the archive and its launch
            // intent is started; if there is no launch intent, nothing opens. An APK that is not
            // installed goes to openFile.
            if (MediaFileUtils.isApkInstalled(getContext(), data.pathName)) {
                PackageManager pm = getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(data.pathName,
                        PackageManager.GET_ACTIVITIES);
                String packageName = info.applicationInfo.packageName;
                Intent intent = getContext().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_PLAYER);
                }
            } else {
                openFile(data.pathName);
            }
        } else {
            openFile(data.pathName);
        }
    }

    /**
     * From N on, the file is shared through a FileProvider content URI under the package name plus
     * ".provider", and FileUtils2.grantUriPermissions is applied to the intent. Earlier versions
     * use a file URI.
     */
    private void openFile(String filePathVal) {
        File file = new File(filePathVal);
        Intent openIntent = new Intent();
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.setAction(Intent.ACTION_VIEW);
        // The MIME type comes from the file path, so the chosen viewer depends on the extension.
        String type = MimeTypeUtil.getMimeType(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uriForFile = FileProvider
                    .getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
            openIntent.setDataAndType(uriForFile, type);
            FileUtils2.grantUriPermissions(getContext(), uriForFile, openIntent);
        } else {
            openIntent.setDataAndType(Uri.fromFile(file), type);
        }
        startActivityForResult(openIntent, REQUEST_CODE_PLAYER);
    }
}
