/*
 * Shows the files that a nearby device shares, and lets the user play media from it or download a
 * selection. onCreate reads the device id, IP and flags from the intent and calls loadDevice,
 * which starts a one-second polling timer and asks AmoebaClient for the device's files by id or by
 * IP. The answer comes back through the EventListener2 callback onDeviceInfo, which groups the
 * items by media type and posts them to the adapter on the UI thread. The isLoading flag is shared
 * by the timer, the callbacks and loadDevice, and it decides whether the timer ends the load as
 * empty. Downloads go through ResourceDownloadManager in a background task, and leaving the page
 * either exits directly or, while a transfer runs, goes through a confirm dialog first.
 */
package com.iqiyi.amoeba.sharezone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.lifecycle.ResourceDownloadManager;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sharezone.adapter.ShareDeviceTypeAdapter;
import com.iqiyi.amoeba.sharezone.adapter.ShareFileAdapter;
import com.iqiyi.amoeba.sharezone.model.ShareGroup;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 对端设备文件列表页面
 */
public class DeviceShareListActivity extends BaseActivity implements EventListener2 {
    /**
     * Stays true until runDownloadTasks first calls ResourceDownloadManager.start().
     * stopDownloadAndExit reads it so that stop() is called only when start() ran on this page.
     */
    boolean needDownloadInit = true;
    /**
     * Set when a load begins and cleared by the polling timeout, a queryFileNearby state change, or
     * when results or an empty share list are shown. While set, loadDevice refuses to start
     * another load.
     */
    private boolean isLoading;
    /**
     * Read from the intent extra "id". When it is set, files are queried with queryFileNearby.
     * When it is null, loadDevice falls back to deviceIp, and if both are empty loadDevice shows
     * the failure view at once.
     */
    private String deviceId;
    private String deviceIp;
    /**
     * From the "hms" extra. When true, the polling timeout is doubled from about 20 ticks to about
     * 40.
     */
    private boolean isHms;
    /**
     * Chooses the tip text on the empty and failure views: not-in-LAN when the page was opened
     * from the scanner, connect-failed otherwise.
     */
    private boolean fromScanner = false;
    private TextView downloadButton;
    private ShareDeviceTypeAdapter adapter;
    private View loadingView;
    private View emptyView;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_files);
        TextView tvRight = (TextView) findViewById(R.id.tv_action);
        TextView pageTitle = (TextView) findViewById(R.id.tv_page_title);
        tvRight.setVisibility(View.GONE);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty);
        contentView = findViewById(R.id.content);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.color_blue);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyler);
        // Pull-to-refresh reloads with needRetry false, so connectDevice is not called again.
        refreshLayout.setOnRefreshListener(this::refreshDevice);
        downloadButton = findViewById(R.id.action_download);
        downloadButton.setOnClickListener(this::onDownloadClick);
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.retry).setOnClickListener(this::onRetryClick);
        findViewById(R.id.action_cancel).setOnClickListener(this::onCancelClick);

        adapter = new ShareDeviceTypeAdapter(this, true);
        LinearLayoutManager recyclerLayoutManager = new NoBugLinearLayoutManager(this);
        recyclerLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // The casts select which listener type each method reference targets. Both callbacks
        // receive the item, its position and the inner adapter that shows it.
        adapter.setCheckListener((ShareFileAdapter.ItemCheckListener) this::toggleSelect);
        adapter.setItemListener((ShareFileAdapter.ItemClickListener) this::openFile);//设置item点击事件

        // Registers this activity for the device callbacks below, such as setPanelState. The
        // listener is removed in stopDownloadAndExit and onDestroy.
        AmoebaClient.getInstance().addEventListener(this);
        deviceId = getIntent().getStringExtra("id");
        deviceIp = getIntent().getStringExtra("ip");

        isHms = getIntent().getBooleanExtra("hms", false);
        fromScanner = getIntent().getBooleanExtra("isScanner", false);
        pageTitle.setText(getString(R.string.share_zone_device_title, getIntent().getStringExtra("name")));
        // First load passes needRetry = true, so connectDevice runs before queryFileNearby.
        loadDevice(true);
    }

    private void refreshDevice(){
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                PrefsHolder.getInstance().getSubRpage(),
                PrefsHolder.getInstance().getS3(),
                TrackingKeys.CLICK_REFRESH);
        loadDevice(false);
    }

    private void onDownloadClick(View view){
        startDownload();
    }

    private void onBackClick(View view){
        onBackPressed();
    }

    private void onRetryClick(View view){
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                PrefsHolder.getInstance().getSubRpage(),
                PrefsHolder.getInstance().getS3(),
                TrackingKeys.CLICK_RETRY);
        // Retry reconnects before querying, like the initial load.
        loadDevice(true);

    }

    private void onCancelClick(View view){
        cancelSelection();
    }

    @Override
    public void onStart() {
        super.onStart();
        QosReporter.getInstance().postPlayerStart(this.getPageTitle(), PrefsHolder.getInstance().getS3(),PrefsHolder.getInstance().getSubRpage(),PrefsHolder.getInstance().getS4());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the time spent on this page under the same page title used by every report here.
        QosReporter.getInstance().postTimeQos(this.getPageTitle(),this.getPageId());

    }

    @Override
    public String getPageTitle() {
        // Used as the page key in every QosReporter call of this activity.
        return TrackingKeys.PAGE_DEVICE_SHARE_LIST;
    }

    private void toggleSelect(MediaItem item, int position, RecyclerView.Adapter<RecyclerView.ViewHolder> justForType) {
        // Flips the flag on the shared MediaItem, so countSelected and the download code see the
        // change. Only the touched row of the inner adapter is redrawn.
        item.selected = !item.selected;
        justForType.notifyItemChanged(position);

        int selectedCount = countSelected();
        // The count is recomputed over all groups. For example, three selected items spread across
        // video and audio give the numbered label with 3, and zero restores the plain download
        // label.
        downloadButton.setText(selectedCount == 0 ? getString(R.string.share_zone_download) : getString(R.string.share_zone_download_num, selectedCount));
    }

    private void openFile(MediaItem item, int position, RecyclerView.Adapter<RecyclerView.ViewHolder> justForType) {
        // 4: video, 3: audio
        boolean isVideo = MediaFileUtils.getFileType(item.displayName.toLowerCase()) == 4
                || MediaFileUtils.getFileType(item.displayName.toLowerCase()) == 3;

        if (isVideo) {
            // Nearby-protocol items are not streamed here; instead the user is told to join the
            // same Wi-Fi.
            if(item.protocol == MediaItem.Protocol.HMS_NEARBY){
                ToastUtil.showLongToast(this,getString(R.string.share_zone_same_wifi));
            }else {
                // clientId is passed as the playback path. is_video is true only for type 4, so
                // audio files pass false.
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("http_path", item.clientId);
                intent.putExtra("from", 105);
                intent.putExtra("file_name", item.displayName);
                intent.putExtra("file_size", item.size);
                intent.putExtra("file_protocol", item.protocol.name());
                intent.putExtra("is_video", MediaFileUtils.getFileType(item.displayName.toLowerCase()) == 4);
                intent.putExtra("intentFromNotice", false);
                AlogLogger.error("AMB_TRANS_DeviceShareListActivity", item.clientId);
                startActivity(intent);
            }
        }
    }


    /**
     * Walks every group and returns 0 when no list is loaded.
     */
    private int countSelected() {
        int checkedCount = 0;
        if (adapter.items != null) {
            for (ShareGroup group : adapter.items) {
                for (MediaItem item : group.files) {
                    if (item.selected) {
                        checkedCount++;
                    }
                }
            }
        }
        return checkedCount;
    }

    private void loadDevice(boolean needRetry) {
        // A call while a load is running, or with neither id nor IP, only shows the failure view.
        // The running load and its timer keep going.
        if (isLoading || (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(deviceIp))) {
            showConnectFailed();
            return;
        }

        // The list and the button label are cleared first, so updateEmptyState shows the empty
        // view until new results arrive.
        adapter.setItems(null);
        downloadButton.setText(getString(R.string.share_zone_download));
        updateEmptyState();
        // Without Wi-Fi on, the method returns before isLoading or the timer is set, which leaves
        // the empty view in place.
        if (TransferState.getInstance().getConnectionMode() != SystemListener.WifiState.ON) {
            ToastUtil.showLongToast(this, getString(R.string.share_zone_open_wifi_and_bluetooth));
            return;
        }
        // isLoading must be set before startPolling. The first timer tick runs immediately and
        // cancels the timer if the flag is clear.
        isLoading = true;
        startPolling();
        if (deviceId != null && needRetry) {
            // Connection results are ignored here, since both listener methods are empty. The
            // outcome arrives through queryFileNearby's listener or through onDeviceInfo.
            AmoebaClient.getInstance().connectDevice(deviceId, new StatusListener() {
                @Override
                public void onConnected() {

                }

                @Override
                public void onStateChanged(int i) {

                }
            }, null);
        }
        if (deviceId != null) {
            AmoebaClient.getInstance().queryFileNearby(deviceId, new StatusListener() {
                @Override
                public void onConnected() {

                }

                @Override
                public void onStateChanged(int i) {

                    DeviceShareListActivity.this.isLoading = false;
                    runOnUiThread(() -> this.onConnectFailed());
                }

                private void onConnectFailed() {
                    showConnectFailed();
                }
            });
        } else {
            // Without an id only queryFileByIp runs and isLoading stays set, so the polling timeout
            // ends the loading state.
            AmoebaClient.getInstance().queryFileByIp(deviceIp);
        }
    }

    /**
     * Hides the loading and content views, sets the tip text by fromScanner, shows the empty view
     * and stops the refresh spinner. The adapter's list is left as it is.
     */
    public void showConnectFailed() {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);

        TextView tvSharedTips = (TextView) findViewById(R.id.tv_shared_tips);
        if (fromScanner) {
            tvSharedTips.setText(R.string.share_zone_not_in_lan);
        } else {
            tvSharedTips.setText(R.string.share_zone_connect_fail);
        }

        emptyView.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);

    }

    /**
     * Ticks counted by the current timer. Each startPolling call resets it to 0.
     */
    private int pollCount;

    public void startPolling() {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // A new Timer is created for each load. Its task runs on the timer's own thread, so view
        // changes go through runOnUiThread.
        final Timer timer = new Timer();
        pollCount = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoading) {
                    // Timeout check. For a non-HMS device, the ticks at 0 s through 19 s raise
                    // pollCount to 20, so the tick at about 20 s ends the load. For HMS the second
                    // clause needs 40, so the load ends at about 40 s. Reaching the limit clears
                    // isLoading and shows the empty state.
                    if (pollCount >= 20 && (!isHms || pollCount >= 40)) {
                        isLoading = false;
                        runOnUiThread(() -> this.updateEmpty());
                        timer.cancel();
                    } else {
                        pollCount++;
                    }
                } else {
                    // The load already ended elsewhere, through results, an empty share or a
                    // failure, so the timer just stops.
                    timer.cancel();
                }
            }

            private void updateEmpty() {
                updateEmptyState();
            }
        }, 0, 1000);
    }

    @Override
    public void onTransferProgress(Object state, String resId, long filesize, long cursize) {
        AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", resId + "--" + filesize);
    }

    @Override
    public void onPeerResult(ResourceData resource, ResourceResult2 state) {
        AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", resource.resourceId + "--" + resource.pathName);
    }

    @Override
    public void onDeviceInfo(AmoebaDevice device) {
        AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", "query device files callBack:onShareChange");
        // A null device is ignored. A device with no resources ends the load with the empty-share
        // view.
        if (device == null) {
            return;
        }
        if (device.resources == null || device.resources.size() == 0) {
            runOnUiThread(() -> this.showEmptyShared());
            return;
        }

        Set<String> resIds = device.resources.keySet();
        // Each type list is created only when the first item of that type appears, so only
        // non-empty groups are added below.
        List<ShareGroup> fileGroups = new ArrayList();
        List<MediaItem> videos = null;
        List<MediaItem> audios = null;
        List<MediaItem> images = null;
        List<MediaItem> apps = null;
        List<MediaItem> others = null;

        // Null entries are skipped. Any mediaType other than video, image, app or audio goes to
        // the other group.
        for (String resId : resIds) {
            MediaItem item = device.resources.get(resId);
            if (item == null) {
                continue;
            }

            switch (item.mediaType) {
                case "video":
                    if (videos == null) videos = new ArrayList();

                    videos.add(item);
                    break;
                case "image":
                    if (images == null) images = new ArrayList();

                    images.add(item);
                    break;
                case "app":
                    if (apps == null) apps = new ArrayList();

                    apps.add(item);
                    break;
                case "audio":
                    if (audios == null) audios = new ArrayList();

                    audios.add(item);
                    break;
                default:
                    if (others == null) others = new ArrayList();

                    others.add(item);
                    break;
            }
        }

        // Groups are added in the order video, audio, image, app, other, which differs from the
        // title array order: image uses index 0, video 1, audio 2 and app 3, while other uses its
        // own string. For example, two videos and one item of type "doc" give a video group
        // followed by a file group.
        String[] titles = getResources().getStringArray(R.array.array_res);
        if (videos != null) {
            try {
                // Sort failures are logged and rethrown, so no list is shown for this callback.
                Collections.sort(videos, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            fileGroups.add(new ShareGroup("video", titles[1], videos));
        }

        if (audios != null) {
            try {
                Collections.sort(audios, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            fileGroups.add(new ShareGroup("audio", titles[2], audios));
        }

        if (images != null) {
            try {
                Collections.sort(images, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            fileGroups.add(new ShareGroup("image", titles[0], images));
        }

        if (apps != null) {
            try {
                Collections.sort(apps, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            fileGroups.add(new ShareGroup("app", titles[3], apps));
        }

        if (others != null) {
            try {
                Collections.sort(others, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            fileGroups.add(new ShareGroup("file", getString(R.string.file_picker_other), others));
        }

        // If every resource entry was null, nothing is posted and isLoading stays set, so the
        // polling timeout ends the load.
        if (fileGroups.size() > 0) {
            runOnUiThread(() -> this.showFileList(fileGroups));
        }
    }

    /**
     * Ends the load and swaps in the empty-share illustration and text. updateEmptyState, by
     * contrast, only sets the tip text.
     */
    private void showEmptyShared() {
        isLoading = false;
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        ImageView ivSharedEmpty = (ImageView) findViewById(R.id.iv_shared_empty);
        ivSharedEmpty.setImageResource(R.drawable.pc_share_zone_empty);
        TextView tvSharedTips = (TextView) findViewById(R.id.tv_shared_tips);
        tvSharedTips.setText(R.string.share_zone_shared_empty);
    }

    private void showFileList(List<ShareGroup> fileGroups) {
        // Clearing isLoading lets the next timer tick cancel the timer.
        isLoading = false;
        adapter.setItems(fileGroups);
        updateEmptyState();
    }


    /**
     * Stops the refresh spinner, then shows the content view or the empty view depending on
     * whether any group is loaded.
     */
    private void updateEmptyState() {
        refreshLayout.setRefreshing(false);
        boolean hasData = adapter.items != null && adapter.items.size() > 0;
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        TextView tvSharedTips = (TextView) findViewById(R.id.tv_shared_tips);
        if (fromScanner) {
            tvSharedTips.setText(R.string.share_zone_not_in_lan);
        } else {
            tvSharedTips.setText(R.string.share_zone_connect_fail);
        }

    }

    @Override
    protected void onDestroy() {
        // Matches the addEventListener call in onCreate, so device callbacks stop reaching this
        // activity.
        AmoebaClient.getInstance().removeEventListener(this);
        super.onDestroy();
    }
//--------------------------------------离线下载--------------------------------//
    private void startDownload() {
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                PrefsHolder.getInstance().getSubRpage(),
                PrefsHolder.getInstance().getS3(),
                TrackingKeys.CLICK_DOWNLOAD);
        // The manager is attached to this activity before the selection check, so it is attached
        // even when nothing is selected.
        ResourceDownloadManager.getInstance().attach(this);

        // The search stops at the first selected item found.
        boolean canDownload = false;
        if (adapter.items != null) {
            for (ShareGroup group : adapter.items) {
                for (MediaItem item : group.files) {
                    if (item.selected) {
                        canDownload = true;
                        break;
                    }
                }

                if (canDownload) {
                    break;
                }
            }
        }

        if (!canDownload) {
            ToastUtil.showLongToast(this, getString(R.string.tip_please_select_your_download_file));
            return;
        }
        // The download calls run off the UI thread.
        TaskExecutor.execute(() -> this.runDownloadTasks());
    }
    /**
     * Runs on a background thread. adapter.items holds a selected item when this is scheduled. An
     * item the manager already tracks as active reuses its existing resource id, so downloadFile is
     * not sent twice for the same shareId.
     */
    private void runDownloadTasks() {
        // When a transfer is already running, the manager is asked to update before more resources
        // are added.
        if(ResourceDownloadManager.getInstance().isTransferring()) {
            ResourceDownloadManager.getInstance().scheduleUpdate();
        }
        if (needDownloadInit) {
            ResourceDownloadManager.getInstance().start();
            needDownloadInit = false;
        }
        // Reads the same MediaItem objects that the UI toggles.
        List<ShareGroup> groups = adapter.items;
        if (groups != null) for (ShareGroup group : groups) {
            for (MediaItem item : group.files) {

                if (item.selected) {
                    String resourceId;
                    if (!ResourceDownloadManager.getInstance().isResourceActive(item.shareId)) {
                        resourceId = AmoebaClient.getInstance().downloadFile(item, "");
                        AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", "downloadFiles: add to download: " + item.shareId);
                        ResourceDownloadManager.getInstance().addResource(resourceId, item);
                    } else {
                        AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", "downloadFiles: file already downloading or downloaded: " + item.shareId);
                        resourceId = ResourceDownloadManager.getInstance().findResourceId(item.shareId);
                    }
                    AlogLogger.debug("AMB_TRANS_DeviceShareListActivity", "start downLoad: resourceId: " + resourceId + ", file: " + item.displayName);
                }
            }
        }
        // Called once, after all selected items are queued.
        ResourceDownloadManager.getInstance().unfold();
    }

    private void cancelSelection() {
        // With no list loaded there is nothing to clear.
        if(adapter.items==null){
            return;
        }

        for (ShareGroup group : adapter.items) {
            for (MediaItem item : group.files) {
                if (item.selected) {
                    item.selected = false;
                }
            }
        }
        downloadButton.setText(getString(R.string.share_zone_download));
        // A full redraw is used because selections may sit in any group.
        adapter.notifyDataSetChanged();

        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                PrefsHolder.getInstance().getSubRpage(),
                PrefsHolder.getInstance().getS2(),
                TrackingKeys.CLICK_CANCEL_SELECT);
    }

    /**
     * Branches on ResourceDownloadManager.isTransferring(). When it is true, exit goes through a
     * confirm dialog that cannot be cancelled by touch. Otherwise discovery stops and the manager
     * detaches right away.
     */
    @Override
    public void onBackPressed() {
        if (ResourceDownloadManager.getInstance().isTransferring()) {
            // The negative button carries the stop-confirmation label and runs
            // stopDownloadAndExit. The positive button carries the cancel label and has no action.
            AmobaDialog dialog = new AmobaDialog()
                    .setTitle(getString(R.string.share_zone_stop_download))
                    .setNegativeButton(getString(R.string.transmit_stop_alert_ok), () -> this.stopDownloadAndExit())
                    .setPositiveButton(getString(R.string.transmit_stop_alert_cancel), null);
            // Touching outside the dialog or pressing back does not dismiss it.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "ShareZoneStopDownloadDialog");
        } else {
            // With no transfer running, the page disconnects, drops the Wi-Fi group, detaches the
            // manager and creates the network AP before leaving.
            AmoebaClient.getInstance().disconnect();
            AmoebaClient.getInstance().removeWifiGroup();
            ResourceDownloadManager.getInstance().detach();
            AmoebaApplication.getInstance().createNetworkAp();
            super.onBackPressed();
        }
    }

    private void stopDownloadAndExit() {
        // A sending state is reset to idle before the cancellation reason is recorded.
        if (TransferState.getInstance().getState() == TransferState.TransferStep.SENDING) {
            TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
        }
        TransferState.getInstance().setCancellationReason(true, false);

        // The listener is removed before the manager stops, so no further device callbacks reach
        // this page while it closes.
        AmoebaClient.getInstance().removeEventListener(this);
        if (!needDownloadInit) {
            ResourceDownloadManager.getInstance().stop();
        }

        AmoebaClient.getInstance().disconnect();
        AmoebaClient.getInstance().removeWifiGroup();
        ResourceDownloadManager.getInstance().detach();

        // Calls the superclass directly. This skips the isTransferring check in this class's
        // onBackPressed, which would otherwise show the dialog again.
        super.onBackPressed();
    }
}
